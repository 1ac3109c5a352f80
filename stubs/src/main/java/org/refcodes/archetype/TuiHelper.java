// Stand-in for the REFCODES command-line archetype, which the registry does not serve at the version this code uses.
package org.refcodes.archetype;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.refcodes.cli.Example;
import org.refcodes.cli.Option;
import org.refcodes.cli.ParseArgsException;
import org.refcodes.cli.Term;
import org.refcodes.logger.RuntimeLogger;
import org.refcodes.properties.ext.application.ApplicationProperties;
import org.refcodes.textual.Font;

public class TuiHelper implements CliHelper {

	@FunctionalInterface
	public interface Body {
		void run( CliHelper aCliHelper ) throws Exception;
	}

	public static class Builder {

		private String[] _args;
		private Term _argsSyntax;
		private Example[] _examples;
		private String _filePath;
		private Class<?> _resourceClass;
		private ResourceBundle _messageBundle;
		private String _name;
		private String _title;
		private String _description;
		private String _license;
		private String _copyright;
		private char[] _bannerFontPalette;
		private Font _bannerFont;
		private PrintStream _statusOut;
		private PrintStream _standardOut;
		private PrintStream _errorOut;
		private RuntimeLogger _logger;
		private boolean _isTuiOnEmptyArgs;

		public Builder withArgs( String[] aArgs ) {
			_args = aArgs;
			return this;
		}

		public Builder withArgsSyntax( Term aArgsSyntax ) {
			_argsSyntax = aArgsSyntax;
			return this;
		}

		public Builder withExamples( Example[] aExamples ) {
			_examples = aExamples;
			return this;
		}

		public Builder withFilePath( String aFilePath ) {
			_filePath = aFilePath;
			return this;
		}

		public Builder withResourceClass( Class<?> aResourceClass ) {
			_resourceClass = aResourceClass;
			return this;
		}

		public Builder withMessageBundle( Class<?> aClass ) {
			try {
				_messageBundle = ResourceBundle.getBundle( aClass.getName() );
			}
			catch ( MissingResourceException e ) {
				_messageBundle = null;
			}
			return this;
		}

		public Builder withName( String aName ) {
			_name = aName;
			return this;
		}

		public Builder withTitle( String aTitle ) {
			_title = aTitle;
			return this;
		}

		public Builder withDescription( String aDescription ) {
			_description = aDescription;
			return this;
		}

		public Builder withLicense( String aLicense ) {
			_license = aLicense;
			return this;
		}

		public Builder withCopyright( String aCopyright ) {
			_copyright = aCopyright;
			return this;
		}

		public Builder withBannerFontPalette( char[] aBannerFontPalette ) {
			_bannerFontPalette = aBannerFontPalette;
			return this;
		}

		public Builder withBannerFont( Font aBannerFont ) {
			_bannerFont = aBannerFont;
			return this;
		}

		public Builder withStatusOut( PrintStream aStatusOut ) {
			_statusOut = aStatusOut;
			return this;
		}

		public Builder withStandardOut( PrintStream aStandardOut ) {
			_standardOut = aStandardOut;
			return this;
		}

		public Builder withErrorOut( PrintStream aErrorOut ) {
			_errorOut = aErrorOut;
			return this;
		}

		public Builder withLogger( RuntimeLogger aLogger ) {
			_logger = aLogger;
			return this;
		}

		public Builder withTuiOnEmptyArgs( boolean aIsTuiOnEmptyArgs ) {
			_isTuiOnEmptyArgs = aIsTuiOnEmptyArgs;
			return this;
		}

		/**
		 * Ends the VM with status 1 when the arguments or the body fail.
		 */
		public void run( Body aBody ) {
			new TuiHelper( this ).run( aBody );
		}
	}

	private static final Pattern ARGUMENT = Pattern.compile( "\"([^\"]*)\"|(\\S+)" );

	private final Builder _builder;
	private ApplicationProperties _properties;
	private CliReporter _reporter;

