/*
 * Tests NetUtilities.downloadResource against resources the test serves itself: an HTTP server on
 * a free loopback port for plain and proxied requests, a temporary file for file URLs and an
 * in-memory LDAP directory for attribute reads. The HTTP server is rebuilt before each test and
 * stopped after it, and it records every request URI so the proxy test can see what reached it.
 */
package co.com.sc.utilities.core.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.com.sc.exception.core.SCGenericException;
import co.com.sc.logger.core.SCLogger;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetUtilitiesTest {

	private static final byte[] BODY = "cuerpo del recurso".getBytes(StandardCharsets.UTF_8);

	@TempDir
	Path tmp;

	private final NetUtilities net = new NetUtilities(new SCLogger("test"));

	private HttpServer server;

	/**
	 * Filled by the server thread, one URI per request; JUnit 5 creates a new test instance for
	 * each method by default, so the list starts empty in every test.
	 */
	private final List<String> requested = new ArrayList<>();

	private String base;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back into base, and a backlog of 0 leaves
		// the queue size to the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requested.add(exchange.getRequestURI().toString());
			// Only /empty gets no body, so a single server covers both the success case and the
			// empty-body failure.
			byte[] body = exchange.getRequestURI().getPath().equals("/empty") ? new byte[0] : BODY;
			// In HttpServer a length of -1 means no body at all, while 0 would announce a chunked
			// body of any length, so the empty case sends -1.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	@Test
	void httpReturnsTheBodyAndAnEmptyBodyFails() throws Exception {
		// The second argument stays null for HTTP; in the LDAP test it names the attribute to
		// read.
		assertArrayEquals(BODY, net.downloadResource(base + "/recurso", null));
		// An empty body is an error, and its message must name the URL that returned it.
		SCGenericException e = assertThrows(SCGenericException.class, () -> net.downloadResource(base + "/empty", null));
		assertTrue(e.getMessage().contains(base + "/empty"), e.getMessage());
	}

	@Test
	void httpThroughTheProxy() throws Exception {
		net.setUseProxy(true);
		net.setProxyUrl("127.0.0.1");
		net.setProxyPort(server.getAddress().getPort());
		// The .invalid host cannot resolve, so the body can only arrive through the proxy, which
		// is this same server.
		assertArrayEquals(BODY, net.downloadResource("http://no-existe.invalid/recurso", null));
		// A request sent through a proxy carries the absolute URL, so the recorded URI is the full
		// address rather than just /recurso.
		assertEquals(List.of("http://no-existe.invalid/recurso"), requested);
	}

	@Test
	void fileUrl() throws Exception {
		Path file = Files.write(tmp.resolve("a.txt"), BODY);
		assertArrayEquals(BODY, net.downloadResource("file://" + file.toAbsolutePath(), null));
	}

	@Test
	void ldapReturnsTheBinaryAttribute() throws Exception {
		byte[] photo = {(byte) 0xFF, (byte) 0xD8, 0, 1, 2, (byte) 0xFF, (byte) 0xD9};
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// With no schema the directory skips schema checks and accepts the entries exactly as
		// given.
		config.setSchema(null);
		List<String> access = new ArrayList<>();
		// Collects the server's access log messages so the test can see when the client
		// disconnects.
		config.setAccessLogHandler(new Handler() {
			public void publish(LogRecord record) {
				access.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
		// Port 0 again lets the system choose, and getListenPort reads the chosen port back into
		// the URL.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		ldap.add(new Entry("dc=example,dc=com", new Attribute("objectClass", "domain"), new Attribute("dc", "example")));
		ldap.add(new Entry("cn=foto,dc=example,dc=com", new Attribute("objectClass", "person"), new Attribute("cn", "foto"),
				new Attribute("jpegPhoto", photo)));
		ldap.startListening();
		try {
			String url = "ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=foto,dc=example,dc=com";
			// The second argument names the attribute whose binary value must come back byte for
			// byte.
			assertArrayEquals(photo, net.downloadResource(url, "jpegPhoto"));
			// La conexion con el servidor se cierra al terminar la descarga.
			for (int i = 0; i < 50 && access.stream().noneMatch(m -> m.contains("DISCONNECT")); i++) {
				// Waits 100 ms per round for at most 50 rounds, about 5 seconds, because the
				// disconnect can reach the log after downloadResource has returned.
				Thread.sleep(100);
			}
			assertTrue(access.stream().anyMatch(m -> m.contains("DISCONNECT")), access.toString());
		} finally {
			// shutDown(true) in finally closes the listener and its connections even when an
			// assertion fails.
			ldap.shutDown(true);
		}
	}
}
