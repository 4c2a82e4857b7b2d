/*
 * Exception that passes an error id, its cause, message parameters and a logger to
 * SCResourceBundleException, together with this package's bundle path.
 */
package co.com.sc.utilities.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

public class GeneralUtilitiesException extends SCResourceBundleException {

    /**
     * Static, so every instance shares the same bundle path.
     */
    private static String resourceBoundlePath = "co.com.sc.utilities.exception.error";

    private static final long serialVersionUID = 1L;

    public GeneralUtilitiesException(String id, Exception innerException, String[] customParameters, SCLogger logger) {
        super(id, innerException, customParameters, logger, resourceBoundlePath);
    }
}
