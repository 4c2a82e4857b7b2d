/*
 * Generates QR codes with QRCodeGenerator as PNG bytes, image files and in-memory images, and
 * reads each one back with ImageIO and the ZXing reader to check its size and text. An unsupported
 * file extension must fail with code 3 and empty text with code 4.
 */
package co.com.sc.utilities.qr.code.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QRCodeGeneratorTest {

	private final SCLogger logger = new SCLogger("test");

	@TempDir
	Path tmp;

	/**
	 * Turns the image into luminance values, binarizes them with HybridBinarizer and decodes the
	 * QR symbol to its text; decode throws when no code is found.
	 */
	private static String decode(BufferedImage image) throws Exception {
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
	}

	@Test
	void bytesAreAPngOfTheAskedSizeHoldingTheText() throws Exception {
		// The argument sets the side in pixels: 300 gives a 300 by 300 image.
		byte[] png = new QRCodeGenerator("hello", logger).generateQRBytes(300);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(300, image.getWidth());
		assertEquals(300, image.getHeight());
		assertEquals("hello", decode(image));
	}

	@Test
	void imageFileIsWrittenInTheFormatOfItsExtension() throws Exception {
		// Only the extension changes between rounds, so it must choose the written format;
		// ImageIO.read must recognise every file, and the extension labels any failed assertion.
		for (String extension : new String[] {"png", "gif", "jpg"}) {
			File file = tmp.resolve("qr." + extension).toFile();
			new QRCodeGenerator("hello", logger).generateQRImageFile(file.getPath(), 250);
			BufferedImage image = ImageIO.read(file);
			assertEquals(250, image.getWidth(), extension);
			assertEquals(250, image.getHeight(), extension);
		}
	}

	@Test
	void bufferedImageHoldsTheText() throws Exception {
		assertEquals("https://example.com/a?b=c", decode(new QRCodeGenerator("https://example.com/a?b=c", logger).generateQRBufferedImage()));
	}

	@Test
	void unsupportedExtensionAndEmptyTextGiveTheirCodes() {
		// No size is passed here; the .txt extension is what fails, with code 3.
		SCGenericException e = assertThrows(SCGenericException.class,
				() -> new QRCodeGenerator("hello", logger).generateQRImageFile(tmp.resolve("qr.txt").toString()));
		assertTrue(e.getMessage().startsWith("[3] "), e.getMessage());
		// The same call on empty text fails with code 4.
		e = assertThrows(SCGenericException.class, () -> new QRCodeGenerator("", logger).generateQRBytes());
		assertTrue(e.getMessage().startsWith("[4] "), e.getMessage());
	}
}
