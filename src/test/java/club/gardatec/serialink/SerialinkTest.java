/*
 * Runs the whole program end to end, with socat linking two pseudo-terminals in place of a serial
 * cable. Before any test, startServer builds a shared folder holding a UTF-8 text file, a binary
 * file and a symbolic link pointing above the folder, starts the cable, and then starts one server
 * process on one end. Each test then runs the program as a separate JVM on the other end, captures
 * its standard and error output in files, and checks the exit status and the text. The static
 * fields hold this shared setup, and stopServer ends the server and then the cable.
 */
package club.gardatec.serialink;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.refcodes.serial.Segment;
import org.refcodes.serial.alt.tty.Handshake;
import org.refcodes.serial.alt.tty.Parity;
import org.refcodes.serial.alt.tty.StopBits;
import org.refcodes.serial.alt.tty.TtyPortHub;
import org.refcodes.serial.alt.tty.TtyPortMetrics;
import org.refcodes.serial.ext.handshake.HandshakePortController;
import org.refcodes.serial.ext.handshake.SerialHandshakeSugar;

import club.gardatec.serialink.SerialinkProtocol.Operation;
import club.gardatec.serialink.SerialinkProtocol.Request;
import club.gardatec.serialink.SerialinkProtocol.Response;
import club.gardatec.serialink.SerialinkProtocol.Status;

/**
 * Runs serialink as its own processes, with socat standing in for the cable: one server serves a
 * folder on one end for all the tests, each client runs on the other end.
 */
class SerialinkTest {

	/**
	 * JUnit creates this temporary directory once for the class, which is why it is static. It
	 * holds the shared folder, the terminal links, the server log and the output files of every
	 * run.
	 */
	@TempDir
	static Path _directory;
	/**
	 * The exported root, named shared; docs is a subfolder inside it.
	 */
	private static Path _sharedDirectory;
	/**
	 * The expected content of all.bin, compared byte for byte after a download.
	 */
	private static byte[] _binary;
	/**
	 * The paths of the two linked terminals: the server uses the first and every client uses the
	 * second.
	 */
	private static String _serverPort;
	private static String _clientPort;
	/**
	 * Kept so that stopServer can end both processes.
	 */
	private static Process _cable;
	private static Process _server;

	/**
	 * The outcome of one finished program run.
	 */
	private static final class Run {
		/**
		 * The exit value, standard output and error output of a finished run.
		 */
		private final int _status;
		private final String _output;
		private final String _errors;

		private Run( int aStatus, String aOutput, String aErrors ) {
			_status = aStatus;
			_output = aOutput;
			_errors = aErrors;
		}
	}

	@BeforeAll
	static void startServer() throws Exception {
		// createDirectories returns shared/docs, and getParent gives shared, so one call creates
		// both folders.
		_sharedDirectory = Files.createDirectories( _directory.resolve( "shared/docs" ) ).getParent();
		// Files.writeString encodes in UTF-8, where ä takes two bytes, so the file is 6 bytes
		// long; the subfolder listing expects exactly that size.
		Files.writeString( _sharedDirectory.resolve( "docs/report.txt" ), "Käse\n" );
		// 256 * 40 = 10240 bytes, the size the root listing expects. The byte cast wraps i modulo
		// 256, so each of the 256 byte values appears 40 times.
		_binary = new byte[256 * 40];
		for ( int i = 0; i < _binary.length; i++ ) {
			_binary[i] = (byte) i;
		}
		Files.write( _sharedDirectory.resolve( "all.bin" ), _binary );
		// The link points at the temp directory, which lies above the shared folder. It is listed
		// but must be refused when used as a path.
		Files.createSymbolicLink( _sharedDirectory.resolve( "outside" ), _directory );
		_serverPort = _directory.resolve( "ttyA" ).toString();
		_clientPort = _directory.resolve( "ttyB" ).toString();
		// socat creates two raw pseudo-terminals without echo, symlinked at the two paths, and
		// passes bytes written to one out of the other.
		_cable = new ProcessBuilder( "socat", "pty,raw,echo=0,link=" + _serverPort, "pty,raw,echo=0,link=" + _clientPort ).start();
		// socat creates the links only after its process has started, so this polls until both
		// exist.
		await( () -> Files.exists( Path.of( _serverPort ) ) && Files.exists( Path.of( _clientPort ) ) );
		final Path theLog = _directory.resolve( "serve.log" );
		// The server's error stream goes to serve.log, and its readiness line "Serving" is awaited
		// there, not in serve.out.
		_server = start( _directory, _directory.resolve( "serve.out" ), theLog, "serve", "-p", _serverPort, "-D", _sharedDirectory.toString() );
		await( () -> Files.readString( theLog ).contains( "Serving" ) );
	}

