package co.com.sc.utilities.zip.core.services;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.utilities.core.GenericUtilities;
import co.com.sc.utilities.zip.common.implementations.FileCompressedFormat7z;
import co.com.sc.utilities.zip.common.implementations.FileCompressedFormatGeneric;
import co.com.sc.utilities.zip.common.implementations.FileCompressedFormatGzip;
import co.com.sc.utilities.zip.common.implementations.FileCompressedFormatRar;
import co.com.sc.utilities.zip.common.implementations.FileCompressedFormatZip;
import co.com.sc.utilities.zip.common.implementations.FileCompressedFormatZlib;
import co.com.sc.utilities.zip.core.IFileZipUtilities;
import co.com.sc.utilities.zip.core.exception.FileZipUtilitiesException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

/**
 * Servicios generales para hacer la descompresion en diferentes formatos
 *
 */
public class GenericFileZipUtilitiesServices extends GenericUtilities {

	/**
	 * Format used by the unzip methods. It is set by setCompressor, or as a side effect of a
	 * successful verifyIfZippedInformation; a failed check leaves the previous value. One instance
	 * holds one choice, so concurrent use overwrites it.
	 */
	private IFileZipUtilities compressor;
	
	/**
	 * Constructor
	 */
	public GenericFileZipUtilitiesServices(SCLogger logger) {
		super(logger);
	}
	