	private TuiHelper( Builder aBuilder ) {
		_builder = aBuilder;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public ApplicationProperties getApplicationProperties() {
		return _properties;
	}

	@Override
	public CliReporter getCliReporter() {
		return _reporter;
	}

	@Override
	public PrintStream getStandardPrintStream() {
		return _builder._standardOut;
	}

	@Override
	public String toLocalizedMessage( String aKey, String aFallback, Object... aArguments ) {
		final ResourceBundle theBundle = _builder._messageBundle;
		return MessageFormat.format( theBundle != null && theBundle.containsKey( aKey ) ? theBundle.getString( aKey ) : aFallback, aArguments );
	}

	private void run( Body aBody ) {
		try {
			boolean isPrompt = _builder._args.length == 0 && _builder._isTuiOnEmptyArgs;
			if ( !isPrompt ) {
				parse( _builder._args );
				isPrompt = isEnabled( "tui" );
			}
			if ( isPrompt ) {
				final String[] theArgs = prompt();
				if ( theArgs.length == 0 ) {
					printHelp();
					return;
				}
				parse( theArgs );
			}
		}
		catch ( ParseArgsException e ) {
			_builder._errorOut.println( e.getMessage() );
			printUsage( _builder._errorOut );
			System.exit( 1 );
		}
		if ( isEnabled( "help" ) ) {
			printHelp();
		}
		else if ( isEnabled( "version" ) ) {
			_builder._standardOut.println( _builder._name + " " + _builder._resourceClass.getPackage().getImplementationVersion() );
		}
		else if ( isEnabled( "sysInfo" ) ) {
			_builder._standardOut.println( "Java: " + System.getProperty( "java.vm.name" ) + " " + System.getProperty( "java.version" ) );
			_builder._standardOut.println( "OS: " + System.getProperty( "os.name" ) + " " + System.getProperty( "os.version" ) + " (" + System.getProperty( "os.arch" ) + ")" );
		}
		else if ( isEnabled( "init" ) ) {
			init();
		}
		else {
			execute( aBody );
		}
	}

	private void parse( String[] aArgs ) throws ParseArgsException {
		final List<String> theArgs = new ArrayList<>( Arrays.asList( aArgs ) );
		if ( !_builder._argsSyntax.parse( theArgs ) || !theArgs.isEmpty() ) {
			throw new ParseArgsException( "No usage accepts the arguments <" + String.join( " ", aArgs ) + ">." );
		}
	}

	/**
	 * Reads one line of arguments from standard input; none at its end.
	 */
	private String[] prompt() {
		printUsage( _builder._statusOut );
		_builder._statusOut.print( "Arguments: " );
		_builder._statusOut.flush();
		final List<String> theArgs = new ArrayList<>();
		try {
			final String theLine = new BufferedReader( new InputStreamReader( System.in ) ).readLine();
			final Matcher theMatcher = ARGUMENT.matcher( theLine != null ? theLine : "" );
			while ( theMatcher.find() ) {
				theArgs.add( theMatcher.group( 1 ) != null ? theMatcher.group( 1 ) : theMatcher.group( 2 ) );
			}
		}
		catch ( IOException e ) {
			// Unreadable input is taken as its end.
		}
		return theArgs.toArray( String[]::new );
	}

	private void execute( Body aBody ) {
		try {
			final Path thePath = toConfigurationPath();
			final Properties theConfiguration = new Properties();
			if ( toOption( "config" ) != null && !Files.exists( thePath ) ) {
				throw new IOException( "The configuration file <" + thePath + "> does not exist." );
			}
			if ( Files.exists( thePath ) ) {
				try ( Reader theReader = Files.newBufferedReader( thePath ) ) {
					theConfiguration.load( theReader );
				}
			}
			_properties = new ApplicationProperties( theConfiguration );
			_reporter = new CliReporter( isEnabled( "quiet" ) ? null : _builder._statusOut, _builder._standardOut, _builder._errorOut, isEnabled( "verbose" ) );
			aBody.run( this );
		}
		catch ( Exception e ) {
			final String theMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			if ( isEnabled( "debug" ) ) {
				_builder._logger.error( theMessage, e );
			}
			else {
				_builder._errorOut.println( theMessage );
			}
			System.exit( 1 );
		}
	}

	/**
	 * Copies the configuration template, but never over an existing file.
	 */
	private void init() {
		final Path thePath = toConfigurationPath();
		try ( InputStream theTemplate = _builder._resourceClass.getResourceAsStream( _builder._filePath ) ) {
			if ( Files.exists( thePath ) ) {
				throw new IOException( "The configuration file <" + thePath + "> exists already." );
			}
			Files.copy( theTemplate, thePath );
		}
		catch ( IOException e ) {
			_builder._errorOut.println( e.getMessage() );
			System.exit( 1 );
		}
		if ( !isEnabled( "quiet" ) ) {
			_builder._statusOut.println( "Wrote the configuration file <" + thePath.toAbsolutePath() + ">." );
		}
	}

	/**
	 * The --config file, else the configuration file in the working directory.
	 */
	private Path toConfigurationPath() {
		final Option<?> theConfig = toOption( "config" );
		return Path.of( theConfig != null ? (String) theConfig.getValue() : _builder._filePath );
	}

	private Option<?> toOption( String aAlias ) {
		for ( Term eTerm : _builder._argsSyntax.toTerms() ) {
			if ( eTerm instanceof Option<?> eOption && eOption.getAlias().equals( aAlias ) && eOption.hasValue() ) {
				return eOption;
			}
		}
		return null;
	}

	private boolean isEnabled( String aAlias ) {
		return toOption( aAlias ) != null;
	}

	private void printUsage( PrintStream aOut ) {
		aOut.println( "Usage:" );
		for ( String eUsage : _builder._argsSyntax.toUsages() ) {
			aOut.println( "  " + _builder._name + " " + eUsage );
		}
	}

	private void printHelp() {
		final PrintStream theOut = _builder._standardOut;
		printBanner( theOut );
		theOut.println();
		theOut.println( _builder._description );
		theOut.println();
		printUsage( theOut );
		theOut.println();
		theOut.println( "Options:" );
		for ( Term eTerm : new LinkedHashSet<>( _builder._argsSyntax.toTerms() ) ) {
			if ( eTerm.getDescription() != null ) {
				theOut.printf( "  %-44s %s%n", eTerm.toLabel(), eTerm.getDescription() );
			}
		}
		theOut.println();
		theOut.println( "Examples:" );
		for ( Example eExample : _builder._examples ) {
			theOut.println( "  " + toLocalizedMessage( eExample.getKey(), eExample.getDescription() ) + ":" );
			theOut.println( "    " + _builder._name + " " + Arrays.stream( eExample.getTerms() ).map( Term::toSyntax ).collect( Collectors.joining( " " ) ) );
		}
		theOut.println();
		theOut.println( _builder._license );
		theOut.println( _builder._copyright );
	}

	/**
	 * Draws the title with the banner font and prints every second row of pixels, as a character
	 * is about twice as high as wide, each pixel as the palette character of its brightness.
	 */
	private void printBanner( PrintStream aOut ) {
		System.setProperty( "java.awt.headless", "true" );
		final java.awt.Font theFont = _builder._bannerFont.toAwtFont( 16 );
		final FontMetrics theMetrics = new BufferedImage( 1, 1, BufferedImage.TYPE_BYTE_GRAY ).createGraphics().getFontMetrics( theFont );
		final BufferedImage theImage = new BufferedImage( theMetrics.stringWidth( _builder._title ), theMetrics.getHeight(), BufferedImage.TYPE_BYTE_GRAY );
		final Graphics2D theGraphics = theImage.createGraphics();
		theGraphics.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
		theGraphics.setColor( Color.WHITE );
		theGraphics.setFont( theFont );
		theGraphics.drawString( _builder._title, 0, theMetrics.getAscent() );
		final char[] thePalette = _builder._bannerFontPalette;
		for ( int y = 0; y < theImage.getHeight(); y += 2 ) {
			final StringBuilder theLine = new StringBuilder();
			for ( int x = 0; x < theImage.getWidth(); x++ ) {
				theLine.append( thePalette[theImage.getRaster().getSample( x, y, 0 ) * ( thePalette.length - 1 ) / 255] );
			}
			if ( !theLine.toString().isBlank() ) {
				aOut.println( theLine.toString().stripTrailing() );
			}
		}
	}
}
