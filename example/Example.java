/*
 * Command-line example that builds the zip services with a logger, has them detect the format of
 * the file named by the first argument, prints the format's name and extracts the file into the
 * path given as the second argument; any other argument count only prints the usage line.
 */
import co.com.sc.logger.core.SCLogger;
import co.com.sc.utilities.zip.core.services.GenericFileZipUtilitiesServices;

import java.io.File;

/**
 * Ejemplo de uso: detecta el formato de compresiOn de un archivo, lo muestra y descomprime el
 * archivo en la carpeta de salida (para GZIP y ZLIB, la salida es el archivo que se escribe).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.out.println("Uso: Example <archivo comprimido> <carpeta de salida>");
			return;
		}

		GenericFileZipUtilitiesServices services = new GenericFileZipUtilitiesServices(new SCLogger("Example"));
		File input = new File(args[0]);

		// Detection has to run first: it selects the compressor that getCompressor reports and
		// that unZipInOutputFolder then uses, and an unknown format stops here before anything is
		// written.
		if (!services.verifyIfZippedInformation(input)) {
			System.out.println("Formato no reconocido: " + input.getAbsolutePath());
			return;
		}

		System.out.println("Formato: " + services.getCompressor().getFormatName());
		services.unZipInOutputFolder(input, args[1]);
		System.out.println("Descomprimido en: " + new File(args[1]).getAbsolutePath());
	}
}
