package co.com.sc.utilities.zip.common.implementations;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.utilities.zip.core.GenericAbstractFileZipUtilities;
import co.com.sc.utilities.zip.core.exception.FileZipUtilitiesException;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Clase que está implementada con el objetivo de manejar archivos comprimidos con formato RAR.
 */
public class FileCompressedFormatRar extends GenericAbstractFileZipUtilities {
	
	/**
	 * Nombre del formato
	 */
	public static final String _FORMAT_NAME = "RAR";
	
	public FileCompressedFormatRar(SCLogger logger) {
		super(logger);
	}

	@Override
	public void unZipInOutputFolder(InputStream is, String outputFolder) throws SCGenericException {
		
		File temporalFile = super.getTemporalFileFromInputStream(is);
		Archive archive = null;
		try {
			
			// Se obtiene la ruta de salida.
			File destination = new File(outputFolder);
			
			// Si no existe la carpeta destino, se crea.
			if (!destination.exists()) {
				destination.mkdirs();
			}		
			
			archive = new Archive(temporalFile);
			
			if (archive.isEncrypted()) {
				throw new FileZipUtilitiesException("ZIP-008", new Exception("Archivo cifrado"), null, this.logger);
			}
			
			FileHeader fh = archive.nextFileHeader();
	        
			while (fh != null) {
				
				// Si esta encriptado, no procede.
				if (fh.isEncrypted()) {
                	this.logger.warn("El archivo se encuentra cifrado. No se procede a extraer.");
                }
                else if (fh.isDirectory()) {
                    createDirectory(fh, destination);
                }
                else if (!isInsideFolder(destination, createFile(fh, destination))) {
                	this.logger.warn("El archivo " + fh.getFileNameString() + " queda fuera de la carpeta destino. No se procede a extraer.");
                }
                else {
                    File f = createFile(fh, destination);
                    this.logger.info("Descomprimiendo archivo: " + f.getAbsoluteFile());
                    
                    File parentFolder = new File(f.getParent());
                    // Se crea la ruta si no existe.
                    parentFolder.mkdirs();
                    
                    FileOutputStream os = null;
                    try {
                        os = new FileOutputStream(f);
                        archive.extractFile(fh, os);
                    } catch(Exception e) {
                    	this.logger.warn("Problemas al tratar de descomprimir el archivo: " + f.getAbsoluteFile() + ". DescripciOn: " + e.getMessage());
                    	throw e;
                    } finally {
						try {
							if (os != null) {
								os.close();
							}
						} catch(Exception e2) {
						}
					}
                }
                fh = archive.nextFileHeader();
            }
		} catch (SCGenericException e) {
			throw e;
		} catch (RarException e) {
			throw new FileZipUtilitiesException("ZIP-008", e, new String[] {outputFolder}, this.logger);
		} catch (IOException e) {
			throw new FileZipUtilitiesException("ZIP-001", e, new String[] {this.getFormatName(), outputFolder}, this.logger);
		} catch (Exception e) {
			throw new FileZipUtilitiesException("ZIP-002", e, new String[] {this.getFormatName(), outputFolder}, this.logger);
		} finally {
			try {
				if (archive != null) {
					archive.close();
				}
				
				if (temporalFile != null) {
					temporalFile.delete();
				}
			} catch(Exception e2) { }
		}
	}

	@Override
	public void unZipInFirstFile(final InputStream is, final OutputStream os, String sourcePath, String targetPath) throws SCGenericException {
		File temporalFile = super.getTemporalFileFromInputStream(is);
		Archive archive = null;
		try {
			
			archive = new Archive(temporalFile);
			boolean fileFound = false;
			
			if (archive.isEncrypted()) {
				throw new FileZipUtilitiesException("ZIP-008", new Exception("Archivo cifrado"), null, this.logger);
			}
			
			FileHeader fh = archive.nextFileHeader();
			
			while (fh != null) {
				// Si esta encriptado, no procede.
				if (fh.isEncrypted()) {
                	fh = archive.nextFileHeader();
                }
                else if (fh.isDirectory()) {
                	fh = archive.nextFileHeader();
                }
                else if (!fileFound) {
                	this.logger.info("Descomprimiendo archivo: " + fh.getFileNameString());
                	archive.extractFile(fh, os);
                	fh = null;
                	fileFound = true;
                }
			}
			
			if (!fileFound) {
				throw new FileZipUtilitiesException("ZIP-003", new FileNotFoundException("Archivo comprimido se encuentra vacio."), new String[] {this.getFormatName()}, this.logger);
			}
			
		} catch (SCGenericException e) {
			throw e;
		} catch (RarException e) {
			throw new FileZipUtilitiesException("ZIP-010", e, null, this.logger);
		} catch (IOException e) {
			throw new FileZipUtilitiesException("ZIP-004", e, new String[] {this.getFormatName()}, this.logger);
		} catch (Exception e) {
			throw new FileZipUtilitiesException("ZIP-005", e, new String[] {this.getFormatName()}, this.logger);
		} finally {
			try {
				if (archive != null) {
					archive.close();
				}
				
				if (temporalFile != null) {
					temporalFile.delete();
				}
			} catch(Exception e2) { }
		}
	}

	@Override
	public boolean verifyIfZippedInformation(final InputStream is) {
		try {
			final String rarSignature = "Rar!\u001a\u0007";
			// La marca devuelve al inicio el flujo del llamador, que puede descomprimirse despues.
			is.mark(rarSignature.length());
			byte[] signature = new byte[rarSignature.length()];
			is.read(signature);
			if (is.markSupported()) is.reset();
			
			if (signature[0] == (byte)'R'  
		    &&  signature[1] == (byte)'a' 
		    &&  signature[2] == (byte)'r' 
		    &&  signature[3] == (byte)'!'
		    &&  signature[4] == (byte)0x1A 
		    &&  signature[5] == (byte)0x07) {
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
		return FileCompressedFormatRar._FORMAT_NAME;
	}
	 // Helper method
    private File createFile(final FileHeader fh, final File destination) {
    	final String name;
    	if (fh.isFileHeader() && fh.isUnicode()) {
    		name = fh.getFileNameW().replaceAll("\\\\", "/");
        }
        else {
        	name = fh.getFileNameString().replaceAll("\\\\", "/");
        }
        return new File(destination, name);
    }

    // Helper method
    private void createDirectory(final FileHeader fh, final File destination) {
        File f = null;
        if (fh.isDirectory() && fh.isUnicode()) {
        	f = new File(destination, fh.getFileNameW().replaceAll("\\\\", "/"));
            if (!f.exists() && isInsideFolder(destination, f)) {
                f.mkdirs();
            }
        } else if (fh.isDirectory() && !fh.isUnicode()) {
        	f = new File(destination, fh.getFileNameString().replaceAll("\\\\", "/"));
            if (!f.exists() && isInsideFolder(destination, f)) {
                f.mkdirs();
            }
        }
    }

    // Helper method
    private boolean isInsideFolder(final File base, final File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
