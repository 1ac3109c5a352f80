// Stand-in for the REFCODES font families, which the registry does not serve at the version this code uses.
package org.refcodes.textual;

public enum FontFamily {

	DIALOG( java.awt.Font.DIALOG );

	private final String _name;

	FontFamily( String aName ) {
		_name = aName;
	}

	public String getName() {
		return _name;
	}
}
