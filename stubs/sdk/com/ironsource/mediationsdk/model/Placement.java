// Stand-in for the IronSource SDK's Placement (passed to rewarded-video callbacks).
package com.ironsource.mediationsdk.model;

public class Placement {
}
