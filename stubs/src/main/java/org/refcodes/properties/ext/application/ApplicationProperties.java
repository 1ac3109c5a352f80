// Stand-in for the REFCODES application properties, which the registry does not serve at the version this code uses.
package org.refcodes.properties.ext.application;

import java.util.Properties;

import org.refcodes.cli.EnumOption;
import org.refcodes.cli.Flag;
import org.refcodes.cli.IntOption;
import org.refcodes.cli.LongOption;
import org.refcodes.cli.Option;
import org.refcodes.cli.ParseArgsException;

/**
 * Each option's value by its alias: the command line's first, else the configuration file's.
 */
public class ApplicationProperties {

	private final Properties _configuration;

	public ApplicationProperties( Properties aConfiguration ) {
		_configuration = aConfiguration;
	}

	public boolean getBoolean( Flag aFlag ) throws ParseArgsException {
		return Boolean.TRUE.equals( get( aFlag ) );
	}

	public String getOr( Option<?> aOption, String aDefault ) throws ParseArgsException {
		final Object theValue = get( aOption );
		return theValue != null ? String.valueOf( theValue ) : aDefault;
	}

	public String require( Option<?> aOption, String aMessage ) throws ParseArgsException {
		final Object theValue = get( aOption );
		if ( theValue == null ) {
			throw new ParseArgsException( aMessage );
		}
		return String.valueOf( theValue );
	}

	public <E extends Enum<E>> E getEnum( Class<E> aType, EnumOption<E> aOption ) throws ParseArgsException {
		return aType.cast( get( aOption ) );
	}

	public <E extends Enum<E>> E getEnumOr( Class<E> aType, EnumOption<E> aOption, E aDefault ) throws ParseArgsException {
		final E theValue = getEnum( aType, aOption );
		return theValue != null ? theValue : aDefault;
	}

	public int getIntOr( IntOption aOption, int aDefault ) throws ParseArgsException {
		final Integer theValue = get( aOption );
		return theValue != null ? theValue : aDefault;
	}

	public long getLongOr( LongOption aOption, long aDefault ) throws ParseArgsException {
		final Long theValue = get( aOption );
		return theValue != null ? theValue : aDefault;
	}

	private <T> T get( Option<T> aOption ) throws ParseArgsException {
		if ( aOption.hasValue() ) {
			return aOption.getValue();
		}
		final String theText = _configuration.getProperty( aOption.getAlias() );
		return theText != null ? aOption.toValue( theText.trim() ) : null;
	}
}
