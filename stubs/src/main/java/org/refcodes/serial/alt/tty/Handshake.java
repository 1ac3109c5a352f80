// Stand-in for the REFCODES flow-control modes, which the registry does not serve at the version this code uses.
package org.refcodes.serial.alt.tty;

import com.fazecast.jSerialComm.SerialPort;

public enum Handshake {

	NONE( SerialPort.FLOW_CONTROL_DISABLED ), RTS( SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED ), DTR( SerialPort.FLOW_CONTROL_DTR_ENABLED | SerialPort.FLOW_CONTROL_DSR_ENABLED ), SOFTWARE( SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED ), AUTO( SerialPort.FLOW_CONTROL_DISABLED );

	final int _flowControl;

	Handshake( int aFlowControl ) {
		_flowControl = aFlowControl;
	}
}
