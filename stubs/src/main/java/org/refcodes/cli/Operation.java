// Stand-in for the REFCODES operation, which the registry does not serve at the version this code uses.
package org.refcodes.cli;

import java.util.List;

public class Operation extends Term {

	private final String _name;
	private boolean _isEnabled;

	public Operation( String aName, String aDescription ) {
		super( aDescription );
		_name = aName;
	}

	public boolean isEnabled() {
		return _isEnabled;
	}

	@Override
	public boolean parse( List<String> aArgs ) {
		_isEnabled = aArgs.remove( _name );
		return _isEnabled;
	}

	@Override
	public String toSyntax() {
		return _name;
	}

	@Override
	protected void reset() {
		_isEnabled = false;
	}
}
