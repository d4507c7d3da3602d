package com.solsatra.glads;

// AdEvent.type values; 0 is a finished video.
public class AdEventType {
  public static final int START = 1;
  public static final int VIEW = 2;
  public static final int SKIP = 3;
  public static final int CLOSE = 4;
}
