/*
 * Command-line entry point of a serial file tool: it declares the accepted argument syntax and
 * hands parsing, the configuration file and a TUI fallback to a TuiHelper, then dispatches to
 * listing ports, serving a local directory, or one of three client operations (dir, tree,
 * download). Every operation except port listing first resolves a SerialinkSettings from
 * properties and defaults, and builds a fresh handshake port controller from it. Each
 * connection-holding operation registers a JVM shutdown hook that sets the shared volatile
 * _isShuttingDown flag and aborts the connection. run() then swallows any exception raised once
 * that flag is set, and every operation removes its hook in a finally block.
 */
package club.gardatec.serialink;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.refcodes.archetype.CliHelper;
import org.refcodes.archetype.TuiHelper;
import org.refcodes.cli.CliSugar;
import org.refcodes.cli.ConfigurationOption;
import org.refcodes.cli.DirectoryOption;
import org.refcodes.cli.EnumOption;
import org.refcodes.cli.Example;
import org.refcodes.cli.FileOption;
import org.refcodes.cli.Flag;
import org.refcodes.cli.IntOption;
import org.refcodes.cli.LongOption;
import org.refcodes.cli.Operation;
import org.refcodes.cli.ParseArgsException;
import org.refcodes.cli.StringOperand;
import org.refcodes.cli.StringOption;
import org.refcodes.cli.Term;
import org.refcodes.cli.ext.tui.TuiFlag;
import org.refcodes.data.AsciiColorPalette;
import org.refcodes.logger.RuntimeLogger;
import org.refcodes.logger.RuntimeLoggerFactorySingleton;
import org.refcodes.properties.ext.application.ApplicationProperties;
import org.refcodes.serial.alt.tty.BaudRate;
import org.refcodes.serial.alt.tty.Handshake;
import org.refcodes.serial.alt.tty.Parity;
import org.refcodes.serial.alt.tty.StopBits;
import org.refcodes.serial.alt.tty.TtyPort;
import org.refcodes.serial.alt.tty.TtyPortHub;
import org.refcodes.serial.alt.tty.TtyPortMetrics;
import org.refcodes.serial.ext.handshake.HandshakePortController;
import org.refcodes.serial.ext.handshake.HandshakeTransmissionMetrics;
import org.refcodes.serial.ext.handshake.SerialHandshakeSugar;
import org.refcodes.textual.Font;
import org.refcodes.textual.FontFamily;
import org.refcodes.textual.FontStyle;

/**
 * Holds only static members; all per-run state lives in locals of run() and the operation methods,
 * apart from the shutdown flag.
 */
public class Main {

	// /////////////////////////////////////////////////////////////////////////
	// STATICS:
	// /////////////////////////////////////////////////////////////////////////

