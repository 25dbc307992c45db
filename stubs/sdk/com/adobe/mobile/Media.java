// Stand-in for the analytics SDK's Media (com.adobe.mobile), which is not available to this
// build. It sends nothing; each call is recorded (see Recorder).
package com.adobe.mobile;

import java.util.Map;

public final class Media {

    private Media() { }

    public static MediaSettings settingsWith(String name, double length, String playerName, String playerID) {
        return new MediaSettings(name, length, playerName, playerID);
    }

    public static void open(MediaSettings settings, Map<String, Object> data) {
        Recorder.record("Media.open", settings, data);
    }

    public static void play(String name, double offset) {
        Recorder.record("Media.play", name, offset);
    }

    public static void stop(String name, double offset) {
        Recorder.record("Media.stop", name, offset);
    }

    public static void close(String name) {
        Recorder.record("Media.close", name);
    }
}
