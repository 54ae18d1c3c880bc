// Stand-in for the ad network's banner view (not rebuilt: no ad service is reached here). It is a
// plain placeholder that shows the word "Ad" once a banner is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setVisibility(View.INVISIBLE);
    }

    public void loadAd() {
        setText("Ad");
        setVisibility(View.VISIBLE);
    }
}