	private static final RuntimeLogger LOGGER = RuntimeLoggerFactorySingleton.createRuntimeLogger();
	private static final String NAME = "serialink";
	private static final String TITLE = "~" + NAME.toUpperCase() + "~";
	/**
	 * Passed to the helper as its file path, so the configuration file is looked up as
	 * "serialink.ini".
	 */
	private static final String DEFAULT_CONFIG = NAME + ".ini";
	private static final String DESCRIPTION = "Browses and downloads files over a serial TTY connection using a declarative REFCODES protocol.";
	private static final String LICENSE_NOTE = "You may choose between the LGPL v3.0 or later and the Apache License v2.0 when using this software";
	private static final String COPYRIGHT = "Copyright (c) by SAMPLE.LABS | See [https://www.manuals.example/manpages/" + NAME + "_manpage]";
	/**
	 * Grey-level character palette used with BANNER_FONT to render the TITLE banner.
	 */
	private static final char[] BANNER_PALETTE = AsciiColorPalette.MAX_LEVEL_GRAY.getPalette();
	private static final Font BANNER_FONT = new Font( FontFamily.DIALOG, FontStyle.BOLD );
	/**
	 * Each key below is the alias given to the matching option, operand or flag in CliDefinition.
	 */
	private static final String ACKNOWLEDGE_RETRIES_PROPERTY = "acknowledgeRetries";
	private static final String ACKNOWLEDGE_TIMEOUT_MILLIS_PROPERTY = "acknowledgeTimeoutMillis";
	private static final String BAUD_PRESET_PROPERTY = "baudPreset";
	private static final String BAUD_RATE_PROPERTY = "baudRate";
	private static final String CHUNK_SIZE_PROPERTY = "chunkSize";
	private static final String DATA_BITS_PROPERTY = "dataBits";
	private static final String DIRECTORY_PROPERTY = "directory";
	private static final String HANDSHAKE_PROPERTY = "handshake";
	private static final String LIST_PORTS_PROPERTY = "listPorts";
	private static final String OUTPUT_FILE_PROPERTY = "outputFile";
	private static final String PARITY_PROPERTY = "parity";
	private static final String PORT_PROPERTY = "port";
	private static final String REMOTE_PATH_PROPERTY = "remotePath";
	private static final String REPLY_RETRIES_PROPERTY = "replyRetries";
	private static final String REPLY_TIMEOUT_MILLIS_PROPERTY = "replyTimeoutMillis";
	private static final String STOP_BITS_PROPERTY = "stopBits";
	/**
	 * Written by a shutdown-hook thread and read in run()'s catch block on the main thread, hence
	 * volatile; nothing ever resets it to false.
	 */
	private static volatile boolean _isShuttingDown;

	// /////////////////////////////////////////////////////////////////////////
	// METHODS:
	// /////////////////////////////////////////////////////////////////////////

	public static void main( String[] aArgs ) {
		run( aArgs );
	}

