/*
 * Copies a string to the system clipboard through the default AWT toolkit, registering the
 * instance as clipboard owner; a clipboard that cannot be set is only logged as a warning, so
 * callers never see that failure.
 */
package co.com.sc.utilities.core.swing;

import co.com.sc.logger.core.SCLogger;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * Clase especializada en pasar texto al portapapeles del sistema.
 * 
 *
 */
public class TextTransfer implements ClipboardOwner {

	private SCLogger logger;

	/**
	 * Constructor de la clase
	 * @param logger Instancia del logger
	 */
	public TextTransfer(SCLogger logger) {
		this.logger = logger;
	}

	/**
	 * Pone el texto indicado en el portapapeles del sistema.
	 * @param text Texto que se copia.
	 */
	public void setClipboardContents(String text) {
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// Passing this as owner means lostOwnership is called once other content replaces the
			// text on the clipboard.
			clipboard.setContents(new StringSelection(text), this);
		} catch(IllegalStateException e) {
			// El portapapeles puede estar ocupado por otra aplicaciOn.
			this.logger.warn("No fue posible copiar el texto al portapapeles: " + e.getMessage());
		}
	}

	/**
	 * Nothing is held on behalf of the clipboard, so losing ownership needs no action.
	 */
	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
}
