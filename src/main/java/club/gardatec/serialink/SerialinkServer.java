package club.gardatec.serialink;

import static club.gardatec.serialink.SerialinkProtocol.ENCODING;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.refcodes.io.PathNode;
import org.refcodes.serial.Segment;
import org.refcodes.serial.ext.handshake.HandshakePortController;
import org.refcodes.textual.TreeBuilder;

import club.gardatec.serialink.SerialinkProtocol.Operation;
import club.gardatec.serialink.SerialinkProtocol.Request;
import club.gardatec.serialink.SerialinkProtocol.Response;
import club.gardatec.serialink.SerialinkProtocol.Status;

/**
 * Serves a shared local directory through a serial-link port.
 */
public final class SerialinkServer implements AutoCloseable {

	/**
	 * Observes received SERIALINK requests.
	 */
	@FunctionalInterface
	interface RequestObserver {
		/**
		 * Called before an opening SERIALINK request is processed.
		 *
		 * @param aOperation The requested operation.
		 * @param aRemotePath The requested remote path.
		 */
		void onRequest( Operation aOperation, String aRemotePath );
	}

	/**
	 * Signals that a requested path resolves outside the shared-directory boundary.
	 */
	private static final class ForbiddenPathException extends IOException {

		private static final long serialVersionUID = 1L;

		private ForbiddenPathException( String aMessage ) {
			super( aMessage );
		}
	}

	private final HandshakePortController<?> _portController;
	private final Path _rootDirectory;
	private final RequestObserver _requestObserver;
	// The directory tree transfer currently in progress, if any.
	private volatile TreeTransfer _treeTransfer;

	/**
	 * Creates a SERIALINK server for one handshake port controller.
	 *
	 * @param aPortController The handshake port controller to call back.
	 * @param aRootDirectory The exported directory.
	 *
	 * @throws IOException in case the exported directory does not exist or is not a directory.
	 */
	public SerialinkServer( HandshakePortController<?> aPortController, Path aRootDirectory ) throws IOException {
		this( aPortController, aRootDirectory, ( operation, remotePath ) -> { /* Intentionally empty. */ } );
	}

	/**
	 * Creates a SERIALINK server for one handshake port controller.
	 *
	 * @param aPortController The handshake port controller to call back.
	 * @param aRootDirectory The exported directory.
	 * @param aRequestObserver The observer for received requests.
	 *
	 * @throws IOException in case the exported directory does not exist or is not a directory.
	 */
	SerialinkServer( HandshakePortController<?> aPortController, Path aRootDirectory, RequestObserver aRequestObserver ) throws IOException {
		_portController = Objects.requireNonNull( aPortController, "The port controller must not be null." );
		// Resolving the real path up front gives a canonical root, so the later startsWith checks
		// compare it against real paths of the same form.
		_rootDirectory = Objects.requireNonNull( aRootDirectory, "The root directory must not be null." ).toRealPath();
		_requestObserver = Objects.requireNonNull( aRequestObserver, "The request observer must not be null." );
		if ( !Files.isDirectory( _rootDirectory ) ) {
			throw new IOException( "The shared path <" + _rootDirectory + "> is not a directory." );
		}
		// Registration fails if a handler for this request type already exists, so only one server
		// can be attached to a controller.
		if ( !_portController.onRequest( new Request(), this::onRequest ) ) {
			throw new IllegalStateException( "The SERIALINK request handler is already registered." );
		}
	}

	/**
	 * Opens the controlled port.
	 *
	 * @throws IOException in case the port cannot be opened.
	 */
	public void open() throws IOException {
		_portController.open();
	}

	/**
	 * Aborts active serial I/O.
	 *
	 * @throws IOException in case the port cannot be aborted.
	 */
	public void abort() throws IOException {
		_treeTransfer = null;
		_portController.abort();
	}

	/**
	 * Closes the controlled port and releases the active tree transfer.
	 *
	 * @throws IOException in case the port cannot be closed.
	 */
	@Override
	public void close() throws IOException {
		_treeTransfer = null;
		_portController.close();
	}

	/**
	 * Returns the shared directory.
	 *
	 * @return The shared directory.
	 */
	public Path getRootDirectory() {
		return _rootDirectory;
	}

