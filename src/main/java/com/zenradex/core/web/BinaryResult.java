/*
 * Carries a raw response body; body is package-visible, so classes of the web package can set it.
 */
package com.zenradex.core.web;

/** An answer whose body is not JSON (images, certificates): the raw bytes. */
public class BinaryResult extends ServiceResult {
    byte[] body;

    public byte[] getBody() {
        return body;
    }
}
