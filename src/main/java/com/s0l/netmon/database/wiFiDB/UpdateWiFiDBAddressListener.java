/*
 * Callback contract that hands an implementer a HashMap of string keys and values.
 */
package com.s0l.netmon.database.wiFiDB;

import java.util.HashMap;

public interface UpdateWiFiDBAddressListener {
    void updateWiFiDBAddress(HashMap<String,String> result);
}