	@AfterAll
	static void stopServer() throws InterruptedException {
		// end ignores null, so this also runs when startServer failed before starting either
		// process.
		end( _server );
		end( _cable );
	}

	@Test
	void dirListsRootAndSubfolder() throws Exception {
		// With no path, the root is listed; with no -c, the chunk size comes from the settings or
		// the default.
		final Run theRoot = run( "dir", "-p", _clientPort );
		assertEquals( 0, theRoot._status, theRoot._errors );
		// Only the start of each line is checked: a type letter, the name and the size, separated
		// by tabs. Directories and links show size 0.
		final String[] theLines = theRoot._output.split( "\n" );
		assertEquals( 3, theLines.length, theRoot._output );
		assertTrue( theLines[0].startsWith( "F\tall.bin\t10240\t" ), theLines[0] );
		assertTrue( theLines[1].startsWith( "D\tdocs\t0\t" ), theLines[1] );
		assertTrue( theLines[2].startsWith( "L\toutside\t0\t" ), theLines[2] );
		final Run theSubfolder = run( "dir", "docs", "-p", _clientPort );
		assertEquals( 0, theSubfolder._status, theSubfolder._errors );
		assertTrue( theSubfolder._output.startsWith( "F\treport.txt\t6\t" ), theSubfolder._output );
	}

	/**
	 * Chunks of seven bytes split the tree's three-byte branch characters.
	 */
	@Test
	void treePrintsTheWholeTree() throws Exception {
		final Run theRun = run( "tree", "-p", _clientPort, "-c", "7" );
		assertEquals( 0, theRun._status, theRun._errors );
		// The link outside appears as a leaf, without its target's contents.
		assertEquals( ".\n├── all.bin\n├── docs\n│   └── report.txt\n└── outside\n", theRun._output );
	}

	@Test
	void downloadCopiesEveryByte() throws Exception {
		// A fresh directory, so copy.bin does not exist before the download.
		final Path theTarget = Files.createTempDirectory( _directory, "client" ).resolve( "copy.bin" );
		// 1000 does not divide 10240, so the last chunk received is shorter than the others.
		final Run theRun = run( "download", "all.bin", "-p", _clientPort, "-c", "1000", "-o", theTarget.toString() );
		assertEquals( 0, theRun._status, theRun._errors );
		assertArrayEquals( _binary, Files.readAllBytes( theTarget ) );
		// The progress line is read from the error stream, which is where this run reports it.
		assertTrue( theRun._errors.contains( "Download progress: 100 %" ), theRun._errors );
	}

	@Test
	void listPortsListsOrSaysNone() throws Exception {
		final Run theRun = run( "--list-ports" );
		assertEquals( 0, theRun._status, theRun._errors );
		// Either output is accepted, so the test passes on machines with or without serial ports.
		assertTrue( theRun._output.contains( "' - " ) || theRun._output.contains( "No serial ports were found." ), theRun._output );
	}

	@Test
	void initWritesTheSettingsThatTheCommandLineOverrides() throws Exception {
		final Path theDirectory = Files.createTempDirectory( _directory, "client" );
		// Run in its own directory, so serialink.ini is written there and read there by the later
		// runs.
		assertEquals( 0, run( theDirectory, "--init" )._status );
		final Path theSettings = theDirectory.resolve( "serialink.ini" );
		final String theTemplate = Files.readString( theSettings );
		assertTrue( theTemplate.contains( "\nchunkSize=4096\n" ), theTemplate );
		final Run theAgain = run( theDirectory, "--init" );
		// The second --init finds the file already present and ends with status 1.
		assertEquals( 1, theAgain._status );
		assertTrue( theAgain._errors.contains( "exists already" ), theAgain._errors );
		// A chunk size of 0 in the settings file alone makes the program refuse to run.
		Files.writeString( theSettings, theTemplate.replace( "chunkSize=4096", "chunkSize=0" ) );
		final Run theRefused = run( theDirectory, "dir", "-p", _clientPort );
		assertEquals( 1, theRefused._status );
		assertTrue( theRefused._errors.contains( "The chunk size must be between one and 65536 bytes." ), theRefused._errors );
		// --chunk-size 512 on the command line replaces the file's 0, so this run succeeds.
		final Run theListed = run( theDirectory, "dir", "-p", _clientPort, "--chunk-size", "512" );
		assertEquals( 0, theListed._status, theListed._errors );
		assertTrue( theListed._output.contains( "\tall.bin\t" ), theListed._output );
	}

