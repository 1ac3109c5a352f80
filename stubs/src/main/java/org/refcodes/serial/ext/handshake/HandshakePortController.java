// Stand-in for the REFCODES handshake port controller, which the registry does not serve at the version this code uses.
package org.refcodes.serial.ext.handshake;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.CRC32;

import org.refcodes.serial.Segment;
import org.refcodes.serial.alt.tty.TtyPort;

/**
 * A frame is: magic (2 bytes), kind (1), sequence number (4), payload length (4), payload, CRC32 of
 * kind to payload (4). Requests and responses are acknowledged by an ACKNOWLEDGE frame of their
 * sequence number whose payload is the acknowledged kind; a response has its request's number.
 */
public class HandshakePortController<PM> {

	private static final byte[] MAGIC = { 'S', 'L' };
	private static final byte REQUEST = 1;
	private static final byte RESPONSE = 2;
	private static final byte ACKNOWLEDGE = 3;
	private static final int HEADER_LENGTH = 11;
	private static final int MAX_PAYLOAD_LENGTH = 1 << 17;

	private final TtyPort _port;
	private final HandshakeTransmissionMetrics _metrics;
	// Guards the acknowledgements, the pending response and the failure:
	private final Object _lock = new Object();
	private final Set<Long> _acknowledgements = ConcurrentHashMap.newKeySet();
	// The requests queued or being handled, so that a request sent again meanwhile is dropped:
	private final Set<Integer> _servedSequences = ConcurrentHashMap.newKeySet();
	private final ExecutorService _handlerExecutor = Executors.newSingleThreadExecutor( aRunnable -> toDaemon( aRunnable, "serial-handler" ) );
	// A random start keeps a new client clear of the numbers that an earlier one left pending:
	private int _sequence = ThreadLocalRandom.current().nextInt( Integer.MAX_VALUE / 2 );
	private int _pendingSequence;
	private byte[] _pendingResponse;
	private IOException _failure;
	private volatile boolean _isClosed;
	private Segment _requestTemplate;
	private Supplier<Segment> _requestHandler;
	private Consumer<IOException> _responseTimeoutConsumer = aException -> {};
	private Consumer<IOException> _connectionErrorConsumer = aException -> {};
	private byte[] _input = new byte[4096];
	private int _inputLength;

	HandshakePortController( TtyPort aPort, HandshakeTransmissionMetrics aMetrics ) {
		_port = aPort;
		_metrics = aMetrics;
	}

	public void open() throws IOException {
		_port.open();
		toDaemon( this::read, "serial-reader" ).start();
	}

	public void close() {
		_isClosed = true;
		fail( new IOException( "The serial port is closed." ) );
		_handlerExecutor.shutdownNow();
		_port.close();
	}

	public void abort() {
		fail( new IOException( "The serial I/O was aborted." ) );
		close();
	}

	public synchronized <REQ extends Segment> boolean onRequest( REQ aRequestTemplate, Function<REQ, Segment> aRequestHandler ) {
		if ( _requestHandler != null ) {
			return false;
		}
		_requestTemplate = aRequestTemplate;
		_requestHandler = () -> aRequestHandler.apply( aRequestTemplate );
		return true;
	}

	public void onResponseTimeout( Consumer<IOException> aConsumer ) {
		_responseTimeoutConsumer = aConsumer;
	}

	public void onConnectionError( Consumer<IOException> aConsumer ) {
		_connectionErrorConsumer = aConsumer;
	}

	/**
	 * Sends the request until a response comes, and reads that into the response template.
	 */
	public synchronized <RES extends Segment> RES request( Segment aRequest, RES aResponseTemplate ) throws IOException {
		final byte[] thePayload = aRequest.toBytes();
		synchronized ( _lock ) {
			_pendingSequence = ++_sequence;
			_pendingResponse = null;
		}
		for ( int i = 0; i < _metrics.getReplyRetryNumber(); i++ ) {
			// A response that comes before the acknowledgement acknowledges the request as well.
			sendAcknowledged( REQUEST, _pendingSequence, thePayload, () -> _pendingResponse != null );
			if ( await( () -> _pendingResponse != null, _metrics.getReplyTimeoutMillis() ) ) {
				aResponseTemplate.fromBytes( _pendingResponse );
				return aResponseTemplate;
			}
		}
		throw new IOException( "No response came within <" + _metrics.getReplyTimeoutMillis() + "> ms in <" + _metrics.getReplyRetryNumber() + "> attempts." );
	}

	private void sendAcknowledged( byte aKind, int aSequence, byte[] aPayload, BooleanSupplier aIsDone ) throws IOException {
		final long theKey = toKey( aKind, aSequence );
		for ( int i = 0; i < _metrics.getAcknowledgeRetryNumber(); i++ ) {
			write( aKind, aSequence, aPayload );
			if ( await( () -> _acknowledgements.remove( theKey ) || aIsDone.getAsBoolean(), _metrics.getAcknowledgeTimeoutMillis() ) ) {
				return;
			}
		}
		throw new IOException( "No acknowledgement came within <" + _metrics.getAcknowledgeTimeoutMillis() + "> ms in <" + _metrics.getAcknowledgeRetryNumber() + "> attempts." );
	}

