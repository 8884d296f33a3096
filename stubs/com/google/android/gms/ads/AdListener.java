// Stand-in for the ad listener of Google's ad SDK, which is not rebuilt here.
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * The real AdListener has more callbacks.
     */
    public void onAdLoaded() {
    }
}
