package com.zenradex.core.web;

/** Answer of a progress push. */
public class PushResult extends ServiceResult {
}
