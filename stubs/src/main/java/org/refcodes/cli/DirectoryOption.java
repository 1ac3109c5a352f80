// Stand-in for the REFCODES directory option, which the registry does not serve at the version this code uses.
package org.refcodes.cli;

public class DirectoryOption extends FileOption {

	public DirectoryOption( Character aShortOption, String aLongOption, String aAlias, String aDescription ) {
		super( aShortOption, aLongOption, aAlias, aDescription );
	}
}