	/**
	 * Handles one received SERIALINK request frame.
	 *
	 * @param aRequest The received request.
	 * @return The matching SERIALINK response frame.
	 */
	private Segment onRequest( Request aRequest ) {
		// Only protocol version 2 is accepted. The checks below bound the chunk length to 1..65536
		// and the encoded path to 16384 bytes before any file-system access takes place.
		if ( aRequest.getVersion() != SerialinkProtocol.VERSION ) {
			return toError( Status.UNSUPPORTED_VERSION, "Unsupported SERIALINK protocol version <" + aRequest.getVersion() + ">." );
		}
		else if ( aRequest.getOffset() < 0 ) {
			return toError( Status.BAD_REQUEST, "The requested offset must not be negative." );
		}
		else if ( aRequest.getChunkLength() <= 0 || aRequest.getChunkLength() > 65536 ) {
			return toError( Status.BAD_REQUEST, "The requested chunk length must be between one and 65536 bytes." );
		}
		else if ( aRequest.getPath() == null ) {
			return toError( Status.BAD_REQUEST, "The remote path must not be null." );
		}
		else if ( aRequest.getPath().getBytes( ENCODING ).length > 16384 ) {
			return toError( Status.BAD_REQUEST, "The remote path is too long." );
		}
		try {
			final Operation theOperation = aRequest.getOperation();
			// Any request other than a tree request releases the active tree transfer.
			if ( theOperation != Operation.TREE ) {
				_treeTransfer = null;
			}
			return switch ( theOperation ) {
			case DIR -> toDirectoryResponse( aRequest );
			case DOWNLOAD -> toDownloadResponse( aRequest );
			case TREE -> toTreeResponse( aRequest );
			};
		}
		catch ( ForbiddenPathException e ) {
			return toError( Status.FORBIDDEN, e.getMessage() );
		}
		catch ( NoSuchFileException e ) {
			return toError( Status.NOT_FOUND, "The remote path <" + aRequest.getPath() + "> does not exist." );
		}
		catch ( InvalidPathException e ) {
			return toError( Status.BAD_REQUEST, "The remote path is invalid." );
		}
		catch ( UncheckedIOException | IOException e ) {
			// Drop a tree transfer which may no longer be readable.
			_treeTransfer = null;
			return toError( Status.IO_ERROR, "The server could not read the requested path." );
		}
		catch ( RuntimeException e ) {
			return toError( Status.BAD_REQUEST, "The server could not process the request." );
		}
	}

	/**
	 * Creates a directory listing response.
	 *
	 * @param aRequest The received request.
	 * @return The directory response or an appropriate error response.
	 *
	 * @throws IOException in case the shared directory cannot be read.
	 */
	private Response toDirectoryResponse( Request aRequest ) throws IOException {
		final Path theDirectory = toSharedPath( aRequest.getPath() );
		if ( !Files.isDirectory( theDirectory ) ) {
			return toError( Status.BAD_REQUEST, "The remote path <" + aRequest.getPath() + "> is not a directory." );
		}
		// The observer fires only for the opening request at offset 0, not once for every chunk
		// that follows.
		if ( aRequest.getOffset() == 0 ) {
			_requestObserver.onRequest( Operation.DIR, aRequest.getPath() );
		}
		// The listing is regenerated for every chunk, so if the directory changes between requests
		// the offsets may no longer line up.
		final byte[] theListing = toDirectoryListing( theDirectory );
		return toChunkResponse( theListing, aRequest.getOffset(), aRequest.getChunkLength() );
	}

	/**
	 * Creates a file download response.
	 *
	 * @param aRequest The received request.
	 * @return The file response or an appropriate error response.
	 *
	 * @throws IOException in case the requested file cannot be read.
	 */
	private Response toDownloadResponse( Request aRequest ) throws IOException {
		if ( aRequest.getPath() == null || aRequest.getPath().isBlank() ) {
			return toError( Status.BAD_REQUEST, "A remote file path is required for a download." );
		}
		final Path theFile = toSharedPath( aRequest.getPath() );
		if ( !Files.isRegularFile( theFile ) ) {
			return toError( Status.BAD_REQUEST, "The remote path <" + aRequest.getPath() + "> is not a regular file." );
		}
		if ( aRequest.getOffset() == 0 ) {
			_requestObserver.onRequest( Operation.DOWNLOAD, aRequest.getPath() );
		}
		final long theLength = Files.size( theFile );
		if ( aRequest.getOffset() > theLength ) {
			return toError( Status.BAD_REQUEST, "The requested offset is beyond the end of the remote file." );
		}
		// The chunk is capped at the bytes that remain. An offset equal to the file length yields
		// an empty OK response that reports the total length.
		final int theChunkLength = (int) Math.min( aRequest.getChunkLength(), theLength - aRequest.getOffset() );
		final byte[] theData = new byte[theChunkLength];
		int theBytesRead = 0;
		if ( theChunkLength > 0 ) {
			final ByteBuffer theBuffer = ByteBuffer.wrap( theData );
			try ( SeekableByteChannel theChannel = Files.newByteChannel( theFile, StandardOpenOption.READ ) ) {
				theChannel.position( aRequest.getOffset() );
				// A single read may return fewer bytes than asked, so the loop repeats until the
				// buffer is full or the end of the file is reached.
				while ( theBuffer.hasRemaining() && theChannel.read( theBuffer ) >= 0 ) {
					// Continue until the requested chunk is filled or the file ends.
				}
				theBytesRead = theBuffer.position();
			}
		}
		// The data is trimmed to the bytes actually read, in case the file shrank after its size
		// was taken.
		return new Response( Status.OK, theLength, aRequest.getOffset(), "", Arrays.copyOf( theData, theBytesRead ) );
	}

