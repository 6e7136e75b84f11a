package com.ca.nolio.rdk.dto;

/**
 * Working replacement for the REST kit: how an output parameter takes its value from the response.
 */
public enum FilterType {
    REGEX
}
