/*
 * A plain holder for one row of cell readings: a time, network, LAC, node, cell ID and the
 * previous and current receive levels, all stored as public longs set by the constructor.
 */
package com.s0l.netmon.frames;

public class RowInfo {

    public long tvTime;
    public long ivNetwork;
    public long tvLAC;
    public long tvNode;
    public long tvCID;
    public long tvRxLevOld;
    public long tvRxLev;

    public RowInfo(long _time, long _network, long _lac, long _node, long _cid, long _rxLevOld, long _rxLev) {

        this.tvTime = _time;
        this.ivNetwork = _network;
        this.tvLAC = _lac;
        this.tvNode = _node;
        this.tvCID = _cid;
        this.tvRxLevOld = _rxLevOld;
        this.tvRxLev = _rxLev;

    }
}
