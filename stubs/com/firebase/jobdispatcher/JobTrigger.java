// Stand-in for firebase-jobdispatcher's JobTrigger: an execution window in seconds.
package com.firebase.jobdispatcher;

public class JobTrigger {
    final int windowStart, windowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }
}
