// Stand-in for the ad SDK's listener: every event does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdOpened() {}

    public void onAdLeftApplication() {}

    public void onAdClosed() {}
}
