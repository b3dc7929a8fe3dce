/*
 * Holds the identity and signal values of one cell; the constructor stores each argument, turning
 * the Integer.MAX_VALUE marker for an unavailable value into -1.
 */
package com.s0l.netmon.radioinfo;

/**
 * Object containing the RSSI and CID of this cell
 */
public class Neighboring {
   public int cid;
   public int lac_tac;
   public int mcc;
   public int mnc;
   public int rssiDbm;
   public int rssiAsu;
   public int lte_pci;
   public int umts_psc;
   public int lte_ta;
   public int network;
   public int cdmalevel;
   public int evdolevel;
   public int cdmaDbm;
   public int evdoDbm;
   public int cdmaEcIo;
   public int evdoEcIo;
   public int evdoSnr;
   
   public Neighboring(int cid, int lac_tac, int mcc, int mnc, int rssiDbm, int rssiAsu,
         int lte_pci, int umts_psc, int lte_ta, int networkType,
         int cdmalevel,  int evdolevel,  int cdmaDbm,
         int evdoDbm, int cdmaEcIo,   int evdoEcIo,   int evdoSnr){
      // Every field maps Integer.MAX_VALUE to -1, so callers test for -1 rather than the large
      // marker.
      this.cid = (cid == Integer.MAX_VALUE) ? -1 : cid;
      this.lac_tac = (lac_tac == Integer.MAX_VALUE) ? -1 : lac_tac;
      this.mcc = (mcc == Integer.MAX_VALUE) ? -1 : mcc;
      this.mnc = (mnc == Integer.MAX_VALUE) ? -1 : mnc;
      // A value above 200 is taken as ten times too large and scaled down, for example 853 gives
      // floor(85.3) = 85; values up to 200 are kept as given.
      this.rssiDbm = (rssiDbm == Integer.MAX_VALUE) ? -1 : rssiDbm > 200 ? (int) Math.floor(rssiDbm/10.0) : rssiDbm;
      this.rssiAsu = (rssiAsu == Integer.MAX_VALUE) ? -1 : rssiAsu;
      this.lte_pci = (lte_pci == Integer.MAX_VALUE) ? -1 : lte_pci;
      this.umts_psc = (umts_psc == Integer.MAX_VALUE) ? -1 : umts_psc;
      this.lte_ta = (lte_ta == Integer.MAX_VALUE) ? -1 : lte_ta;
      // The network type is stored under the shorter field name network.
      this.network = (networkType == Integer.MAX_VALUE) ? -1 :  networkType;
      this.cdmalevel = (cdmalevel == Integer.MAX_VALUE) ? -1 : cdmalevel;
      this.evdolevel = (evdolevel == Integer.MAX_VALUE) ? -1 : evdolevel;
      this.cdmaDbm =  (cdmaDbm == Integer.MAX_VALUE) ? -1 : cdmaDbm;
      this.evdoDbm = (evdoDbm == Integer.MAX_VALUE) ? -1 : evdoDbm;
      this.cdmaEcIo = (cdmaEcIo == Integer.MAX_VALUE) ? -1 : cdmaEcIo;
      this.evdoEcIo = (evdoEcIo == Integer.MAX_VALUE) ? -1 : evdoEcIo;
      this.evdoSnr = (evdoSnr == Integer.MAX_VALUE) ? -1 : evdoSnr;
      }
   }
