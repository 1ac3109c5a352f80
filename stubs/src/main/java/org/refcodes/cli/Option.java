// Stand-in for the REFCODES option, which the registry does not serve at the version this code uses.
package org.refcodes.cli;

import java.util.List;

public abstract class Option<T> extends Term {

	private final Character _shortOption;
	private final String _longOption;
	private final String _alias;
	private T _value;

	protected Option( Character aShortOption, String aLongOption, String aAlias, String aDescription ) {
		super( aDescription );
		_shortOption = aShortOption;
		_longOption = aLongOption;
		_alias = aAlias;
	}

	/**
	 * Converts a value's text from the command line or the configuration file.
	 */
	public abstract T toValue( String aText ) throws ParseArgsException;

	public String getLongOption() {
		return _longOption;
	}

	public String getAlias() {
		return _alias;
	}

	public T getValue() {
		return _value;
	}

	public boolean hasValue() {
		return _value != null;
	}

	protected void setValue( T aValue ) {
		_value = aValue;
	}

	@Override
	public boolean parse( List<String> aArgs ) throws ParseArgsException {
		final int theIndex = indexOf( aArgs );
		if ( theIndex < 0 ) {
			return false;
		}
		if ( theIndex + 1 >= aArgs.size() ) {
			throw new ParseArgsException( "The option <--" + _longOption + "> needs a value." );
		}
		_value = toValue( aArgs.get( theIndex + 1 ) );
		aArgs.subList( theIndex, theIndex + 2 ).clear();
		return true;
	}

	protected int indexOf( List<String> aArgs ) {
		for ( int i = 0; i < aArgs.size(); i++ ) {
			if ( aArgs.get( i ).equals( "--" + _longOption ) || ( _shortOption != null && aArgs.get( i ).equals( "-" + _shortOption ) ) ) {
				return i;
			}
		}
		return -1;
	}

	protected ParseArgsException toException( String aText, String aExpected ) {
		return new ParseArgsException( "The value <" + aText + "> of <--" + _longOption + "> (property <" + _alias + ">) is not " + aExpected + "." );
	}

	@Override
	public String toSyntax() {
		return "--" + _longOption + " <" + _alias + ">";
	}

	@Override
	public String toLabel() {
		return ( _shortOption != null ? "-" + _shortOption + ", " : "" ) + toSyntax();
	}

	@Override
	protected void reset() {
		_value = null;
	}
}
