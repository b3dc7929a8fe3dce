/*
 * Callback contract whose implementers receive one ContentValues bundle per call to updateCellsDB.
 */
package com.s0l.netmon.database.cellsDB.find;

import android.content.ContentValues;

public interface UpdateCellsDBListener {
	public void updateCellsDB(ContentValues info);
}