	private static void run( String[] aArgs ) {

		// The outer class may read the private fields of its nested CliDefinition directly; the
		// locals only shorten the dispatch code and are captured by the lambda below.
		final CliDefinition theCli = new CliDefinition();
		final Operation theServeOperation = theCli._serveOperation;
		final Operation theDirOperation = theCli._dirOperation;
		final Operation theTreeOperation = theCli._treeOperation;
		final Operation theDownloadOperation = theCli._downloadOperation;
		final StringOperand theRemotePathOperand = theCli._remotePathOperand;
		final StringOption thePortOption = theCli._portOption;
		final FileOption theDirectoryOption = theCli._directoryOption;
		final FileOption theOutputFileOption = theCli._outputFileOption;
		final IntOption theDataBitsOption = theCli._dataBitsOption;
		final IntOption theChunkSizeOption = theCli._chunkSizeOption;
		final IntOption theAcknowledgeRetriesOption = theCli._acknowledgeRetriesOption;
		final IntOption theReplyRetriesOption = theCli._replyRetriesOption;
		final IntOption theBaudRateOption = theCli._baudRateOption;
		final EnumOption<BaudRate> theBaudPresetOption = theCli._baudPresetOption;
		final EnumOption<Parity> theParityOption = theCli._parityOption;
		final EnumOption<StopBits> theStopBitsOption = theCli._stopBitsOption;
		final EnumOption<Handshake> theHandshakeOption = theCli._handshakeOption;
		final LongOption theAcknowledgeTimeoutOption = theCli._acknowledgeTimeoutOption;
		final LongOption theReplyTimeoutOption = theCli._replyTimeoutOption;
		final Flag theListPortsFlag = theCli._listPortsFlag;

		// withTuiOnEmptyArgs makes a call without any arguments open the TUI instead of failing
		// argument parsing.
		final TuiHelper.Builder theCliBuilder = TuiHelper.builder().
			withArgs( aArgs ). // CLI-Args
			withArgsSyntax( theCli._argsSyntax ). // CLI-Schema
			withExamples( theCli._examples ). // CLI-Examples
			withFilePath( DEFAULT_CONFIG ).
			withResourceClass( Main.class ).
			withMessageBundle( Main.class ).
			withName( NAME ).
			withTitle( TITLE ).
			withDescription( DESCRIPTION ).
			withLicense( LICENSE_NOTE ).
			withCopyright( COPYRIGHT ).
			withBannerFontPalette( BANNER_PALETTE ).
			withBannerFont( BANNER_FONT ).
			withStatusOut( System.err ).
			withStandardOut( System.out ).
			withErrorOut( System.err ).
			withLogger( LOGGER ).
			withTuiOnEmptyArgs( true ); // TUI if no arguments are given on command line

		// The lambda runs with a CliHelper whose application properties merge the parsed arguments
		// with the configuration file.
		theCliBuilder.run( theCliHelper -> {
			final ApplicationProperties theProperties = theCliHelper.getApplicationProperties();
			// The reporter receives the helper's localizer as a method reference, so its messages
			// are resolved through the same message bundle as the helper's.
			final SerialinkReporter theReporter = new SerialinkReporter( theCliHelper::toLocalizedMessage, theCliHelper.getCliReporter() );
			try {
				// Port listing is checked before toSettings, so it works without a configured
				// port.
				if ( theProperties.getBoolean( theListPortsFlag ) ) {
					listPorts( theReporter );
				}
				else {
					// Settings are resolved once before the operation is chosen, so the port
					// requirement and option defaults apply equally to serve, dir, tree and
					// download.
					final SerialinkSettings theSettings = toSettings( theCliHelper, theProperties, thePortOption, theBaudRateOption, theBaudPresetOption, theDataBitsOption, theParityOption, theStopBitsOption, theHandshakeOption, theChunkSizeOption, theAcknowledgeTimeoutOption, theAcknowledgeRetriesOption, theReplyTimeoutOption, theReplyRetriesOption );
					if ( theServeOperation.isEnabled() ) {
						// Without --directory the server exports ".", the process's working
						// directory.
						serve( theCliHelper, theReporter, theSettings, Path.of( theProperties.getOr( theDirectoryOption, "." ) ) );
					}
					else if ( theDirOperation.isEnabled() ) {
						final var theRemotePath = theRemotePathOperand.getValue();
						// An absent operand becomes the empty string, which the examples describe
						// as listing the exported root directory.
						listDirectory( theReporter, theSettings, theRemotePath != null ? theRemotePath : "", theCliHelper.getStandardPrintStream() );
					}
					else if ( theTreeOperation.isEnabled() ) {
						final var theRemotePath = theRemotePathOperand.getValue();
						listTree( theReporter, theSettings, theRemotePath != null ? theRemotePath : "", theCliHelper.getStandardPrintStream() );
					}
					else if ( theDownloadOperation.isEnabled() ) {
						final var theRemotePath = theRemotePathOperand.getValue();
						// The default target is the last path segment of the remote path, e.g.
						// "docs/readme.txt" gives "readme.txt" in the working directory.
						final var theOutputFile = theProperties.getOr( theOutputFileOption, toLocalFileName( theRemotePath ) );
						download( theReporter, theSettings, theRemotePath, Path.of( theOutputFile ) );
					}
				}
			}
			catch ( final Exception e ) {
				// Exceptions caused by the shutdown hook aborting the connection are not reported:
				if ( !_isShuttingDown ) {
					// Outside a shutdown the exception propagates to the helper; during a shutdown
					// it is treated as a result of the hook's abort and dropped.
					throw e;
				}
			}
		} );
	}

