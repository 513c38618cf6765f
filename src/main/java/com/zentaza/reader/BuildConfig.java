package com.zentaza.reader;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  // API key and private key of the reader service. They are the service's secrets and are not part
  // of the source, so both stay empty here.
  public static final char[] A = new char[0];
  public static final char[] P = new char[0];
}
