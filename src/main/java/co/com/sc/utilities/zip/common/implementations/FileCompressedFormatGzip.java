/*
 * Decompresses a single gzip stream, either into a caller's output stream or into the file named
 * by outputFolder. The folder method opens that file and writes to it through the two-argument
 * unZipInFirstFile. verifyIfZippedInformation checks the two-byte gzip signature and, when marks
 * are supported, rewinds the caller's stream.
 */
package co.com.sc.utilities.zip.common.implementations;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.utilities.zip.core.GenericAbstractFileZipUtilities;
import co.com.sc.utilities.zip.core.exception.FileZipUtilitiesException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class FileCompressedFormatGzip extends GenericAbstractFileZipUtilities {

    public static final String _FORMAT_NAME = "GZIP";

    public FileCompressedFormatGzip(SCLogger logger) {

        super(logger);
    }

    @Override
    public void unZipInOutputFolder(InputStream inputZipFileContent, String outputFolder) throws SCGenericException {

        OutputStream out = null;

        try {

            // outputFolder names the output file, not a folder, so only its parent folder is
            // created.
            File currentFile = new File(outputFolder);

            File currentFileParentFolder = currentFile.getParentFile();

            if (!currentFileParentFolder.exists()) {

                currentFileParentFolder.mkdirs();
            }

            out = new FileOutputStream(currentFile);

            unZipInFirstFile(inputZipFileContent, out);

        } catch (SCGenericException e) {

            throw e;

        } catch (IOException ex) {

            throw new FileZipUtilitiesException("ZIP-001", ex, new String[] { getFormatName(), outputFolder }, logger);
        } catch (Exception ex) {

            throw new FileZipUtilitiesException("ZIP-002", ex, new String[] { getFormatName(), outputFolder }, logger);
        } finally {

            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void unZipInFirstFile(InputStream inputZipFileContent, OutputStream outputZipFileContent, String sourcePath, String targetPath)
            throws SCGenericException {

        byte[] buffer = new byte[1024];
        GZIPInputStream gzipInputStream = null;
        int len;

        try {

            // The constructor reads the gzip header at once, so input without it fails here with
            // an IOException and becomes ZIP-004.
            gzipInputStream = new GZIPInputStream(inputZipFileContent);

            // read returns -1 at the end of the data; GZIPInputStream also continues through
            // concatenated gzip members.
            while ((len = gzipInputStream.read(buffer)) > 0) {
                outputZipFileContent.write(buffer, 0, len);
            }

        } catch (IOException ioe) {
            throw new FileZipUtilitiesException("ZIP-004", ioe, new String[] { getFormatName() }, logger);
        } catch (Exception e) {
            throw new FileZipUtilitiesException("ZIP-005", e, new String[] { getFormatName() }, logger);
        } finally {

            try {

                if (gzipInputStream != null) {
                    gzipInputStream.close();
                }
            } catch (Exception e) {
            }

        }
    }

    @Override
    public boolean verifyIfZippedInformation(InputStream inputZipFileContent) {

        try {

            // La marca devuelve al inicio el flujo del llamador, que puede descomprimirse despues.
            inputZipFileContent.mark(2);
            byte[] header = new byte[2];

            // A read of fewer than two bytes leaves zeros in header, so the signature test fails.
            inputZipFileContent.read(header);
            // Without mark support, the two bytes stay consumed.
            if (inputZipFileContent.markSupported()) inputZipFileContent.reset();

            // GZIP_MAGIC holds the two signature bytes with the first one in its low byte. The low
            // byte is therefore compared with header[0] and the high byte with header[1].
            if (header[0] == (byte) GZIPInputStream.GZIP_MAGIC && header[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8))
                return true;

            logger.info("Archivo no comprimido con formato " + getFormatName());

            return false;

        } catch (Exception e) {
            logger.info("Archivo no comprimido." + e.getMessage());

            return false;
        }

    }

    @Override
    public String getFormatName() {

        return _FORMAT_NAME;
    }

}
