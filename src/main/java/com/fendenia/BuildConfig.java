package com.fendenia;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
