// Stand-in for the REFCODES runtime logger factory, which the registry does not serve at the version this code uses.
package org.refcodes.logger;

public final class RuntimeLoggerFactorySingleton {

	private RuntimeLoggerFactorySingleton() {}

	public static RuntimeLogger createRuntimeLogger() {
		return new RuntimeLogger();
	}
}