	/**
	 * Resolves the port and all line and protocol parameters into one settings object, each with a
	 * SerialinkSettings default. Baud trace: with -b 115200 the rate is 115200. Without -b, a
	 * baudPreset found in the properties (for example from the config file) wins over a configured
	 * baudRate. With neither, the rate is DEFAULT_BAUD_RATE. The syntax's xor only stops both
	 * being given on the command line.
	 */
	private static SerialinkSettings toSettings( CliHelper aCliHelper, ApplicationProperties aProperties, StringOption aPortOption, IntOption aBaudRateOption, EnumOption<BaudRate> aBaudPresetOption, IntOption aDataBitsOption, EnumOption<Parity> aParityOption, EnumOption<StopBits> aStopBitsOption, EnumOption<Handshake> aHandshakeOption, IntOption aChunkSizeOption, LongOption aAcknowledgeTimeoutOption, IntOption aAcknowledgeRetriesOption, LongOption aReplyTimeoutOption, IntOption aReplyRetriesOption ) throws ParseArgsException {
		// Fails with the localized message when neither the command line nor the configuration
		// supplies a port.
		final String thePort = aProperties.require( aPortOption, aCliHelper.toLocalizedMessage( "error.portRequired", "A serial port is required; use --port or configure the port property." ) );
		// An explicitly given baud rate takes precedence over a baud preset:
		final int theBaudRate;
		if ( !aBaudRateOption.hasValue() ) {
			final BaudRate theBaudPreset = aProperties.getEnum( BaudRate.class, aBaudPresetOption );
			theBaudRate = theBaudPreset != null ? theBaudPreset.getBitsPerSecond() : aProperties.getIntOr( aBaudRateOption, SerialinkSettings.DEFAULT_BAUD_RATE );
		}
		else {
			theBaudRate = aProperties.getIntOr( aBaudRateOption, SerialinkSettings.DEFAULT_BAUD_RATE );
		}
		// Argument order of TtyPortMetrics is baud rate, data bits, stop bits, parity, handshake;
		// a swap of the enum arguments would not compile, but one of the int arguments would.
		final TtyPortMetrics thePortMetrics = new TtyPortMetrics( theBaudRate, aProperties.getIntOr( aDataBitsOption, SerialinkSettings.DEFAULT_DATA_BITS ), aProperties.getEnumOr( StopBits.class, aStopBitsOption, SerialinkSettings.DEFAULT_STOP_BITS ), aProperties.getEnumOr( Parity.class, aParityOption, SerialinkSettings.DEFAULT_PARITY ), aProperties.getEnumOr( Handshake.class, aHandshakeOption, SerialinkSettings.DEFAULT_HANDSHAKE ) );
		// The option descriptions define both retry counts as total attempts including the first,
		// so a value of 1 means no retry.
		final HandshakeTransmissionMetrics theTransmissionMetrics = SerialinkProtocol.toTransmissionMetrics( aProperties.getLongOr( aAcknowledgeTimeoutOption, SerialinkSettings.DEFAULT_ACKNOWLEDGE_TIMEOUT_MILLIS ), aProperties.getIntOr( aAcknowledgeRetriesOption, SerialinkSettings.DEFAULT_ACKNOWLEDGE_RETRY_NUMBER ), aProperties.getLongOr( aReplyTimeoutOption, SerialinkSettings.DEFAULT_REPLY_TIMEOUT_MILLIS ), aProperties.getIntOr( aReplyRetriesOption, SerialinkSettings.DEFAULT_REPLY_RETRY_NUMBER ) );
		// The chunk size falls back to a literal 4096 instead of a SerialinkSettings constant.
		return new SerialinkSettings( thePort, thePortMetrics, theTransmissionMetrics, aProperties.getIntOr( aChunkSizeOption, 4096 ) );
	}

	/**
	 * Creates a new TtyPortHub on every call, resolves the port by its alias with the configured
	 * line metrics, and wraps it in a handshake controller using the configured timeouts and
	 * retries.
	 */
	private static HandshakePortController<TtyPortMetrics> toPortController( SerialinkSettings aSettings ) throws IOException {
		final TtyPort thePort = new TtyPortHub().toPort( aSettings.getPort(), aSettings.toPortMetrics() );
		return SerialHandshakeSugar.handshakePortController( thePort, aSettings.toTransmissionMetrics() );
	}

