package club.gardatec.serialink;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;

import org.refcodes.archetype.CliProgress;
import org.refcodes.archetype.CliReporter;
import org.refcodes.logger.LogPriority;

import club.gardatec.serialink.SerialinkProtocol.Operation;

/**
 * Reports SERIALINK progress and results through its Refcodes console.
 */
final class SerialinkReporter {

	/**
	 * Resolves localized message patterns.
	 */
	@FunctionalInterface
	interface MessageResolver {
		/**
		 * Resolves one message key to its message pattern.
		 *
		 * @param aKey The message key.
		 * @param aFallback The fallback message pattern.
		 * @param aArguments The values for the placeholders in the message pattern.
		 *
		 * @return The resolved message.
		 */
		String toMessage( String aKey, String aFallback, Object... aArguments );
	}

	/**
	 * One byte on the wire costs ten bit times, eight data bits plus a start and a stop bit, so
	 * 115200 bit/s moves about 11520 bytes per second.
	 */
	private static final int BITS_PER_SERIAL_BYTE = 10;

	private static final String DOWNLOAD_PROGRESS_ID = "serialink.download";

	private final CliReporter _reporter;
	private final MessageResolver _messageResolver;
	private CliProgress _downloadProgress;
	/**
	 * Gates progress updates so that none arriving after an abort or completion recreates a
	 * progress bar that was already closed.
	 */
	private boolean _isDownloadActive;

	/**
	 * Creates a reporter for one Refcodes console.
	 *
	 * @param aMessageResolver The localized message resolver.
	 * @param aReporter The Refcodes console reporter.
	 */
	SerialinkReporter( MessageResolver aMessageResolver, CliReporter aReporter ) {
		_messageResolver = Objects.requireNonNull( aMessageResolver, "The message resolver must not be null." );
		_reporter = Objects.requireNonNull( aReporter, "The reporter must not be null." );
	}

	/**
	 * Reports that the server is ready to process SERIALINK requests.
	 *
	 * @param aRootDirectory The shared remote directory.
	 * @param aPortName The serial port name.
	 * @param aBaudRate The serial port baud rate.
	 */
	void serverStarted( Path aRootDirectory, String aPortName, int aBaudRate ) {
		info( "message.serverStarted", "Serving <{0}> on serial port <{1}> at <{2}> bit/s. Press Ctrl+C to stop.", aRootDirectory, aPortName, aBaudRate );
	}

	/**
	 * Prepares the console before individual remote requests are reported.
	 */
	void prepareServerRequests() {
		_reporter.printSeparator();
	}

	/**
	 * Reports one remote request.
	 *
	 * @param aOperation The requested SERIALINK operation.
	 * @param aRemotePath The requested remote path.
	 */
	void onServerRequest( Operation aOperation, String aRemotePath ) {
		// A null or blank path is shown as "." because it addresses the shared root.
		final String thePath = aRemotePath == null || aRemotePath.isBlank() ? "." : aRemotePath;
		if ( aOperation == Operation.DIR ) {
			info( "message.directoryRequested", "Directory requested: <{0}>.", thePath );
		}
		else if ( aOperation == Operation.TREE ) {
			info( "message.treeRequested", "Directory tree requested: <{0}>.", thePath );
		}
		else {
			info( "message.fileRequested", "File requested: <{0}>.", thePath );
		}
	}

	/**
	 * Reports the start of a remote-listing operation.
	 *
	 * @param aRemotePath The remote operand.
	 * @param aPortName The serial port name.
	 */
	void listing( String aRemotePath, String aPortName ) {
		info( "message.listing", "Listing remote directory <{0}> through serial port <{1}>.", aRemotePath == null || aRemotePath.isBlank() ? "." : aRemotePath, aPortName );
	}

	/**
	 * Reports the start of a remote directory-tree operation.
	 *
	 * @param aRemotePath The remote operand.
	 * @param aPortName The serial port name.
	 */
	void tree( String aRemotePath, String aPortName ) {
		info( "message.tree", "Reading remote directory tree <{0}> through serial port <{1}>.", aRemotePath == null || aRemotePath.isBlank() ? "." : aRemotePath, aPortName );
	}

	/**
	 * Reports the start of a remote-download operation.
	 *
	 * @param aRemotePath The remote operand.
	 * @param aPortName The serial port name.
	 */
	synchronized void downloading( String aRemotePath, String aPortName ) {
		// Closes a progress bar left from an earlier download so the new one starts fresh from its
		// first progress update.
		closeProgress();
		_isDownloadActive = true;
		info( "message.downloading", "Downloading remote file <{0}> through serial port <{1}>.", aRemotePath, aPortName );
	}

	/**
	 * Reports download progress.
	 *
	 * @param aTransferredBytes The number of received bytes.
	 * @param aTotalLength The total remote file length.
	 * @param aBaudRate The serial port baud rate.
	 */
	synchronized void onDownloadProgress( long aTransferredBytes, long aTotalLength, int aBaudRate ) {
		if ( !_isDownloadActive ) {
			return;
		}
		// The progress bar is created lazily on the first update, because the total length is only
		// known once the first response has arrived.
		if ( _downloadProgress == null ) {
			_downloadProgress = _reporter.createProgress( LogPriority.INFO, DOWNLOAD_PROGRESS_ID, toMessage( "message.downloadProgress", "Download progress" ), aTotalLength, toProgressStep( aTotalLength, aBaudRate ) );
		}
		// Updates after the first one reuse the step size chosen from the first total length.
		_downloadProgress.update( aTransferredBytes );
	}

