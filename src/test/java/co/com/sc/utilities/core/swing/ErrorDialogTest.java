/*
 * Drives the Swing error dialog from a second thread and inspects it from the test thread:
 * showErrorMessage starts on a daemon thread, the test waits until the dialog is showing, walks
 * the component tree to check tabs, labels and text, and clicks buttons on the event dispatch
 * thread. It also checks the dialog's owner frame and that images are found by their classpath
 * path.
 */
package co.com.sc.utilities.core.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.utilities.core.net.NetUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Necesita una pantalla: el comando de pruebas del README la da con Xvfb.
 */
class ErrorDialogTest {

	private final SCLogger logger = new SCLogger("test");

	/**
	 * Depth-first walk that adds every component of the type to found, nested ones included, and
	 * returns that same list; a matching container is searched inside as well.
	 */
	private static <T> List<T> find(Container container, Class<T> type, List<T> found) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				find((Container) component, type, found);
			}
		}
		return found;
	}

	/**
	 * Returns the first button whose text equals the label exactly; orElseThrow raises
	 * NoSuchElementException when none matches.
	 */
	private static AbstractButton button(Container container, String text) {
		return find(container, AbstractButton.class, new ArrayList<>()).stream()
				.filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
	}

	private static ErrorMessageJDialog waitForDialog() throws InterruptedException {
		// Polls all windows every 50 ms for at most 200 rounds, about 10 seconds, until an
		// ErrorMessageJDialog is showing.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof ErrorMessageJDialog && window.isShowing()) {
					return (ErrorMessageJDialog) window;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("ErrorMessageJDialog no se mostrO");
	}

	@Test
	void errorDialogShowsMessageAndDetailCopiesTheDetailAndCloses() throws Exception {
		// A gopher URL produces a real SCGenericException, with message and full stack trace, for
		// the dialog to show.
		SCGenericException error = assertThrows(SCGenericException.class,
				() -> new NetUtilities(logger).downloadResource("gopher://host/x", null));
		// showErrorMessage stays blocked until the dialog is closed, as the join below shows, so
		// it runs off the test thread; a daemon thread cannot keep the JVM alive if it gets stuck.
		Thread caller = new Thread(() -> ExceptionUtilities.showErrorMessage(error, logger, null, "Error", null));
		caller.setDaemon(true);
		caller.start();
		ErrorMessageJDialog dialog = waitForDialog();

		JTabbedPane tabs = find(dialog, JTabbedPane.class, new ArrayList<>()).get(0);
		assertEquals("Error", tabs.getTitleAt(0));
		assertEquals("Detalle", tabs.getTitleAt(1));
		// The first tab must show the message in a label, the second the full stack trace in a
		// text area.
		assertEquals(error.getMessage(), find((Container) tabs.getComponentAt(0), JLabel.class, new ArrayList<>()).get(0).getText());
		assertEquals(error.getFullStackTrace(), find((Container) tabs.getComponentAt(1), JTextArea.class, new ArrayList<>()).get(0).getText());

		// invokeAndWait runs the click on the event dispatch thread and returns only after it has
		// finished, before the next assertion.
		SwingUtilities.invokeAndWait(button(dialog, "Copiar")::doClick);
		// Copiar must put exactly the full stack trace on the system clipboard.
		assertEquals(error.getFullStackTrace(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

		SwingUtilities.invokeAndWait(button(dialog, "Aceptar")::doClick);
		// Aceptar must release the caller within 5 seconds and dispose the dialog, which makes it
		// no longer displayable.
		caller.join(5000);
		assertFalse(caller.isAlive());
		assertFalse(dialog.isDisplayable());
	}

	@Test
	void aFrameCanOwnTheErrorDialog() throws Exception {
		SCGenericException error = new SCGenericException("[0] error", null);
		JFrame frame = new JFrame();
		// The last argument is the owner window, so passing the frame must make it the dialog's
		// owner.
		Thread caller = new Thread(() -> ExceptionUtilities.showErrorMessage(error, logger, null, "Error", frame));
		caller.setDaemon(true);
		caller.start();
		ErrorMessageJDialog dialog = waitForDialog();
		assertEquals(frame, dialog.getOwner());
		SwingUtilities.invokeAndWait(button(dialog, "Aceptar")::doClick);
		frame.dispose();
	}

	@Test
	void imageIconIsFoundByItsClasspathPathOrIsNull() throws Exception {
		// The icon is looked up by its classpath path, and a missing image gives null rather than
		// an exception.
		assertNotNull(ImageIconUtilities.createImageIcon("co/com/sc/utilities/core/swing/images/copy.png", this, null, logger));
		assertNull(ImageIconUtilities.createImageIcon("images/no-existe.png", this, null, logger));
	}
}