	@Test
	void helpShowsUsageOptionsAndExamples() throws Exception {
		final Run theRun = run( "--help" );
		assertEquals( 0, theRun._status, theRun._errors );
		assertTrue( theRun._output.contains( "serialink download --port <port>" ), theRun._output );
		assertTrue( theRun._output.contains( "The parity mode: NONE, ODD, EVEN, MARK, SPACE." ), theRun._output );
		assertTrue( theRun._output.contains( "Download a remote file:" ), theRun._output );
	}

	/**
	 * The server refuses each of these, and goes on serving.
	 */
	@Test
	void serverRefusesPathsItMustNotServe() throws Exception {
		// "../" leaves the root by its text, while "outside" only leaves it once the link is
		// resolved.
		assertRefused( "The remote path escapes the shared directory.", "dir", "../" );
		assertRefused( "The remote path resolves outside the shared directory.", "dir", "outside" );
		assertRefused( "The remote path <missing.txt> does not exist.", "download", "missing.txt" );
		assertRefused( "The remote path <all.bin> is not a directory.", "dir", "all.bin" );
		assertRefused( "The remote path <docs> is not a regular file.", "download", "docs" );
		// A normal listing after the refusals shows that the server is still answering.
		assertEquals( 0, run( "dir", "-p", _clientPort )._status );
	}

	/**
	 * None of these reaches the port: the one named does not exist.
	 */
	@Test
	void invalidSettingsEndWithTheirMessage() throws Exception {
		final String thePort = _directory.resolve( "none" ).toString();
		// The trailing slash leaves no file name to save the download under.
		assertFailed( "The remote path does not contain a file name.", "download", "docs/", "-p", thePort );
		assertFailed( "The serial port must not be empty.", "dir", "--port", "" );
		assertFailed( "SERIALINK requires eight data bits.", "dir", "-p", thePort, "--data-bits", "7" );
		assertFailed( "SERIALINK requires explicit flow control", "dir", "-p", thePort, "--handshake", "SOFTWARE" );
		assertFailed( "The value <ten> of <--chunk-size>", "dir", "-p", thePort, "--chunk-size", "ten" );
		// The baud rate can be given as a number or as a preset, but not both.
		assertFailed( "Only one of", "dir", "-p", thePort, "--baud-rate", "9600", "--baud-preset", "BPS_9600" );
	}

	/**
	 * The server checks the version before the operation; a short body does not parse.
	 */
	@Test
	void serverAnswersUnknownVersionAndOperation() throws Exception {
		final byte[] theRequest = new Request( Operation.DIR, "", 0, 100 ).toBytes();
		// Cutting the last byte leaves 3 bytes for the 4-byte chunk length, so readInt throws an
		// EOFException, which is an IOException.
		assertThrows( IOException.class, () -> new Request().fromBytes( Arrays.copyOf( theRequest, theRequest.length - 1 ) ) );
		// Opens a controller on the client end directly at 115200 baud, 8N1, with no flow control.
		// Acknowledgements wait 1000 ms for up to 5 attempts, and replies wait 3000 ms for up to 5
		// attempts.
		final HandshakePortController<?> theController = SerialHandshakeSugar.handshakePortController( new TtyPortHub().toPort( _clientPort, new TtyPortMetrics( 115200, 8, StopBits.ONE, Parity.NONE, Handshake.NONE ) ), SerialinkProtocol.toTransmissionMetrics( 1000, 5, 3000, 5 ) );
		theController.open();
		try {
			// Bytes 0 to 3 hold the version and bytes 4 to 7 the operation code, both big-endian,
			// so these set the version to 3 and the operation to 9, beyond the three known
			// operations.
			theRequest[3] = 3;
			theRequest[7] = 9;
			// Both fields are wrong, but the answer names the version, as the server checks that
			// first.
			assertEquals( Status.UNSUPPORTED_VERSION, send( theController, theRequest ).getStatus() );
			// Restoring version 2 leaves only operation 9 wrong, which gives BAD_REQUEST.
			theRequest[3] = 2;
			assertEquals( Status.BAD_REQUEST, send( theController, theRequest ).getStatus() );
		}
		finally {
			theController.close();
		}
	}

