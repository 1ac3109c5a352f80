// Stand-in for the REFCODES font, which the registry does not serve at the version this code uses.
package org.refcodes.textual;

public class Font {

	private final FontFamily _family;
	private final FontStyle _style;

	public Font( FontFamily aFamily, FontStyle aStyle ) {
		_family = aFamily;
		_style = aStyle;
	}

	public java.awt.Font toAwtFont( int aSize ) {
		return new java.awt.Font( _family.getName(), _style.getStyle(), aSize );
	}
}
