// Stand-in for the REFCODES stop-bit modes, which the registry does not serve at the version this code uses.
package org.refcodes.serial.alt.tty;

import com.fazecast.jSerialComm.SerialPort;

public enum StopBits {

	ONE( SerialPort.ONE_STOP_BIT ), ONE_POINT_FIVE( SerialPort.ONE_POINT_FIVE_STOP_BITS ), TWO( SerialPort.TWO_STOP_BITS );

	final int _mode;

	StopBits( int aMode ) {
		_mode = aMode;
	}
}
