package com.nolio.platform.shared.datamodel;

import com.nolio.platform.shared.api.ActionResult;

import java.io.Serializable;

/**
 * Stand-in for the automation agent's API: the base of every action the agent loads and runs.
 */
public abstract class Action implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract ActionResult execute();
}
