/*
 * Sums wall-clock milliseconds: construction or resume() marks a start, pause() adds the time
 * since that start to the running total, and logTime() reports the total through Trace.
 */
package com.britedor.util;

/**
 * Time elapsed in milliseconds
 */

public class TimeElapsedCounter {
    private long startTime;
    private long totalTime = 0;

    public TimeElapsedCounter() {
        startTime = System.currentTimeMillis();
    }

    public long pause() {
       long endTime = System.currentTimeMillis();
       totalTime += (endTime - startTime);
       return totalTime;
    }

    public void resume() {
        startTime = System.currentTimeMillis();
    }

    public void logTime(String message)
    {
           // Passing null makes Trace log the message with no class-name prefix.
           Trace.info(null, "Time elapsed during " + message + ": " + totalTime + "ms");
    }
}
