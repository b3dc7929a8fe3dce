/*
 * Single-method callback that passes one ContentValues set to its implementer.
 */
package com.s0l.netmon.database.cellsDB.clf;

import android.content.ContentValues;

public interface UpdateCLFCellsDBAddressListener {
	void updateCLFCellsDBAddress(ContentValues values);
}
