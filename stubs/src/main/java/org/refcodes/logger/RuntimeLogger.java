// Stand-in for the REFCODES runtime logger, which the registry does not serve at the version this code uses.
package org.refcodes.logger;

public class RuntimeLogger {

	/**
	 * This stub has only error, which prints straight to standard error, unlike the REFCODES
	 * logger, which has a method for each priority.
	 */
	public void error( String aMessage, Throwable aCause ) {
		System.err.println( aMessage );
		aCause.printStackTrace( System.err );
	}
}
