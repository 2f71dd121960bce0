/*
 * Standard Observable extended with a deleted flag that callers set and read; the flag does not
 * affect notification here.
 */
package com.britedor.util;

import java.util.Observable;

public class DMSObservable extends Observable {
    private boolean deletedFlag = false;

    public boolean isDeletedFlag() {
        return deletedFlag;
    }

    public void setDeletedFlag(boolean deletedFlag) {
        this.deletedFlag = deletedFlag;
    }
}
