package co.com.sc.utilities.core.swing;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;

import java.awt.Component;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Clase especializada en el tratamiento de excepciones.
 * 
 *
 */
public class ExceptionUtilities {
	
	/**
	 * Muestra el error indicado en un dialogo modal.
	 * 
	 * @param e Excepción con la información del error
	 * @param logger Instancia del logger de la clase que genera el error
	 * @param icon Icono que aparecera en el dialogo del error, este aplica particularmente en caso de error
	 * @param windowTitle Titulo del dialogo de error
	 * @param owner Ventana dueña del dialogo
	 */
	public static void showErrorMessage(SCGenericException e, SCLogger logger, ImageIcon icon, String windowTitle, Component owner) {
		try {
			// The dialog is owned by the owner itself when it is a window, or else by the window
			// that holds it; a null owner leaves the dialog without one.
			Window window = owner == null || owner instanceof Window ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
			ErrorMessageJDialog errorMessage = new ErrorMessageJDialog(window, windowTitle, e.getMessage(), e.getFullStackTrace(), icon, logger);
			errorMessage.setVisible(true);
		} catch(Exception e1) {
			// This fallback shows only the message, without the stack trace.
			JOptionPane.showMessageDialog(owner, e.getMessage(), windowTitle, JOptionPane.ERROR_MESSAGE, icon);
		}
	}
	
}
