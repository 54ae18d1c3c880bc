// Stand-in for the analytics tracker (not rebuilt): its switches are taken and nothing is sent.
package com.google.android.gms.analytics;

public class i {
    public void a(boolean enabled) {}

    public void b(boolean enabled) {}

    public void c(boolean enabled) {}
}
