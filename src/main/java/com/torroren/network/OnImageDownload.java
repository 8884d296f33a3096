/*
 * Callback pair reporting an image download's decoded bitmap or failure.
 */
package com.torroren.network;

import android.graphics.Bitmap;

public abstract class OnImageDownload {
    public abstract void onSuccess(Bitmap bitmap);
    public abstract void onError();
}
