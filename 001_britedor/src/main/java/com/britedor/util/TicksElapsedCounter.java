/*
 * Sums nanosecond spans: construction or resume() marks a start, pause() adds the time since it to
 * the total, and logTime() reports that total through Trace.
 */
package com.britedor.util;

/**
 * Time elapsed in ticks
 */

public class TicksElapsedCounter {
    private long startTicks;
    private long totalTicks = 0;

    public TicksElapsedCounter() {
        startTicks = System.nanoTime();
    }

    public long pause() {
       long endTime = System.nanoTime();
       // A second pause() without resume() adds the earlier span again, because startTicks is left
       // unchanged.
       totalTicks += (endTime - startTicks);
       return totalTicks;
    }

    public void resume() {
        startTicks = System.nanoTime();
    }

    public void logTime(String message)
    {
           Trace.info(this, "Time elapsed during " + message + ": " + totalTicks + " ticks");
    }
}
