/*
 * Shared plumbing for single-format decompressors. Subclasses supply stream-level detection, the
 * four-argument first-file extraction and the format name. This base wraps byte arrays in
 * in-memory streams and turns unexpected failures into coded FileZipUtilitiesException errors. It
 * can also spool a stream to a temporary file, or run the external unzip command into a
 * timestamped folder beside the target and then move the first regular file found there onto the
 * target path. The logger field is passed to every error raised here and can be replaced through
 * the setter.
 */
package co.com.sc.utilities.zip.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.utilities.core.file.FileUtilities;
import co.com.sc.utilities.zip.core.exception.FileZipUtilitiesException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Clase base para descompresion de un archivo
 * todos los tipos de descompresion se derivan de esta clase
 *
 */
public abstract class GenericAbstractFileZipUtilities implements IFileZipUtilities {

	protected SCLogger logger;
	
	/**
	 * Construtor por parametros
	 * @param logger
	 */
	public GenericAbstractFileZipUtilities(SCLogger logger) {
		this.logger = logger;
	}
	
	@Override
	public boolean verifyIfZippedInformation(byte[] input) {
		InputStream byteArrayInputStream = null;
		
		try {
			byteArrayInputStream = new ByteArrayInputStream(input);
			
			// Delegates to the subclass's stream overload; any exception it throws is reported as
			// "not compressed" instead of being propagated.
			return verifyIfZippedInformation(byteArrayInputStream);
		}
		catch(Exception e) {
			return false;
		}
		finally {
			try {
				if(byteArrayInputStream != null) {
					byteArrayInputStream.close();
				}
			}
			catch(Exception e) {}
		}
	}

