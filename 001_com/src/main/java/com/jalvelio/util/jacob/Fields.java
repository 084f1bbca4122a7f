package com.jalvelio.util.jacob;

import com.jacob.com.Dispatch;

/**
 * Thin wrapper of the Fields collection of an ADO Recordset (COM, Windows only).
 */
public class Fields extends Dispatch {

	public Fields(Dispatch d) {
		super(d);
	}

	public int getCount() {
		return get(this, "Count").getInt();
	}

	public Field getItem(int i) {
		return new Field(call(this, "Item", new Integer(i)).toDispatch());
	}
}
