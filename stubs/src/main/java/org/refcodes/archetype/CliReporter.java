// Stand-in for the REFCODES console reporter, which the registry does not serve at the version this code uses.
package org.refcodes.archetype;

import java.io.PrintStream;

import org.refcodes.logger.LogPriority;

public class CliReporter {

	// Null under --quiet:
	private final PrintStream _statusOut;
	private final PrintStream _standardOut;
	private final PrintStream _errorOut;
	private final boolean _isVerbose;

	CliReporter( PrintStream aStatusOut, PrintStream aStandardOut, PrintStream aErrorOut, boolean aIsVerbose ) {
		_statusOut = aStatusOut;
		_standardOut = aStandardOut;
		_errorOut = aErrorOut;
		_isVerbose = aIsVerbose;
	}

	public void info( String aMessage ) {
		if ( _statusOut != null ) {
			_statusOut.println( aMessage );
		}
	}

	public void warn( String aMessage ) {
		_errorOut.println( aMessage );
	}

	public void error( String aMessage ) {
		_errorOut.println( aMessage );
	}

	public void result( String aMessage ) {
		_standardOut.println( aMessage );
	}

	public void printSeparator() {
		info( "-".repeat( 80 ) );
	}

	public void printTail() {
		printSeparator();
	}

	public boolean isVerbose() {
		return _isVerbose;
	}

	public CliProgress createProgress( LogPriority aPriority, String aId, String aTitle, long aTotal, int aStep ) {
		return new CliProgress( _statusOut, aTitle, aTotal, aStep );
	}
}
