package co.com.sc.utilities.core.swing;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.utilities.exception.GeneralUtilitiesException;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Clase especializada en el manejo de elementos tipo ImageIcon
 * 
 *
 */
public class ImageIconUtilities {

	/**
	 * Proporciona un objeto ImageIcon proveniente de los resources generados dentro del proyecto
	 * de un <code>jar</code>.<br>
	 * El path para buscar los recursos es relativo. 
	 * por ejemplo, "images/bogota.png" para el icono que desea adjuntar.
	 * 
	 * @param path Ruta relativa hacia el archivo especificado
	 * @param object Instancia con la que se desea obtener el recurso.
	 * Para el caso de las imagenes la clase que alojara el icono es la logica para crear imagenes.
	 * @param baseURL URL base para la lectura del recurso(util cuando se especifican rutas relativas).
	 * @param logger Instancia del logger
	 * @return ImageIcon creado o <code>null</code> si el recurso no existe.
	 */
	public static ImageIcon createImageIcon(String path, Object object, URL baseURL ,SCLogger logger) throws SCGenericException {
		// Lookup order is baseURL, then the system class loader, then the thread's context class
		// loader, then the class of object. The first hit wins. The class-loader lookups treat
		// path as rooted at the classpath; the last one resolves it relative to the object's
		// package.
		try {
			URL imgURL = baseURL;
			if (imgURL != null) {
				return new ImageIcon(imgURL);
			}

			imgURL = ClassLoader.getSystemResource(path);
			if (imgURL != null) {
				return new ImageIcon(imgURL);
			}

			// A null context class loader or a null object makes a later line throw, which is
			// reported as code "32" with the path.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			imgURL = cl.getResource(path);
			if (imgURL != null) {
				return new ImageIcon(imgURL);
			}

			imgURL = object.getClass().getResource(path);
			if (imgURL == null) {
				// Not finding the resource is not an error: callers receive null and must handle
				// it.
				return null;
			} else {
				return new ImageIcon(imgURL);
			}
		} catch(Exception e) {
			String[] customMessages = new String[1];
			customMessages[0] = path;
			throw new GeneralUtilitiesException("32", e, customMessages, logger);
		}
	}
	
}
