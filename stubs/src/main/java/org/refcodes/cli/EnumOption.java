// Stand-in for the REFCODES enumeration option, which the registry does not serve at the version this code uses.
package org.refcodes.cli;

import java.util.Arrays;
import java.util.stream.Collectors;

public class EnumOption<T extends Enum<T>> extends Option<T> {

	private final Class<T> _type;

	public EnumOption( Character aShortOption, String aLongOption, Class<T> aType, String aAlias, String aDescription ) {
		super( aShortOption, aLongOption, aAlias, aDescription );
		_type = aType;
	}

	/**
	 * Fills the description's {0} with the arguments joined.
	 */
	public EnumOption<T> withDescriptionArgument( Object... aArguments ) {
		setDescription( getDescription().replace( "{0}", toText( aArguments ) ) );
		return this;
	}

	@Override
	public T toValue( String aText ) throws ParseArgsException {
		try {
			return Enum.valueOf( _type, aText );
		}
		catch ( IllegalArgumentException e ) {
			throw toException( aText, "one of " + toText( _type.getEnumConstants() ) );
		}
	}

	private static String toText( Object[] aValues ) {
		return Arrays.stream( aValues ).map( String::valueOf ).collect( Collectors.joining( ", " ) );
	}
}
