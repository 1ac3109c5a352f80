// Stand-in for the REFCODES text-UI flag, which the registry does not serve at the version this code uses.
package org.refcodes.cli.ext.tui;

import org.refcodes.cli.Flag;

public class TuiFlag extends Flag {

	public TuiFlag() {
		super( null, "tui", "tui", "Prompts for the arguments." );
	}
}
