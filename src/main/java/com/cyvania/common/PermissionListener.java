package com.cyvania.common;

/**
 * Told the outcome of a permission request.
 */
public interface PermissionListener {
    void onGranted();

    void onDenied();
}
