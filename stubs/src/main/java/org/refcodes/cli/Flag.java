// Stand-in for the REFCODES flag, which the registry does not serve at the version this code uses.
package org.refcodes.cli;

import java.util.List;

public class Flag extends Option<Boolean> {

	public Flag( Character aShortOption, String aLongOption, String aAlias, String aDescription ) {
		super( aShortOption, aLongOption, aAlias, aDescription );
	}

	public boolean isEnabled() {
		return Boolean.TRUE.equals( getValue() );
	}

	@Override
	public Boolean toValue( String aText ) throws ParseArgsException {
		if ( !aText.equals( "true" ) && !aText.equals( "false" ) ) {
			throw toException( aText, "true or false" );
		}
		return Boolean.valueOf( aText );
	}

	@Override
	public boolean parse( List<String> aArgs ) {
		final int theIndex = indexOf( aArgs );
		if ( theIndex >= 0 ) {
			aArgs.remove( theIndex );
			setValue( true );
		}
		return theIndex >= 0;
	}

	@Override
	public String toSyntax() {
		return "--" + getLongOption();
	}
}