	/**
	 * Creates a directory tree response.
	 *
	 * @param aRequest The received request.
	 *
	 * @return The directory-tree response or an appropriate error response.
	 *
	 * @throws IOException in case the shared directory cannot be walked.
	 */
	private synchronized Response toTreeResponse( Request aRequest ) throws IOException {
		final Path theDirectory = toSharedPath( aRequest.getPath() );
		if ( !Files.isDirectory( theDirectory ) ) {
			return toError( Status.BAD_REQUEST, "The remote path <" + aRequest.getPath() + "> is not a directory." );
		}
		// Offset 0 always starts a new walk, which replaces any transfer for the same or another
		// path.
		if ( aRequest.getOffset() == 0 ) {
			_requestObserver.onRequest( Operation.TREE, aRequest.getPath() );
			final PathNode theTree = new PathNode( theDirectory );
			final String theRootName = aRequest.getPath().isBlank() ? "." : toEscapedName( theDirectory.getFileName().toString() );
			final Iterator<String> theLines = new TreeBuilder<Path, PathNode>( theTree ).withTextProvider( aPath -> aPath.equals( theDirectory ) ? theRootName : toEscapedName( aPath.getFileName().toString() ) ).iterator();
			_treeTransfer = new TreeTransfer( aRequest.getPath(), theLines );
		}
		final TreeTransfer theTransfer = _treeTransfer;
		if ( theTransfer == null || !theTransfer.matches( aRequest.getPath() ) ) {
			return toError( Status.BAD_REQUEST, "No matching directory tree transfer is active." );
		}
		final Response theResponse = theTransfer.read( aRequest.getOffset(), aRequest.getChunkLength() );
		if ( theResponse == null ) {
			return toError( Status.BAD_REQUEST, "The requested offset does not continue the active directory tree transfer." );
		}
		return theResponse;
	}

	/**
	 * Resolves the protocol-relative path.
	 *
	 * @param aRemotePath The protocol-relative path.
	 * @return The real shared path.
	 *
	 * @throws IOException in case the path escapes the root or cannot be resolved.
	 */
	private Path toSharedPath( String aRemotePath ) throws IOException {
		final String thePath = aRemotePath != null ? aRemotePath : "";
		// The first check rejects lexical escapes such as "../x" after normalisation. The second
		// check, on the real path, rejects symbolic links that point outside the root.
		final Path theCandidate = _rootDirectory.resolve( thePath ).normalize();
		if ( !theCandidate.startsWith( _rootDirectory ) ) {
			throw new ForbiddenPathException( "The remote path escapes the shared directory." );
		}
		// toRealPath throws NoSuchFileException for a missing path, which becomes NOT_FOUND in
		// onRequest.
		final Path theRealPath = theCandidate.toRealPath();
		if ( !theRealPath.startsWith( _rootDirectory ) ) {
			throw new ForbiddenPathException( "The remote path resolves outside the shared directory." );
		}
		return theRealPath;
	}

	/**
	 * Creates a compact tab-separated directory listing.
	 *
	 * @param aDirectory The directory to list.
	 * @return The encoded listing content.
	 *
	 * @throws IOException in case an entry cannot be read.
	 */
	private byte[] toDirectoryListing( Path aDirectory ) throws IOException {
		final StringBuilder theBuilder = new StringBuilder();
		try ( Stream<Path> thePaths = Files.list( aDirectory ) ) {
			final List<Path> theEntries = thePaths.sorted( Comparator.comparing( aPath -> aPath.getFileName().toString() ) ).toList();
			for ( Path ePath : theEntries ) {
				// Attributes are read without following links, so a symbolic link is reported as
				// type 'L' with size 0 and is not followed.
				final BasicFileAttributes theAttributes = Files.readAttributes( ePath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS );
				final char theType = theAttributes.isDirectory() ? 'D' : theAttributes.isRegularFile() ? 'F' : 'L';
				theBuilder.append( theType ).append( '\t' );
				theBuilder.append( toEscapedName( ePath.getFileName().toString() ) ).append( '\t' );
				theBuilder.append( theAttributes.isRegularFile() ? theAttributes.size() : 0L ).append( '\t' );
				theBuilder.append( Instant.ofEpochMilli( theAttributes.lastModifiedTime().toMillis() ) ).append( '\n' );
			}
		}
		return theBuilder.toString().getBytes( ENCODING );
	}

