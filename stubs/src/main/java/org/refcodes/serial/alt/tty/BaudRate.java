// Stand-in for the REFCODES baud rate presets, which the registry does not serve at the version this code uses.
package org.refcodes.serial.alt.tty;

public enum BaudRate {

	BPS_1200( 1200 ), BPS_2400( 2400 ), BPS_4800( 4800 ), BPS_9600( 9600 ), BPS_19200( 19200 ), BPS_38400( 38400 ), BPS_57600( 57600 ), BPS_115200( 115200 ), BPS_230400( 230400 ), BPS_460800( 460800 ), BPS_921600( 921600 );

	private final int _bitsPerSecond;

	BaudRate( int aBitsPerSecond ) {
		_bitsPerSecond = aBitsPerSecond;
	}

	public int getBitsPerSecond() {
		return _bitsPerSecond;
	}
}
