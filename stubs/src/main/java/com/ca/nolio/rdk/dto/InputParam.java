package com.ca.nolio.rdk.dto;

/**
 * Working replacement for the REST kit: one input of a REST call. Templates refer to it as
 * ${name}.
 */
public class InputParam {

    private String name;
    private String variableName;
    private VarType type;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public void setType(VarType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
