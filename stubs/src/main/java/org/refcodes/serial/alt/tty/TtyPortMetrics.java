// Stand-in for the REFCODES TTY port metrics, which the registry does not serve at the version this code uses.
package org.refcodes.serial.alt.tty;

public class TtyPortMetrics {

	private final int _baudRate;
	private final int _dataBits;
	private final StopBits _stopBits;
	private final Parity _parity;
	private final Handshake _handshake;

	public TtyPortMetrics( int aBaudRate, int aDataBits, StopBits aStopBits, Parity aParity, Handshake aHandshake ) {
		_baudRate = aBaudRate;
		_dataBits = aDataBits;
		_stopBits = aStopBits;
		_parity = aParity;
		_handshake = aHandshake;
	}

	public int getBaudRate() {
		return _baudRate;
	}

	public int getDataBits() {
		return _dataBits;
	}

	public StopBits getStopBits() {
		return _stopBits;
	}

	public Parity getParity() {
		return _parity;
	}

	public Handshake getHandshake() {
		return _handshake;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [baudRate=" + _baudRate + ", dataBits=" + _dataBits + ", stopBits=" + _stopBits + ", parity=" + _parity + ", handshake=" + _handshake + "]";
	}
}
