/*
 * Stand-in for the ad library's manager, which is not part of this project: ad services are not
 * rebuilt. It only has the member that AdlibPreInterstitialView calls.
 */
package com.rentanix.adlib;

public class AdlibManager {

    /**
     * Called when the pre-interstitial page has loaded; the library would show the ad next.
     * The stand-in shows none.
     */
    public void j() {
    }
}
