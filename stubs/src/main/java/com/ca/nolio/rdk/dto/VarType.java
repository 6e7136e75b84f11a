package com.ca.nolio.rdk.dto;

/**
 * Working replacement for the REST kit: the type of a parameter.
 */
public enum VarType {
    String, Integer
}
