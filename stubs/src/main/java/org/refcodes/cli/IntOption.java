// Stand-in for the REFCODES integer option, which the registry does not serve at the version this code uses.
package org.refcodes.cli;

public class IntOption extends Option<Integer> {

	public IntOption( Character aShortOption, String aLongOption, String aAlias, String aDescription ) {
		super( aShortOption, aLongOption, aAlias, aDescription );
	}

	@Override
	public Integer toValue( String aText ) throws ParseArgsException {
		try {
			return Integer.valueOf( aText );
		}
		catch ( NumberFormatException e ) {
			throw toException( aText, "an integer" );
		}
	}
}
