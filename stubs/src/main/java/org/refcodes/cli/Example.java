// Stand-in for the REFCODES usage example, which the registry does not serve at the version this code uses.
package org.refcodes.cli;

public class Example {

	private final String _key;
	private final String _description;
	private final Term[] _terms;

	public Example( String aKey, String aDescription, Term... aTerms ) {
		_key = aKey;
		_description = aDescription;
		_terms = aTerms;
	}

	public String getKey() {
		return _key;
	}

	public String getDescription() {
		return _description;
	}

	public Term[] getTerms() {
		return _terms;
	}
}
