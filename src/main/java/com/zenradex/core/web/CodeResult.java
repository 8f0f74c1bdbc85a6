/*
 * A service answer carrying a list of codes or a single code. codes starts empty, so a fresh
 * result returns a list.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Code;

import java.util.ArrayList;
import java.util.List;

public class CodeResult extends ServiceResult {
    private List<Code> codes = new ArrayList<>();
    private Code code;

    public List<Code> getCodes() {
        return codes;
    }

    /** The one code asked for, or saved. */
    public Code getCode() {
        return code;
    }
}
