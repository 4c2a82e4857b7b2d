/*
 * Round-trip tests for FileUtilities: bytes written by one method are read back by another, files
 * are moved, deleted, cloned into another charset, zipped and hashed, and each result is compared
 * with bytes the test builds itself. Zip output is checked by reading it back through the unzip
 * helper, and every file lives in a JUnit temporary folder except the clone written to a relative
 * path.
 */
package co.com.sc.utilities.core.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilitiesTest {

	/**
	 * ASCII keeps one byte per character, so the bytes and the string read back in
	 * writtenBytesReadBack match exactly.
	 */
	private static final byte[] A = "contenido de a".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] B = "contenido de b".getBytes(StandardCharsets.US_ASCII);

	@TempDir
	Path tmp;

	private final FileUtilities files = new FileUtilities(new SCLogger("test"));

	/**
	 * Reads every entry of an in-memory zip into a map from entry name to contents; readAllBytes
	 * on a ZipInputStream stops at the end of the current entry, and a repeated name would replace
	 * the earlier one.
	 */
	private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				entries.put(entry.getName(), zis.readAllBytes());
			}
		}
		return entries;
	}

	@Test
	void writtenBytesReadBack() throws Exception {
		String path = tmp.resolve("a.bin").toString();
		files.createFileFromBytes(A, path);
		assertArrayEquals(A, files.getBytesFromFile(files.getFileObject(path)));

		// The folder and the file name are given separately, so b.txt lands directly inside tmp.
		files.persistBytesOnFile(tmp.toFile(), "b.txt", B);
		assertEquals("contenido de b", files.readFileToString(tmp.resolve("b.txt").toFile()));
	}

	@Test
	void moveFileMovesTheBytesAndDeleteOfAMissingFileFails() throws Exception {
		Path source = Files.write(tmp.resolve("source.txt"), A);
		Path target = tmp.resolve("target.txt");
		files.moveFile(source.toString(), target.toString());
		assertArrayEquals(A, Files.readAllBytes(target));
		assertFalse(Files.exists(source));

		// Deleting a name that does not exist must throw, and the full stack trace must contain
		// the joined path, tmp/no-existe.txt.
		SCGenericException e = assertThrows(SCGenericException.class, () -> files.deleteFile(tmp.toString(), "no-existe.txt"));
		assertTrue(e.getFullStackTrace().contains(tmp.resolve("no-existe.txt").toString()), e.getFullStackTrace());
	}

	@Test
	void cloneFileDropsTheRejectedByteAndWritesTheCharset() throws Exception {
		// The zero bytes sit between the letters, and passing 0 as the last argument is expected
		// to leave only "ab" in the copy.
		File source = Files.write(tmp.resolve("source.txt"), new byte[] {'a', 0, 'b', 0}).toFile();
		String copy = files.cloneFile("copy.txt", source, "UTF-16BE", 0);
		// A relative target resolves against the working directory, and cloneFile is expected to
		// return that absolute path.
		assertEquals(new File("copy.txt").getAbsolutePath(), copy);
		try {
			assertArrayEquals("ab".getBytes(StandardCharsets.UTF_16BE), Files.readAllBytes(Path.of(copy)));
		} finally {
			Files.delete(Path.of(copy));
		}
	}

	@Test
	void cloneFileOfSeveralChunks() throws Exception {
		// Un bloque entero de bytes rechazados y, despues, texto con un caracter partido en el borde del bloque.
		byte[] text = ("x".repeat(524287) + "\u00f1 y m\u00e1s").getBytes(Charset.defaultCharset());
		// The first 524288 bytes stay zero and the text starts right after them; its 524287 x's
		// end at offset 1048574, so the next character starts at 1048575 and, if it takes two
		// bytes in the default charset, reaches 1048576, which is 2 times 524288.
		byte[] bytes = Arrays.copyOf(new byte[524288], 524288 + text.length);
		System.arraycopy(text, 0, bytes, 524288, text.length);
		File source = Files.write(tmp.resolve("big.txt"), bytes).toFile();
		String copy = tmp.resolve("copy.txt").toString();
		// assertTimeoutPreemptively aborts the call after 20 seconds, so a clone that never
		// returns fails the test instead of hanging the run.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> files.cloneFile(copy, source, "UTF-16", 0));
		// The expected bytes decode the text with the default charset and encode it as UTF-16,
		// which in Java begins with a byte-order mark, so the copy must begin with it too.
		assertArrayEquals(new String(text, Charset.defaultCharset()).getBytes("UTF-16"), Files.readAllBytes(Path.of(copy)));
	}

	@Test
	void zippedFilesReadBackEntryByEntry() throws Exception {
		HashMap<String, byte[]> bytes = new HashMap<>();
		bytes.put("a.txt", A);
		bytes.put("dir/b.txt", B);
		// Entry names keep their folder part, so dir/b.txt must come back under exactly that name.
		Map<String, byte[]> fromBytes = unzip(files.zipFiles(bytes));
		assertEquals(2, fromBytes.size());
		assertArrayEquals(A, fromBytes.get("a.txt"));
		assertArrayEquals(B, fromBytes.get("dir/b.txt"));

		HashMap<String, InputStream> streams = new HashMap<>();
		streams.put("a.txt", new ByteArrayInputStream(A));
		streams.put("dir/b.txt", new ByteArrayInputStream(B));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// The stream variant writes into the given output stream instead of returning bytes, and
		// its result gets the same checks.
		files.zipFilesInputStream(streams, zip);
		Map<String, byte[]> fromStreams = unzip(zip.toByteArray());
		assertEquals(2, fromStreams.size());
		assertArrayEquals(A, fromStreams.get("a.txt"));
		assertArrayEquals(B, fromStreams.get("dir/b.txt"));
	}

	@Test
	void sha1OfAbc() throws Exception {
		StringBuilder hex = new StringBuilder();
		// Each digest byte becomes two lowercase hex digits, so the 20-byte SHA-1 digest gives the
		// 40-character string compared below.
		for (byte b : files.computeSHA1Hash("abc".getBytes(StandardCharsets.US_ASCII))) {
			hex.append(String.format("%02x", b));
		}
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex.toString());
	}
}
