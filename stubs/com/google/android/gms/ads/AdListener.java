// Stand-in for the ad network's listener (not rebuilt). c() is its ad-closed call.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void c() {}
}
