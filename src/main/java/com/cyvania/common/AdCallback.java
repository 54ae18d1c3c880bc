package com.cyvania.common;

/**
 * Called once a banner load is over.
 */
public interface AdCallback {
    void onFinished();
}
