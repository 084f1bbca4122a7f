/*
 * Exposes ADO Recordset members through late-bound Jacob Dispatch calls; rows are read after
 * MoveFirst, through getFields, then MoveNext until getEOF is true.
 */
package com.jalvelio.util.jacob;

import com.jacob.com.Dispatch;

/**
 * Thin wrapper of an ADO Recordset (COM, Windows only).
 */
public class Recordset extends Dispatch {

	public Recordset(Dispatch d) {
		super(d);
	}

	public void Close() {
		call(this, "Close");
	}

	public Fields getFields() {
		// Each call wraps a new Fields dispatch.
		return new Fields(get(this, "Fields").toDispatch());
	}

	public boolean getEOF() {
		return get(this, "EOF").getBoolean();
	}

	public void MoveFirst() {
		call(this, "MoveFirst");
	}

	public void MoveNext() {
		call(this, "MoveNext");
	}
}
