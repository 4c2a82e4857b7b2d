/*
 * Unpacks ZIP data from a caller's stream with java.util.zip.ZipInputStream, either as a folder
 * tree or by copying the first file entry to a caller's output stream, and recognizes ZIP data by
 * its four-byte local header. In folder extraction each entry name is resolved under the
 * destination and checked with isInsideFolder, and an entry whose canonical path leaves the
 * destination is skipped with a warning. Failures are wrapped in FileZipUtilitiesException with a
 * ZIP-00x code and the format name.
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Clase que está implementada con el objetivo de manejar archivos comprimidos con formato ZIP.
 */
public class FileCompressedFormatZip extends GenericAbstractFileZipUtilities {
	
	/**
	 * Nombre del formato
	 */
	public static final String _FORMAT_NAME = "ZIP";
	
	public FileCompressedFormatZip(SCLogger logger) {
		super(logger);
	}

	@Override
	public void unZipInOutputFolder(InputStream is, String outputFolder) throws SCGenericException {
		
		
		byte[] buffer = new byte[1024];
		ZipInputStream zis = null;
		try {
			
			// Se obtiene la ruta de salida.
			File destination = new File(outputFolder);
			
			// Si no existe la carpeta destino, se crea.
			if (!destination.exists()) {
				destination.mkdirs();
			}
			
			// Closing zis in the finally block also closes the caller's stream, so that stream
			// cannot be read again after this method returns.
			zis = new ZipInputStream(is);
			
			ZipEntry entry = zis.getNextEntry();
			
			while (entry != null) {
				
				if (entry.isDirectory()) {
					File dirPath = new File(outputFolder + File.separator + entry.getName());
					// The base is the output folder itself, so a directory entry such as "../x/"
					// resolves canonically outside it and is not created, while the folder's own
					// path counts as inside.
					if (isInsideFolder(new File(outputFolder + File.separator), dirPath)) {
						dirPath.mkdirs();
					}
					else {
						this.logger.warn("La carpeta " + entry.getName() + " queda fuera de la carpeta destino. No se procede a crear.");
					}
				}
				else if (!isInsideFolder(new File(outputFolder + File.separator), new File(outputFolder + File.separator + entry.getName()))) {
					this.logger.warn("El archivo " + entry.getName() + " queda fuera de la carpeta destino. No se procede a extraer.");
				}
				else {
					String fileName = entry.getName();
					// The entry name may contain subfolders, which is why the parent directories
					// are created before the file is opened.
					File newFile = new File(outputFolder + File.separator + fileName);
					
					this.logger.info("Descomprimiendo archivo: " + newFile.getAbsoluteFile());
	
					// Se obtiene la carpeta del archivo descomprimido.
					File f = new File(newFile.getParent());
					// Se crea la ruta si no existe.
					f.mkdirs();
					FileOutputStream fosDestino = null;
					try {
						fosDestino = new FileOutputStream(newFile);
	
						int len;
						while ((len = zis.read(buffer)) > 0) {
							fosDestino.write(buffer, 0, len);
						}
	
					} catch (Exception e) {
						// A failure on one file is logged and stops the extraction with its error.
						this.logger.warn("Problemas al tratar de descomprimir el archivo: " + newFile.getAbsoluteFile() + ". DescripciOn: " + e.getMessage());
						throw e;
					} finally {
						try {
							if (fosDestino != null) {
								fosDestino.close();
							}
						} catch(Exception e2) {
						}
					}
				}
				// closeEntry skips any unread bytes of the current entry, including skipped and
				// directory entries, so getNextEntry starts at the following one.
				zis.closeEntry();
				entry = zis.getNextEntry();
			}
	
		} catch (IOException e) {
			// An IOException rethrown from a single file lands here as ZIP-001; any other
			// exception becomes ZIP-002.
			throw new FileZipUtilitiesException("ZIP-001", e, new String[] {this.getFormatName(), outputFolder}, this.logger);
		} catch (Exception e) {
			throw new FileZipUtilitiesException("ZIP-002", e, new String[] {this.getFormatName(), outputFolder}, this.logger);
		} finally {
			try {
				if (zis != null) {
					zis.close();
				}
			} catch(Exception e2) { }
		}
	}
	
