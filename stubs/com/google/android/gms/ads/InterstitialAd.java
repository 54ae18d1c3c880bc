// Stand-in for the ad network's full-screen ad (not rebuilt: no ad service is reached here). A load
// marks it loaded; show tells the listener at once that the viewer closed it.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    String adUnitId;
    AdListener listener;
    boolean loaded = false;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String id) { adUnitId = id; }

    public void setAdListener(AdListener l) { listener = l; }

    public void loadAd() { loaded = true; }

    public boolean isLoaded() { return loaded; }

    public void show() {
        loaded = false;
        if (listener != null) listener.onAdClosed();
    }
}
