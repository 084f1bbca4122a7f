package com.jalvelio.util.jacob;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * Thin wrapper of one ADO Field (COM, Windows only).
 */
public class Field extends Dispatch {

	public Field(Dispatch d) {
		super(d);
	}

	public Variant getValue() {
		return get(this, "Value");
	}
}
