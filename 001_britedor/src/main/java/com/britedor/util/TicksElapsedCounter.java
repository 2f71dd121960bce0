package com.britedor.util;

import sun.misc.Perf;

/**
 * Time elapsed in ticks
 */

public class TicksElapsedCounter {
    private long startTicks;
    private long totalTicks = 0;
    private Perf perf = Perf.getPerf();

    public TicksElapsedCounter() {
        startTicks = perf.highResCounter();
    }

    public long pause() {
       long endTime = perf.highResCounter();
       totalTicks += (endTime - startTicks);
       return totalTicks;
    }

    public void resume() {
        startTicks = perf.highResCounter();
    }

    public void logTime(String message)
    {
           Trace.info(this, "Time elapsed during " + message + ": " + totalTicks + " ticks");
    }
}
