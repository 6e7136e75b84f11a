package com.ca.nolio.rdk.dto;

/**
 * Working replacement for the REST kit: the HTTP method of a REST call.
 */
public enum HttpMethod {
    GET, POST, PUT
}
