/*
 * Inflates a single zlib stream with InflaterInputStream, either into a caller's output stream or
 * into one file, and recognizes zlib data by its two-byte header. unZipInOutputFolder treats
 * outputFolder as the target file path, creates its parent folders, and passes the opened file to
 * the two-argument unZipInFirstFile overload before closing it.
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
import java.util.zip.InflaterInputStream;

public class FileCompressedFormatZlib extends GenericAbstractFileZipUtilities {

	/**
	 * Nombre del formato
	 */
	public static final String _FORMAT_NAME = "ZLIB";

	public FileCompressedFormatZlib(SCLogger logger) {
		super(logger);
	}

	@Override
	public void unZipInOutputFolder(InputStream is, String outputFolder) throws SCGenericException {
		OutputStream os = null;
		try {
			final File finalTargetFile = new File(outputFolder);
			
			// Se obtiene la ruta del archivo destino, para poder
			// crearlo.
			final File parentFolder = finalTargetFile.getParentFile();
			// getParentFile is null for a bare name such as "out.bin", in which case the file is
			// created relative to the working directory.
			if (parentFolder != null && !parentFolder.exists()) {
				parentFolder.mkdirs();
			}

			// FileOutputStream truncates any existing file at that path.
			os = new FileOutputStream(finalTargetFile);
			
			unZipInFirstFile(is, os);
		} catch(SCGenericException e) {
			throw e;
		} catch (IOException e) {
			throw new FileZipUtilitiesException("ZIP-001", e, new String[] {this.getFormatName(), outputFolder}, this.logger);
		} catch (Exception e) {
			throw new FileZipUtilitiesException("ZIP-002", e, new String[] {this.getFormatName(), outputFolder}, this.logger);
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch(Exception e2) {
			}
		}
	}

	@Override
	public void unZipInFirstFile(final InputStream is, final OutputStream os, String sourcePath, String targetPath) throws SCGenericException {
		byte[] buffer = new byte[1024];
		InflaterInputStream iis = null;
		
		try {
			// The default Inflater expects the zlib header and trailing checksum; closing iis in
			// the finally block also closes the caller's input stream.
			iis = new InflaterInputStream(is);
			
			int len;
			while ((len = iis.read(buffer)) > 0) {
			    os.write(buffer, 0, len);
			}
			
		} catch (IOException e) {
			throw new FileZipUtilitiesException("ZIP-004", e, new String[] {this.getFormatName()}, this.logger);
		} catch (Exception e) {
			throw new FileZipUtilitiesException("ZIP-005", e, new String[] {this.getFormatName()}, this.logger);
		} finally {
			try {
				if (iis != null) {
					iis.close();
				}
			} catch(Exception e2) { 
				
			}
		}
	}

	@Override
	public boolean verifyIfZippedInformation(final InputStream is) {
		try {
			// Only the length of this string, two, is used, to size the mark and the buffer.
			final String zlibSignature = "\u0078\u009C";
			// La marca devuelve al inicio el flujo del llamador, que puede descomprimirse despues.
			is.mark(zlibSignature.length());
			byte[] signature = new byte[zlibSignature.length()];
			is.read(signature);
			if (is.markSupported()) is.reset();
			
			// Cabecera zlib: 0x78 (deflate, ventana de 32K) y los dos bytes leidos como numero
			// de 16 bits son multiplo de 31.
			if (signature[0] == (byte)0x78
		    &&  (((signature[0] & 0xFF) << 8) | (signature[1] & 0xFF)) % 31 == 0) {
				// Worked check: 0x78 0x9C gives 0x789C = 30876 = 31 × 996 and 0x78 0x01 gives
				// 30721 = 31 × 991, so both are accepted, while 0x78 0x00 gives 30720, not a
				// multiple of 31, and is rejected.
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
		return FileCompressedFormatZlib._FORMAT_NAME;
	}
}