	/**
	 * Wraps the raw bytes in a Segment so that bytes Request would not produce can still be sent.
	 * The reply is parsed by Response.fromBytes.
	 */
	private static Response send( HandshakePortController<?> aController, byte[] aRequest ) throws IOException {
		return aController.request( new Segment() {
			@Override
			public byte[] toBytes() {
				return aRequest;
			}

			@Override
			public void fromBytes( byte[] aBytes ) {}
		}, new Response() );
	}

	/**
	 * Adds the client port to the given arguments.
	 */
	private static void assertRefused( String aMessage, String... aArgs ) throws Exception {
		final List<String> theArgs = new ArrayList<>( List.of( aArgs ) );
		theArgs.addAll( List.of( "-p", _clientPort ) );
		assertFailed( aMessage, theArgs.toArray( String[]::new ) );
	}

	private static void assertFailed( String aMessage, String... aArgs ) throws Exception {
		final Run theRun = run( aArgs );
		// Any nonzero exit status counts as failure.
		assertNotEquals( 0, theRun._status );
		assertTrue( theRun._errors.contains( aMessage ), theRun._errors );
	}

	/**
	 * A new working directory for each run, so that no settings file written by another test is
	 * picked up.
	 */
	private static Run run( String... aArgs ) throws Exception {
		return run( Files.createTempDirectory( _directory, "client" ), aArgs );
	}

	/**
	 * Ends the program when it does not end by itself.
	 */
	private static Run run( Path aWorkingDirectory, String... aArgs ) throws Exception {
		// Output goes to files rather than pipes, so the child cannot block on an unread pipe.
		final Path theOutput = Files.createTempFile( _directory, "out", ".txt" );
		final Path theErrors = Files.createTempFile( _directory, "err", ".txt" );
		final Process theProcess = start( aWorkingDirectory, theOutput, theErrors, aArgs );
		// exitValue below is read only after waitFor has returned true. On timeout the process is
		// ended before the test fails.
		if ( !theProcess.waitFor( 60, TimeUnit.SECONDS ) ) {
			end( theProcess );
			fail( "serialink " + String.join( " ", aArgs ) + " did not end." );
		}
		return new Run( theProcess.exitValue(), Files.readString( theOutput ), Files.readString( theErrors ) );
	}

	private static Process start( Path aWorkingDirectory, Path aOutput, Path aErrors, String... aArgs ) throws IOException {
		// Starts the same java binary with the test JVM's class path and runs Main with the given
		// arguments.
		final List<String> theCommand = new ArrayList<>( List.of( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-cp", System.getProperty( "java.class.path" ), Main.class.getName() ) );
		theCommand.addAll( List.of( aArgs ) );
		return new ProcessBuilder( theCommand ).directory( aWorkingDirectory.toFile() ).redirectOutput( aOutput.toFile() ).redirectError( aErrors.toFile() ).start();
	}

	private static void await( Callable<Boolean> aCondition ) throws Exception {
		// Polls up to 400 times, 50 ms apart, about 20 seconds in all, then checks once more so
		// that a timeout fails with a message.
		for ( int i = 0; i < 400 && !aCondition.call(); i++ ) {
			Thread.sleep( 50 );
		}
		assertTrue( aCondition.call(), "Timed out waiting." );
	}

	private static void end( Process aProcess ) throws InterruptedException {
		if ( aProcess != null ) {
			// destroy asks the process to end normally; only if it is still running after 10
			// seconds is it killed forcibly.
			aProcess.destroy();
			if ( !aProcess.waitFor( 10, TimeUnit.SECONDS ) ) {
				aProcess.destroyForcibly();
			}
		}
	}
}
