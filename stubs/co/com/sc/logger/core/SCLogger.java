/*
 * Stand-in: reemplazo minimo del logger de otra libreria del mismo autor, que ningun registro
 * publica. Solo tiene los miembros que usa esta libreria y delega en java.util.logging.
 */
package co.com.sc.logger.core;

import java.util.logging.Logger;

public class SCLogger {

	private final Logger logger;

	/**
	 * @param name Nombre del logger de java.util.logging al que se delega.
	 */
	public SCLogger(String name) {
		this.logger = Logger.getLogger(name);
	}

	public void info(String message) {
		this.logger.info(message);
	}

	public void warn(String message) {
		this.logger.warning(message);
	}
}
