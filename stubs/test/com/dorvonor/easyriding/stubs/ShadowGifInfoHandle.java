/*
 * Stand-in for android-gif-drawable's native GIF decoder, which is built for Android only: under
 * Robolectric its native methods answer 0, so a GIF reads as one frame of 1 x 1 and GifDrawable runs.
 */
package com.dorvonor.easyriding.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    @Implementation
    protected int getWidth() {
        return 1;
    }

    @Implementation
    protected int getHeight() {
        return 1;
    }

    @Implementation
    protected int getNumberOfFrames() {
        return 1;
    }
}
