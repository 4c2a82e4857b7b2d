/*
 * Holds a replaceable SCLogger for subclasses; FileUtilities passes it to every
 * GeneralUtilitiesException it builds.
 */
package co.com.sc.utilities.core;

import co.com.sc.logger.core.SCLogger;

public class GenericUtilities {

	protected SCLogger logger;

	public GenericUtilities(SCLogger logger) {
		this.logger=logger;
	}

	public SCLogger getLogger() {
		return logger;
	}

	public void setLogger(SCLogger logger) {
		this.logger = logger;
	}
}
