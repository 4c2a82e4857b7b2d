/*
 * Renders an XHTML input stream into a Letter-size PDF written to an output stream, using iText's
 * PdfWriter and XML Worker. Metadata fields are set through setters beforehand and copied into the
 * document only when they are not blank. Each failure is wrapped in GeneralUtilitiesException,
 * with a code chosen by exception type.
 */
package co.com.sc.utilities.core.pdf;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.utilities.core.GenericUtilities;
import co.com.sc.utilities.exception.GeneralUtilitiesException;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Clase especializada en herramientas de código para procesos con PDF.
 * 
 *
 */
public class PdfUtilities extends GenericUtilities {
	
	/**
	 * Optional PDF metadata; null or whitespace-only values are left out of the generated
	 * document.
	 */
	private String author;
	private String subject;
	private String title;
	private String creator;

	/**
	 * Constructor de la clase
	 * @param logger Instancia del logger
	 */
	public PdfUtilities(SCLogger logger) {
		super(logger);
	}
	
	/**
	 * Convierte un documento HTML en un documento PDF.
	 * 
	 * @param sourceHTMLDocument
	 * @param targetPDFDocument
	 * @throws SCGenericException
	 */
	public void html2pdf(InputStream sourceHTMLDocument, OutputStream targetPDFDocument) throws SCGenericException {
		// The writer must be bound to the document before open, and content is added between open
		// and close; close is what finishes the PDF on the output stream.
		try {
			// step 1
			Document document = new Document(PageSize.LETTER);
			// step 2
			PdfWriter pdfWriter = PdfWriter.getInstance(document, targetPDFDocument);
			// step 3
			document.open();
			// step 4
			document.addCreationDate();
			// trim() makes a value such as "   " count as empty, so it is skipped like null.
			if(this.author!=null && !this.author.trim().equals("")) {
				document.addAuthor(this.author);
			}
			if(this.creator!=null && !this.creator.trim().equals("")) {
				document.addCreator(this.creator);
			}
			if(this.subject!=null && !this.subject.trim().equals("")) {
				document.addSubject(this.subject);
			}			
			if(this.title!=null && !this.title.trim().equals("")) {
				document.addTitle(this.title);
			}
			XMLWorkerHelper worker = XMLWorkerHelper.getInstance();
			// Parses the source stream and adds the resulting elements to the open document
			// through the writer.
			worker.parseXHtml(pdfWriter, document, sourceHTMLDocument);
			// step 5
			document.close();
        } catch (DocumentException e) {
        	// DocumentException maps to code 201, I/O errors such as a failure reading the source
        	// stream map to 202, and any other exception maps to 200.
        	throw new GeneralUtilitiesException("201", e, null, this.logger);
        } catch (IOException e) {
        	throw new GeneralUtilitiesException("202", e, null, this.logger);
        } catch (Exception e) {
        	throw new GeneralUtilitiesException("200", e, null, this.logger);
        }
	}

	/**
	 * 
	 * @return author
	 */
	public String getAuthor() {
		return this.author;
	}
	
	/**
	 * 
	 * @return subject
	 */
	public String getSubject() {
		return this.subject;
	}
		
	/**
	 * 
	 * @return title
	 */
	public String getTitle() {
		return this.title;
	}	
	
	/**
	 * 
	 * @return creator
	 */
	public String getCreator() {
		return this.creator;
	}
	
	/**
	 * 
	 * @param author
	 */
	public void setAuthor(String author) {
		this.author = author;
	}
	
	/**
	 * 
	 * @param subject
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
		
	/**
	 * 
	 * @param title
	 */	
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * 
	 * @param creator
	 */	
	public void setCreator(String creator) {
		this.creator = creator;
	}
}
