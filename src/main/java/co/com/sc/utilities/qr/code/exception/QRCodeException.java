/*
 * Exception for the QR code generator that passes an error id, cause, parameters and logger to
 * SCResourceBundleException with the QR bundle path.
 */
package co.com.sc.utilities.qr.code.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

public class QRCodeException extends SCResourceBundleException {

    /**
     * Static, so one path serves every instance.
     */
    private static String resourceBoundlePath = "co.com.sc.utilities.qr.code.exception.error";

    private static final long serialVersionUID = 1L;

    public QRCodeException(String id, Exception innerException, String[] customParameters, SCLogger logger) {
        super(id, innerException, customParameters, logger, resourceBoundlePath);
    }

}
