// Stand-in for the AppLovin MAX SDK (an ad service, not rebuilt here): a served ad, with the
// members that the plug-in reads. See README.md.
package com.applovin.mediation;

public class MaxAd {
    private final String networkName;
    private final String creativeId;
    private final String networkPlacement;
    private final double revenue;
    private final String revenuePrecision;
    private final long requestLatencyMillis;

    public MaxAd(String networkName, String creativeId, String networkPlacement, double revenue,
                 String revenuePrecision, long requestLatencyMillis) {
        this.networkName = networkName;
        this.creativeId = creativeId;
        this.networkPlacement = networkPlacement;
        this.revenue = revenue;
        this.revenuePrecision = revenuePrecision;
        this.requestLatencyMillis = requestLatencyMillis;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getCreativeId() {
        return creativeId;
    }

    /** The app sets no placement on its loads, so there is none. */
    public String getPlacement() {
        return null;
    }

    public String getNetworkPlacement() {
        return networkPlacement;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getRevenuePrecision() {
        return revenuePrecision;
    }

    public long getRequestLatencyMillis() {
        return requestLatencyMillis;
    }
}
