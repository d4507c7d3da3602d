// Stand-in for the IronSource SDK's Placement (passed to rewarded-video callbacks): the placement's name.
package com.ironsource.mediationsdk.model;

public class Placement {
    public final String name;

    public Placement(String name) { this.name = name; }
}
