/*
 * Holds one ImageObject in a public config field, which starts null.
 */
package com.solsatra.android.ANMP.Gloft5DHM.installer.UI;

class ConfigHolder {

    // Image object
    public ImageObject config;

    public ConfigHolder() {
    }
}