	/**
	 * Runs the server until the connection fails, and only ends by throwing: either the wrapped
	 * connection error once the latch is released, or an exception from opening or waiting.
	 */
	private static void serve( CliHelper aCliHelper, SerialinkReporter aReporter, SerialinkSettings aSettings, Path aRootDirectory ) throws IOException, InterruptedException {
		final HandshakePortController<TtyPortMetrics> thePortController = toPortController( aSettings );
		// Aborted responses are reported through the reporter, not thrown into this thread.
		thePortController.onResponseTimeout( aReporter::responseAborted );
		// A latch with count 1 lets the main thread block until the controller reports its first
		// connection error from another thread.
		final CountDownLatch theConnectionErrorLatch = new CountDownLatch( 1 );
		final AtomicReference<IOException> theConnectionError = new AtomicReference<>();
		thePortController.onConnectionError( aConnectionError -> {
			// compareAndSet keeps only the first error; later errors are dropped, and further
			// countDown calls on the released latch do nothing.
			theConnectionError.compareAndSet( null, aConnectionError );
			theConnectionErrorLatch.countDown();
		} );
		final SerialinkServer theServer = new SerialinkServer( thePortController, aRootDirectory, aReporter::onServerRequest );
		// The hook only aborts the server; run() uses the flag to drop the exception that the
		// abort may cause.
		final Thread theShutdownHook = new Thread( () -> {
			_isShuttingDown = true;
			abortQuietly( theServer );
		}, "serialink-shutdown" );
		Runtime.getRuntime().addShutdownHook( theShutdownHook );
		// The server is closed when this block exits, before the finally block removes the hook.
		try ( theServer ) {
			theServer.open();
			aReporter.serverStarted( theServer.getRootDirectory(), aSettings.getPort(), aSettings.getBaudRate() );
			aReporter.prepareServerRequests();
			// Blocks the main thread indefinitely; requests are handled by the server while it
			// waits.
			theConnectionErrorLatch.await();

			// Non-null here, because the error is stored before the latch is counted down and the
			// await sees that write.
			final IOException theException = theConnectionError.get();
			// The original error stays attached as the cause, and its message fills the {0} slot
			// of the localized text.
			throw new IOException( aCliHelper.toLocalizedMessage( "error.connectionLost", "The serial connection was lost: {0}", theException.getMessage() ), theException );
		}
		finally {
			// Removing the hook keeps a finished operation from aborting a closed connection at VM
			// exit, and keeps hooks from piling up.
			removeShutdownHook( theShutdownHook );
		}

	}

	/**
	 * Opens a client, reports the listing request, then writes the remote directory listing to the
	 * given stream. beforeStandardOutput is called just before that output starts.
	 */
	private static void listDirectory( SerialinkReporter aReporter, SerialinkSettings aSettings, String aRemotePath, PrintStream aStandardOut ) throws IOException {
		final SerialinkClient theClient = new SerialinkClient( toPortController( aSettings ), aSettings.getChunkSize() );
		final Thread theShutdownHook = new Thread( () -> {
			_isShuttingDown = true;
			abortQuietly( theClient );
		}, "serialink-shutdown" );
		Runtime.getRuntime().addShutdownHook( theShutdownHook );
		try ( theClient ) {
			theClient.open();
			aReporter.listing( aRemotePath, aSettings.getPort() );
			aReporter.beforeStandardOutput();
			// Writes to the helper's standard print stream, which was configured as System.out,
			// while status goes to System.err.
			theClient.list( aRemotePath, aStandardOut );
		}
		finally {
			removeShutdownHook( theShutdownHook );
		}
	}

	/**
	 * Same sequence as listDirectory, but asks the client for the remote tree instead of a single
	 * directory listing.
	 */
	private static void listTree( SerialinkReporter aReporter, SerialinkSettings aSettings, String aRemotePath, PrintStream aStandardOut ) throws IOException {
		final SerialinkClient theClient = new SerialinkClient( toPortController( aSettings ), aSettings.getChunkSize() );
		final Thread theShutdownHook = new Thread( () -> {
			_isShuttingDown = true;
			abortQuietly( theClient );
		}, "serialink-shutdown" );
		Runtime.getRuntime().addShutdownHook( theShutdownHook );
		try ( theClient ) {
			theClient.open();
			aReporter.tree( aRemotePath, aSettings.getPort() );
			aReporter.beforeStandardOutput();
			theClient.tree( aRemotePath, aStandardOut );
		}
		finally {
			removeShutdownHook( theShutdownHook );
		}
	}

