/*
 * Tests the zip services end to end on archives built in the temporary folder or copied from test
 * resources: each format is detected and its name checked, then extracted into a folder or output
 * file, to bytes and from a stream that was already verified. Detection must run before
 * getCompressor or any plain unZip call, because it is what selects the compressor on the shared
 * services instance. Failures are recognised by the bracketed code that starts the message.
 */
package co.com.sc.utilities.zip.core.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.utilities.zip.common.implementations.FileCompressedFormatGeneric;
import co.com.sc.utilities.zip.core.IFileZipUtilities;

import com.sun.management.UnixOperatingSystemMXBean;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.function.Executable;

class GenericFileZipUtilitiesServicesTest {

	private static final byte[] A = "contenido de a".getBytes(StandardCharsets.UTF_8);
	private static final byte[] B = "contenido de b".getBytes(StandardCharsets.UTF_8);

	@TempDir
	Path tmp;

	private final GenericFileZipUtilitiesServices services = new GenericFileZipUtilitiesServices(new SCLogger("test"));

	/**
	 * verifyIfZippedInformation selects the compressor as a side effect, so getCompressor is read
	 * only after it has returned true.
	 */
	private void assertDetected(String format, File input) {
		assertTrue(services.verifyIfZippedInformation(input));
		assertEquals(format, services.getCompressor().getFormatName());
	}

	/**
	 * Checks a stream with the detected format, then extracts the first file from that same stream.
	 */
	private void assertVerifiedStreamStaysWhole(File input, byte[] first) throws Exception {
		IFileZipUtilities compressor = services.getCompressor();
		// The buffered wrapper adds mark and reset support, which a bare FileInputStream lacks;
		// extraction then reads from the very stream that was verified.
		try (InputStream in = new BufferedInputStream(new FileInputStream(input))) {
			assertTrue(compressor.verifyIfZippedInformation(in));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			compressor.unZipInFirstFile(in, out);
			assertArrayEquals(first, out.toByteArray());
		}
	}

	/**
	 * Extracting where a folder already stands in the place of the file fails instead of skipping it.
	 */
	private void assertFileThatCannotBeWrittenFails(File input, String path) throws Exception {
		// Creates a folder where the entry would be written, for example busy/dir/a.txt for
		// "dir/a.txt", so writing that file cannot succeed.
		Files.createDirectories(tmp.resolve("busy/" + path));
		assertCode("ZIP-001", () -> services.verifyAndUnZipInOutputFolder(input, tmp.resolve("busy").toString()));
	}

	private static long openFiles() {
		// The cast works only where the platform bean is a UnixOperatingSystemMXBean; elsewhere it
		// throws ClassCastException.
		return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
	}

	private static void assertCode(String id, Executable call) {
		// The message must start with the code in brackets and a space, for example "[ZIP-012] ".
		SCGenericException e = assertThrows(SCGenericException.class, call);
		assertTrue(e.getMessage().startsWith("[" + id + "] "), e.getMessage());
	}

