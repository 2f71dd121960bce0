/*
 * Counts calls and sums their elapsed times to report a mean per call.
 */
package com.britedor.dmsframework.data;

public class APITimeKeeper
{
    private int    number = 0;
    private long   total  = 0;

    public float getAverageMs()
    {
        if ( number == 0 ) return 0;
        // Float division: a total of 10 over 3 calls gives about 3.333.
        return ((float)total/number);
    }

    public int getNumberCalls()
    {
        return number;
    }

    public void increment( long elapsedTime )
    {
        number++;
        total += elapsedTime;
    }
}
