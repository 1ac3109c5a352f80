// Stand-in for the REFCODES TTY port hub, which the registry does not serve at the version this code uses; jSerialComm lists the ports.
package org.refcodes.serial.alt.tty;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import com.fazecast.jSerialComm.SerialPort;

public class TtyPortHub {

	public TtyPort[] ports() {
		return Arrays.stream( SerialPort.getCommPorts() ).map( ePort -> new TtyPort( ePort, null ) ).toArray( TtyPort[]::new );
	}

	/**
	 * Takes an alias or device path of the port listing, else any existing device path, such as a
	 * pseudo-terminal link.
	 */
	public TtyPort toPort( String aPort, TtyPortMetrics aMetrics ) throws IOException {
		for ( SerialPort ePort : SerialPort.getCommPorts() ) {
			if ( aPort.equals( ePort.getSystemPortName() ) || aPort.equals( ePort.getSystemPortPath() ) ) {
				return new TtyPort( ePort, aMetrics );
			}
		}
		final Path thePath = Path.of( aPort );
		if ( !Files.exists( thePath ) ) {
			throw new IOException( "The serial port <" + aPort + "> does not exist." );
		}
		return new TtyPort( SerialPort.getCommPort( thePath.toRealPath().toString() ), aMetrics );
	}
}