	/**
	 * Downloads one remote file to aTargetPath. Both the shutdown hook and a failed transfer
	 * report downloadAborted. Success reports the byte count returned by the client.
	 */
	private static void download( SerialinkReporter aReporter, SerialinkSettings aSettings, String aRemotePath, Path aTargetPath ) throws IOException {
		final SerialinkClient theClient = new SerialinkClient( toPortController( aSettings ), aSettings.getChunkSize() );
		final Thread theShutdownHook = new Thread( () -> {
			_isShuttingDown = true;
			// The report comes before the abort, so it is issued even if the abort then blocks or
			// fails.
			aReporter.downloadAborted();
			abortQuietly( theClient );
		}, "serialink-shutdown" );
		Runtime.getRuntime().addShutdownHook( theShutdownHook );
		try ( theClient ) {
			theClient.open();
			aReporter.downloading( aRemotePath, aSettings.getPort() );
			// Declared outside the inner try so it is definitely assigned after it and usable in
			// the success report.
			final long theLength;
			try {
				// Each progress callback also carries the configured baud rate to the reporter.
				theLength = theClient.download( aRemotePath, aTargetPath, ( aTransferredBytes, aTotalLength ) -> aReporter.onDownloadProgress( aTransferredBytes, aTotalLength, aSettings.getBaudRate() ) );
			}
			catch ( IOException | RuntimeException e ) {
				aReporter.downloadAborted();
				// The exception is rethrown after reporting, so the outer try still closes the
				// client and the finally block still removes the hook.
				throw e;
			}
			aReporter.downloaded( theLength, aTargetPath );
		}
		finally {
			removeShutdownHook( theShutdownHook );
		}
	}

	/**
	 * Enumerates ports through a new TtyPortHub and reports each one's alias, name and
	 * description, or a single no-ports message when the array is empty.
	 */
	private static void listPorts( SerialinkReporter aReporter ) throws IOException {
		final TtyPort[] thePorts = new TtyPortHub().ports();
		if ( thePorts.length == 0 ) {
			aReporter.noPorts();
			return;
		}
		for ( TtyPort ePort : thePorts ) {
			aReporter.port( ePort.getAlias(), ePort.getName(), ePort.getDescription() );
		}
	}

	/**
	 * Backslashes are turned into slashes first, so Windows-style paths split too: "a\b\c.txt"
	 * gives "a/b/c.txt", then "c.txt". A path without any separator is returned unchanged. A
	 * trailing separator or whitespace-only last segment, as in "docs/", leaves a blank name and
	 * throws.
	 */
	private static String toLocalFileName( String aRemotePath ) {
		final String theNormalizedPath = aRemotePath.replace( '\\', '/' );
		final int theIndex = theNormalizedPath.lastIndexOf( '/' );
		final String theFileName = theIndex >= 0 ? theNormalizedPath.substring( theIndex + 1 ) : theNormalizedPath;
		if ( theFileName.isBlank() ) {
			throw new IllegalArgumentException( "The remote path does not contain a file name." );
		}
		return theFileName;
	}

	/**
	 * Used only from shutdown hooks, where a checked exception cannot propagate; runtime
	 * exceptions from abort are not caught.
	 */
	private static void abortQuietly( SerialinkClient aClient ) {
		try {
			aClient.abort();
		}
		catch ( IOException ignored ) {
			// shutdown cleanup is best effort
		}
	}

	/**
	 * Server counterpart of the client overload, used only by serve's shutdown hook.
	 */
	private static void abortQuietly( SerialinkServer aServer ) {
		try {
			aServer.abort();
		}
		catch ( IOException ignored ) {
			// shutdown cleanup is best effort
		}
	}

	/**
	 * Called from the finally blocks; the removal can fail when the VM is already exiting while
	 * the main thread is still unwinding.
	 */
	private static void removeShutdownHook( Thread aShutdownHook ) {
		try {
			Runtime.getRuntime().removeShutdownHook( aShutdownHook );
		}
		catch ( IllegalStateException ignored ) {
			// VM is already shutting down
		}
	}

	/**
	 * Builds every CLI element once. Field initializers run in declaration order, so _argsSyntax
	 * and _examples must stay below all the elements they reference, or they would see null
	 * fields.
	 */
	private static class CliDefinition {

