// Stand-in for the REFCODES syntax element, which the registry does not serve at the version this code uses.
package org.refcodes.cli;

import java.util.List;

public abstract class Term {

	private String _description;

	protected Term( String aDescription ) {
		_description = aDescription;
	}

	/**
	 * Takes this term's arguments out of aArgs and returns true, or leaves aArgs as they are and
	 * returns false.
	 */
	public abstract boolean parse( List<String> aArgs ) throws ParseArgsException;

	public abstract String toSyntax();

	/**
	 * How the term is listed in the help, beside its description.
	 */
	public String toLabel() {
		return toSyntax();
	}

	/**
	 * The syntax of each alternative, each a usage line.
	 */
	public List<String> toUsages() {
		return List.of( toSyntax() );
	}

	/**
	 * This term and, in order, all the terms it holds.
	 */
	public List<Term> toTerms() {
		return List.of( this );
	}

	public String getDescription() {
		return _description;
	}

	protected void setDescription( String aDescription ) {
		_description = aDescription;
	}

	/**
	 * Forgets what an earlier parse found.
	 */
	protected abstract void reset();
}
