package com.evsavan.media.remotecontroller;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
