/*
 * A service answer with one subscribed flag, false unless set.
 */
package com.zenradex.core.web;

public class MiscServiceResult extends ServiceResult {
    private boolean subscribed;

    public boolean isSubscribed() {
        return subscribed;
    }
}
