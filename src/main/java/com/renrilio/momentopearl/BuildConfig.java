package com.renrilio.momentopearl;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.nfcunited";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "nfcuProdGp";

  public static final int VERSION_CODE = 108;

  public static final String VERSION_NAME = "6.1";

  public static final String FLAVOR_kind = "prod";

  public static final String FLAVOR_market = "gp";

  public static final String FLAVOR_target = "nfcu";

  public static final String GIT_HASH = "b067487";

  public static final String LAMBDA_NAME = "arn:aws:lambda:us-east-1:YOUR_ACCOUNT_ID:function:renrilio_new:android";
}
