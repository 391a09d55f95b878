// Stand-in for the AWS SDK's com.amazonaws.regions.Regions: region names as the settings give them.
package com.amazonaws.regions;

public enum Regions {
    /**
     * Only us-east-1 here; any other name throws.
     */
    US_EAST_1("us-east-1");

    private final String mName;

    Regions(String name) { mName = name; }

    public static Regions fromName(String name) {
        for (Regions r : values()) if (r.mName.equals(name)) return r;
        throw new IllegalArgumentException("Cannot create enum from " + name + " value!");
    }
}
