package com.ca.nolio.rdk.dto.exception;

/**
 * Working replacement for the REST kit: a failed REST call or output step.
 */
public class ActionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ActionException(String message, Throwable cause) {
        super(message, cause);
    }
}
