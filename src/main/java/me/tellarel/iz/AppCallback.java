package me.tellarel.iz;

/**
 * Functions of callback.
 */
public class AppCallback {

    /**
     * Logging method from native.
     */
    public static native void logFromNative(String str);

    /**
     * Compleate to watch Admob ads and recieve award.
     */
    public static native void rewardAds();

    /**
     * Failed to load Admob ads.
     */
    public static native void rewardFail();
}
