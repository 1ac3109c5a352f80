package club.gardatec.serialink;

import java.util.Objects;

import org.refcodes.serial.alt.tty.Handshake;
import org.refcodes.serial.alt.tty.Parity;
import org.refcodes.serial.alt.tty.StopBits;
import org.refcodes.serial.alt.tty.TtyPortMetrics;
import org.refcodes.serial.ext.handshake.HandshakeTransmissionMetrics;

/**
 * Holds the serial port and transmission settings for one SERIALINK server or
 * client.
 */
public final class SerialinkSettings {

	public static final int DEFAULT_BAUD_RATE = 115200;
	public static final int DEFAULT_DATA_BITS = 8;
	public static final Parity DEFAULT_PARITY = Parity.NONE;
	public static final StopBits DEFAULT_STOP_BITS = StopBits.ONE;
	public static final Handshake DEFAULT_HANDSHAKE = Handshake.NONE;
	/**
	 * The timeout and retry defaults are counts that include the first attempt, as the constructor
	 * checks below require.
	 */
	public static final long DEFAULT_ACKNOWLEDGE_TIMEOUT_MILLIS = 1_000;
	public static final int DEFAULT_ACKNOWLEDGE_RETRY_NUMBER = 5;
	public static final long DEFAULT_REPLY_TIMEOUT_MILLIS = 3_000;
	public static final int DEFAULT_REPLY_RETRY_NUMBER = 5;
	private final String _port;
	private final TtyPortMetrics _portMetrics;
	private final HandshakeTransmissionMetrics _transmissionMetrics;
	private final int _chunkSize;

	/**
	 * Creates a settings object from the supplied transport metrics and
	 * SERIALINK chunk size.
	 *
	 * @param aPort The serial port name or alias.
	 * @param aPortMetrics The serial port metrics.
	 * @param aTransmissionMetrics The handshake timeouts and attempt counts.
	 * @param aChunkSize The SERIALINK chunk size.
	 *
	 * @throws IllegalArgumentException in case one supplied value is invalid.
	 */
	public SerialinkSettings( String aPort, TtyPortMetrics aPortMetrics, HandshakeTransmissionMetrics aTransmissionMetrics, int aChunkSize ) {
		_port = requireText( aPort, "The serial port must not be empty." );
		_portMetrics = Objects.requireNonNull( aPortMetrics, "The port metrics must not be null." );
		_transmissionMetrics = Objects.requireNonNull( aTransmissionMetrics, "The transmission metrics must not be null." );
		if ( _portMetrics.getBaudRate() <= 0 ) {
			throw new IllegalArgumentException( "The baud rate must be positive." );
		}
		// The protocol carries raw binary bytes, so frames require eight data bits.
		if ( _portMetrics.getDataBits() != 8 ) {
			throw new IllegalArgumentException( "SERIALINK requires eight data bits." );
		}
		// XON/XOFF flow control would treat certain data bytes as control characters, so software
		// and automatic handshakes are rejected.
		if ( _portMetrics.getHandshake() == Handshake.SOFTWARE || _portMetrics.getHandshake() == Handshake.AUTO ) {
			throw new IllegalArgumentException( "SERIALINK requires explicit flow control without XON/XOFF: NONE, RTS or DTR." );
		}
		if ( _transmissionMetrics.getAcknowledgeTimeoutMillis() <= 0 || _transmissionMetrics.getReplyTimeoutMillis() <= 0 ) {
			throw new IllegalArgumentException( "The handshake timeouts must be positive." );
		}
		if ( _transmissionMetrics.getAcknowledgeRetryNumber() < 1 || _transmissionMetrics.getReplyRetryNumber() < 1 ) {
			throw new IllegalArgumentException( "The handshake attempt counts must be positive and include the initial attempt." );
		}
		// This range matches the chunk-length limit that SerialinkServer enforces on incoming
		// requests.
		if ( aChunkSize <= 0 || aChunkSize > 65536 ) {
			throw new IllegalArgumentException( "The chunk size must be between one and 65536 bytes." );
		}
		_chunkSize = aChunkSize;
	}

	/**
	 * Returns the serial port name or alias.
	 *
	 * @return The serial port name or alias.
	 */
	public String getPort() {
		return _port;
	}

	/**
	 * Returns the baud rate.
	 *
	 * @return The baud rate.
	 */
	public int getBaudRate() {
		return _portMetrics.getBaudRate();
	}

	/**
	 * Returns the SERIALINK chunk size.
	 *
	 * @return The SERIALINK chunk size.
	 */
	public int getChunkSize() {
		return _chunkSize;
	}

	/**
	 * Returns the serial-port metrics used for the port controller.
	 *
	 * @return The serial-port metrics.
	 */
	public TtyPortMetrics toPortMetrics() {
		return _portMetrics;
	}

	/**
	 * Returns the handshake timeout and attempt metrics used for the port
	 * controller.
	 *
	 * @return The handshake transmission metrics.
	 */
	public HandshakeTransmissionMetrics toTransmissionMetrics() {
		return _transmissionMetrics;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [port=" + _port + ", portMetrics=" + _portMetrics + ", transmissionMetrics=" + _transmissionMetrics + ", chunkSize=" + _chunkSize + "]";
	}

	/**
	 * Validates a required non-empty text value.
	 *
	 * @param aValue The value to validate.
	 * @param aMessage The error message used for invalid values.
	 *
	 * @return The supplied value.
	 */
	private static String requireText( String aValue, String aMessage ) {
		// Blank values are rejected as well as null ones, so a port name made only of whitespace
		// fails here.
		if ( aValue == null || aValue.isBlank() ) {
			throw new IllegalArgumentException( aMessage );
		}
		return aValue;
	}
}
