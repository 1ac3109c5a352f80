// Stand-in for the REFCODES argument parsing exception, which the registry does not serve at the version this code uses.
package org.refcodes.cli;

public class ParseArgsException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseArgsException( String aMessage ) {
		super( aMessage );
	}
}
