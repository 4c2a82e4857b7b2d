/*
 * Unpacks input whose format commons-compress detects from its leading bytes. Each method first
 * treats the input as a single compressed stream; if the compressor factory rejects it, the same
 * stream is retried as an archive. For a compressed stream the folder method writes one file at
 * outputFolder, but for an archive it writes the entries under outputFolder as a folder. The
 * first-file method copies either the whole stream or the first file entry to the caller's stream.
 * verifyIfZippedInformation only checks that one of the two factories recognizes the input.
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

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.IOUtils;

public class FileCompressedFormatGeneric extends GenericAbstractFileZipUtilities {

    public static final String _FORMAT_NAME = "GENERIC";

    public FileCompressedFormatGeneric(SCLogger logger) {

        super(logger);
    }

    @Override
    public void unZipInOutputFolder(InputStream inputZipFileContent, String outputFolder) throws SCGenericException {

        // Three streams are tracked so that finally can close whichever of them was opened.
        CompressorInputStream compressorInputStream = null;
        OutputStream out = null;
        ArchiveInputStream ais = null;

        try {

            // For a compressed stream, outputFolder names the output file itself, so only its
            // parent folder is created. A bare name without a parent gives null here and ends as
            // ZIP-002.
            File currentFile = new File(outputFolder);

            File currentFileParentFolder = currentFile.getParentFile();

            if (!currentFileParentFolder.exists()) {

                currentFileParentFolder.mkdirs();
            }

            try {
                // The factory detects the compressor from the signature and needs a stream that
                // supports mark and reset to do so.
                compressorInputStream = new CompressorStreamFactory().createCompressorInputStream(inputZipFileContent);

                // Opened only after detection succeeds, so an archive input creates no file at the
                // outputFolder path.
                out = new FileOutputStream(currentFile);
                IOUtils.copy(compressorInputStream, out);

            } catch (Exception e) {

                // Not a single compressed stream, try it as an archive
                try {

                    // ArchiveStreamFactory detects formats such as zip or tar from the same
                    // leading bytes.
                    ais = new ArchiveStreamFactory().createArchiveInputStream(inputZipFileContent);

                    ArchiveEntry entry = ais.getNextEntry();

                    while (entry != null) {

                        if (entry.isDirectory()) {

                            // Entry paths are checked by resolveEntryFile before any folder or
                            // file is created.
                            File currentFolder = resolveEntryFile(outputFolder, entry.getName());
                            currentFolder.mkdirs();

                        } else {

                            String fileName = entry.getName();

                            File newFile = resolveEntryFile(outputFolder, fileName);
                            logger.info("Descomprimiendo archivo: " + newFile.getAbsoluteFile());
                            // Parent folders are created for each file, since entries may come
                            // without their directory entries.
                            File actualFile = new File(newFile.getParent());
                            actualFile.mkdirs();

                            FileOutputStream fileOutputStream = null;

                            try {

                                fileOutputStream = new FileOutputStream(newFile);

                                // Copia la entrada hasta su fin, aunque su tamano sea desconocido.
                                IOUtils.copy(ais, fileOutputStream);

                            } catch (Exception e2) {
                                logger.warn("Problemas al tratar de descomprimir el archivo: " + newFile.getAbsoluteFile() + ". DescripciOn: " + e2.getMessage());
                                // Rethrown to the outer handlers, which map it to ZIP-001 or
                                // ZIP-002.
                                throw e2;
                            } finally {
                                try {
                                    if (fileOutputStream != null) {
                                        fileOutputStream.close();
                                    }
                                } catch (Exception e3) {
                                }
                            }

                        }

                        entry = ais.getNextEntry();

                    }

                } catch (Exception e2) {
                    throw e2;
                }
            }

        } catch (IOException ex) {

            // IOExceptions, such as an entry outside the target folder, become ZIP-001; anything
            // else becomes ZIP-002.
            throw new FileZipUtilitiesException("ZIP-001", ex, new String[] { getFormatName(), outputFolder }, logger);
        } catch (Exception ex) {

            throw new FileZipUtilitiesException("ZIP-002", ex, new String[] { getFormatName(), outputFolder }, logger);
        } finally {

            try {

                if (compressorInputStream != null) {
                    compressorInputStream.close();
                }

                if (out != null) {
                    out.close();
                }

                if (ais != null) {
                    ais.close();
                }
            } catch (Exception e) {
            }

        }
    }

    @Override
    public void unZipInFirstFile(InputStream inputZipFileContent, OutputStream outputZipFileContent, String sourcePath, String targetPath)
            throws SCGenericException {

        CompressorInputStream compressorInputStream = null;
        ArchiveInputStream ais = null;

        try {

            try {

                compressorInputStream = new CompressorStreamFactory().createCompressorInputStream(inputZipFileContent);

                // A compressed stream is copied whole; no entry structure is involved.
                IOUtils.copy(compressorInputStream, outputZipFileContent);

            } catch (Exception ex) {

                try {

                    ais = new ArchiveStreamFactory().createArchiveInputStream(inputZipFileContent);

                    ArchiveEntry entry = ais.getNextEntry();

                    boolean fileFound = false;

                    while (entry != null) {

                        // Only the first non-directory entry is copied; setting entry to null
                        // stops the loop.
                        if (!entry.isDirectory()) {

                            try {

                                String fileName = entry.getName();

                                logger.info("Descomprimiendo archivo: " + fileName);

                                IOUtils.copy(ais, outputZipFileContent);

                                entry = null;
                                fileFound = true;

                            } catch (Exception ex2) {

                                // A failed copy is handed to commandLineHelper with the caller's
                                // original arguments and counted as found.
                                logger.info("Descomprimiendo archivo con metodo de comando del sistema operativo");

                                super.commandLineHelper(inputZipFileContent, outputZipFileContent, sourcePath, targetPath);

                                entry = null;
                                fileFound = true;
                            }

                        } else {
                            entry = ais.getNextEntry();
                        }
                    }

                    // Thrown for an archive with no entries or only directories. The inner catch
                    // and the outer SCGenericException clause pass it on unchanged.
                    if (!fileFound) {
                        throw new FileZipUtilitiesException("ZIP-003", new FileNotFoundException("Archivo comprimido se encuentra vacio."), new String[] { getFormatName() }, logger);
                    }

                } catch (Exception e2) {
                    throw e2;
                }
            }

        } catch (SCGenericException e) {
            throw e;
        } catch (IOException ioe) {
            throw new FileZipUtilitiesException("ZIP-004", ioe, new String[] { getFormatName() }, logger);
        } catch (Exception e) {
            throw new FileZipUtilitiesException("ZIP-005", e, new String[] { getFormatName() }, logger);
        } finally {

            try {

                if (compressorInputStream != null) {
                    compressorInputStream.close();
                }

                if (ais != null) {
                    ais.close();
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Returns true as soon as the compressor factory, or failing that the archive factory, accepts
     * the input, and false when both reject it. The stream created for detection is closed in
     * finally.
     */
    @Override
    public boolean verifyIfZippedInformation(InputStream inputZipFileContent) {

        CompressorInputStream compressorInputStream = null;
        ArchiveInputStream ais = null;

        try {

            compressorInputStream = new CompressorStreamFactory().createCompressorInputStream(inputZipFileContent);

            return true;

        } catch (Exception ex) {

            try {

                ais = new ArchiveStreamFactory().createArchiveInputStream(inputZipFileContent);

                return true;

            } catch (Exception e) {
                return false;
            }

        } finally {

            try {

                if (compressorInputStream != null) {
                    compressorInputStream.close();
                }

                if (ais != null) {
                    ais.close();
                }
            } catch (Exception e) {
            }
        }

    }

    @Override
    public String getFormatName() {

        return _FORMAT_NAME;
    }

    /**
     * Uses the same containment rule as the 7z class: the entry's canonical path must lie under
     * the canonical outputFolder. With outputFolder "data", the entry "x/../../y" resolves outside
     * it and throws IOException, which ends as ZIP-001.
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
