// Stand-in for com.facebook.FacebookSdk (Facebook SDK, not on Maven Central).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /** The stand-in's login needs no app id or other set-up: nothing to do. */
    public static void sdkInitialize(Context applicationContext) {
    }
}