	private boolean await( BooleanSupplier aCondition, long aTimeoutMillis ) throws IOException {
		final long theDeadline = System.currentTimeMillis() + aTimeoutMillis;
		synchronized ( _lock ) {
			while ( true ) {
				if ( _failure != null ) {
					throw new IOException( _failure.getMessage(), _failure );
				}
				if ( aCondition.getAsBoolean() ) {
					return true;
				}
				final long theRemaining = theDeadline - System.currentTimeMillis();
				if ( theRemaining <= 0 ) {
					return false;
				}
				try {
					_lock.wait( theRemaining );
				}
				catch ( InterruptedException e ) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException( "Interrupted while waiting for the serial peer." );
				}
			}
		}
	}

	private void write( byte aKind, int aSequence, byte[] aPayload ) throws IOException {
		final ByteBuffer theFrame = ByteBuffer.allocate( HEADER_LENGTH + aPayload.length + 4 );
		theFrame.put( MAGIC ).put( aKind ).putInt( aSequence ).putInt( aPayload.length ).put( aPayload );
		final CRC32 theCrc = new CRC32();
		theCrc.update( theFrame.array(), MAGIC.length, theFrame.position() - MAGIC.length );
		theFrame.putInt( (int) theCrc.getValue() );
		synchronized ( _port ) {
			_port.write( theFrame.array() );
		}
	}

	private void read() {
		final byte[] theBuffer = new byte[4096];
		try {
			while ( !_isClosed ) {
				final int theLength = _port.read( theBuffer );
				if ( _inputLength + theLength > _input.length ) {
					_input = Arrays.copyOf( _input, Math.max( _input.length * 2, _inputLength + theLength ) );
				}
				System.arraycopy( theBuffer, 0, _input, _inputLength, theLength );
				_inputLength += theLength;
				readFrames();
			}
		}
		catch ( IOException e ) {
			fail( e );
		}
	}

	/**
	 * Takes every whole frame from the input; a damaged frame is dropped by searching for the next
	 * magic from its second byte on.
	 */
	private void readFrames() throws IOException {
		int thePosition = 0;
		while ( true ) {
			while ( thePosition < _inputLength && ( _input[thePosition] != MAGIC[0] || ( thePosition + 1 < _inputLength && _input[thePosition + 1] != MAGIC[1] ) ) ) {
				thePosition++;
			}
			if ( _inputLength - thePosition < HEADER_LENGTH ) {
				break;
			}
			final ByteBuffer theHeader = ByteBuffer.wrap( _input, thePosition + MAGIC.length, HEADER_LENGTH - MAGIC.length );
			final byte theKind = theHeader.get();
			final int theSequence = theHeader.getInt();
			final int thePayloadLength = theHeader.getInt();
			if ( thePayloadLength < 0 || thePayloadLength > MAX_PAYLOAD_LENGTH ) {
				thePosition++;
				continue;
			}
			final int theFrameLength = HEADER_LENGTH + thePayloadLength + 4;
			if ( _inputLength - thePosition < theFrameLength ) {
				break;
			}
			final CRC32 theCrc = new CRC32();
			theCrc.update( _input, thePosition + MAGIC.length, theFrameLength - MAGIC.length - 4 );
			if ( (int) theCrc.getValue() != ByteBuffer.wrap( _input, thePosition + theFrameLength - 4, 4 ).getInt() ) {
				thePosition++;
				continue;
			}
			onFrame( theKind, theSequence, Arrays.copyOfRange( _input, thePosition + HEADER_LENGTH, thePosition + HEADER_LENGTH + thePayloadLength ) );
			thePosition += theFrameLength;
		}
		System.arraycopy( _input, thePosition, _input, 0, _inputLength - thePosition );
		_inputLength -= thePosition;
	}

	private void onFrame( byte aKind, int aSequence, byte[] aPayload ) throws IOException {
		if ( aKind == ACKNOWLEDGE && aPayload.length == 1 ) {
			synchronized ( _lock ) {
				_acknowledgements.add( toKey( aPayload[0], aSequence ) );
				_lock.notifyAll();
			}
		}
		else if ( aKind == RESPONSE ) {
			// Stale and repeated responses are acknowledged too, so that their sender stops.
			write( ACKNOWLEDGE, aSequence, new byte[] { RESPONSE } );
			synchronized ( _lock ) {
				if ( aSequence == _pendingSequence && _pendingResponse == null ) {
					_pendingResponse = aPayload;
					_lock.notifyAll();
				}
			}
		}
		else if ( aKind == REQUEST ) {
			write( ACKNOWLEDGE, aSequence, new byte[] { REQUEST } );
			if ( _requestHandler != null && _servedSequences.add( aSequence ) ) {
				_handlerExecutor.execute( () -> serve( aSequence, aPayload ) );
			}
		}
	}

	private void serve( int aSequence, byte[] aPayload ) {
		try {
			_requestTemplate.fromBytes( aPayload );
		}
		catch ( IOException e ) {
			// A malformed request gets no response.
			_servedSequences.remove( aSequence );
			return;
		}
		try {
			sendAcknowledged( RESPONSE, aSequence, _requestHandler.get().toBytes(), () -> false );
		}
		catch ( IOException e ) {
			synchronized ( _lock ) {
				if ( _failure != null ) {
					return;
				}
			}
			_responseTimeoutConsumer.accept( e );
		}
		finally {
			_servedSequences.remove( aSequence );
		}
	}

	/**
	 * The first failure fails every waiting call; it is reported unless the port was closed.
	 */
	private void fail( IOException aException ) {
		synchronized ( _lock ) {
			if ( _failure != null ) {
				return;
			}
			_failure = aException;
			_lock.notifyAll();
		}
		if ( !_isClosed ) {
			_connectionErrorConsumer.accept( aException );
		}
	}

	private static long toKey( byte aKind, int aSequence ) {
		return ( (long) aKind << 32 ) | ( aSequence & 0xFFFFFFFFL );
	}

	private static Thread toDaemon( Runnable aRunnable, String aName ) {
		final Thread theThread = new Thread( aRunnable, aName );
		theThread.setDaemon( true );
		return theThread;
	}
}
