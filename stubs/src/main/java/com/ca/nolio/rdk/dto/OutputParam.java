package com.ca.nolio.rdk.dto;

/**
 * Working replacement for the REST kit: one output of a REST call. Templates refer to it as
 * ${name}, which stands for its filter value.
 */
public class OutputParam {

    private String name;
    private String variableName;
    private VarType type;
    private FilterType filterType;
    private String filterValue;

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

    public void setFilterType(FilterType filterType) {
        this.filterType = filterType;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }
}
