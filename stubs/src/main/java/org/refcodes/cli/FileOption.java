// Stand-in for the REFCODES file option, which the registry does not serve at the version this code uses.
package org.refcodes.cli;

public class FileOption extends StringOption {

	public FileOption( Character aShortOption, String aLongOption, String aAlias, String aDescription ) {
		super( aShortOption, aLongOption, aAlias, aDescription );
	}
}
