// Stand-in for AppLovin MAX (an ad service, not rebuilt here): an ad that the stand-in serves,
// named by its network and a creative id made from the ad unit and a running count.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;

class ServedAd implements MaxAd {
    private static int served = 0;
    private final String creativeId;

    ServedAd(String adUnitId) {
        creativeId = adUnitId + "-" + (++served);
    }

    public String getNetworkName() { return "AppLovin"; }
    public String getCreativeId() { return creativeId; }
    public double getRevenue() { return 0; }
    public String getRevenuePrecision() { return "undefined"; }
}
