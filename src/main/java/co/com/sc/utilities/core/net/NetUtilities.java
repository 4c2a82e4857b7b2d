/*
 * Fetches a resource as a byte array and picks the transport from the URL's prefix. The Protocols
 * constants are tried in declaration order, and the first whose prefix matches decides between an
 * HTTP-style fetch through URLConnection and an attribute read through JNDI LDAP. Web fetches go
 * through a Proxy that setupProxy rebuilds from useProxy, proxyUrl and proxyPort on every call, so
 * those settings must be set before downloadResource runs. Failures become
 * GeneralUtilitiesException with a numeric code and the URL as a message argument.
 */
package co.com.sc.utilities.core.net;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;
import co.com.sc.utilities.core.GenericUtilities;
import co.com.sc.utilities.exception.GeneralUtilitiesException;
import co.com.sc.utilities.util.Protocols;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Clase especializada en la descarga de recursos desde la red
 * 
 *
 */
public class NetUtilities extends GenericUtilities {
	
	/**
	 * Chunk size for each read from the web stream; a 10000-byte body needs at least three reads
	 * (4096, 4096, 1808) before read returns -1.
	 */
	private static final int _DEFAULT_BUFFER_SIZE = 4096;
	
	/**
	 * Only setupProxy reads this flag; when it is false the connection is direct whatever proxyUrl
	 * and proxyPort hold.
	 */
	private boolean useProxy = false;
	
	/**
	 * Passed to InetSocketAddress as a host name, not as a full URL.
	 */
	private String proxyUrl;
	
	private Integer proxyPort;
	
	/**
	 * setupProxy recomputes this before every web download, so a value given through setProxy is
	 * replaced at that point.
	 */
	private Proxy proxy;

	/**
	 * Constructor de la clase.
	 * 
	 * @param logger Instancia del logger de la utilidad.
	 */
	public NetUtilities(SCLogger logger) {
		super(logger);
	}
	
	/**
	 * Realiza la descarga del recurso especificado en la url.
	 * 
	 * @param url Protocolo y la ruta donde se encuentra el recurso, es compatible con WEB(de acuerdo con el protocolo definido) y LDAP.
	 * @param downloadAttribute Atributo LDAP que contiene el blob.
	 * @return Retorna un array de bytes con el recurso descargado.
	 */
	public byte[] downloadResource(final String url, final String downloadAttribute) throws SCGenericException {
		
		Protocols[] protocols = Protocols.values();
		
		for (Protocols p : protocols) {
			// Both sides are lower-cased, so matching ignores case, and the loop stops at the
			// first constant that matches. A null url throws NullPointerException here, before any
			// wrapping.
			if (url.toLowerCase().startsWith(p.prefix().toLowerCase())) {
				this.logger.info("Protocol detected: " + p.name());
				try {
					if(p.isWeb()) {
						return this.downloadResourceFromWeb(url);
					}else {
						// Every protocol that is not web goes to the LDAP path, with
						// downloadAttribute naming the attribute to read.
						return this.downloadResourceFromLdap(url, downloadAttribute);
					}
				} catch (IOException e) {
					// IOException and NamingException can only come from the LDAP path, because
					// the web path wraps its own I/O errors; they map to codes 22 and 23.
					String[] customMessages = new String[1];
					customMessages[0] = url;
					throw new GeneralUtilitiesException("22", e, customMessages, this.logger);
				} catch (NamingException e) {
					String[] customMessages = new String[1];
					customMessages[0] = url;
					throw new GeneralUtilitiesException("23", e, customMessages, this.logger);
				} catch(SCGenericException e) {
					// Exceptions that are already SCGenericException are rethrown unchanged so
					// their own code survives; anything else unexpected becomes code 0.
					throw e;
				} catch(Exception e) {
					throw new GeneralUtilitiesException("0", e, null, this.logger);
				}
			} 
		}
		
		// Reached only when no protocol prefix matches the URL; this is reported as code 24.
		String[] customMessages = new String[1];
		customMessages[0] = url;
		throw new GeneralUtilitiesException("24", new Exception("Protocolo no soportado en la url."), customMessages, this.logger);
		
	}
	
