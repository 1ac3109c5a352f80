// Stand-in for the REFCODES configuration option, which the registry does not serve at the version this code uses.
package org.refcodes.cli;

public class ConfigurationOption extends FileOption {

	public ConfigurationOption() {
		super( null, "config", "config", "The configuration file to read the settings from." );
	}
}
