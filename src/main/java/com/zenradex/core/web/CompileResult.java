/*
 * The answer of a compile request, holding one output string.
 */
package com.zenradex.core.web;

public class CompileResult extends ServiceResult {
    private String output;

    public String getOutput() {
        return output;
    }
}
