package com.jalvelio.util.jacob;

import com.jacob.com.Dispatch;

/**
 * Thin wrapper of an ADSI access control entry (COM, Windows only).
 */
public class AccessControlEntry extends Dispatch {

	public AccessControlEntry(Dispatch d) {
		super(d);
	}

	public String getTrustee() {
		return get(this, "Trustee").getString();
	}
}
