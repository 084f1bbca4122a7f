package com.jalvelio.util.jacob;

import com.jacob.com.Dispatch;

/**
 * Thin wrapper of an ADO Connection (COM, Windows only).
 */
public class Connection extends Dispatch {

	public Connection(Dispatch d) {
		super(d);
	}

	public void Close() {
		call(this, "Close");
	}
}
