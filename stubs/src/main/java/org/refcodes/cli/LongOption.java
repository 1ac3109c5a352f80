// Stand-in for the REFCODES long option, which the registry does not serve at the version this code uses.
package org.refcodes.cli;

public class LongOption extends Option<Long> {

	public LongOption( Character aShortOption, String aLongOption, String aAlias, String aDescription ) {
		super( aShortOption, aLongOption, aAlias, aDescription );
	}

	@Override
	public Long toValue( String aText ) throws ParseArgsException {
		try {
			return Long.valueOf( aText );
		}
		catch ( NumberFormatException e ) {
			throw toException( aText, "an integer" );
		}
	}
}
