// Stand-in for the REFCODES command-line sugar, which the registry does not serve at the version this code uses.
package org.refcodes.cli;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class CliSugar {

	private CliSugar() {}

	public static Operation operation( String aName, String aDescription ) {
		return new Operation( aName, aDescription );
	}

	public static StringOperand stringOperand( String aAlias, String aDescription ) {
		return new StringOperand( aAlias, aDescription );
	}

	public static StringOption stringOption( char aShortOption, String aLongOption, String aAlias, String aDescription ) {
		return new StringOption( aShortOption, aLongOption, aAlias, aDescription );
	}

	public static DirectoryOption directoryOption( char aShortOption, String aLongOption, String aAlias, String aDescription ) {
		return new DirectoryOption( aShortOption, aLongOption, aAlias, aDescription );
	}

	public static FileOption fileOption( char aShortOption, String aLongOption, String aAlias, String aDescription ) {
		return new FileOption( aShortOption, aLongOption, aAlias, aDescription );
	}

	public static IntOption intOption( char aShortOption, String aLongOption, String aAlias, String aDescription ) {
		return new IntOption( aShortOption, aLongOption, aAlias, aDescription );
	}

	public static IntOption intOption( String aLongOption, String aAlias, String aDescription ) {
		return new IntOption( null, aLongOption, aAlias, aDescription );
	}

	public static LongOption longOption( String aLongOption, String aAlias, String aDescription ) {
		return new LongOption( null, aLongOption, aAlias, aDescription );
	}

	public static <T extends Enum<T>> EnumOption<T> enumOption( char aShortOption, String aLongOption, Class<T> aType, String aAlias, String aDescription ) {
		return new EnumOption<>( aShortOption, aLongOption, aType, aAlias, aDescription );
	}

	public static <T extends Enum<T>> EnumOption<T> enumOption( String aLongOption, Class<T> aType, String aAlias, String aDescription ) {
		return new EnumOption<>( null, aLongOption, aType, aAlias, aDescription );
	}

	public static ConfigurationOption configurationOption() {
		return new ConfigurationOption();
	}

	public static Flag flag( char aShortOption, String aLongOption, String aAlias, String aDescription ) {
		return new Flag( aShortOption, aLongOption, aAlias, aDescription );
	}

	public static Flag helpFlag() {
		return new Flag( 'h', "help", "help", "Shows this help." );
	}

	public static Flag versionFlag() {
		return new Flag( null, "version", "version", "Shows the version." );
	}

	public static Flag sysInfoFlag( boolean aHasShortOption ) {
		return new Flag( aHasShortOption ? 's' : null, "sysinfo", "sysInfo", "Shows information on the system." );
	}

	public static Flag initFlag() {
		return new Flag( null, "init", "init", "Writes the configuration file to edit." );
	}

	public static Flag verboseFlag() {
		return new Flag( 'v', "verbose", "verbose", "Reports in more detail." );
	}

	public static Flag quietFlag( boolean aHasShortOption ) {
		return new Flag( aHasShortOption ? 'q' : null, "quiet", "quiet", "Reports no status." );
	}

	public static Flag debugFlag() {
		return new Flag( null, "debug", "debug", "Shows the stack trace of an error." );
	}

	/**
	 * The first alternative that accepts all the arguments.
	 */
	public static Term cases( Term... aTerms ) {
		return new Condition( Kind.CASES, aTerms );
	}

	public static Term and( Term... aTerms ) {
		return new Condition( Kind.AND, aTerms );
	}

	public static Term optional( Term... aTerms ) {
		return new Condition( Kind.OPTIONAL, aTerms );
	}

	public static Term xor( Term... aTerms ) {
		return new Condition( Kind.XOR, aTerms );
	}

	/**
	 * As options are found wherever they stand, any of the parts in any order is what optional
	 * does.
	 */
	public static Term any( Term... aTerms ) {
		return new Condition( Kind.OPTIONAL, aTerms );
	}

	public static Example example( String aKey, String aDescription, Term... aTerms ) {
		return new Example( aKey, aDescription, aTerms );
	}

	public static Example[] examples( Example... aExamples ) {
		return aExamples;
	}

	private enum Kind {
		CASES, AND, OPTIONAL, XOR
	}

	private static final class Condition extends Term {

		private final Kind _kind;
		private final Term[] _terms;

		private Condition( Kind aKind, Term[] aTerms ) {
			super( null );
			_kind = aKind;
			_terms = aTerms;
		}

		@Override
		public boolean parse( List<String> aArgs ) throws ParseArgsException {
			switch ( _kind ) {
			case CASES:
				for ( Term eTerm : _terms ) {
					reset();
					final List<String> theArgs = new ArrayList<>( aArgs );
					if ( eTerm.parse( theArgs ) && theArgs.isEmpty() ) {
						aArgs.clear();
						return true;
					}
				}
				reset();
				return false;
			case AND:
				final List<String> theArgs = new ArrayList<>( aArgs );
				for ( Term eTerm : _terms ) {
					if ( !eTerm.parse( theArgs ) ) {
						return false;
					}
				}
				aArgs.clear();
				aArgs.addAll( theArgs );
				return true;
			case OPTIONAL:
				for ( Term eTerm : _terms ) {
					eTerm.parse( aArgs );
				}
				return true;
			default:
				Term theMatch = null;
				for ( Term eTerm : _terms ) {
					if ( eTerm.parse( aArgs ) ) {
						if ( theMatch != null ) {
							throw new ParseArgsException( "Only one of <" + theMatch.toSyntax() + "> and <" + eTerm.toSyntax() + "> may be given." );
						}
						theMatch = eTerm;
					}
				}
				return theMatch != null;
			}
		}

		@Override
		public String toSyntax() {
			final Stream<String> theSyntaxes = Arrays.stream( _terms ).map( Term::toSyntax );
			return switch ( _kind ) {
			case AND -> theSyntaxes.collect( Collectors.joining( " " ) );
			case OPTIONAL -> theSyntaxes.map( eSyntax -> "[" + eSyntax + "]" ).collect( Collectors.joining( " " ) );
			default -> theSyntaxes.collect( Collectors.joining( " | ", "( ", " )" ) );
			};
		}

		@Override
		public List<String> toUsages() {
			return _kind == Kind.CASES ? Arrays.stream( _terms ).map( Term::toSyntax ).toList() : super.toUsages();
		}

		@Override
		public List<Term> toTerms() {
			final List<Term> theTerms = new ArrayList<>( List.of( this ) );
			for ( Term eTerm : _terms ) {
				theTerms.addAll( eTerm.toTerms() );
			}
			return theTerms;
		}

		@Override
		protected void reset() {
			for ( Term eTerm : _terms ) {
				eTerm.reset();
			}
		}
	}
}
