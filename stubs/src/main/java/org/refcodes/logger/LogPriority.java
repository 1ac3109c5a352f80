// Stand-in for the REFCODES log priorities, which the registry does not serve at the version this code uses.
package org.refcodes.logger;

public enum LogPriority {
	/**
	 * Only INFO is defined in this stub, unlike the REFCODES enumeration, which also has levels
	 * such as ERROR, WARN and DEBUG.
	 */
	INFO
}
