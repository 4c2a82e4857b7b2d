/*
 * Unpacks 7z archives, either every entry into a folder or only the first file entry into a
 * caller's stream. SevenZFile is built here from a File, so both unpack methods first copy the
 * input to a temporary file through the inherited helper and delete it in finally. Entry paths go
 * through resolveEntryFile so nothing is written outside the target folder. I/O failures map to
 * ZIP-001 or ZIP-004, other failures to ZIP-002 or ZIP-005, and an archive without files to
 * ZIP-003.
 */
package co.com.sc.utilities.zip.common.implementations;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.utilities.zip.core.GenericAbstractFileZipUtilities;
import co.com.sc.utilities.zip.core.exception.FileZipUtilitiesException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class FileCompressedFormat7z extends GenericAbstractFileZipUtilities {

    public static final String _FORMAT_NAME = "7Z";

    public FileCompressedFormat7z(SCLogger logger) {

        super(logger);
    }

    @Override
    public void unZipInOutputFolder(InputStream inputZipFileContent, String outputFolder) throws SCGenericException {

        // The input stream is consumed entirely into the temporary file before any entry is read.
        File tempFile = super.getTemporalFileFromInputStream(inputZipFileContent);
        SevenZFile sevenZFile = null;

        try {

            File folder = new File(outputFolder);

            // The target folder is created even when the archive later turns out to be empty or
            // unreadable.
            if (!folder.exists()) {
                folder.mkdirs();
            }

            sevenZFile = new SevenZFile(tempFile);

            SevenZArchiveEntry entry = sevenZFile.getNextEntry();

            while (entry != null) {

                if (entry.isDirectory()) {

                    // Directory entries only create folders, but their path is still checked
                    // against the target folder.
                    File currentFolder = resolveEntryFile(outputFolder, entry.getName());
                    currentFolder.mkdirs();
                } else {

                    String fileName = entry.getName();

                    File newFile = resolveEntryFile(outputFolder, fileName);
                    logger.info("Descomprimiendo archivo: " + newFile.getAbsoluteFile());
                    // Parent folders are created for each file, since an archive may list a file
                    // before its folder or omit the folder entry.
                    File currentFile = new File(newFile.getParent());

                    currentFile.mkdirs();

                    FileOutputStream fileOutputStream = null;

                    try {

                        fileOutputStream = new FileOutputStream(newFile);

                        // read puede entregar menos bytes que los pedidos: se lee hasta el fin de la entrada.
                        byte[] content = new byte[1024];
                        int len;
                        while ((len = sevenZFile.read(content)) > 0) {
                            fileOutputStream.write(content, 0, len);
                        }

                    } catch (Exception e) {
                        logger.warn("Problemas al tratar de descomprimir el archivo: " + newFile.getAbsoluteFile() + ". DescripciOn: " + e.getMessage());
                        // Rethrown so the outer handler maps it to ZIP-001 or ZIP-002.
                        throw e;
                    } finally {
                        try {
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        } catch (Exception e) {
                        }
                    }

                }

                // Advancing also moves sevenZFile.read on to the next entry's data.
                entry = sevenZFile.getNextEntry();

            }

        } catch (IOException ex) {

            throw new FileZipUtilitiesException("ZIP-001", ex, new String[] { getFormatName(), outputFolder }, logger);
        } catch (Exception ex) {

            throw new FileZipUtilitiesException("ZIP-002", ex, new String[] { getFormatName(), outputFolder }, logger);
        } finally {

            // Closing first releases the temporary file so the delete can succeed.
            try {
                if (sevenZFile != null) {
                    sevenZFile.close();
                }
                if (tempFile != null) {
                    tempFile.delete();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void unZipInFirstFile(InputStream inputZipFileContent, OutputStream outputZipFileContent, String sourcePath, String targetPath) throws SCGenericException {

        File tempFile = super.getTemporalFileFromInputStream(inputZipFileContent);
        SevenZFile sevenZFile = null;

        try {

            sevenZFile = new SevenZFile(tempFile);

            SevenZArchiveEntry entry = sevenZFile.getNextEntry();

            boolean fileFound = false;

            // Only the first non-directory entry is copied; setting entry to null ends the loop,
            // and later entries are ignored.
            while (entry != null) {

                if (!entry.isDirectory()) {

                    String fileName = entry.getName();

                    logger.info("Descomprimiendo archivo: " + fileName);

                    try {
                        byte[] content = new byte[1024];
                        int len;
                        while ((len = sevenZFile.read(content)) > 0) {
                            outputZipFileContent.write(content, 0, len);
                        }

                        entry = null;
                        fileFound = true;

                    } catch (Exception ex2) {

                        // If reading the entry fails, extraction is handed to commandLineHelper
                        // with the original arguments and counted as found.
                        logger.info("Descomprimiendo archivo con metodo de comando del sistema operativo");

                        super.commandLineHelper(inputZipFileContent, outputZipFileContent, sourcePath, targetPath);

                        entry = null;
                        fileFound = true;
                    }

                } else {
                    entry = sevenZFile.getNextEntry();
                }

            }

            // Reached when there are no entries or only directory entries.
            if (!fileFound) {
                throw new FileZipUtilitiesException("ZIP-003", new FileNotFoundException("Archivo comprimido se encuentra vacio."), new String[] { getFormatName() }, logger);
            }

        } catch (SCGenericException e) {
            throw e;
        } catch (IOException ioe) {
            throw new FileZipUtilitiesException("ZIP-004", ioe, new String[] { getFormatName() }, logger);
        } catch (Exception e) {
            throw new FileZipUtilitiesException("ZIP-005", e, new String[] { getFormatName() }, logger);
        } finally {

            try {
                if (sevenZFile != null) {
                    sevenZFile.close();
                }
                if (tempFile != null) {
                    tempFile.delete();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean verifyIfZippedInformation(InputStream inputZipFileContent) {

        try {

            // La marca devuelve al inicio el flujo del llamador, que puede descomprimirse despues.
            inputZipFileContent.mark(6);
            byte[] header = new byte[6];

            // A short stream leaves trailing zero bytes in header, and these then fail the
            // signature test.
            inputZipFileContent.read(header);
            // When marks are unsupported, the six bytes stay consumed.
            if (inputZipFileContent.markSupported()) inputZipFileContent.reset();

            // SevenZFile.matches compares the bytes with the 7z signature.
            if (SevenZFile.matches(header, 6))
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

    /**
     * Rejects entry names whose canonical path leaves outputFolder. For outputFolder "/out", the
     * entry "a/../b.txt" resolves to "/out/b.txt" and passes, while "../etc/x" resolves to
     * "/etc/x" and throws, ending as ZIP-001. Path.startsWith compares whole name elements, so
     * "/outside" does not count as inside "/out".
     */
    private File resolveEntryFile(String outputFolder, String entryName) throws IOException {

        File baseFolder = new File(outputFolder + File.separator).getCanonicalFile();
        File entryFile = new File(outputFolder + File.separator + entryName);

        if (!entryFile.getCanonicalFile().toPath().startsWith(baseFolder.toPath())) {
            throw new IOException("Entrada fuera de la carpeta de destino: " + entryName);
        }

        return entryFile;
    }

}