	/**
	 * Escapes one entry name for the line-based directory format.
	 *
	 * @param aName The plain entry name.
	 * @return The escaped entry name.
	 */
	private static String toEscapedName( String aName ) {
		// Backslashes are escaped first so that the backslashes added by the later replacements
		// are not doubled.
		return aName.replace( "\\", "\\\\" ).replace( "\t", "\\t" ).replace( "\r", "\\r" ).replace( "\n", "\\n" );
	}

	/**
	 * Creates a requested byte chunk from a generated directory listing.
	 *
	 * @param aData The complete generated content.
	 * @param aOffset The requested offset.
	 * @param aChunkLength The requested chunk length.
	 * @return The matching response frame.
	 */
	private Response toChunkResponse( byte[] aData, long aOffset, int aChunkLength ) {
		if ( aOffset > aData.length ) {
			return toError( Status.BAD_REQUEST, "The requested offset is beyond the end of the directory listing." );
		}
		// The int cast is safe because the offset was already checked to be no larger than the
		// array length.
		final int theFrom = (int) aOffset;
		final int theTo = Math.min( aData.length, theFrom + aChunkLength );
		return new Response( Status.OK, aData.length, aOffset, "", Arrays.copyOfRange( aData, theFrom, theTo ) );
	}

	/**
	 * Creates an error response without response data.
	 *
	 * @param aStatus The SERIALINK status code.
	 * @param aMessage The remote error message.
	 * @return The error response frame.
	 */
	private static Response toError( Status aStatus, String aMessage ) {
		return new Response( aStatus, 0L, 0L, aMessage, new byte[0] );
	}

	/**
	 * Streams the lines of a directory tree in chunks and can replay the last
	 * chunk.
	 */
	private static final class TreeTransfer {
		private final String _path;
		private final Iterator<String> _lines;
		private long _offset;
		/**
		 * A value of -1 means the total is still unknown. It is set once the line iterator runs
		 * dry, so earlier chunks report -1 as their total.
		 */
		private long _totalLength = -1;
		private byte[] _pendingData = new byte[0];
		private int _pendingOffset;
		/**
		 * Starting at Long.MIN_VALUE ensures that no real offset can match before the first chunk
		 * has been sent.
		 */
		private long _lastOffset = Long.MIN_VALUE;
		private int _lastChunkLength;
		private long _lastTotalLength;
		private byte[] _lastData;

		private TreeTransfer( String aPath, Iterator<String> aLines ) {
			_path = aPath;
			_lines = aLines;
		}

		private boolean matches( String aPath ) {
			return _path.equals( aPath );
		}

		private boolean isComplete() {
			return _totalLength != -1;
		}

		private boolean canReplay( long aOffset, int aChunkLength ) {
			return _lastData != null && _lastOffset == aOffset && _lastChunkLength == aChunkLength;
		}

		private Response read( long aOffset, int aChunkLength ) {
			// Repeating the exact last offset and chunk length resends the cached chunk, which
			// lets a client retry after a lost reply without advancing the iterator.
			if ( canReplay( aOffset, aChunkLength ) ) {
				return new Response( Status.OK, _lastTotalLength, _lastOffset, "", _lastData.clone() );
			}
			// Only the next sequential offset may be read. Once the transfer is complete, only a
			// replay of the last chunk is possible.
			if ( aOffset != _offset || isComplete() ) {
				return null;
			}
			final byte[] theData = new byte[aChunkLength];
			int theLength = 0;
			while ( theLength < theData.length ) {
				if ( _pendingOffset == _pendingData.length ) {
					if ( !_lines.hasNext() ) {
						// The total becomes known only when a chunk runs short. A tree whose
						// length is an exact multiple of the chunk size needs one more request
						// that returns an empty chunk.
						_totalLength = _offset + theLength;
						break;
					}
					// A line can be split across chunks, and its remaining bytes are carried over
					// in the pending buffer.
					_pendingData = ( _lines.next() + "\n" ).getBytes( ENCODING );
					_pendingOffset = 0;
				}
				final int theCopyLength = Math.min( theData.length - theLength, _pendingData.length - _pendingOffset );
				System.arraycopy( _pendingData, _pendingOffset, theData, theLength, theCopyLength );
				_pendingOffset += theCopyLength;
				theLength += theCopyLength;
			}
			final byte[] theChunk = Arrays.copyOf( theData, theLength );
			_lastOffset = _offset;
			_lastChunkLength = aChunkLength;
			_lastTotalLength = _totalLength;
			_lastData = theChunk.clone();
			_offset += theLength;
			return new Response( Status.OK, _totalLength, _lastOffset, "", theChunk );
		}
	}
}
