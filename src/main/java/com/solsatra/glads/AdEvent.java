package com.solsatra.glads;

// One tracking event of an ad, handed to the engine by GLAds.trackEvent.
public class AdEvent {
  public int category;
  public int action;
  public int type;
  public int creativeId;
  public int campaignId;
  public int locationId;
  public int format;
  public int duration;
  public String label;
}