	@Override
	public void unZipInFirstFile(final InputStream is, final OutputStream os, String sourcePath, String targetPath) throws SCGenericException {
		byte[] buffer = new byte[1024];
		ZipInputStream zis = null;
		try {
			// Only the first non-directory entry is copied; sourcePath and targetPath are used
			// only in the branch for other compression methods.
			zis = new ZipInputStream(is);
			
			ZipEntry entry = zis.getNextEntry();
			
			// Boolean que nos indica si se encontro o no el archivo.
			boolean fileFound = false;
			
			while (entry != null) {
				
				if (!entry.isDirectory()) {
					String fileName = entry.getName();
					
					this.logger.info("Descomprimiendo archivo: " + fileName);
	
					// ZipInputStream can only read STORED and DEFLATED entries, so any other
					// method is handed to commandLineHelper with the original stream and both
					// paths.
					if ((entry.getMethod() == ZipEntry.STORED) || (entry.getMethod() == ZipEntry.DEFLATED)) {
						
			        	int len;
			        	while ((len = zis.read(buffer)) > 0) {
			        		os.write(buffer, 0, len);
			        	}
			        	zis.closeEntry();
			        	// Asignamos un null, para salir del while.
			        	entry = null;
			        	
			        	fileFound = true;
					}
					else {
						this.logger.info("Descomprimiendo archivo con metodo de compresion: " + entry.getMethod());
						super.commandLineHelper(is, os, sourcePath, targetPath);
						fileFound = true;
						entry = null;
					}
				}
				else {
					// Directory entries are skipped; if the archive has only directories or no
					// entries at all, the loop ends with fileFound still false.
					entry = zis.getNextEntry();
				}
			}
			
			if (!fileFound) {
				throw new FileZipUtilitiesException("ZIP-003", new FileNotFoundException("Archivo comprimido se encuentra vacio."), new String[] {this.getFormatName()}, this.logger);
			}
		} catch (SCGenericException e) {
			// SCGenericException instances pass through unchanged rather than being rewrapped as
			// ZIP-004 or ZIP-005.
			throw e;
		} catch (IOException e) {
			throw new FileZipUtilitiesException("ZIP-004", e, new String[] {this.getFormatName()}, this.logger);
		} catch (Exception e) {
			throw new FileZipUtilitiesException("ZIP-005", e, new String[] {this.getFormatName()}, this.logger);
		} finally {
			try {
				if (zis != null) {
					zis.close();
				}
			} catch(Exception e2) { 
				// A failure to close is only logged, so it never replaces an exception thrown from
				// the try block.
				this.logger.info(e2.getMessage());
			}
		}
	}

	@Override
	public boolean verifyIfZippedInformation(final InputStream is) {
		try {
			// The expected bytes are 'P', 'K', 3 and 4; the string's length of four sizes both the
			// mark and the buffer.
			final String zipSignature = "PK\003\004";
			// La marca devuelve al inicio el flujo del llamador, que puede descomprimirse despues.
			is.mark(zipSignature.length());
			byte[] signature = new byte[zipSignature.length()];
			is.read(signature);
			if (is.markSupported()) is.reset();
			
			// If fewer than four bytes are available, the unread slots stay zero and the
			// comparison fails, so the result is false.
			if (signature[0] == (byte)'P'  
		    &&  signature[1] == (byte)'K' 
		    &&  signature[2] == (byte)3 
		    &&  signature[3] == (byte)4) {
				return true;
			}
			else {
				this.logger.info("Archivo no comprimido con formato " + this.getFormatName());
				return false;
			}
		} catch(Exception e) {
			this.logger.info("Archivo no comprimido." + e.getMessage());
			return false;
		}
	}

	@Override
	public String getFormatName() {
		return FileCompressedFormatZip._FORMAT_NAME;
	}

	// Helper method
	private boolean isInsideFolder(final File base, final File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			// The separator-terminated prefix keeps a sibling such as /out2/a from passing for
			// base /out, while /out itself matches by equality; if canonicalization throws, the
			// entry is treated as outside.
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
