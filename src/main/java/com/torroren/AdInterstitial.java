/*
 * Wraps one interstitial from the ads library around an activity. request() builds a fresh ad for
 * the given unit id and starts loading it, and the load callback shows the ad only if the onLoad
 * flag is set when loading ends.
 */
package com.torroren;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * A full-screen ad. With setOnLoad(true) it shows as soon as it has loaded.
 */
public class AdInterstitial {
	
	private Activity activity;
	private InterstitialAd interstitial;
	private boolean onLoad;
	
	public AdInterstitial(Activity activity) {
		this.activity = activity;
	}
	
	public void setOnLoad(boolean onLoad) {
		this.onLoad = onLoad;
	}
	
	public void request(String adUnitId) {
		interstitial = new InterstitialAd(activity);
		interstitial.setAdUnitId(adUnitId);
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// onLoad is read when the load completes, not when request() ran, so a setOnLoad
				// call in between still counts.
				if (onLoad && interstitial.isLoaded()) {
					interstitial.show();
				}
			}
		});
		interstitial.loadAd(new AdRequest.Builder().build());
	}
}
