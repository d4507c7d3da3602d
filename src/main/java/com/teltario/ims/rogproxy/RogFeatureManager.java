/*
 * Wraps a gaming system service behind typed calls: each sender checks for Android Q or later,
 * places its arguments in fixed slots of IRogProxy.sendMessage under its own type code and command
 * string, and logs rather than throws any exception. The constructor captures the state the other
 * methods read: the package name sent with every message, the codename the isROG checks compare,
 * the display manager the dock checks scan, and the highest refresh rate that FPS._MAX sends.
 */
package com.teltario.ims.rogproxy;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

import java.util.ArrayList;

/**
 * Gives access to device gaming features through the gaming service.
 */
public class RogFeatureManager {
  private static final String PRODUCT_CODENAME = "product_codename";
  private static final String PRODUCT_CODENAME_ACTION = "asus.intent.action.PRODUCT_CODENAME";
  public static final String TAG = "RogFeatureManager";
  private String mPackageName;
  private IRogProxy mProxy;
  private String mCodeName;
  private DisplayManager mDisplayManager;
  private float mMaxFps;

  public RogFeatureManager(Context context) {
    mPackageName = context.getBasePackageName();
    // Looked up by name; if the service is absent this is null and every sender skips sending.
    mProxy = (IRogProxy) context.getSystemService("RepublicOfGamersService");
    // With a null receiver this registers nothing and only returns the current sticky broadcast,
    // or null if there is none, in which case mCodeName stays null and every isROG check returns
    // false.
    Intent intent = context.registerReceiver(null, new IntentFilter(PRODUCT_CODENAME_ACTION));
    if (intent != null) {
      mCodeName = new String(intent.getStringExtra(PRODUCT_CODENAME));
    }
    Log.i(TAG, "Code Name = " + mCodeName);
    mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    Display.Mode[] supportedModes =
        mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY).getSupportedModes();
    // Keeps the highest refresh rate over all modes of the default display, starting from 0; modes
    // of 60, 90 and 120 Hz give 120.
    for (Display.Mode mode : supportedModes) {
      float refreshRate = mode.getRefreshRate();
      if (refreshRate > mMaxFps) {
        mMaxFps = refreshRate;
      }
    }
    Log.i(TAG, "Max FPS = " + mMaxFps);
  }

  /**
   * Requests a boost; the value is capped at 1000.
   */
  public void boost(int value) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        Log.i(TAG, "Android Q (and up) is needed.");
        return;
      }
      // Only the upper bound is applied: 1500 becomes 1000, while 0 or negative values pass
      // unchanged.
      int capped = value > 1000 ? 1000 : value;
      if (mProxy != null) {
        // The capped value goes in the second int slot, after a fixed 1, with the caller's uid in
        // the third.
        mProxy.sendMessage(3000, "boost", mPackageName, "", 1, capped,
            android.os.Process.myUid(), -1, -1, -1, null);
      }
    } catch (Exception e) {
      Log.i(TAG, "Exception = " + e);
    }
  }

  public boolean isDesktopDock() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      Log.i(TAG, "Android Q (and up) is needed.");
      return false;
    }
    if (isROG()) {
      for (Display display : mDisplayManager.getDisplays()) {
        // Only non-default displays of type 2 count; a desktop dock is recognised by a name ending
        // in ":3", whereas isTwinViewDock looks for ":2".
        if (display.getDisplayId() != Display.DEFAULT_DISPLAY && display.getType() == 2) {
          String name = display.getName();
          if (name != null && name.endsWith(":3")) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public boolean isROG() {
    // Each variant compares the constructor's codename to a fixed string, so all return false when
    // no codename was read.
    return isROGI() || isROGII() || isROGIII();
  }

  public boolean isROGI() {
    return "jedi".equals(mCodeName);
  }

  public boolean isROGII() {
    return "yoda".equals(mCodeName);
  }

  public boolean isROGIII() {
    return "obiwan".equals(mCodeName);
  }

  public boolean isTwinViewDock() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      Log.i(TAG, "Android Q (and up) is needed.");
      return false;
    }
    if (isROG()) {
      for (Display display : mDisplayManager.getDisplays()) {
        if (display.getDisplayId() != Display.DEFAULT_DISPLAY && display.getType() == 2) {
          String name = display.getName();
          if (name != null && name.endsWith(":2")) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public void setA2VSessionId(int sessionId, A2VParam param) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        Log.i(TAG, "Android Q (and up) is needed.");
        return;
      }
      if (mProxy != null) {
        int paramId;
        // MUSIC_GENERAL has no case and takes the default id 0; a null param throws in the switch
        // and is only logged.
        switch (param) {
          case MUSIC_BASS:
            paramId = 1;
            break;
          case GUN_FIGHTS:
            paramId = 2;
            break;
          case CAR_RACING:
            paramId = 3;
            break;
          default:
            paramId = 0;
            break;
        }
        // Sends the caller's uid and pid ahead of the session id and the parameter id.
        mProxy.sendMessage(1000, "A2V", mPackageName, "", android.os.Process.myUid(),
            android.os.Process.myPid(), sessionId, paramId, -1, -1, null);
      }
    } catch (Exception e) {
      Log.i(TAG, "Exception = " + e);
    }
  }

  public void setFps(FPS fps) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        Log.i(TAG, "Android Q (and up) is needed.");
        return;
      }
      int rate;
      // _60 has no case and takes the default of 60; a null fps throws here and is only logged.
      switch (fps) {
        case _90:
          rate = 90;
          break;
        case _144:
          if (isROGIII()) {
            rate = 144;
            break;
          }
          // Falls back to 120 on devices without 144 Hz support.
        case _120:
          rate = 120;
          break;
        case _MAX:
          // Truncated toward zero, so a 119.88 Hz maximum sends 119; it is 0 if the display
          // reported no modes.
          rate = (int) mMaxFps;
          break;
        default:
          rate = 60;
          break;
      }
      if (mProxy != null) {
        mProxy.sendMessage(4000, "setFps", mPackageName, "", rate, -1, -1, -1, -1, -1, null);
      }
    } catch (Exception e) {
      Log.i(TAG, "Exception = " + e);
    }
  }

  public void startAuraLight(AuraEffect... effects) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        Log.i(TAG, "Android Q (and up) is needed.");
        return;
      }
      if (mProxy != null) {
        Bundle bundle = new Bundle();
        // The four lists run in parallel, index i of each describing the i-th effect; a call with
        // no effects still sends four empty lists.
        ArrayList<Integer> types = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        ArrayList<Integer> rates = new ArrayList<>();
        ArrayList<Integer> durations = new ArrayList<>();
        for (AuraEffect effect : effects) {
          types.add(effect.getType().getId());
          colors.add(effect.getColor());
          rates.add(effect.getRate().getValue());
          durations.add(effect.getDuration());
        }
        bundle.putIntegerArrayList("effect_types", types);
        bundle.putIntegerArrayList("effect_colors", colors);
        bundle.putIntegerArrayList("effect_rates", rates);
        bundle.putIntegerArrayList("effect_durations", durations);
        mProxy.sendMessage(2000, "setCustomEffect", mPackageName, "", -1, -1, -1, -1, -1, -1,
            bundle);
      }
    } catch (Exception e) {
      Log.i(TAG, "Exception = " + e);
    }
  }

  /**
   * One lighting effect as sent by startAuraLight; the constructor normalizes rate and duration
   * before any getter reads them.
   */
  public static final class AuraEffect {
    private static final int MAX_DURATION = 60000;
    private Type mType;
    private int mColor;
    private Rate mRate;
    private int mDuration;

    public AuraEffect(Type type, int color, Rate rate, int duration) {
      this.mType = type;
      this.mColor = color;
      this.mRate = rate;
      this.mDuration = duration;
      validate();
    }

    /**
     * Limits the rate to FAST for types other than breathing and strobing, and clamps the
     * duration to [0, MAX_DURATION].
     */
    private void validate() {
      // Rate values fall as speed rises, so a value below FAST's -2 means FAST_1 to FAST_7; STATIC
      // with FAST_3 (-5) becomes FAST, while SLOW or MEDIUM are kept. BREATHING and STROBING keep
      // any rate.
      if (mType != Type.BREATHING && mType != Type.STROBING
          && mRate.getValue() < Rate.FAST.getValue()) {
        mRate = Rate.FAST;
      }
      // 70000 becomes 60000 and -5 becomes 0.
      if (mDuration < 0) {
        mDuration = 0;
      } else if (mDuration > MAX_DURATION) {
        mDuration = MAX_DURATION;
      }
    }

    public int getColor() {
      return mColor;
    }

    public int getDuration() {
      return mDuration;
    }

    public Rate getRate() {
      return mRate;
    }

    public Type getType() {
      return mType;
    }

    /**
     * getValue is what startAuraLight sends in effect_rates, from 0 for SLOW down to -9 for
     * FAST_7.
     */
    public enum Rate {
      SLOW(0),
      MEDIUM(-1),
      FAST(-2),
      FAST_1(-3),
      FAST_2(-4),
      FAST_3(-5),
      FAST_4(-6),
      FAST_5(-7),
      FAST_6(-8),
      FAST_7(-9);

      private int value;

      Rate(int value) {
        this.value = value;
      }

      public int getValue() {
        return value;
      }
    }

    public enum Type {
      OFF(0),
      STATIC(1),
      BREATHING(2),
      STROBING(3),
      COLOR_CYCLE(4);

      private int id;

      Type(int id) {
        this.id = id;
      }

      public int getId() {
        return id;
      }
    }
  }

  public enum A2VParam {
    MUSIC_GENERAL,
    MUSIC_BASS,
    GUN_FIGHTS,
    CAR_RACING
  }

  public enum FPS {
    _60,
    _90,
    _120,
    _144,
    _MAX
  }
}
