/*
 * Drains the standard output of an external process line by line on whatever thread runs it,
 * sending each line to the logger at info level; a read failure is logged as a warning and ends
 * the loop.
 */
package co.com.sc.utilities.zip.core;

import co.com.sc.logger.core.SCLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Lee hasta el final la salida de un proceso externo y registra cada linea en el logger, para
 * que el proceso nunca quede bloqueado con el buffer de salida lleno.
 *
 */
public class StreamGobbler implements Runnable {

	private Process process;

	private SCLogger logger;

	/**
	 * Constructor por parametros
	 * @param process Proceso cuya salida se lee
	 * @param logger Logger donde se registra cada linea
	 */
	public StreamGobbler(Process process, SCLogger logger) {
		this.process = process;
		this.logger = logger;
	}

	@Override
	public void run() {
		// InputStreamReader without a charset decodes with the platform default, and
		// try-with-resources closes the stream both at end of output and on a read error.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			// readLine returns null only at end of stream, which comes once the process closes its
			// output.
			while ((line = reader.readLine()) != null) {
				logger.info(line);
			}
		} catch (IOException e) {
			logger.warn("Error al leer la salida del proceso: " + e.getMessage());
		}
	}
}
