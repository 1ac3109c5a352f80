package club.gardatec.serialink;

import static club.gardatec.serialink.SerialinkProtocol.ENCODING;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.refcodes.serial.ext.handshake.HandshakePortController;

import club.gardatec.serialink.SerialinkProtocol.Operation;
import club.gardatec.serialink.SerialinkProtocol.Request;
import club.gardatec.serialink.SerialinkProtocol.Response;
import club.gardatec.serialink.SerialinkProtocol.Status;

/**
 * Lists, walks and downloads the directory exported by a SERIALINK server, chunk by chunk.
 */
public final class SerialinkClient implements AutoCloseable {

	/**
	 * Observes the progress of a download.
	 */
	@FunctionalInterface
	interface ProgressObserver {
		/**
		 * Called after each received chunk.
		 *
		 * @param aTransferredBytes The bytes received so far.
		 * @param aTotalLength The length of the remote file.
		 */
		void onProgress( long aTransferredBytes, long aTotalLength );
	}

	private final HandshakePortController<?> _portController;
	private final int _chunkSize;

	/**
	 * Creates a SERIALINK client for one handshake port controller.
	 *
	 * @param aPortController The handshake port controller to send the requests with.
	 * @param aChunkSize The bytes asked for with each request.
	 */
	public SerialinkClient( HandshakePortController<?> aPortController, int aChunkSize ) {
		_portController = Objects.requireNonNull( aPortController, "The port controller must not be null." );
		_chunkSize = aChunkSize;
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
		_portController.abort();
	}

	/**
	 * Closes the controlled port.
	 *
	 * @throws IOException in case the port cannot be closed.
	 */
	@Override
	public void close() throws IOException {
		_portController.close();
	}

	/**
	 * Prints the listing of one remote directory, a line an entry as the server wrote it.
	 *
	 * @param aRemotePath The remote directory, the empty path being the exported root.
	 * @param aStandardOut The stream to print the listing to.
	 *
	 * @throws IOException in case the transfer fails or the server refuses the request.
	 */
	public void list( String aRemotePath, PrintStream aStandardOut ) throws IOException {
		print( Operation.DIR, aRemotePath, aStandardOut );
	}

	/**
	 * Prints the tree of one remote directory.
	 *
	 * @param aRemotePath The remote directory, the empty path being the exported root.
	 * @param aStandardOut The stream to print the tree to.
	 *
	 * @throws IOException in case the transfer fails or the server refuses the request.
	 */
	public void tree( String aRemotePath, PrintStream aStandardOut ) throws IOException {
		print( Operation.TREE, aRemotePath, aStandardOut );
	}

	/**
	 * Downloads one remote file.
	 *
	 * @param aRemotePath The remote file.
	 * @param aTargetPath The local file to write.
	 * @param aProgressObserver The observer called after each chunk.
	 *
	 * @return The length of the downloaded file.
	 *
	 * @throws IOException in case the transfer fails, the server refuses the request or the
	 *         target cannot be written.
	 */
	public long download( String aRemotePath, Path aTargetPath, ProgressObserver aProgressObserver ) throws IOException {
		// Creates the target or truncates an existing one; a failed transfer leaves the bytes
		// written so far in place.
		try ( OutputStream theOutput = Files.newOutputStream( aTargetPath ) ) {
			return transfer( Operation.DOWNLOAD, aRemotePath, theOutput, aProgressObserver );
		}
	}

	/**
	 * Decodes the text only once all of it is in, as a chunk may end inside a character.
	 */
	private void print( Operation aOperation, String aRemotePath, PrintStream aStandardOut ) throws IOException {
		final ByteArrayOutputStream theText = new ByteArrayOutputStream();
		// Listings report no progress, so the observer does nothing.
		transfer( aOperation, aRemotePath, theText, ( aTransferredBytes, aTotalLength ) -> {} );
		aStandardOut.print( theText.toString( ENCODING ) );
		aStandardOut.flush();
	}

	/**
	 * Requests the chunks from offset 0 on until the total length is reached; a tree's total
	 * length stays -1 until its last chunk.
	 */
	private long transfer( Operation aOperation, String aRemotePath, OutputStream aOutput, ProgressObserver aProgressObserver ) throws IOException {
		long theOffset = 0;
		while ( true ) {
			// A fresh response for each chunk, so nothing from the previous reply carries over.
			final Response theResponse = _portController.request( new Request( aOperation, aRemotePath, theOffset, _chunkSize ), new Response() );
			if ( theResponse.getStatus() != Status.OK ) {
				// The server's refusal text becomes the exception message, such as "The remote
				// path <missing.txt> does not exist."
				throw new IOException( theResponse.getMessage() );
			}
			aOutput.write( theResponse.getData() );
			// Advances by what arrived rather than by the chunk size, so a shorter chunk is
			// followed by a request at the right offset.
			theOffset += theResponse.getData().length;
			// For a tree the total passed on is -1 until the last chunk.
			aProgressObserver.onProgress( theOffset, theResponse.getTotalLength() );
			// As -1 means not yet known, only a known total ends the loop. 10240 bytes in chunks
			// of 1000 take eleven requests, the last carrying 240; an empty file ends after one
			// request, at offset 0.
			if ( theResponse.getTotalLength() != -1 && theOffset >= theResponse.getTotalLength() ) {
				return theOffset;
			}
		}
	}
}
