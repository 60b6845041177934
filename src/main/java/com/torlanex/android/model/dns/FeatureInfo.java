package com.torlanex.android.model.dns;

/**
 * A feature of a DNS server (encryption, ad blocking, ...) as the server screen lists it.
 */
public class FeatureInfo {

    private final String featureName;
    private final String featureDescription;
    private final String logo;

    /**
     * @param logo name of the drawable resource shown beside the feature
     */
    public FeatureInfo(String featureName, String featureDescription, String logo) {
        this.featureName = featureName;
        this.featureDescription = featureDescription;
        this.logo = logo;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getFeatureDescription() {
        return featureDescription;
    }

    /**
     * @return the drawable resource name of the feature's icon
     */
    public String getLogo() {
        return logo;
    }
}
