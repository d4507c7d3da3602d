package com.solsatra.glads;

import android.view.ViewGroup;

// The device side of the ads: the game's view they are shown in.
public class AndroidDevice {

  static ViewGroup container = null;

  public static void SetContainer(ViewGroup view) {
    container = view;
  }
}
