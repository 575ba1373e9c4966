package com.samsung.groupcamera;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
