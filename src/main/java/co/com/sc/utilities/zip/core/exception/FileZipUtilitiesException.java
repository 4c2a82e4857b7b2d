package co.com.sc.utilities.zip.core.exception;

import co.com.sc.exception.common.implementations.SCResourceBundleException;
import co.com.sc.logger.core.SCLogger;

/**
 * Clase que se usa para lanzar excepciones en el libreria
 *
 */
public class FileZipUtilitiesException extends SCResourceBundleException {

	/**
	 * Every instance passes this bundle path to the parent together with its id, parameters and
	 * logger. All ZIP ids of this library therefore share one bundle.
	 */
	private static String resourceBoundlePath = "co.com.sc.utilities.zip.core.exception.error";

	/**
	 * serialVersionUID de la clase
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructor por parametros
	 * @param id Id de la excepcion
	 * @param innerException Excepcion que origino el error
	 * @param customParameters Parametros que se usan para construir el mensaje
	 * @param logger Para el registro y la depuracion de la excepcion
	 */
	public FileZipUtilitiesException(String id, Exception innerException, 
									 String[] customParameters, SCLogger logger) {
		super(id, innerException, customParameters, logger, resourceBoundlePath);
	}
	
}
