// Stand-in for the REFCODES font styles, which the registry does not serve at the version this code uses.
package org.refcodes.textual;

public enum FontStyle {

	BOLD( java.awt.Font.BOLD );

	private final int _style;

	FontStyle( int aStyle ) {
		_style = aStyle;
	}

	public int getStyle() {
		return _style;
	}
}
