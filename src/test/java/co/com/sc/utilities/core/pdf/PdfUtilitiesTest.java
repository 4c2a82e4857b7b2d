/*
 * Converts small HTML documents to PDF with PdfUtilities and reads the result back with iText: the
 * text of page 1 and the Title and Author values set beforehand must match, and HTML that is not
 * well formed must fail with error code 200.
 */
package co.com.sc.utilities.core.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PdfUtilitiesTest {

	private final PdfUtilities pdf = new PdfUtilities(new SCLogger("test"));

	/**
	 * Encodes the markup as UTF-8 bytes, the input form html2pdf reads.
	 */
	private static ByteArrayInputStream html(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void htmlBecomesAPdfWithItsTextAndMetadata() throws Exception {
		// Title and author are set before html2pdf so that they reach the document information
		// read back below.
		pdf.setTitle("Reporte");
		pdf.setAuthor("Autor de prueba");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pdf.html2pdf(html("<html><body><h1>Titulo</h1><p>Hola PDF</p></body></html>"), out);

		PdfReader reader = new PdfReader(out.toByteArray());
		String text = PdfTextExtractor.getTextFromPage(reader, 1);
		assertTrue(text.contains("Titulo") && text.contains("Hola PDF"), text);
		assertEquals("Reporte", reader.getInfo().get("Title"));
		assertEquals("Autor de prueba", reader.getInfo().get("Author"));
	}

	@Test
	void htmlThatIsNotWellFormedFails() {
		// The unclosed p element makes the markup not well formed, and the message must start with
		// the bracketed code.
		SCGenericException e = assertThrows(SCGenericException.class,
				() -> pdf.html2pdf(html("<html><body><p>sin cerrar</body>"), new ByteArrayOutputStream()));
		assertTrue(e.getMessage().startsWith("[200] "), e.getMessage());
	}
}
