/*
 * Contract for a decompressor of a single format. It checks whether bytes or a stream hold that
 * format, extracts a whole archive into a folder or only its first file into a stream or byte
 * array, and reports a format name used in error parameters.
 */
package co.com.sc.utilities.zip.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface que se usa para descomprimir un archivo de un unico formato
 *
 */
public interface IFileZipUtilities {
	
	public void unZipInOutputFolder(InputStream input, String outputFolder) throws SCGenericException;
	
	public void unZipInFirstFile(InputStream input, OutputStream output,
								 String sourcePath, String targetPath) throws SCGenericException;
	
	public void unZipInFirstFile(InputStream input, OutputStream output) throws SCGenericException;
	
	public byte[] unZipInFirstFileBytes(byte[] input) throws SCGenericException;
	
	public boolean verifyIfZippedInformation(byte[] input);
	
	public boolean verifyIfZippedInformation(InputStream input);
	
	public String getFormatName();
	
	public SCLogger getLogger();
	
	public void setLogger(SCLogger logger);
}
