/*
 * Reads, writes, copies, moves, deletes, zips and hashes files and byte arrays on the local file
 * system. Most public operations turn failures into a GeneralUtilitiesException that carries a
 * code string and the inherited logger, with "0" as the usual code for anything not caught more
 * specifically. cloneFile is the most involved path. It reads the source in 512 KiB chunks, can
 * drop one byte value through removeByteFromBuffer, and can re-encode text through writeDecoded,
 * which carries a split character's bytes from one chunk into the next. persistBytesOnFile,
 * deleteFile, cloneFile and removeByteFromBuffer are synchronized on the instance, so those calls
 * on one FileUtilities run one at a time.
 */
package co.com.sc.utilities.core.file;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.utilities.core.GenericUtilities;
import co.com.sc.utilities.exception.GeneralUtilitiesException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtilities extends GenericUtilities {

    /**
     * Chunk size for copying each input stream into its archive entry in zipFilesInputStream.
     */
    private static final int BUFFER=1024;

    /**
     * Message of the placeholder cause attached when a failure comes from a check rather than from
     * an exception thrown by a library call.
     */
    private final String _EXCEPTION_MESSAGE = "File utilities exception";

    /**buffer size for setup operations**/
    private static final int _SETUP_BUFFER_SIZE=1024;

    /**
     * Platform separator used to join a folder path and a file name in persistBytesOnFile and
     * deleteFile.
     */
    private static final String _SETUP_JAVA_PATH_SEPARATOR =  System.getProperty("file.separator");

    public FileUtilities(SCLogger logger) {
        super(logger);
    }

    /**
     * Returns a File object for the given path, checking that it is readable when it exists
     */

    public File getFileObject (String filePath) throws GeneralUtilitiesException {
        // A missing path is returned as is, so callers can create it; only an existing but
        // unreadable file fails, with code "2". new File(null) throws NullPointerException, which
        // becomes code "1". The GeneralUtilitiesException catch comes first, so code "2" is not
        // rewrapped as "0".
        try {

            File file = new File(filePath);

            if (!file.exists()) return file;

            if(!file.canRead())
                throw new GeneralUtilitiesException("2",new Exception(_EXCEPTION_MESSAGE),null,logger);

            return file;

        }catch (GeneralUtilitiesException e){
            throw e;
        }catch (NullPointerException e){
            throw new GeneralUtilitiesException("1",e,null,logger);
        }catch(Exception e){
            throw new GeneralUtilitiesException("0",e,null,logger);
        }
    }

    /**
     * Reads the whole file into one array sized from file.length(); files longer than
     * Integer.MAX_VALUE bytes are refused with code "3".
     */
    public final byte[] getBytesFromFile(File file) throws GeneralUtilitiesException{
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(file);

            long length = file.length();

            if (length > Integer.MAX_VALUE) {
                throw new GeneralUtilitiesException("3",new Exception(_EXCEPTION_MESSAGE),null,logger);

            }
            byte[] bytes = new byte[(int)length];

            int offset = 0;
            int numRead = 0;
            // read may return fewer bytes than asked, so the loop keeps reading at the advancing
            // offset until the array is full or the stream returns -1. Example: a 3000-byte file
            // read as 1024, 1024 and 952 bytes fills the array from offsets 0, 1024 and 2048.
            while (offset < bytes.length
                    && (numRead=inputStream.read(bytes, offset, bytes.length-offset)) >= 0) {
                offset += numRead;
            }
            // The stream ended before file.length() bytes arrived, for example because the file
            // shrank after its length was taken.
            if (offset < bytes.length) {
                throw new GeneralUtilitiesException("4",new Exception(_EXCEPTION_MESSAGE),null,logger);
            }
            return bytes;
        }catch(IOException e){
            throw new GeneralUtilitiesException("5",e,null,logger);
        }catch(Exception e){
            throw new GeneralUtilitiesException("0",e,null,logger);
        }
        finally {
            // Closing runs on success and failure alike; a close failure raises code "6" from the
            // finally block.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch(IOException e){
                    throw new GeneralUtilitiesException("6",e,null,logger);
                }
                catch(Exception e){
                    throw new GeneralUtilitiesException("0",e,null,logger);
                }
            }
        }
    }

    /**
     * Moves by copying and then deleting. Both paths go through getFileObject, so an existing but
     * unreadable target also fails with code "2". FileOutputStream creates the target or
     * overwrites it.
     */
    public final void moveFile(String source, String target) throws GeneralUtilitiesException {
        try {
            File sourceFile = getFileObject(source);
            File targetFile = getFileObject(target);
            // The try-with-resources block closes both streams before the delete below, since an
            // open stream can keep the source from being deleted on some platforms; if the delete
            // still fails, code "13" names the source and the copy stays, so both files exist.
            try (InputStream inStream = new FileInputStream(sourceFile);
                 OutputStream outStream = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[_SETUP_BUFFER_SIZE];
                int length;
                while ((length = inStream.read(buffer)) > 0)
                    outStream.write(buffer, 0, length);
            }
            // aqui elimino el archivo original
            if (!sourceFile.delete())
                throw new GeneralUtilitiesException("13", new Exception(_EXCEPTION_MESSAGE),
                        new String[]{source}, logger);
        } catch (GeneralUtilitiesException e) {
            throw e;
        } catch(FileNotFoundException e) {
            throw new GeneralUtilitiesException("29", e, null, logger);
        } catch (IOException e) {
            throw new GeneralUtilitiesException("30", e, null, logger);
        } catch (NullPointerException e) {
            throw new GeneralUtilitiesException("31", e, null, logger);
        } catch (Exception e){
            throw new GeneralUtilitiesException("0",e,null,logger);
        }
    }

    /**
     * Creates or truncates the file at storagePath and writes the whole array in one call; a
     * missing parent folder gives code "7".
     */
    public final void createFileFromBytes (byte[] arch, String storagePath) throws GeneralUtilitiesException {
        OutputStream out=null;
        try {
            out=new FileOutputStream(storagePath);
            out.write(arch);
        }catch (FileNotFoundException e){
            throw new GeneralUtilitiesException("7",e,null,logger);
        }catch(IOException e){
            throw new GeneralUtilitiesException("8",e,null,logger);
        }catch (Exception e){
            throw new GeneralUtilitiesException("0",e,null,logger);
        }finally {
            // The stream is closed whether or not the write succeeded; a close failure gives code
            // "9".
            if(out!=null)
                try {
                    out.close();
                } catch (IOException e) {
                    throw new GeneralUtilitiesException("9", e, null, logger);
                }catch(Exception e){
                    throw new GeneralUtilitiesException("0",e,null,logger);
                }
        }

    }

    /**
     * @param fileToRead the file to read from to be returned
     * @return the complete decoded contents of the file.
     * @throws SCGenericException if any exception is thrown reading the file
     */
    public String readFileToString(final File fileToRead) throws SCGenericException {
        FileInputStream stream = null;
        try {
            // The whole file is mapped read-only and decoded with the platform default charset;
            // Charset.decode replaces malformed bytes instead of failing.
            stream = new FileInputStream(fileToRead);
            FileChannel channel = stream.getChannel();
            // FileChannel.map refuses regions larger than Integer.MAX_VALUE bytes with
            // IllegalArgumentException, which ends up as code "0".
            MappedByteBuffer bb = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            return Charset.defaultCharset().decode(bb).toString();
        }catch (FileNotFoundException e){
            throw new GeneralUtilitiesException("7",e,null,logger);
        }catch(IOException e){
            throw new GeneralUtilitiesException("8",e,null,logger);
        }catch (Exception e){
            throw new GeneralUtilitiesException("0",e,null,logger);
        }finally {
            // Closing the stream also closes the channel obtained from it.
            if(stream!=null)
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new GeneralUtilitiesException("9", e, null, logger);
                }catch(Exception e){
                    throw new GeneralUtilitiesException("0",e,null,logger);
                }
        }
    }

    /**persist a byte array inside a file**/
    public synchronized void persistBytesOnFile(File folder, String fileName, byte[] fileContent) throws GeneralUtilitiesException {

        FileOutputStream fos = null;

        try{
            // The path is the folder's absolute path, the platform separator and fileName, e.g.
            // /data, / and a.txt give /data/a.txt; an existing file there is overwritten.
            fos = new FileOutputStream(folder.getAbsolutePath()+_SETUP_JAVA_PATH_SEPARATOR+fileName);
            // writeOnStream skips null or empty content, so in those cases the file is left empty.
            writeOnStream(fileContent, fos);
        }catch(FileNotFoundException e){
            throw new GeneralUtilitiesException("10", e, null, logger);
        }catch(Exception e){
            throw new GeneralUtilitiesException("0",e,null,logger);
        }finally{
            // Close failures give code "11", whether or not the write succeeded.
            if(fos!=null)
                try {
                    fos.close();
                } catch (IOException e) {
                    throw new GeneralUtilitiesException("11", e, null, logger);
                } catch (Exception e){
                    throw new GeneralUtilitiesException("0",e,null,logger);
                }

        }
    }

    public synchronized void deleteFile(String pathAlmacenamiento, String fileName) throws GeneralUtilitiesException{

        try {
            // The path is built as in persistBytesOnFile. File.delete returns false rather than
            // throwing, so a missing file and a file that cannot be removed both reach the success
            // check.
            File file2delete = new File(pathAlmacenamiento+_SETUP_JAVA_PATH_SEPARATOR+fileName);

            //deletes the file
            boolean success = file2delete.delete();
            if (!success)
                throw new GeneralUtilitiesException("13",
                        new Exception(_EXCEPTION_MESSAGE),
                        new String[]{pathAlmacenamiento+_SETUP_JAVA_PATH_SEPARATOR+fileName},
                        logger);

        }catch(Exception e){
            throw new GeneralUtilitiesException("0",e,null,logger);
        }
    }

    /**
     * Copies toBeCloned to copyName, optionally dropping every rejectedByte and re-encoding into
     * charset, and returns the absolute path of the copy.
     */
    public synchronized String cloneFile(String copyName, File toBeCloned, String charset,
                                         Integer rejectedByte) throws GeneralUtilitiesException{

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        // 512 KiB read buffer, reused for every chunk.
        byte[] buffer = new byte[524288];

        File answerFile = new File(copyName);

        try {
            // The output is opened before the input, so copyName is created or truncated even when
            // the source then fails to open.
            fileOutputStream = new FileOutputStream(answerFile);
            inputStream = new FileInputStream(toBeCloned);

            // An empty source is refused with code "14" before anything is written.
            if(inputStream.available()<=0)
                throw new GeneralUtilitiesException("14", new Exception(_EXCEPTION_MESSAGE),
                        null, logger);

            // Bytes are decoded with the platform default charset and re-encoded in charset
            // through one decoder and one writer for the whole file, so a character split between
            // two chunks stays whole; a null charset copies them unchanged.
            CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
            // The writer wraps fileOutputStream and is only flushed, not closed; the underlying
            // stream is closed in the finally block.
            Writer writer = charset!=null ? new OutputStreamWriter(fileOutputStream, charset) : null;
            // Starts empty; after each chunk it holds the undecoded tail returned by writeDecoded.
            ByteBuffer pending = ByteBuffer.allocate(0);

            long read = inputStream.read(buffer);
            while (read != -1) {

                // After filtering, kept holds only the kept bytes, so whenever a byte was
                // removed it is shorter than read and is written whole. buffer keeps its size for
                // the next read.
                byte[] kept = buffer;
                if(rejectedByte!=null){
                    kept = removeByteFromBuffer(rejectedByte, buffer, read);
                }

                // Only an unfiltered chunk shorter than the buffer, usually the last, takes this
                // branch. kept is then buffer itself, 524288 bytes long, so just the first read
                // bytes are copied out; e.g. a final read of 100 bytes writes bytes 0 to 99 and
                // none of the stale data after them.
                if(read<kept.length){
                    byte[] bufAux = new byte[(int) read];
                    for(int i=0; i<read; i++){
                        bufAux[i] = kept[i];
                    }
                    if(charset!=null)
                        pending = writeDecoded(decoder, pending, bufAux, false, writer);
                    else
                        writeOnStream(bufAux, fileOutputStream);
                }else{
                    if(charset!=null)
                        pending = writeDecoded(decoder, pending, kept, false, writer);
                    else
                        writeOnStream(kept, fileOutputStream);
                }
                // The loop ends only when read returns -1; a chunk that filtering emptied is still
                // passed on and writes nothing.
                read = inputStream.read(buffer);
            }
            if(charset!=null){
                // Flushes the decoder once the input is done, then pushes the characters buffered
                // in the writer into fileOutputStream before that stream is closed.
                writeDecoded(decoder, pending, new byte[0], true, writer);
                writer.flush();
            }

        } catch (UnsupportedEncodingException e) {
            throw new GeneralUtilitiesException("15",e,null,logger);
        } catch (FileNotFoundException e) {
            throw new GeneralUtilitiesException("16",e,null,logger);
        } catch (IOException e) {
            throw new GeneralUtilitiesException("17",e,null,logger);
        } catch (Exception e){
            throw new GeneralUtilitiesException("0",e,null,logger);
        } finally {
            // The nested finally makes the output stream close even when closing the input throws;
            // input close failures give "18", output close failures "19".
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                throw new GeneralUtilitiesException("18",e,null,logger);
            }  catch (Exception e){
                throw new GeneralUtilitiesException("0",e,null,logger);
            } finally {
                if (fileOutputStream!=null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        throw new GeneralUtilitiesException("19",e,null,logger);
                    }  catch (Exception e){
                        throw new GeneralUtilitiesException("0",e,null,logger);
                    }
                }
            }
        }

        return answerFile.getAbsolutePath();

    }

    /**
     * Returns a new array holding the first read bytes of buffer, in order, minus every byte equal
     * to rejectedByte: one pass counts matches to size the result, a second copies the rest. Bytes
     * compare as signed values, so only rejectedByte values from -128 to 127 can match. Example:
     * read 5 over {10,13,10,13,65} with rejectedByte 13 gives {10,10,65}.
     */
    public synchronized byte[] removeByteFromBuffer(int rejectedByte, byte[] buffer, long read) {
        //Counts the rejected bytes to size the new array
        int count = 0;
        for(int i=0; i<read; i++){
            if(buffer[i]==rejectedByte){
                count++;
            }
        }

        //Creates the new array
        byte[] arrayWithoutRejectedByte = new byte[(int) (read-count)];

        // count is reused as the write index into the new array.
        count=0;
        for(int i=0; i<read; i++){
            if(buffer[i]!=rejectedByte){
                arrayWithoutRejectedByte[count]=buffer[i];
                count++;
            }
        }

        return arrayWithoutRejectedByte;
    }

    /**
     * Decodes chunk, after the bytes left in pending, with decoder and writes the characters on
     * writer. Returns the bytes of a character that the chunk's edge splits, to be decoded with the
     * next chunk; at the end of the file they are replaced.
     */
    private ByteBuffer writeDecoded(CharsetDecoder decoder, ByteBuffer pending, byte[] chunk, boolean end,
                                    Writer writer) throws IOException {
        // Concatenates the leftover bytes and the chunk; put(pending) drains pending, and flip
        // readies the combined buffer for decoding from index 0.
        ByteBuffer in = ByteBuffer.allocate(pending.remaining()+chunk.length).put(pending).put(chunk);
        in.flip();
        // Output room is maxCharsPerByte characters per input byte plus two; with a UTF-8 decoder
        // (1.0 chars per byte) and 1000 bytes, that is 1002 characters.
        CharBuffer out = CharBuffer.allocate((int) (in.remaining()*decoder.maxCharsPerByte())+2);
        // With end false, the decoder stops before a character whose bytes are not all present and
        // leaves its position there; with end true, those bytes count as malformed and are
        // replaced.
        decoder.decode(in, out, end);
        if(end)
            decoder.flush(out);
        writer.write(out.flip().toString());
        // The position of in now marks the first undecoded byte, so its remaining bytes are the
        // split character. Example: a UTF-8 three-byte character cut after its first byte leaves
        // one byte, which is prepended to the next chunk.
        return in;
    }

    /**auxiliary method that writes on an output stream**/
    private void writeOnStream (byte[] buffer, FileOutputStream fileOutputStream)
            throws GeneralUtilitiesException{

        try {

            // Null or empty buffers are skipped, so callers may pass a chunk that filtering
            // emptied.
            if(buffer!=null && buffer.length>0)
                fileOutputStream.write(buffer);

        } catch (IOException e) {
            throw new GeneralUtilitiesException("12",e,null,logger);
        } catch (Exception e){
            throw new GeneralUtilitiesException("0",e,null,logger);
        }

    }

    /**
     * Builds the archive in memory. Entry order follows the HashMap's key iteration, which is
     * unspecified. Each value's length becomes its entry's size, and a null value fails with code
     * "12".
     */
    public byte[] zipFiles(HashMap<String, byte[]> files)
            throws GeneralUtilitiesException{

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = null ;
        Set<String> fileNames = files.keySet();

        try {
            zos = new ZipOutputStream(new BufferedOutputStream(bos));

            for (String s : fileNames )  {
                ZipEntry entry = new ZipEntry(s);
                entry.setSize(files.get(s).length);
                zos.putNextEntry(entry);
                zos.write(files.get(s) );
                zos.closeEntry();
            }
        } catch (IOException e) {
            throw  new GeneralUtilitiesException("12",e,null,logger);
        }catch (Exception e){
            throw new GeneralUtilitiesException("12",e,null,logger);
        } finally {
            try {
                if(zos!=null) {
                    // finish writes the zip's central directory and close flushes the buffered
                    // stream, so both must run before toByteArray reads bos; closing a
                    // ByteArrayOutputStream keeps its bytes.
                    zos.finish();
                    zos.flush();
                    zos.close();
                }
            } catch (Exception e) {
            }
        }

        return bos.toByteArray();
    }

    /**
     * Streams each input into a new entry of a zip written to responseZippedFile, copying in
     * BUFFER-sized chunks.
     */
    public void zipFilesInputStream(HashMap<String, InputStream> files, OutputStream responseZippedFile) throws GeneralUtilitiesException {

        try {

            ZipOutputStream zipos = new ZipOutputStream(new BufferedOutputStream(responseZippedFile));

            BufferedInputStream origin = null;

            byte data[] = new byte[BUFFER];
            int count;

            Set<String> fileNames = files.keySet();
            for (String currentFile : fileNames){

                origin = new BufferedInputStream(files.get(currentFile), BUFFER);

                // crea una entrada de archivo zip
                zipos.putNextEntry(new ZipEntry(currentFile));

                while ((count = origin.read(data, 0, BUFFER)) != -1)
                    zipos.write(data, 0, count);

                // cierro la entrada zip
                zipos.closeEntry();
                // Each input is closed right after its entry is written, so this call consumes and
                // closes the streams in the map.
                cleanUp(origin);
            }

            // Flushing and closing the zip stream also closes responseZippedFile, so the caller
            // cannot write to it afterwards.
            cleanUp(zipos);

        }catch (IOException e){
            throw  new GeneralUtilitiesException("12",e,null,logger);
        } catch (Exception e){
            throw  new GeneralUtilitiesException("12",e,null,logger);
        }
    }

    private static void cleanUp (InputStream in) throws Exception {
        in.close();
    }

    private static void cleanUp (OutputStream out) throws Exception {
        out.flush();
        out.close();
    }

    /**
     * Returns the 20-byte SHA-1 digest of the whole array; a JVM without SHA-1 gives code "28".
     */
    public byte[] computeSHA1Hash(byte[] bytes) throws GeneralUtilitiesException{

        byte[] hash = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(bytes);
            hash = md.digest();

        } catch (NoSuchAlgorithmException e) {
            throw new GeneralUtilitiesException("28", e, null, logger);
        }

        return hash;

    }

}
