// Part of the stand-in for the analytics SDK (com.adobe.mobile), which is not available to this
// build. The stand-in sends nothing anywhere: it keeps each call here, in memory.
package com.adobe.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The calls made on the analytics stand-in, in the order they were made.
 */
public final class Recorder {

    /** One call: the class and method name (e.g. "Analytics.trackState") and its arguments. */
    public static final class Call {
        public final String method;
        public final List<Object> args;

        Call(String method, Object... args) {
            this.method = method;
            this.args = Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public String toString() {
            return method + args;
        }
    }

    private static final List<Call> _calls = new ArrayList<Call>();

    private Recorder() { }

    static synchronized void record(String method, Object... args) {
        _calls.add(new Call(method, args));
    }

    /**
     * @return a copy of the calls recorded so far.
     */
    public static synchronized List<Call> calls() {
        return new ArrayList<Call>(_calls);
    }

    /**
     * Forgets the recorded calls and puts Config back to its starting state (privacy unknown).
     */
    public static synchronized void reset() {
        _calls.clear();
        Config.reset();
    }
}
