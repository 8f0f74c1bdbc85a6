/*
 * Wraps one Bundle and returns itself from each put, so puts can be chained. toBundle returns that
 * same Bundle, so later puts still change it.
 */
package com.zenradex.core.util;

import android.os.Bundle;

/**
 * Chained Bundle construction.
 */
public class BundleBuilder {

    private final Bundle bundle = new Bundle();

    public BundleBuilder putInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public BundleBuilder putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public Bundle toBundle() {
        return bundle;
    }
}
