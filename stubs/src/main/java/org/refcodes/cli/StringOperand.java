// Stand-in for the REFCODES string operand, which the registry does not serve at the version this code uses.
package org.refcodes.cli;

import java.util.List;

public class StringOperand extends Term {

	private final String _alias;
	private String _value;

	public StringOperand( String aAlias, String aDescription ) {
		super( aDescription );
		_alias = aAlias;
	}

	public String getValue() {
		return _value;
	}

	/**
	 * Takes the first argument left that is no option.
	 */
	@Override
	public boolean parse( List<String> aArgs ) {
		for ( int i = 0; i < aArgs.size(); i++ ) {
			if ( !aArgs.get( i ).startsWith( "-" ) ) {
				_value = aArgs.remove( i );
				return true;
			}
		}
		return false;
	}

	@Override
	public String toSyntax() {
		return "<" + _alias + ">";
	}

	@Override
	protected void reset() {
		_value = null;
	}
}
