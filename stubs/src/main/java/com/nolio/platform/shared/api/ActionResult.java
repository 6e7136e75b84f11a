package com.nolio.platform.shared.api;

/**
 * Stand-in for the automation agent's API: the outcome of one action run.
 */
public class ActionResult {

    private final boolean succeeded;
    private final String description;

    public ActionResult(boolean succeeded, String description) {
        this.succeeded = succeeded;
        this.description = description;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public String getDescription() {
        return description;
    }
}
