package cn.ixdator.com.c88;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
