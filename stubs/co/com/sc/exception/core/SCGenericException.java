/*
 * Stand-in: reemplazo minimo de la excepcion base de otra libreria del mismo autor, que ningun
 * registro publica. Solo tiene los miembros que usa esta libreria.
 */
package co.com.sc.exception.core;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SCGenericException extends Exception {

	private static final long serialVersionUID = 1L;

	public SCGenericException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @return La traza completa de la excepcion, con sus causas, como texto.
	 */
	public String getFullStackTrace() {
		StringWriter writer = new StringWriter();
		this.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
