// Stand-in for the REFCODES string option, which the registry does not serve at the version this code uses.
package org.refcodes.cli;

public class StringOption extends Option<String> {

	public StringOption( Character aShortOption, String aLongOption, String aAlias, String aDescription ) {
		super( aShortOption, aLongOption, aAlias, aDescription );
	}

	@Override
	public String toValue( String aText ) {
		return aText;
	}
}
