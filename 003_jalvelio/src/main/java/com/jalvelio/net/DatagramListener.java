/*
 * Callback that DatagramServer invokes with each datagram its receive loop reads.
 */
package com.jalvelio.net;

import java.net.DatagramPacket;

public interface DatagramListener {
	public void datagramReceived(DatagramPacket packet);
}