	/**
	 * Opens the URL through the proxy chosen by setupProxy and copies the whole body into memory,
	 * so the size of the resource bounds memory use.
	 */
	private byte[] downloadResourceFromWeb(String url) throws SCGenericException {
		
		URL _resource = null;
		
		InputStream resourceStream = null;
			
		try {
			
			this.setupProxy();
			
			this.logger.info("Downloading Resource via web from: " + url);
			
			_resource = new URL(url);
		
			URLConnection urlConnection = _resource.openConnection(this.proxy);
			
			resourceStream = urlConnection.getInputStream();
		
			ByteArrayOutputStream output = new ByteArrayOutputStream();
		
			byte[] buffer = new byte[_DEFAULT_BUFFER_SIZE];
			
			int n = 0;
			
			// read returns -1 only at end of stream; only the n bytes actually read are written,
			// because the rest of the buffer may still hold data from an earlier read.
			while(-1 != (n = resourceStream.read(buffer))) {
				output.write(buffer, 0, n);
			}
			
			byte[] answer = output.toByteArray();
			
			// A zero-length body is treated as an error (code 25) rather than returned as an empty
			// result.
			if(answer == null || answer.length==0) {
				String[] customMessages = new String[1];
				customMessages[0] = url;
				throw new GeneralUtilitiesException("25", new Exception("Couldn't read the stream because it was empty."), customMessages, this.logger);
			}
			
			return answer;
		
		} catch (MalformedURLException e) {
			// MalformedURLException is caught before IOException because it is a subclass; each
			// branch passes the URL plus the proxy settings as four message arguments.
			String[] customMessages = new String[4];
			customMessages[0] = url;
			customMessages[1] = this.useProxy ? "Proxy connection" : "Proxy direct";
			customMessages[2] = this.useProxy ? this.proxyUrl : "Proxy URL not available";
			customMessages[3] = this.useProxy ? String.valueOf(this.proxyPort) : "Proxy port not available";
			throw new GeneralUtilitiesException("40", e, customMessages, this.logger);
		} catch (IOException e) {
			String[] customMessages = new String[4];
			customMessages[0] = url;
			customMessages[1] = this.useProxy ? "Proxy connection" : "Proxy direct";
			customMessages[2] = this.useProxy ? this.proxyUrl : "Proxy URL not available";
			customMessages[3] = this.useProxy ? String.valueOf(this.proxyPort) : "Proxy port not available";
			throw new GeneralUtilitiesException("41", e, customMessages, this.logger);
		} catch (GeneralUtilitiesException e) {
			// Keeps the code 25 raised above from being rewrapped as 42 by the generic catch
			// below.
			throw e;
		} catch (Exception e) {
			String[] customMessages = new String[4];
			customMessages[0] = url;
			customMessages[1] = this.useProxy ? "Proxy connection" : "Proxy direct";
			customMessages[2] = this.useProxy ? this.proxyUrl : "Proxy URL not available";
			customMessages[3] = this.useProxy ? String.valueOf(this.proxyPort) : "Proxy port not available";
			throw new GeneralUtilitiesException("42", e, customMessages, this.logger);
		} finally {
			// Closing is best-effort: an error on close is ignored so it cannot replace the result
			// or the exception already in flight.
			if(resourceStream!=null) {
				try {
					resourceStream.close();
				} catch(Exception e) {
					
				}
			}
		}
	}
	
	/**
	 * Reads one attribute of the LDAP entry named by the URL itself. The full URL becomes the
	 * provider URL, and getAttributes("") refers to that same entry.
	 */
	private byte[] downloadResourceFromLdap(String url, String downloadAttribute) throws NamingException, IOException, GeneralUtilitiesException {
		
		this.logger.info("Downloading Resource via LDAP from: " + url);
		
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		DirContext ctx = new InitialDirContext(env);
		try {
			Attributes attributes = ctx.getAttributes("");
			
			Attribute attribute = attributes.get(downloadAttribute);
			
			// Attribute.get returns the first value, which is cast to byte[], so the attribute
			// must hold binary data.
			byte[] answer = (byte[]) attribute.get();
			
			// An empty value is reported as code 26; the finally block still closes the context
			// and its connection.
			if(answer == null || answer.length==0) {
				throw new GeneralUtilitiesException("26", new Exception("Couldn't read the stream because it was empty: " + url), null, this.logger);
			}
			
			return answer;
		} finally {
			// Cierra el contexto y su conexion con el servidor.
			ctx.close();
		}
		
	}

	/**
	 * Example: with useProxy true, a host set and proxyPort 8080, this builds an HTTP proxy to
	 * that host and port. If either setting is null it falls back to a direct connection. A port
	 * outside 0–65535 makes InetSocketAddress throw IllegalArgumentException, which the web
	 * download reports as code 42.
	 */
	private void setupProxy() {
		if(this.useProxy) {
			this.logger.info("Using Proxy: Proxy port" + this.proxyPort + " - Proxy URL: " + this.proxyUrl);
			if(this.proxyPort == null || this.proxyUrl == null) {			
				this.logger.info("Proxy parameter not specified: Proxy port" + this.proxyPort + " - Proxy URL: " + this.proxyUrl);
				this.proxy = this.getProxyDirect();
			} else {
				SocketAddress addr = new InetSocketAddress(this.proxyUrl, this.proxyPort);
				this.proxy = new Proxy(Proxy.Type.HTTP, addr);
			}
		} else  {
			this.proxy = this.getProxyDirect();
		}		
	}
	
	private Proxy getProxyDirect() {
		return Proxy.NO_PROXY;
	}
	
	/**
	 * 
	 * @return useProxy
	 */
	public boolean isUseProxy() {
		return this.useProxy;
	}

	/**
	 * 
	 * @param useProxy
	 */
	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}

	/**
	 * 
	 * @return proxyUrl
	 */
	public String getProxyUrl() {
		return this.proxyUrl;
	}

	/**
	 * 
	 * @param proxyUrl
	 */
	public void setProxyUrl(String proxyUrl) {
		this.proxyUrl = proxyUrl;
	}

	/**
	 * 
	 * @return proxyPort
	 */
	public Integer getProxyPort() {
		return this.proxyPort;
	}

	/**
	 * 
	 * @param proxyPort
	 */
	public void setProxyPort(Integer proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * 
	 * @return proxy
	 */
	public Proxy getProxy() {
		return this.proxy;
	}

	/**
	 * 
	 * @param proxy
	 */
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
	
}
