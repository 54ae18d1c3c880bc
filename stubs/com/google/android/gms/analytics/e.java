// Stand-in for the analytics service's entry point (not rebuilt): it sends nothing.
// e.a(context) gives the instance, a(int) sets the dispatch period, a(String) gives a tracker.
package com.google.android.gms.analytics;

import android.content.Context;

public class e {
    public static e a(Context context) { return new e(); }

    public void a(int dispatchPeriodSeconds) {}

    public i a(String trackingId) { return new i(); }
}
