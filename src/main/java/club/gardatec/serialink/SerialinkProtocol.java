package club.gardatec.serialink;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.refcodes.serial.Segment;
import org.refcodes.serial.ext.handshake.HandshakeTransmissionMetrics;

/**
 * Defines the SERIALINK messages exchanged between server and client and their binary layout:
 * fixed-width big-endian numbers, strings and data prefixed with their length.
 */
final class SerialinkProtocol {

	/**
	 * The charset of every text on the wire.
	 */
	static final Charset ENCODING = StandardCharsets.UTF_8;

	/**
	 * The protocol version of the requests this client sends and the server accepts.
	 */
	static final int VERSION = 2;

	/**
	 * The operations a client can request.
	 */
	enum Operation {
		/**
		 * The ordinal is the operation's code on the wire, so reordering changes the codes; new
		 * operations go at the end.
		 */
		DIR, DOWNLOAD, TREE
	}

	/**
	 * The outcome of a request; every status but OK carries a message.
	 */
	enum Status {
		/**
		 * The ordinal is the status code on the wire, so reordering makes a server and a client
		 * that differ misread each other; new statuses go at the end.
		 */
		OK, BAD_REQUEST, FORBIDDEN, NOT_FOUND, IO_ERROR, UNSUPPORTED_VERSION
	}

	private SerialinkProtocol() {}

	/**
	 * Creates the handshake metrics from the configured timeouts and attempt counts.
	 *
	 * @param aAcknowledgeTimeoutMillis The time to wait for an acknowledgement.
	 * @param aAcknowledgeRetryNumber The attempts to get an acknowledgement, the first included.
	 * @param aReplyTimeoutMillis The time to wait for a response.
	 * @param aReplyRetryNumber The attempts to get a response, the first included.
	 *
	 * @return The handshake transmission metrics.
	 */
	static HandshakeTransmissionMetrics toTransmissionMetrics( long aAcknowledgeTimeoutMillis, int aAcknowledgeRetryNumber, long aReplyTimeoutMillis, int aReplyRetryNumber ) {
		return new HandshakeTransmissionMetrics( aAcknowledgeTimeoutMillis, aAcknowledgeRetryNumber, aReplyTimeoutMillis, aReplyRetryNumber );
	}

	/**
	 * Asks for one chunk of a directory listing, a directory tree or a file.
	 */
	static final class Request implements Segment {

		/**
		 * Version and operation code are kept as sent, so an unknown value still parses and can be
		 * answered with a status.
		 */
		private int _version;
		private int _operationCode;
		private String _path;
		private long _offset;
		private int _chunkLength;

		/**
		 * Creates an empty request, to be filled by {@link #fromBytes(byte[])}.
		 */
		Request() {}

		/**
		 * Creates a request of the current protocol version.
		 *
		 * @param aOperation The requested operation.
		 * @param aPath The remote path relative to the exported directory.
		 * @param aOffset The offset of the requested chunk.
		 * @param aChunkLength The maximum length of the requested chunk.
		 */
		Request( Operation aOperation, String aPath, long aOffset, int aChunkLength ) {
			_version = VERSION;
			_operationCode = aOperation.ordinal();
			_path = aPath;
			_offset = aOffset;
			_chunkLength = aChunkLength;
		}

		/**
		 * @return The protocol version the request was written with.
		 */
		int getVersion() {
			return _version;
		}

		/**
		 * @return The requested operation.
		 *
		 * @throws IllegalArgumentException in case the operation code is unknown; it is read only
		 *         after the version check, so that a request of another version is not refused as
		 *         malformed.
		 */
		Operation getOperation() {
			if ( _operationCode < 0 || _operationCode >= Operation.values().length ) {
				throw new IllegalArgumentException( "Unknown SERIALINK operation code <" + _operationCode + ">." );
			}
			return Operation.values()[_operationCode];
		}

		/**
		 * @return The remote path, or null when none was sent.
		 */
		String getPath() {
			return _path;
		}

		/**
		 * @return The offset of the requested chunk.
		 */
		long getOffset() {
			return _offset;
		}