	@Override
	public byte[] unZipInFirstFileBytes(byte[] input) throws SCGenericException {
		InputStream byteArrayInputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		
		try {
			byteArrayInputStream = new ByteArrayInputStream(input);
			byteArrayOutputStream = new ByteArrayOutputStream();
			
			// Goes through the two-argument overload, so the subclass extraction receives null
			// paths and writes into the in-memory buffer.
			unZipInFirstFile(byteArrayInputStream, byteArrayOutputStream);
			
			return byteArrayOutputStream.toByteArray();
		}
		catch(SCGenericException e) {
			// Coded errors from the extraction are rethrown unchanged so their code is not
			// replaced by ZIP-000.
			throw e;
		}
		catch(Exception e) {
			throw new FileZipUtilitiesException("ZIP-000", e,
												new String[]{getFormatName()}, logger);
		}
		finally {
			try {
				if(byteArrayInputStream != null) {
					byteArrayInputStream.close();
				}
				
				if(byteArrayOutputStream != null) {
					byteArrayOutputStream.flush();
					byteArrayOutputStream.close();
				}
			}
			catch(Exception e) {}
		}
	}
	
	
	/**
	 * Copies the rest of the stream, in 1024-byte chunks, into a new file in the platform temp
	 * directory and returns that file. Nothing here closes the input or deletes the file.
	 */
	public File getTemporalFileFromInputStream(InputStream input) throws SCGenericException {
		OutputStream outputStreamTemp = null;
		File temp = null;
		
		try {
			temp = File.createTempFile("temp-file-name", ".tmp"); 
			outputStreamTemp = new FileOutputStream(temp);
			
			int read = 0;
			byte[] bytes = new byte[1024];
			
			while ((read = input.read(bytes)) != -1) {
				outputStreamTemp.write(bytes, 0, read);
			}
			
			return temp;
		}
		catch(IOException e) {
			// Creation or copy I/O failures become ZIP-006 and anything else becomes ZIP-007; the
			// path parameter reads "No definida" when createTempFile itself failed.
			throw new FileZipUtilitiesException("ZIP-006", e,
												new String[]{getFormatName(), 
													temp == null ? "No definida" : temp.getAbsolutePath()
												}, logger);
		}
		catch(Exception e) {
			throw new FileZipUtilitiesException("ZIP-007", e,
												new String[]{getFormatName(),
															 temp == null ? "No definida" : temp.getAbsolutePath()
												}, logger);
		}
		finally {
			try {
				if(outputStreamTemp != null) {
					outputStreamTemp.flush();
					outputStreamTemp.close();
				}
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * sourcePath is the archive given to the external unzip, and targetPath is where the first
	 * extracted file ends up. Both streams are closed before the command starts, so they are
	 * unusable afterwards. A null path raises ZIP-016, which, like every failure here, reaches the
	 * caller wrapped as ZIP-024.
	 */
	protected void commandLineHelper(InputStream input, OutputStream output,
			 						 String sourcePath, String targetPath) throws SCGenericException {
		try {
			if(sourcePath == null || targetPath == null) {
				throw new FileZipUtilitiesException("ZIP-016",
													new Exception("Null path provided"), null, logger);
			}
			
			input.close();
			output.flush();
			output.close();
			
			// For example, target /data/out/a.txt gives /data/out/<current millis>/, so each call
			// extracts into a fresh sibling folder.
			String tempDirectory = getTempDirectoryFromTarget(targetPath);
			
			ProcessBuilder processBuilder = new ProcessBuilder();
			processBuilder.redirectErrorStream(true);
			
			if(isWindowsSystem()) {
				// On Windows the command runs through cmd /C, so unzip must be resolvable from the
				// PATH there too.
				processBuilder.command("cmd", "/C", "unzip", sourcePath, "-d", tempDirectory);
	    	}
	    	else {
	    		processBuilder.command("unzip", sourcePath, "-d", tempDirectory);
	    	}
			
			Process process = processBuilder.start();
			
			// The process output is handed to StreamGobbler on its own thread while this thread
			// waits for the exit code.
			Thread hilo = new Thread(new StreamGobbler(process, logger));
			hilo.start();
			
	    	// A non-zero exit code moves nothing and raises ZIP-024. The folder the command extracted
	    	// into is removed afterwards.
	    	try {
	    		if (process.waitFor() == 0) {
	    			moveResult(tempDirectory, targetPath);
	    		}
	    		else {
	    			throw new Exception("El comando unzip terminO con cOdigo " + process.exitValue());
	    		}
	    	}
	    	finally {
	    		FileUtils.deleteQuietly(new File(tempDirectory));
	    	}
		}
		catch(Exception e) {
			throw new FileZipUtilitiesException("ZIP-024", e, null, logger);
		}
	}
	
	/**
	 * A missing folder raises ZIP-022 and a folder with no regular file raises ZIP-018. Those
	 * errors and any move failure reach the caller as ZIP-019, with the folder, the target and the
	 * chosen file as parameters.
	 */
	private void moveResult(String tempDirectory, String targetPath) throws SCGenericException {
		File firstFile = null;
		
		try {
			File currentDir = new File(tempDirectory);
			
			if(!currentDir.exists()) {
				throw new FileZipUtilitiesException("ZIP-022", 
													new Exception("Directory not found. " + currentDir.getAbsolutePath()), 
													null, logger);
			}
			
			File[] list = currentDir.listFiles();
			
			firstFile = getFirstFile(list);
			
			if(firstFile == null) {
				throw new FileZipUtilitiesException("ZIP-018", 
													new Exception("File not found."), 
													null, logger);
			}
			
			FileUtilities fileUtilities = new FileUtilities(logger);
			
			fileUtilities.moveFile(firstFile.getAbsolutePath(), targetPath);
		}
		catch(Exception e) {
			throw new FileZipUtilitiesException("ZIP-019", 
					e, new String[] {tempDirectory, targetPath, (firstFile == null ? "Archivo nulo" : firstFile.getAbsolutePath())}, logger);
		}
	}
	
	/**
	 * Walks entries in listFiles order, descending into each directory as it is met, and returns
	 * the first regular file reached, or null if there is none. listFiles gives no ordering
	 * guarantee, so the file picked can vary between systems. A null listing at any depth raises
	 * ZIP-021.
	 */
	private File getFirstFile(File[] list) throws SCGenericException {
		try {
			if(list == null) {
				throw new FileZipUtilitiesException("ZIP-021", 
													new Exception("Null pointer exception"), null, logger);
			}
			
			for(File currentFile : list) {
				if(currentFile.isFile()) {
					return currentFile;
				}
				else if(currentFile.isDirectory()) {
					File result = getFirstFile(currentFile.listFiles());
					
					if(result != null) {
						return result;
					}
				}
			}
			
			return null;
		}
		catch(SCGenericException e) {
			throw e;
		}
		catch(Exception e) {
			throw new FileZipUtilitiesException("ZIP-020", e, null, logger);
		}
	}
	
	private String getTempDirectoryFromTarget(String targetPath) {
		File currentFile = new File(targetPath);
		String currentPath = currentFile.getParent();
		
		return currentPath + "/" + System.currentTimeMillis() + "/";
	}
	
	private boolean isWindowsSystem() {
    	String os = System.getProperty("os.name").toLowerCase();
    	
    	return os.contains("win");
    }
	
	@Override
	public void unZipInFirstFile(InputStream input, OutputStream output) throws SCGenericException {
		// Passes null source and target paths; commandLineHelper rejects such nulls with ZIP-024.
		unZipInFirstFile(input, output, null, null);
	}

	@Override
	public SCLogger getLogger() {
		return logger;
	}

	@Override
	public void setLogger(SCLogger logger) {
		// Only errors raised after this call use the new logger.
		this.logger = logger;
	}
	
}
