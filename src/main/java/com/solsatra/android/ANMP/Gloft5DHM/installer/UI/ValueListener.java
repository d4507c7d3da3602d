/*
 * Callback with onIncrease and onDecrease hooks taking a float value; both do nothing here.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

class ValueListener {
    public void onIncrease(float value) {

    }

    public void onDecrease(float value) {

    }
}