		/**
		 * @return The maximum length of the requested chunk.
		 */
		int getChunkLength() {
			return _chunkLength;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public byte[] toBytes() {
			return write( aOutput -> {
				// Layout: version, operation, path, offset, chunk length. With the empty path that
				// is 4 + 4 + 4 + 0 + 8 + 4 = 24 bytes, the version in bytes 0 to 3 and the
				// operation in bytes 4 to 7.
				aOutput.writeInt( _version );
				aOutput.writeInt( _operationCode );
				// A null path goes out as length -1 and the empty path as length 0, and each comes
				// back as it went.
				writeBytes( aOutput, _path != null ? _path.getBytes( ENCODING ) : null );
				aOutput.writeLong( _offset );
				aOutput.writeInt( _chunkLength );
			} );
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void fromBytes( byte[] aBytes ) throws IOException {
			final DataInputStream theInput = new DataInputStream( new ByteArrayInputStream( aBytes ) );
			_version = theInput.readInt();
			_operationCode = theInput.readInt();
			// The path alone may be absent; the fields are read in the order toBytes writes them.
			final byte[] thePath = readBytes( theInput );
			_path = thePath != null ? new String( thePath, ENCODING ) : null;
			_offset = theInput.readLong();
			_chunkLength = theInput.readInt();
			// Bytes after the last field make the request malformed rather than being ignored.
			requireEnd( theInput );
		}
	}

	/**
	 * Answers one request with a status, the total length of the requested content, where known,
	 * and the chunk at the requested offset.
	 */
	static final class Response implements Segment {

		private Status _status;
		private long _totalLength;
		private long _offset;
		private String _message;
		private byte[] _data;

		/**
		 * Creates an empty response, to be filled by {@link #fromBytes(byte[])}.
		 */
		Response() {}

		/**
		 * Creates a response.
		 *
		 * @param aStatus The outcome of the request.
		 * @param aTotalLength The length of the whole content, or -1 while it is not yet known.
		 * @param aOffset The offset of the chunk.
		 * @param aMessage The message explaining a status other than OK.
		 * @param aData The chunk.
		 */
		Response( Status aStatus, long aTotalLength, long aOffset, String aMessage, byte[] aData ) {
			_status = aStatus;
			_totalLength = aTotalLength;
			_offset = aOffset;
			_message = aMessage;
			_data = aData;
		}

		/**
		 * @return The outcome of the request.
		 */
		Status getStatus() {
			return _status;
		}

		/**
		 * @return The length of the whole content, or -1 while it is not yet known.
		 */
		long getTotalLength() {
			return _totalLength;
		}

		/**
		 * @return The message explaining a status other than OK.
		 */
		String getMessage() {
			return _message;
		}

		/**
		 * @return The chunk.
		 */
		byte[] getData() {
			return _data;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public byte[] toBytes() {
			return write( aOutput -> {
				// Layout: status, total length, offset, message, data.
				aOutput.writeInt( _status.ordinal() );
				aOutput.writeLong( _totalLength );
				aOutput.writeLong( _offset );
				writeBytes( aOutput, _message.getBytes( ENCODING ) );
				writeBytes( aOutput, _data );
			} );
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void fromBytes( byte[] aBytes ) throws IOException {
			final DataInputStream theInput = new DataInputStream( new ByteArrayInputStream( aBytes ) );
			final int theStatusCode = theInput.readInt();
			// Checked here so that an unknown code fails as an IOException rather than as an index
			// out of bounds.
			if ( theStatusCode < 0 || theStatusCode >= Status.values().length ) {
				throw new IOException( "Unknown SERIALINK status code <" + theStatusCode + ">." );
			}
			_status = Status.values()[theStatusCode];
			_totalLength = theInput.readLong();
			_offset = theInput.readLong();
			// Unlike a request's path, the message and the data must both be present; a length of
			// -1 is refused here.
			_message = new String( requireBytes( readBytes( theInput ) ), ENCODING );
			_data = requireBytes( readBytes( theInput ) );
			requireEnd( theInput );
		}
	}

	/**
	 * Writes the fields of one message.
	 */
	@FunctionalInterface
	private interface FieldWriter {
		/**
		 * @param aOutput The output to write the fields to.
		 *
		 * @throws IOException never, as the output is in memory.
		 */
		void write( DataOutputStream aOutput ) throws IOException;
	}

	private static byte[] write( FieldWriter aFieldWriter ) {
		final ByteArrayOutputStream theBytes = new ByteArrayOutputStream();
		try {
			aFieldWriter.write( new DataOutputStream( theBytes ) );
		}
		catch ( IOException e ) {
			// An in-memory stream does not throw; this only satisfies the signature of
			// FieldWriter.
			throw new UncheckedIOException( e );
		}
		return theBytes.toByteArray();
	}

	/**
	 * Writes the length, -1 for null, followed by the bytes.
	 */
	private static void writeBytes( DataOutputStream aOutput, byte[] aBytes ) throws IOException {
		aOutput.writeInt( aBytes != null ? aBytes.length : -1 );
		if ( aBytes != null ) {
			aOutput.write( aBytes );
		}
	}

	/**
	 * Reads what {@link #writeBytes(DataOutputStream, byte[])} wrote; a length beyond the body's
	 * end fails rather than allocating it.
	 */
	private static byte[] readBytes( DataInputStream aInput ) throws IOException {
		final int theLength = aInput.readInt();
		// For a stream over a byte array, available() is the count of unread bytes. A length of
		// 2147483647 in a 24-byte body therefore fails here before anything is read, as does any
		// length below -1.
		if ( theLength < -1 || theLength > aInput.available() ) {
			throw new IOException( "Malformed SERIALINK message: invalid length <" + theLength + ">." );
		}
		return theLength == -1 ? null : aInput.readNBytes( theLength );
	}

	private static byte[] requireBytes( byte[] aBytes ) throws IOException {
		if ( aBytes == null ) {
			throw new IOException( "Malformed SERIALINK message: a required field is missing." );
		}
		return aBytes;
	}

	private static void requireEnd( DataInputStream aInput ) throws IOException {
		// Any unread byte fails; a body that is one byte short fails earlier, in readInt, with an
		// EOFException.
		if ( aInput.available() != 0 ) {
			throw new IOException( "Malformed SERIALINK message: <" + aInput.available() + "> trailing bytes." );
		}
	}
}
