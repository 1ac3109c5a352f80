// Stand-in for the REFCODES handshake sugar, which the registry does not serve at the version this code uses.
package org.refcodes.serial.ext.handshake;

import org.refcodes.serial.alt.tty.TtyPort;
import org.refcodes.serial.alt.tty.TtyPortMetrics;

public final class SerialHandshakeSugar {

	private SerialHandshakeSugar() {}

	public static HandshakePortController<TtyPortMetrics> handshakePortController( TtyPort aPort, HandshakeTransmissionMetrics aMetrics ) {
		return new HandshakePortController<>( aPort, aMetrics );
	}
}
