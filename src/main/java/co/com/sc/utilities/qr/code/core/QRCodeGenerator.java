/*
 * Encodes textString as a QR code at error correction level L and draws it as a black-on-white
 * image, which can be written to a file or returned as bytes. generateQRBufferedImage is the
 * shared step: it stores the image in bufferedImage, and the file and byte methods then encode
 * that image with ImageIO. Those methods also overwrite imageDimension, and the file methods
 * overwrite imageFileExtension, so settings from one call carry into the next. Failures surface as
 * QRCodeException with ids 0 to 5.
 */
package co.com.sc.utilities.qr.code.core;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.utilities.qr.code.exception.QRCodeException;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class QRCodeGenerator {

    public final static int _DEFAUL_IMAGE_DIMENSIONS = 200;

    public final static String _DEFAUL_IMAGE_EXTENSION = "png";

    private String textString;

    private String imageFileExtension;

    private int imageDimension;

    /**
     * Last rendered image. Only generateQRBufferedImage writes it, and the file and byte outputs
     * read it right after calling that method.
     */
    private BufferedImage bufferedImage;

    private SCLogger logger;

    /**
     * Lower-case names accepted as file extensions; the path's extension is lower-cased before the
     * check.
     */
    private static final String[] IMAGE_EXTENSIONS = new String[] { "bmp", "png", "jpg", "jpeg", "gif" };

    public QRCodeGenerator(SCLogger logger) {

        this.logger = logger;
        this.imageDimension = _DEFAUL_IMAGE_DIMENSIONS;
        this.imageFileExtension = _DEFAUL_IMAGE_EXTENSION;
    }

    public QRCodeGenerator(String textString, SCLogger logger) {

        this.logger = logger;
        this.textString = textString;
        this.imageDimension = _DEFAUL_IMAGE_DIMENSIONS;
        this.imageFileExtension = _DEFAUL_IMAGE_EXTENSION;
    }

    public BufferedImage generateQRBufferedImage() throws SCGenericException {

        try {
            Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<EncodeHintType, ErrorCorrectionLevel>();
            // Level L keeps the least redundancy, so the most text fits in a code of a given size.
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);

            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix bitMatrix = qrCodeWriter.encode(textString, BarcodeFormat.QR_CODE, imageDimension, imageDimension, hintMap);

            // The size comes from the matrix, not from imageDimension, because the encoder can
            // return a larger matrix when the code needs more modules than fit.
            int dimension = bitMatrix.getWidth();

            bufferedImage = new BufferedImage(dimension, dimension, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = (Graphics2D) bufferedImage.getGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, dimension, dimension);
            graphics.setColor(Color.BLACK);

            for (int i = 0; i < dimension; i++) {
                for (int j = 0; j < dimension; j++) {
                    // i is the column and j the row, so each set bit becomes one black pixel at
                    // (i, j).
                    if (bitMatrix.get(i, j)) {
                        graphics.fillRect(i, j, 1, 1);
                    }
                }
            }

            return bufferedImage;

        } catch (IllegalArgumentException e) {
            throw new QRCodeException("4", e, null, logger);

        } catch (WriterException e) {
            // Raised when the text cannot be encoded, for example when it is too long for level L;
            // its length is the message parameter.
            throw new QRCodeException("1", e, new String[] { String.valueOf(textString.length()) }, logger);

        } catch (Exception e) {
            throw new QRCodeException("0", e, null, logger);
        }
    }

    public void generateQRImageFile(String imageFilePath) throws SCGenericException {

        generateQRImageFile(imageFilePath, imageDimension);
    }

    public void generateQRImageFile(String imageFilePath, int imageDimension) throws SCGenericException {

        try {
            // Stored before the path is checked, so a rejected path still changes the size used by
            // later calls.
            this.imageDimension = imageDimension;

            // With no dot, i is -1 and substring(0) is the whole path, so the i < 0 test rejects
            // it. For "dir.v2/code" the extension becomes "v2/code" and fails the list check.
            int i = imageFilePath.lastIndexOf(".");
            this.imageFileExtension = imageFilePath.substring(i + 1);

            if ((i < 0) || (!Arrays.asList(IMAGE_EXTENSIONS).contains(imageFileExtension.toLowerCase()))) {
                throw new QRCodeException("3", new Exception("ExtensiOn no soportada"), new String[] { imageFilePath }, logger);
            }

            generateQRBufferedImage();

            File myFile = new File(imageFilePath);

            ImageIO.write(bufferedImage, imageFileExtension, myFile);

        } catch (SCGenericException e) {
            throw e;

        } catch (IOException e) {
            throw new QRCodeException("2", e, new String[] { imageFilePath }, logger);

        } catch (Exception e) {
            throw new QRCodeException("0", e, null, logger);
        }
    }

    public byte[] generateQRBytes() throws SCGenericException {

        return generateQRBytes(imageDimension);
    }

    public byte[] generateQRBytes(int imageDimension) throws SCGenericException {

        this.imageDimension = imageDimension;
        generateQRBufferedImage();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            // Encodes with the stored extension. This is png unless an earlier generateQRImageFile
            // call replaced it, for example jpg after writing "a.jpg".
            ImageIO.write(bufferedImage, imageFileExtension, baos);

            return baos.toByteArray();

        } catch (Exception e) {
            throw new QRCodeException("5", e, null, logger);

        } finally {
            try {
                baos.flush();
                baos.close();
            } catch (Exception e) {
            }
        }

    }

    public String getTextString() {

        return textString;
    }

    public void setTextString(String textString) {

        this.textString = textString;
    }

    public int getImageDimension() {

        return imageDimension;
    }

    public void setImageDimension(int imageDimension) {

        this.imageDimension = imageDimension;
    }

    public void setLogger(SCLogger logger) {

        this.logger = logger;
    }

    public SCLogger getLogger() {

        return this.logger;
    }

}
