// Stand-in for the ad network's listener (not rebuilt): the app overrides its ad-closed call.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {}
}
