// Stand-in for the REFCODES console progress, which the registry does not serve at the version this code uses.
package org.refcodes.archetype;

import java.io.PrintStream;

/**
 * Rewrites one status line with the percentage each time another step is passed.
 */
public class CliProgress {

	// Null under --quiet:
	private final PrintStream _out;
	private final String _title;
	private final long _total;
	private final int _step;
	private long _percent = -1;
	private boolean _isLineOpen;

	CliProgress( PrintStream aOut, String aTitle, long aTotal, int aStep ) {
		_out = aOut;
		_title = aTitle;
		_total = aTotal;
		_step = aStep;
	}

	public void update( long aValue ) {
		final long thePercent = _total <= 0 ? 100 : Math.min( 100, aValue * 100 / _total ) / _step * _step;
		if ( thePercent > _percent ) {
			print( thePercent );
		}
	}

	public void complete() {
		if ( _percent < 100 ) {
			print( 100 );
		}
		close();
	}

	public void close() {
		if ( _isLineOpen ) {
			_out.println();
			_isLineOpen = false;
		}
	}

	private void print( long aPercent ) {
		_percent = aPercent;
		if ( _out != null ) {
			_out.print( "\r" + _title + ": " + aPercent + " %" );
			_out.flush();
			_isLineOpen = true;
		}
	}
}
