// Stand-in for the IronSource SDK's IronSourceSegment: holds the segment name.
package com.ironsource.mediationsdk;

public class IronSourceSegment {
    public String name;

    public void setSegmentName(String segmentName) { name = segmentName; }
}
