// Stand-in for the REFCODES parity modes, which the registry does not serve at the version this code uses.
package org.refcodes.serial.alt.tty;

import com.fazecast.jSerialComm.SerialPort;

public enum Parity {

	NONE( SerialPort.NO_PARITY ), ODD( SerialPort.ODD_PARITY ), EVEN( SerialPort.EVEN_PARITY ), MARK( SerialPort.MARK_PARITY ), SPACE( SerialPort.SPACE_PARITY );

	final int _mode;

	Parity( int aMode ) {
		_mode = aMode;
	}
}