	/**
	 * Descomprime una informacion comprimida en el folder salida
	 * @param input Informacion de la descompresion
	 * @param output Carpeta donde se quiere descomprimir
	 * @throws SCGenericException
	 */
	public void unZipInOutputFolder(File input, String output) throws SCGenericException {
		FileInputStream fileInputStream = null ;
		BufferedInputStream bufferInputStream = null;
		
		try {
			// Without a prior verify call or setCompressor, this always fails with ZIP-014.
			if(compressor == null) {
				throw new FileZipUtilitiesException("ZIP-014", 
													new Exception("Formato de descompresiOn no seleccionado."),
													null, logger);
			}
			
			fileInputStream = new FileInputStream(input);
			bufferInputStream = new BufferedInputStream(fileInputStream);
			
			compressor.unZipInOutputFolder(bufferInputStream, output);
		}
		catch(SCGenericException e) {
			throw e;
		}
		catch(Exception e) {
			// Non-library failures, such as a missing file, become ZIP-015 with the file path.
			throw new FileZipUtilitiesException("ZIP-015", 
												e, new String[]{input.getAbsolutePath()}, logger);
		}
		finally {
			try {
				// The file stream is closed before its buffer; errors from the second close are
				// ignored.
				if(fileInputStream != null) {
					fileInputStream.close();
				}
				
				if(bufferInputStream != null) {
					bufferInputStream.close();
				}
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Primero verifica el tipo de compresion y luego descomprime
	 * @param input Informacion de la descompresion
	 * @param output Carpeta donde se quiere descomprimir
	 * @throws SCGenericException
	 */
	public void verifyAndUnZipInOutputFolder(File input, String output) throws SCGenericException {
		// Verification also selects the compressor that the following unzip uses. An unrecognized
		// file gives ZIP-012.
		if(verifyIfZippedInformation(input)) {
			unZipInOutputFolder(input, output);
		}
		else {
			throw new FileZipUtilitiesException("ZIP-012", 
												 new Exception("Formato invalido"),
												 new String[] {input.getAbsolutePath()}, logger);
		}
	}
	
	public byte[] unZipInFirstFileBytes(byte[] input) throws SCGenericException {
		if(compressor != null) {
			return compressor.unZipInFirstFileBytes(input);
		}
		
		throw new FileZipUtilitiesException("ZIP-014",
											new Exception("Formato de descompresiOn no seleccionado."), null, logger);
	}
	
	/**
	 * Same as the file form, but an unrecognized array gives ZIP-011 with no input details.
	 */
	public byte[] verifyAndUnZipInFirstFileBytes(byte[] input) throws SCGenericException {
		if(verifyIfZippedInformation(input)) {
			return unZipInFirstFileBytes(input);
		}
		
		throw new FileZipUtilitiesException("ZIP-011", 
												 new Exception("Formato invalido"), null, logger);
	}
	
	/**
	 * Descomprime la informacion del primer archivo para convertirlo en OutputSTream
	 * @param input Informacion de la descompresion
	 * @param output Salida donde se estan descomprimiendo todos los archivos como
	 * un flujo de datos
	 * @throws SCGenericException
	 */
	public void unZipInFirstFile(File input, OutputStream output,
			 					 String sourcePath, String targetPath) throws SCGenericException {
		FileInputStream fileInputStream = null ;
		BufferedInputStream bufferInputStream = null;
		
		try {
			if(compressor == null) {
				throw new FileZipUtilitiesException("ZIP-014", 
													new Exception("Formato de descompresiOn no seleccionado."),
													null, logger);
			}
			
			fileInputStream = new FileInputStream(input);
			bufferInputStream = new BufferedInputStream(fileInputStream);
			
			// The paths are passed through unchanged; the two-argument overload passes null for
			// both.
			compressor.unZipInFirstFile(bufferInputStream, output, sourcePath, targetPath);
		}
		catch(SCGenericException e) {
			throw e;
		}
		catch(Exception e) {
			throw new FileZipUtilitiesException("ZIP-013", 
												e, new String[] {input.getAbsolutePath()}, logger);
		}
		finally {
			try {
				if(fileInputStream != null) {
					fileInputStream.close();
				}
				
				if(bufferInputStream != null) {
					bufferInputStream.close();
				}
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Descomprime la informacion del primer archivo para convertirlo en OutputSTream
	 * @param input Informacion de la descompresion
	 * @param output Salida donde se estan descomprimiendo todos los archivos como
	 * un flujo de datos
	 * @throws SCGenericException
	 */
	public void unZipInFirstFile(File input, OutputStream output) throws SCGenericException {
		unZipInFirstFile(input, output, null, null);
	}
	
	/**
	 * Verifica que sea informacion comprimida. Si es asi, descomprime y lo convierte en OutputStream
	 * @param input Informacion de la descompresion
	 * @param output Salida donde se estan descomprimiendo todos los archivos como
	 * un flujo de datos
	 * @throws SCGenericException
	 */
	public void verifyAndUnZipInFirstFile(File input, OutputStream output) throws SCGenericException {
		if(verifyIfZippedInformation(input)) {
			unZipInFirstFile(input, output);
		}
		else {
			throw new FileZipUtilitiesException("ZIP-012", 
												 new Exception("Formato invalido"),
												 new String[] {input.getAbsolutePath()}, logger);
		}
	}
	
	/**
	 * Valida si la informacion tiene el formato correspondiente y de ser asi, se asigna el
	 * descompresor para usarlo
	 * @param input Informacion de la descompresion
	 * @param fileZipUtilities Instancia del tipo de descompresion
	 * @return Retorna si la informacion si tiene el formato correcto
	 */
	private boolean verifyIfZippedInformationHelper(File input, IFileZipUtilities fileZipUtilities) {
		FileInputStream fileInputStream = null ;
		BufferedInputStream bufferInputStream = null;
		
		try {
			// Opened again for each check so every format reads from the start of the file.
			fileInputStream = new FileInputStream(input);
			bufferInputStream = new BufferedInputStream(fileInputStream);
			
			// A match already assigns the compressor here. Read errors are logged as warnings and
			// count as no match.
			if(fileZipUtilities.verifyIfZippedInformation(bufferInputStream)) {
				compressor = fileZipUtilities;
				
				return true;
			}
			
			return false;
		}
		catch(Exception e) {
			logger.warn("Error al momento de verificar el tipo de compresiOn: " + e.getMessage());
			
			return false;
		}
		finally {
			try {
				if(fileInputStream != null) {
					fileInputStream.close();
				}
				
				if(bufferInputStream != null) {
					bufferInputStream.close();
				}
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * Verifica si un archivo tiene el formato en el que fue comprimida la informacion
	 * @param input Informacion de la descompresion
	 * @return Si el archivo tiene el formato en el que fue comprimida la informacion
	 */
	public boolean verifyIfZippedInformation(File input) {
		// Formats are tried in this order and the first match wins, so the generic check comes
		// last as a fallback. The instance that matched is then replaced by a new one of the same
		// class.
		if(verifyIfZippedInformationHelper(input, new FileCompressedFormatZip(logger))) {
			compressor = new FileCompressedFormatZip(logger);
		}
		else if(verifyIfZippedInformationHelper(input, new FileCompressedFormatGzip(logger))) {
			compressor = new FileCompressedFormatGzip(logger);
		}
		else if(verifyIfZippedInformationHelper(input, new FileCompressedFormatZlib(logger))) {
			compressor = new FileCompressedFormatZlib(logger);
		}
		else if(verifyIfZippedInformationHelper(input, new FileCompressedFormat7z(logger))) {
			compressor = new FileCompressedFormat7z(logger);
		}
		else if(verifyIfZippedInformationHelper(input, new FileCompressedFormatRar(logger))) {
			compressor = new FileCompressedFormatRar(logger);
		}
		else if(verifyIfZippedInformationHelper(input, new FileCompressedFormatGeneric(logger))) {
			compressor = new FileCompressedFormatGeneric(logger);
		}
		else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Verifica si un arreglo de bytes tiene el formato en el que fue comprimida la informacion
	 * @param input Informacion de la descompresion
	 * @return Si el arreglo de bytes tiene el formato en el que fue comprimida la informacion
	 */
	public boolean verifyIfZippedInformation(byte[] input) {
		// Same order and first-match rule as the file form. Each check gets the same array.
		if(new FileCompressedFormatZip(logger).verifyIfZippedInformation(input)) {
			compressor = new FileCompressedFormatZip(logger);
		}
		else if(new FileCompressedFormatGzip(logger).verifyIfZippedInformation(input)) {
			compressor = new FileCompressedFormatGzip(logger);
		}
		else if(new FileCompressedFormatZlib(logger).verifyIfZippedInformation(input)) {
			compressor = new FileCompressedFormatZlib(logger);
		}
		else if(new FileCompressedFormat7z(logger).verifyIfZippedInformation(input)) {
			compressor = new FileCompressedFormat7z(logger);
		}
		else if(new FileCompressedFormatRar(logger).verifyIfZippedInformation(input)) {
			compressor = new FileCompressedFormatRar(logger);
		}
		else if(new FileCompressedFormatGeneric(logger).verifyIfZippedInformation(input)) {
			compressor = new FileCompressedFormatGeneric(logger);
		}
		else {
			return false;
		}
		
		return true;
	}

	/**
	 * Obtiene el compresor usado para descomprimir
	 * @return Compresor usado para descomprimir
	 */
	public IFileZipUtilities getCompressor() {
		return compressor;
	}

	/**
	 * Asigna el compresor usado para descomprimir
	 * @param compressor Compresor usado para descomprimir
	 */
	public void setCompressor(IFileZipUtilities compressor) {
		// Lets the caller skip detection; a later successful verification replaces this value.
		this.compressor = compressor;
	}
	
}
