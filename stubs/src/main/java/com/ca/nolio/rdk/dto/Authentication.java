package com.ca.nolio.rdk.dto;

/**
 * Working replacement for the REST kit: how the REST call logs in.
 */
public enum Authentication {
    BASIC, NONE
}