	/**
	 * Builds a zip in the temporary folder: names ending in "/" become folder entries with no
	 * data, and every other entry holds A.
	 */
	private File zip(String name, String... entries) throws IOException {
		File file = tmp.resolve(name).toFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entry : entries) {
				zos.putNextEntry(new ZipEntry(entry));
				if (!entry.endsWith("/")) {
					zos.write(A);
				}
				zos.closeEntry();
			}
		}
		return file;
	}

	/**
	 * Writes A through os into input, then detects it and extracts it into the output file and to bytes.
	 */
	private void assertSingleStream(String format, OutputStream os, File input) throws Exception {
		// Closing the compressing stream writes its trailer before detection runs, and it is
		// closed even if the write fails.
		try (os) {
			os.write(A);
		}
		assertDetected(format, input);
		// Single-stream formats take a file path as their target, here out/a.txt, not a folder.
		services.verifyAndUnZipInOutputFolder(input, tmp.resolve("out/a.txt").toString());
		assertArrayEquals(A, read("out/a.txt"));
		assertArrayEquals(A, services.verifyAndUnZipInFirstFileBytes(Files.readAllBytes(input.toPath())));
	}

	/**
	 * Detects an archive that holds A as dir/a.txt, extracts it into a folder and to bytes, then checks
	 * the verified stream and a file that cannot be written.
	 */
	private void assertArchive(String format, File input) throws Exception {
		assertDetected(format, input);
		// Archives extract into a folder and keep their entry paths, so dir/a.txt ends up under
		// out.
		services.verifyAndUnZipInOutputFolder(input, tmp.resolve("out").toString());
		assertArrayEquals(A, read("out/dir/a.txt"));
		assertArrayEquals(A, services.verifyAndUnZipInFirstFileBytes(Files.readAllBytes(input.toPath())));
		assertVerifiedStreamStaysWhole(input, A);
		assertFileThatCannotBeWrittenFails(input, "dir/a.txt");
	}

	private File resource(String name) throws IOException {
		File file = tmp.resolve(name).toFile();
		// Test archives come from the /zip/ folder on the test classpath and are copied into the
		// temporary folder, so each test works on its own copy.
		try (InputStream in = getClass().getResourceAsStream("/zip/" + name)) {
			Files.copy(in, file.toPath());
		}
		return file;
	}

	private byte[] read(String path) throws IOException {
		return Files.readAllBytes(tmp.resolve(path));
	}

	@Test
	void zipWithFolderIsDetectedAndExtracted() throws Exception {
		// One folder entry and one file entry; dir/a.txt is the first file, so it is also what the
		// bytes extraction must return.
		File input = zip("a.zip", "dir/", "dir/a.txt");
		assertArchive("ZIP", input);
	}

	@Test
	void zipStreamWithUnknownSizesThroughGeneric() throws Exception {
		// ZipOutputStream writes deflated entries with their sizes after the data, so a reader
		// going through the stream does not know the sizes up front.
		File input = zip("g.zip", "dir/", "dir/a.txt");
		// The generic format is used directly, without detection, and is given a stream rather
		// than a file.
		FileCompressedFormatGeneric generic = new FileCompressedFormatGeneric(new SCLogger("test"));
		try (InputStream in = new BufferedInputStream(new FileInputStream(input))) {
			generic.unZipInOutputFolder(in, tmp.resolve("out").toString());
		}
		assertArrayEquals(A, read("out/dir/a.txt"));
		assertArrayEquals(A, generic.unZipInFirstFileBytes(Files.readAllBytes(input.toPath())));
	}

	@Test
	void zipEntryOutsideTheFolderIsNotWritten() throws Exception {
		// "../x.txt" would resolve to tmp/x.txt, outside out; it must be skipped without an
		// exception while ok.txt is still written.
		services.verifyAndUnZipInOutputFolder(zip("slip.zip", "../x.txt", "ok.txt"), tmp.resolve("out").toString());
		assertArrayEquals(A, read("out/ok.txt"));
		assertFalse(Files.exists(tmp.resolve("x.txt")));
	}

	@Test
	void zipWithOnlyAFolderHasNoFirstFile() throws Exception {
		// The archive holds only a folder entry, so there is no first file and ZIP-003 is
		// expected.
		byte[] input = Files.readAllBytes(zip("empty.zip", "dir/").toPath());
		assertCode("ZIP-003", () -> services.verifyAndUnZipInFirstFileBytes(input));
	}

	@Test
	void zipEntryThatJavaCannotReadGoesThroughTheSystemUnzip() throws Exception {
		// java.util.zip reads only stored and deflated entries, and the text of this resource's
		// entry says it was compressed with bzip2.
		File input = resource("bzip2.zip");
		assertDetected("ZIP", input);
		String target = tmp.resolve("first/inner.txt").toString();
		// The target's folder is created beforehand, since the call receives only the file path.
		new File(target).getParentFile().mkdirs();
		// The four-argument call gets the archive path and a target file, and the result is read
		// from that file rather than from the stream passed in.
		services.unZipInFirstFile(input, new ByteArrayOutputStream(), input.getAbsolutePath(), target);
		String content = new String(Files.readAllBytes(new File(target).toPath()), StandardCharsets.UTF_8);
		assertTrue(content.startsWith("line 1 compressed with bzip2\n"), content);
		assertTrue(content.endsWith("line 50 compressed with bzip2\n"), content);

		File broken = tmp.resolve("broken.zip").toFile();
		// Keeping only the first 200 bytes truncates the archive, so the same call must now fail
		// with ZIP-024.
		Files.write(broken.toPath(), Arrays.copyOf(Files.readAllBytes(input.toPath()), 200));
		assertCode("ZIP-024", () -> services.unZipInFirstFile(broken, new ByteArrayOutputStream(), broken.getAbsolutePath(), target));
	}

	@Test
	void gzipIsDetectedAndExtractedIntoTheOutputFile() throws Exception {
		File input = tmp.resolve("a.gz").toFile();
		// GZIPOutputStream writes the gzip header and trailer around the compressed A.
		assertSingleStream("GZIP", new GZIPOutputStream(new FileOutputStream(input)), input);
		assertVerifiedStreamStaysWhole(input, A);
		// Equal counts of open file descriptors before and after the call show that extraction
		// closed every file it opened.
		long open = openFiles();
		services.unZipInOutputFolder(input, tmp.resolve("out/b.txt").toString());
		assertEquals(open, openFiles());
	}

	@Test
	void zlibIsDetectedAndExtractedIntoTheOutputFile() throws Exception {
		File input = tmp.resolve("a.zlib").toFile();
		// DeflaterOutputStream with its default Deflater writes zlib-wrapped data, header and
		// checksum included.
		assertSingleStream("ZLIB", new DeflaterOutputStream(new FileOutputStream(input)), input);
		assertVerifiedStreamStaysWhole(input, A);
	}

	@Test
	void sevenZipIsDetectedAndExtracted() throws Exception {
		File input = tmp.resolve("a.7z").toFile();
		// "contenido grande " is 17 bytes, so 20000 copies give 340000 bytes.
		byte[] big = "contenido grande ".repeat(20000).getBytes(StandardCharsets.UTF_8);
		try (SevenZOutputFile out = new SevenZOutputFile(input)) {
			out.setContentCompression(SevenZMethod.DEFLATE);
			// tmp is a directory, so createArchiveEntry makes a directory entry named dir.
			out.putArchiveEntry(out.createArchiveEntry(tmp.toFile(), "dir"));
			out.closeArchiveEntry();
			// dir/a.txt is written before big.txt, so it is the first file, which assertArchive
			// expects to hold A.
			for (String name : new String[] {"dir/a.txt", "big.txt"}) {
				SevenZArchiveEntry entry = new SevenZArchiveEntry();
				entry.setName(name);
				out.putArchiveEntry(entry);
				out.write(name.equals("big.txt") ? big : A);
				out.closeArchiveEntry();
			}
		}
		assertArchive("7Z", input);
		assertArrayEquals(big, read("out/big.txt"));
	}

	@Test
	void rarIsDetectedAndExtracted() throws Exception {
		File input = resource("sample.rar");
		assertDetected("RAR", input);
		services.verifyAndUnZipInOutputFolder(input, tmp.resolve("out").toString());
		// The resource holds docs/a.txt and b.txt with these texts, and docs/a.txt is its first
		// file.
		assertEquals("first file in rar", new String(read("out/docs/a.txt"), StandardCharsets.UTF_8));
		assertEquals("second", new String(read("out/b.txt"), StandardCharsets.UTF_8));
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		services.verifyAndUnZipInFirstFile(input, first);
		assertEquals("first file in rar", first.toString(StandardCharsets.UTF_8));
		assertVerifiedStreamStaysWhole(input, "first file in rar".getBytes(StandardCharsets.UTF_8));
		assertFileThatCannotBeWrittenFails(input, "docs/a.txt");
	}

	@Test
	void tarIsExtractedThroughGeneric() throws Exception {
		File input = tmp.resolve("a.tar").toFile();
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(input))) {
			for (String name : new String[] {"a.txt", "dir/b.txt"}) {
				byte[] content = name.equals("a.txt") ? A : B;
				TarArchiveEntry entry = new TarArchiveEntry(name);
				// A tar header records the size before the data, so it has to be set before the
				// content is written.
				entry.setSize(content.length);
				out.putArchiveEntry(entry);
				out.write(content);
				out.closeArchiveEntry();
			}
		}
		// Tar is detected under the GENERIC format name, not a name of its own.
		assertDetected("GENERIC", input);
		services.verifyAndUnZipInOutputFolder(input, tmp.resolve("out").toString());
		assertArrayEquals(A, read("out/a.txt"));
		assertArrayEquals(B, read("out/dir/b.txt"));
		assertArrayEquals(A, services.verifyAndUnZipInFirstFileBytes(Files.readAllBytes(input.toPath())));
		assertFileThatCannotBeWrittenFails(input, "dir/b.txt");
	}

	@Test
	void bzip2IsExtractedThroughGenericIntoTheOutputFile() throws Exception {
		File input = tmp.resolve("a.bz2").toFile();
		// bzip2 is likewise a single stream handled as GENERIC and extracted into a file path.
		assertSingleStream("GENERIC", new BZip2CompressorOutputStream(new FileOutputStream(input)), input);
	}

	@Test
	void unknownFormatIsRejected() throws Exception {
		File input = tmp.resolve("plain.txt").toFile();
		Files.write(input.toPath(), A);
		// A plain text file matches no format: the file call fails with ZIP-012, the bytes call
		// with ZIP-011.
		assertCode("ZIP-012", () -> services.verifyAndUnZipInOutputFolder(input, tmp.resolve("out").toString()));
		assertCode("ZIP-011", () -> services.verifyAndUnZipInFirstFileBytes(A));
	}
}
