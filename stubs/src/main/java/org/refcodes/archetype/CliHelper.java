// Stand-in for the REFCODES command-line helper, which the registry does not serve at the version this code uses.
package org.refcodes.archetype;

import java.io.PrintStream;

import org.refcodes.properties.ext.application.ApplicationProperties;

public interface CliHelper {

	ApplicationProperties getApplicationProperties();

	CliReporter getCliReporter();

	PrintStream getStandardPrintStream();

	/**
	 * The message bundle's pattern for aKey, else aFallback, formatted by MessageFormat.
	 */
	String toLocalizedMessage( String aKey, String aFallback, Object... aArguments );
}