		private final Operation _serveOperation = CliSugar.operation( "serve", "Serve a read-only directory over the selected serial port." );
		private final Operation _dirOperation = CliSugar.operation( "dir", "List a directory exported by a SERIALINK server." );
		private final Operation _treeOperation = CliSugar.operation( "tree", "Display the directory tree exported by a SERIALINK server." );
		private final Operation _downloadOperation = CliSugar.operation( "download", "Download a file exported by a SERIALINK server." );
		private final StringOperand _remotePathOperand = CliSugar.stringOperand( REMOTE_PATH_PROPERTY, "The remote path relative to the exported directory." );
		private final StringOption _portOption = CliSugar.stringOption( 'p', "port", PORT_PROPERTY, "The system alias of the serial port." );
		private final DirectoryOption _directoryOption = CliSugar.directoryOption( 'D', "directory", DIRECTORY_PROPERTY, "The local directory exported by the server." );
		private final FileOption _outputFileOption = CliSugar.fileOption( 'o', "output-file", OUTPUT_FILE_PROPERTY, "The local download target; defaults to the remote file name." );
		private final IntOption _dataBitsOption = CliSugar.intOption( "data-bits", DATA_BITS_PROPERTY, "The number of data bits; SERIALINK requires eight." );
		private final IntOption _chunkSizeOption = CliSugar.intOption( 'c', "chunk-size", CHUNK_SIZE_PROPERTY, "The application payload bytes requested per response." );
		private final IntOption _acknowledgeRetriesOption = CliSugar.intOption( "acknowledge-retries", ACKNOWLEDGE_RETRIES_PROPERTY, "The total acknowledgement attempts, including the initial attempt; at least one." );
		private final IntOption _replyRetriesOption = CliSugar.intOption( "reply-retries", REPLY_RETRIES_PROPERTY, "The total request attempts, including the initial attempt; at least one." );
		private final IntOption _baudRateOption = CliSugar.intOption( 'b', "baud-rate", BAUD_RATE_PROPERTY, "The line speed in bits per second." );
		private final EnumOption<BaudRate> _baudPresetOption = CliSugar.enumOption( 'B', "baud-preset", BaudRate.class, BAUD_PRESET_PROPERTY, "The line speed preset to use: {0}." ).withDescriptionArgument( (Object[]) BaudRate.values() );
		private final EnumOption<Parity> _parityOption = CliSugar.enumOption( "parity", Parity.class, PARITY_PROPERTY, "The parity mode: {0}." ).withDescriptionArgument( (Object[]) Parity.values() );
		private final EnumOption<StopBits> _stopBitsOption = CliSugar.enumOption( "stop-bits", StopBits.class, STOP_BITS_PROPERTY, "The stop-bit mode: {0}." ).withDescriptionArgument( (Object[]) StopBits.values() );
		private final EnumOption<Handshake> _handshakeOption = CliSugar.enumOption( "handshake", Handshake.class, HANDSHAKE_PROPERTY, "The physical flow-control mode: {0}." ).withDescriptionArgument( (Object[]) Handshake.values() );
		private final LongOption _acknowledgeTimeoutOption = CliSugar.longOption( "acknowledge-timeout-millis", ACKNOWLEDGE_TIMEOUT_MILLIS_PROPERTY, "The timeout in milliseconds for a transmission acknowledgement." );
		private final LongOption _replyTimeoutOption = CliSugar.longOption( "reply-timeout-millis", REPLY_TIMEOUT_MILLIS_PROPERTY, "The timeout in milliseconds for a request response." );
		/**
		 * The configuration, debug, help, init, quiet, sys-info and verbose elements are used only
		 * inside the syntax below, not read by run().
		 */
		private final ConfigurationOption _configOption = CliSugar.configurationOption();
		private final Flag _debugFlag = CliSugar.debugFlag();
		private final Flag _helpFlag = CliSugar.helpFlag();
		private final Flag _initFlag = CliSugar.initFlag();
		private final Flag _listPortsFlag = CliSugar.flag( 'l', "list-ports", LIST_PORTS_PROPERTY, "List the available serial port aliases." );
		private final Flag _quietFlag = CliSugar.quietFlag( true );
		private final Flag _sysInfoFlag = CliSugar.sysInfoFlag( false );
		private final Flag _verboseFlag = CliSugar.verboseFlag();
		/**
		 * Alternatives: serve requires a port; dir and tree take an optional remote path; download
		 * requires the remote path; port listing allows only the verbosity and debug flags; init
		 * may name a configuration; help, version and sys-info are mutually exclusive; a TUI flag
		 * closes the list. Every connection case lets at most one of baud rate or baud preset
		 * appear.
		 */
		private final Term _argsSyntax = CliSugar.cases( CliSugar.and( _serveOperation, _portOption, CliSugar.optional( _directoryOption, _configOption, CliSugar.xor( _baudRateOption, _baudPresetOption ), _dataBitsOption, _parityOption, _stopBitsOption, _handshakeOption, _chunkSizeOption, _acknowledgeTimeoutOption, _acknowledgeRetriesOption, _replyTimeoutOption, _replyRetriesOption, _verboseFlag, _quietFlag, _debugFlag ) ), CliSugar.and( _dirOperation, _portOption, CliSugar.optional( _configOption, CliSugar.xor( _baudRateOption, _baudPresetOption ), _dataBitsOption, _parityOption, _stopBitsOption, _handshakeOption, _chunkSizeOption, _acknowledgeTimeoutOption, _acknowledgeRetriesOption, _replyTimeoutOption, _replyRetriesOption, _verboseFlag, _quietFlag, _debugFlag ), CliSugar.optional( _remotePathOperand ) ), CliSugar.and( _treeOperation, _portOption, CliSugar.optional( _configOption, CliSugar.xor( _baudRateOption, _baudPresetOption ), _dataBitsOption, _parityOption, _stopBitsOption, _handshakeOption, _chunkSizeOption, _acknowledgeTimeoutOption, _acknowledgeRetriesOption, _replyTimeoutOption, _replyRetriesOption, _verboseFlag, _quietFlag, _debugFlag ), CliSugar.optional( _remotePathOperand ) ), CliSugar.and( _downloadOperation, _portOption, CliSugar.optional( _outputFileOption, _configOption, CliSugar.xor( _baudRateOption, _baudPresetOption ), _dataBitsOption, _parityOption, _stopBitsOption, _handshakeOption, _chunkSizeOption, _acknowledgeTimeoutOption, _acknowledgeRetriesOption, _replyTimeoutOption, _replyRetriesOption, _verboseFlag, _quietFlag, _debugFlag ), _remotePathOperand ), CliSugar.and( _listPortsFlag, CliSugar.optional( _verboseFlag, _quietFlag, _debugFlag ) ), CliSugar.and( _initFlag, CliSugar.optional( _configOption, _verboseFlag, _quietFlag, _debugFlag ) ), CliSugar.xor( _helpFlag, CliSugar.and( CliSugar.versionFlag(), CliSugar.optional( _verboseFlag, _quietFlag ) ), CliSugar.and( _sysInfoFlag, CliSugar.any( _verboseFlag, _quietFlag ) ) ), new TuiFlag() );

		/**
		 * Each example pairs a message-bundle key with fallback text, so its description can be
		 * localized like the other messages.
		 */
		private final Example[] _examples = CliSugar.examples( CliSugar.example( "example.serve.description", "Export the current directory over a serial port", _serveOperation, _portOption ), CliSugar.example( "example.dir.description", "List the exported root directory", _dirOperation, _portOption ), CliSugar.example( "example.dirPath.description", "List an exported subdirectory", _dirOperation, _remotePathOperand, _portOption ), CliSugar.example( "example.tree.description", "Display the exported directory tree", _treeOperation, _portOption ), CliSugar.example( "example.download.description", "Download a remote file", _downloadOperation, _remotePathOperand, _portOption, _outputFileOption ), CliSugar.example( "example.listPorts.description", "List available serial ports", _listPortsFlag ), CliSugar.example( "example.init.description", "Create a configurable properties file", _initFlag ), CliSugar.example( "example.help.description", "Show the help text", _helpFlag ) );

	}
}
