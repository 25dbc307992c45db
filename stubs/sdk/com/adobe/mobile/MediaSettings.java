// Stand-in for the analytics SDK's MediaSettings (com.adobe.mobile), which is not available to
// this build.
package com.adobe.mobile;

public class MediaSettings {
    public String name;
    public double length;
    public String playerName;
    public String playerID;
    public String milestones;
    public boolean segmentByMilestones;
    public int completeCloseOffsetThreshold;

    MediaSettings(String name, double length, String playerName, String playerID) {
        this.name = name;
        this.length = length;
        this.playerName = playerName;
        this.playerID = playerID;
    }
}
