/*
 * Warns when the calling method runs on the main looper's thread while PERFORMANCE logging is on.
 * It names the caller and logs the frames beneath it. With STACK_BEGIN_INDEX 3 and STACK_DEPTH 4,
 * frame 3 is named in the first warning and frames 4, 5 and 6 follow, one warning each.
 */
package com.elretor.destinations.utils.performance;

import android.os.Looper;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

/**
 * Static utility used for catching UI methods that don't belong here and logging their stack.
 */
public class DpsUIThreadCatcher {

    public static void catchMeIfYouCan() {
        if ((DpsLogCategory.PERFORMANCE.isEnabled())
                && (Looper.myLooper() == Looper.getMainLooper())) {
            final int _stackIndex = STACK_BEGIN_INDEX;
            final int _stackEndIndex = STACK_BEGIN_INDEX + STACK_DEPTH;
            final StackTraceElement[] stes = Thread.currentThread().getStackTrace();
            // The post-increment reads the named frame and moves the index on, so the loop starts
            // one frame below it.
            int _stackIndex1 = _stackIndex;
            final StackTraceElement e = stes[_stackIndex1++];
            final String methodName = e.getMethodName();
            final String className = e.getClassName();
            DpsLog.w(DpsLogCategory.PERFORMANCE, "DpsUIThreadCatcher.catchMeIfYouCan: %s.%s is called on UI thread", className, methodName);
            for (;_stackIndex1<_stackEndIndex; ++_stackIndex1) {
                DpsLog.w(DpsLogCategory.PERFORMANCE, stes[_stackIndex1].toString());
            }
        }
    }

    // -------------------------- Variables --------------------------

    private static int STACK_DEPTH = 4;
    private static int STACK_BEGIN_INDEX = 3;
}
