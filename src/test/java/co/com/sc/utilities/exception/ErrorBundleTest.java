/*
 * Checks that error messages come from their text bundles: each message is the error code in
 * brackets followed by the bundle text, with parameters such as the URL filled in.
 */
package co.com.sc.utilities.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.utilities.core.net.NetUtilities;
import co.com.sc.utilities.zip.core.services.GenericFileZipUtilitiesServices;

import org.junit.jupiter.api.Test;

class ErrorBundleTest {

	private final SCLogger logger = new SCLogger("test");

	@Test
	void generalErrorCarriesItsBundleTextWithTheParameter() {
		SCGenericException e = assertThrows(SCGenericException.class,
				() -> new NetUtilities(logger).downloadResource("gopher://host/x", null));
		assertEquals("[24] Protocolo no soportado en la url gopher://host/x.", e.getMessage());
	}

	@Test
	void zipErrorComesFromTheZipBundle() {
		// No format was detected on this new service, so extracting bytes directly fails with
		// ZIP-014 before any format is tried.
		SCGenericException e = assertThrows(SCGenericException.class,
				() -> new GenericFileZipUtilitiesServices(logger).unZipInFirstFileBytes(new byte[] {1}));
		assertEquals("[ZIP-014] Formato de descompresión no seleccionado.", e.getMessage());
	}
}
