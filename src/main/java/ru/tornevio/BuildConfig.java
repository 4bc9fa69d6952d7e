package ru.tornevio;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
