package com.s0l.netmon.radioinfo;

/**
 * Ignores cell updates that arrive shortly after an update without a valid cell id.
 */
public class myNetworkCellInfoIgnorer {

    public static final long CELL_WAIT_TIME = 1500L;
    private long mLastCell = 0L;

    /**
     * A cid of -1 opens a 1500 ms window, e.g. -1 at 2000 ignores valid cells before 3500.
     */
    public boolean shouldIgnore(long cid, long pTime) {
        if (cid == -1) {
            mLastCell = pTime;
        } else if (pTime < mLastCell + CELL_WAIT_TIME) {
            return true;
        }
        return false;
    }

}
