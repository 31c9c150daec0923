package me.tellarel.iz;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Counts the calls that reach the game's native side.
 */
@Implements(AppCallback.class)
public class ShadowAppCallback {

    public static int rewardAds;

    public static int rewardFail;

    @Implementation
    protected static void rewardAds() {
        rewardAds++;
    }

    @Implementation
    protected static void rewardFail() {
        rewardFail++;
    }
}
