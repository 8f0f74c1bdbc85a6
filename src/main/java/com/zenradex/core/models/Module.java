package com.zenradex.core.models;

public class Module {
    private String name;

    public String getName() {
        return name;
    }
}
