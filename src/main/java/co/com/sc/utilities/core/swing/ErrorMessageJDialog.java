package co.com.sc.utilities.core.swing;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.utilities.exception.GeneralUtilitiesException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

/**
 * Este dialogo esta diseñado para ser usado desde la clase <code>ExceptionUtilities</code> y permite mostrar
 * en la interfaz de usuario la información completa de la <code>SCGenericException</code>
 * 
 *
 */
public class ErrorMessageJDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	
	private static final int _SETUP_WIDTH = 500;
	
	private static final int _SETUP_HEIGHT = 190;
	
	private static final String _SETUP_IMAGEICON_MAIN_DIALOG_ERROR = "images/dialog_error.png";
	
	private static final String _SETUP_IMAGEICON_MAIN_DIALOG_DETAIL = "images/dialog_error_detail.png";
	
	private static final String _SETUP_IMAGEICON_ACCEPT_BUTTON = "images/accept.png";
	
	private static final String _SETUP_IMAGEICON_COPY_BUTTON = "images/copy.png";
	
	private static final String _SETUP_IMAGEICON_MAIN_DIALOG_WINDOW = "images/iconLock.png";
	
	private static final String _SETUP_TABTITLE_MAIN_DIALOG_ERROR = "Error";
	
	private static final String _SETUP_TABTITLE_MAIN_DIALOG_ERROR_DETAIL = "Detalle";
	
	private static final String _SETUP_BUTTON_LABEL_MAIN = "Aceptar";
	
	private static final String _SETUP_BUTTON_LABEL_COPY = "Copiar";
	
	private static final String _SETUP_TOOLTIP_MAIN_DIALOG_ERROR = "Mensaje principal del error.";
	
	private static final String _SETUP_TOOLTIP_MAIN_DIALOG_ERROR_DETAIL = "EspecificaciOn detallada y traza completa del error.";
	
	private SCLogger logger;
	
	private String errorMessage;
	
	private String errorMessageDetail;
	
	private ImageIcon icon;
	
	private JTabbedPane tabbedPane;
	
	private ImageIcon mainDialogIcon;
	
	private JPanel mainErrorJPanel;
	
	private JPanel mainErrorDetailJPanel;
	
	private JPanel mainActionJPanel;
	
	private JButton buttonMainOk;
	
	private JButton buttonCopy;
	
	private JTextArea errorDetailTextArea;

	/**
	 * Constructor de la clase
	 * @param owner La ventana dueña de este dialogo.
	 * @param dialogTitle El titulo de este dialogo.
	 * @param errorMessage El mensaje de error, este es el que se muestra en la pestaña principal de error.
	 * @param errorMessageDetail El mensaje de detalle de error.
	 * @param icon El icono que se asociará al error y que se presentará como parte de la ventana.
	 * @param logger Instancia del logger donde se registrarán los movimientos generados por esta utilidad.
	 * @throws SCGenericException 
	 */
	public ErrorMessageJDialog(Window owner, String dialogTitle, String errorMessage,  String errorMessageDetail, ImageIcon icon, SCLogger logger) throws SCGenericException {
		// The dialog is modal, so setVisible(true) blocks the caller until the dialog is disposed.
		super(owner, dialogTitle, ModalityType.APPLICATION_MODAL);
		try {
			this.errorMessage = errorMessage;
			this.errorMessageDetail = errorMessageDetail;
			this.icon = icon;
			this.logger = logger;
			// The fields must be set before jbInit, because the panel builders read errorMessage
			// and errorMessageDetail.
			this.jbInit();
		} catch(SCGenericException e) {
			throw e;
		} catch(Exception e) {
			throw new GeneralUtilitiesException("33", e, null, this.logger);
		}
	}
	
	private void jbInit() throws SCGenericException {
		
		try {
			
			//Creación de instancias necesarias.
			this.tabbedPane = new JTabbedPane();
			this.mainActionJPanel = new JPanel();
			
			//Asigna iconos para los elementos.
			ImageIcon imageIconError = ImageIconUtilities.createImageIcon(_SETUP_IMAGEICON_MAIN_DIALOG_ERROR, this, ErrorMessageJDialog.class.getResource(_SETUP_IMAGEICON_MAIN_DIALOG_ERROR), this.logger);
			ImageIcon imageIconDetail = ImageIconUtilities.createImageIcon(_SETUP_IMAGEICON_MAIN_DIALOG_DETAIL, this, ErrorMessageJDialog.class.getResource(_SETUP_IMAGEICON_MAIN_DIALOG_DETAIL), this.logger);
			ImageIcon imageIconAccept = ImageIconUtilities.createImageIcon(_SETUP_IMAGEICON_ACCEPT_BUTTON, this, ErrorMessageJDialog.class.getResource(_SETUP_IMAGEICON_ACCEPT_BUTTON), this.logger);
			ImageIcon imageIconCopy = ImageIconUtilities.createImageIcon(_SETUP_IMAGEICON_COPY_BUTTON, this, ErrorMessageJDialog.class.getResource(_SETUP_IMAGEICON_COPY_BUTTON), this.logger);
			this.mainDialogIcon = ImageIconUtilities.createImageIcon(_SETUP_IMAGEICON_MAIN_DIALOG_WINDOW, this, ErrorMessageJDialog.class.getResource(_SETUP_IMAGEICON_MAIN_DIALOG_WINDOW), this.logger);
			
			this.buttonMainOk = new JButton(_SETUP_BUTTON_LABEL_MAIN);
			this.buttonCopy = new JButton(_SETUP_BUTTON_LABEL_COPY);
			
			//Creamos el espacio donde estará la imagen y le damos algo de padding.
			JLabel iconLabel = new JLabel();
			// The caller's icon may be null, which leaves the label empty but still padded.
			iconLabel.setIcon(this.icon);
			Border paddingBorder = BorderFactory.createEmptyBorder(10,10,10,10);
			iconLabel.setBorder(paddingBorder);
			
			this.setLayout(new BorderLayout());		//Asignamos el tipo de layout al dialogo.
			this.setSize(new Dimension(_SETUP_WIDTH, _SETUP_HEIGHT)); //Asignamos el tamaño inicial del dialogo.
			this.setResizable(true); //Asignamos el dialogo como redimencionable.
			// Centering on screen uses the current size, so this must follow setSize.
			this.setLocationRelativeTo(null); //Asignamos la localización del dialogo.
			// If the window icon resource is not found, createImageIcon returns null and this line
			// throws, which is reported as code "34".
			this.setIconImage(this.mainDialogIcon.getImage()); //Asignamos el icono principal del dialogo.
			this.setDefaultCloseOperation(DISPOSE_ON_CLOSE); //Cerrar la ventana libera el dialogo.
			
			this.buttonMainOk.setIcon(imageIconAccept); //Asigna el icono al boton.
			this.buttonCopy.setIcon(imageIconCopy); //Asigna el icono al boton.
			
			// Both buttons share this dialog as listener, and actionPerformed dispatches on the
			// event source.
			this.buttonMainOk.addActionListener(this);
			this.buttonCopy.addActionListener(this);
			
			//Configura el panel de errores.
			this.setUpErrorPanel();
			this.setUpErrorDetailPanel();
			
			//Agregamos los paneles al TabbedPane.
			this.tabbedPane.addTab(_SETUP_TABTITLE_MAIN_DIALOG_ERROR, imageIconError, this.mainErrorJPanel,  _SETUP_TOOLTIP_MAIN_DIALOG_ERROR);
			this.tabbedPane.addTab(_SETUP_TABTITLE_MAIN_DIALOG_ERROR_DETAIL, imageIconDetail, this.mainErrorDetailJPanel, _SETUP_TOOLTIP_MAIN_DIALOG_ERROR_DETAIL);
			
			//Asignamos los componenetes añadidos al panel de acciones del dialogo.
			this.mainActionJPanel.add(this.buttonMainOk);
			this.mainActionJPanel.add(this.buttonCopy);
			
			//Asignamos los componentes creados al dialogo principal.
			this.add(this.tabbedPane, BorderLayout.CENTER);
			this.add(iconLabel, BorderLayout.WEST);
			this.add(this.mainActionJPanel, BorderLayout.SOUTH);
			
		} catch(SCGenericException e) {
			throw e;
		} catch(Exception e) {
			throw new GeneralUtilitiesException("34", e, null, this.logger);
		}
		
	}
	
	private void setUpErrorDetailPanel() throws SCGenericException {
		
		try {
			this.mainErrorDetailJPanel = new JPanel(new BorderLayout());
			
			this.errorDetailTextArea = new JTextArea();
			// The detail text area is read-only but still selectable, and the Copy button takes
			// its text.
			this.errorDetailTextArea.setText(this.errorMessageDetail);
			this.errorDetailTextArea.setEditable(false);
			
			JScrollPane scrollingArea = new JScrollPane(this.errorDetailTextArea);
			
			this.mainErrorDetailJPanel.add(scrollingArea, BorderLayout.CENTER);
		} catch(Exception e) {
			throw new GeneralUtilitiesException("35", e, null, this.logger);
		}
	}
	
	private void setUpErrorPanel() throws SCGenericException {
		
		try {
			this.mainErrorJPanel = new JPanel(new BorderLayout());
			
			JLabel errorLabel = new JLabel();
			// JLabel renders text starting with "<html>" as HTML, and otherwise as a single line
			// that the scroll pane lets the user pan.
			errorLabel.setText(this.errorMessage);
			
			JScrollPane scrollingArea = new JScrollPane(errorLabel);
			
			this.mainErrorJPanel.add(scrollingArea, BorderLayout.CENTER);
		} catch(Exception e) {
			throw new GeneralUtilitiesException("36", e, null, this.logger);
		}
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		// The source matches at most one button, so at most one handler runs.
		if(e.getSource() == this.buttonMainOk) {
			this.buttonMainOkActionPerformed(e);
		}
		
		if(e.getSource() == this.buttonCopy) {
			this.buttonCopyActionPerformed(e);
		}
		
	}

	private void buttonCopyActionPerformed(ActionEvent e) {
		TextTransfer textTransfer = new TextTransfer(this.logger);
		// Only the detail text goes to the clipboard, not the main message.
		textTransfer.setClipboardContents(this.errorDetailTextArea.getText());
	}

	private void buttonMainOkActionPerformed(ActionEvent e) {
		// Disposing releases the modal block in the caller of setVisible.
		this.dispose();
	}
	
}
