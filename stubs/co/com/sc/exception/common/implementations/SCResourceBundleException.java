/*
 * Stand-in: reemplazo minimo de la excepcion con mensajes en bundle de otra libreria del mismo
 * autor, que ningun registro publica. Solo tiene los miembros que usa esta libreria.
 */
package co.com.sc.exception.common.implementations;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class SCResourceBundleException extends SCGenericException {

	private static final long serialVersionUID = 1L;

	/**
	 * El mensaje es "[id] texto", con el texto del id en el bundle y {0}, {1}... llenos con
	 * customParameters.
	 * @param id Id del mensaje en el bundle
	 * @param innerException Excepcion que origino el error; queda como causa
	 * @param customParameters Parametros del mensaje, puede ser null
	 * @param logger Logger donde se registra el mensaje, puede ser null
	 * @param resourceBundlePath Nombre del bundle, por ejemplo "co.com.sc.utilities.exception.error"
	 */
	public SCResourceBundleException(String id, Exception innerException, String[] customParameters,
									 SCLogger logger, String resourceBundlePath) {
		super("[" + id + "] " + MessageFormat.format(ResourceBundle.getBundle(resourceBundlePath).getString(id),
				(Object[]) customParameters), innerException);
		if (logger != null) {
			logger.warn(this.getMessage());
		}
	}
}