	/**
	 * Stops progress reporting after a transport error occurred.
	 */
	synchronized void downloadAborted() {
		_isDownloadActive = false;
		closeProgress();
	}

	/**
	 * Reports an aborted response transmission after the remote peer stopped sending acknowledgements.
	 *
	 * @param aException The exception which aborted the response transmission.
	 */
	void responseAborted( IOException aException ) {
		final String theMessage = toMessage( "message.responseAborted", "The response transmission was aborted because the remote peer did not acknowledge it." );
		// The exception text is appended only in verbose mode, which keeps the default warning
		// short.
		_reporter.warn( _reporter.isVerbose() ? theMessage + " " + aException.getMessage() : theMessage );
	}

	/**
	 * Reports the completion of a remote-download operation.
	 *
	 * @param aLength The downloaded file length.
	 * @param aTargetPath The local target path.
	 */
	synchronized void downloaded( long aLength, Path aTargetPath ) {
		// Completing before the summary line is printed lets the bar show the full length before
		// it is closed.
		if ( _downloadProgress != null ) {
			_downloadProgress.complete();
		}
		_isDownloadActive = false;
		info( "message.downloaded", "Downloaded <{0}> bytes to <{1}>.", aLength, aTargetPath.toAbsolutePath().normalize() );
		closeProgress();
	}

	/**
	 * Reports that no serial ports were found.
	 */
	void noPorts() {
		result( "message.noPorts", "No serial ports were found." );
	}

	/**
	 * Reports one detected serial port.
	 *
	 * @param aAlias The port alias.
	 * @param aPortName The serial port name.
	 * @param aDisplayName The display name.
	 */
	void port( String aAlias, String aPortName, String aDisplayName ) {
		result( "message.port", "''{0}'' - {1} ({2})", aAlias, aPortName, aDisplayName );
	}

	/**
	 * Closes progress output before lifecycle standard output is produced.
	 */
	synchronized void beforeStandardOutput() {
		// Clearing the flag stops late progress callbacks from drawing over the standard output
		// that follows.
		_isDownloadActive = false;
		closeProgress();
		_reporter.printTail();
	}

	/**
	 * Reports one localized error.
	 *
	 * @param aKey The message key.
	 * @param aFallback The fallback message pattern.
	 * @param aArguments The values for the placeholders in the message pattern.
	 */
	void error( String aKey, String aFallback, Object... aArguments ) {
		_reporter.error( toMessage( aKey, aFallback, aArguments ) );
	}

	/**
	 * Calculates a human-readable download-progress update interval.
	 *
	 * @param aTotalLength The total SERIALINK response length.
	 * @param aBaudRate The serial port baud rate.
	 *
	 * @return The progress percentage granularity.
	 */
	private int toProgressStep( long aTotalLength, int aBaudRate ) {
		// Estimates the transfer time, guarding against division by zero with a floor of 1 bit/s.
		// For example, 1,000,000 bytes at 115200 bit/s take about 86.8 s, which gives a step of 1
		// percent.
		final double theDurationSeconds = ( (double) aTotalLength * BITS_PER_SERIAL_BYTE ) / Math.max( 1, aBaudRate );
		if ( theDurationSeconds >= 60 ) {
			return 1;
		}
		else if ( theDurationSeconds >= 10 ) {
			return 5;
		}
		else {
			return 10;
		}
	}

	/**
	 * Resolves one info message.
	 *
	 * @param aKey The message key.
	 * @param aFallback The fallback message pattern.
	 * @param aArguments The values for the placeholders in the message pattern.
	 */
	private void info( String aKey, String aFallback, Object... aArguments ) {
		_reporter.info( toMessage( aKey, aFallback, aArguments ) );
	}

	/**
	 * Resolves one result message.
	 *
	 * @param aKey The message key.
	 * @param aFallback The fallback message pattern.
	 * @param aArguments The values for the placeholders in the message pattern.
	 */
	private void result( String aKey, String aFallback, Object... aArguments ) {
		_reporter.result( toMessage( aKey, aFallback, aArguments ) );
	}

	/**
	 * Resolves one localized message.
	 *
	 * @param aKey The message key.
	 * @param aFallback The fallback message pattern.
	 * @param aArguments The values for the placeholders in the message pattern.
	 *
	 * @return The resolved message.
	 */
	private String toMessage( String aKey, String aFallback, Object... aArguments ) {
		return _messageResolver.toMessage( aKey, aFallback, aArguments );
	}

	/**
	 * Closes an active download progress output.
	 */
	private void closeProgress() {
		if ( _downloadProgress != null ) {
			_downloadProgress.close();
			_downloadProgress = null;
		}
	}
}
