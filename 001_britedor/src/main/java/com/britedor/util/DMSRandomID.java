/*
 * A lazily created single instance wraps one Random used for all id generation.
 */
package com.britedor.util;

import java.util.Random;

/**
 * Provides random ints for creating ids, e.g. batch and request ids
 */
public class DMSRandomID {
    public static int MAXRND = Integer.MAX_VALUE - 100;
    private static DMSRandomID inst = null;
    private Random rand = null;

    private DMSRandomID() {
        rand = new Random();
    }

    public static DMSRandomID getInstance() {
        if (inst == null) {
            inst = new DMSRandomID();
        }

        return inst;
    }

    public int getID() {
        // nextInt(MAXRND) yields 0 to MAXRND - 1, so ids run from 100 to Integer.MAX_VALUE - 1.
        return rand.nextInt(MAXRND) + 100;
    }

    public int getID(int lowlimit, int highlimit) {
        // Returns lowlimit up to highlimit - 1; nextInt throws IllegalArgumentException unless
        // highlimit exceeds lowlimit.
        return rand.nextInt(highlimit - lowlimit) + lowlimit;
    }
}
