/* Stand-in for the ad SDK's banner sizes: with no ad to show, a size is only a name. */
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Unlike the ad SDK's sizes, these carry no width or height.
     */
    public static final AdSize BANNER = new AdSize();
    public static final AdSize FULL_BANNER = new AdSize();
}
