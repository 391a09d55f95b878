// Stand-in for the AWS SDK's com.amazonaws.regions.Regions: region names as the settings give them.
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1("us-east-1"), US_EAST_2("us-east-2"), US_WEST_1("us-west-1"), US_WEST_2("us-west-2"),
    EU_WEST_1("eu-west-1"), EU_WEST_2("eu-west-2"), EU_CENTRAL_1("eu-central-1"),
    AP_SOUTHEAST_1("ap-southeast-1"), AP_SOUTHEAST_2("ap-southeast-2"), AP_NORTHEAST_1("ap-northeast-1");

    private final String mName;

    Regions(String name) { mName = name; }

    public static Regions fromName(String name) {
        for (Regions r : values()) if (r.mName.equals(name)) return r;
        throw new IllegalArgumentException("Cannot create enum from " + name + " value!");
    }
}
