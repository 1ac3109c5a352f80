// Stand-in for the REFCODES TTY port, which the registry does not serve at the version this code uses; jSerialComm does the I/O.
package org.refcodes.serial.alt.tty;

import java.io.IOException;

import com.fazecast.jSerialComm.SerialPort;

public class TtyPort {

	private final SerialPort _port;
	private final TtyPortMetrics _metrics;

	TtyPort( SerialPort aPort, TtyPortMetrics aMetrics ) {
		_port = aPort;
		_metrics = aMetrics;
	}

	public String getAlias() {
		return _port.getSystemPortName();
	}

	public String getName() {
		return _port.getSystemPortPath();
	}

	public String getDescription() {
		return _port.getPortDescription();
	}

	public void open() throws IOException {
		_port.setComPortParameters( _metrics.getBaudRate(), _metrics.getDataBits(), _metrics.getStopBits()._mode, _metrics.getParity()._mode );
		_port.setFlowControl( _metrics.getHandshake()._flowControl );
		// Reads return after 100 ms without data, so that a closed port ends the reading loop soon.
		_port.setComPortTimeouts( SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 100, 0 );
		if ( !_port.openPort() ) {
			throw new IOException( "The serial port <" + getName() + "> cannot be opened." );
		}
	}

	/**
	 * Returns the bytes read, 0 when none came in time.
	 */
	public int read( byte[] aBuffer ) throws IOException {
		final int theLength = _port.readBytes( aBuffer, aBuffer.length );
		if ( theLength < 0 ) {
			throw new IOException( "The serial port <" + getName() + "> cannot be read." );
		}
		return theLength;
	}

	public void write( byte[] aBytes ) throws IOException {
		int theOffset = 0;
		while ( theOffset < aBytes.length ) {
			final int theLength = _port.writeBytes( aBytes, aBytes.length - theOffset, theOffset );
			if ( theLength < 0 ) {
				throw new IOException( "The serial port <" + getName() + "> cannot be written." );
			}
			theOffset += theLength;
		}
	}

	public void close() {
		_port.closePort();
	}
}
