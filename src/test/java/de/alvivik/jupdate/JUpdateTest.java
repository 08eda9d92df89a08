/*
 * JUnit tests that run JUpdate against an embedded HTTP server on the loopback address.
 * serveUpdate fills the shared site map of path to body. The handler serves those bodies or a 404
 * and appends each request URI to requests. RecordingListener turns callbacks into strings, so
 * tests can compare the exact event order, the errors, the server requests and the files left in a
 * fresh temporary application folder. The cases cover an accepted update staged under updateTemp,
 * a declined one, finishUpdate replacing old files, routing through a proxy, and the messages
 * passed to errorOccured.
 */
package de.alvivik.jupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class JUpdateTest {

	/**
	 * Product Demo at version 1.2.3 with path "files". The tests expect the archive to be
	 * requested at ARCHIVE, which matches that path and the format filled with these values, so
	 * changing either breaks the request assertions.
	 */
	private static final String SCRIPT = "<jupdate product=\"Demo\">"
			+ "<latestVersion><major>1</major><minor>2</minor><build>3</build></latestVersion>"
			+ "<updatePreferences><path>files</path>"
			+ "<format>${product_name}-${major}.${minor}.${build}.zip</format></updatePreferences>"
			+ "</jupdate>";

	private static final String ARCHIVE = "/files/Demo-1.2.3.zip";

	/** a folder's entry before the file in it, as zip -r writes them */
	private static final String[] UPDATE_FILES = new String[] { "lib/", "",
			"lib/version.txt", "1.2.3", "readme.txt", "new readme" };

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	private HttpServer server;

	/**
	 * Shared between the test thread and the server's handler; serveUpdate clears it before each
	 * new setup.
	 */
	private Map site = new HashMap();

	/**
	 * Never cleared, so it keeps growing over several checks in one test; assertions on it come
	 * before any second check.
	 */
	private List requests = new ArrayList();

	private File updateDirectory;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port, and scriptURL and the proxy test read the
		// real port back from getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress
				.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The whole request URI is stored rather than just the path, so a request arriving
				// as a proxy shows its absolute URL.
				requests.add(exchange.getRequestURI().toString());
				byte[] body = (byte[]) site.get(exchange.getRequestURI()
						.getPath());
				// The lookup uses only the path, so proxied absolute URIs still find their body; a
				// length of -1 sends a 404 with no body.
				exchange.sendResponseHeaders(body == null ? 404 : 200,
						body == null ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				if (body != null) {
					out.write(body);
				}
				out.close();
			}
		});
		server.start();
		// A fresh "app" folder per test, so the listing assertions see only what this test's
		// checks wrote.
		updateDirectory = temporaryFolder.newFolder("app");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void acceptedUpdateIsStaged() throws IOException {
		byte[] archive = serveUpdate(SCRIPT, zip(UPDATE_FILES));

		RecordingListener listener = check(true, updateDirectory);

		assertEquals(new ArrayList(), listener.errors);
		assertEquals(Arrays.asList(new String[] { "/update.xml", ARCHIVE }),
				requests);
		assertEquals("1.2.3", read(new File(updateDirectory,
				"updateTemp/lib/version.txt")));
		assertEquals("new readme", read(new File(updateDirectory,
				"updateTemp/readme.txt")));
		// The archive is small enough for exactly one download progress event. The installed
		// counts restart for each entry, 5 for "1.2.3" and then 10 for "new readme" rather than a
		// running 15, and the folder entry "lib/" has no installed event.
		assertEquals(Arrays.asList(new String[] {
				"startDownloadingUpdateScript",
				"startDownloadUpdate " + archive.length,
				"downloaded " + archive.length, "startInstallingUpdate 3",
				"startNextEntry lib/", "startNextEntry lib/version.txt",
				"installed 5", "startNextEntry readme.txt", "installed 10",
				"installFinished" }), listener.events);

		// A second update into the same folder, where updateTemp already exists. Here a file whose
		// parent folder has no entry of its own comes first, and a folder entry comes last; both
		// must still be staged.
		serveUpdate(SCRIPT, zip(new String[] { "docs/guide.txt", "guide",
				"src/main/", "" }));
		assertEquals(new ArrayList(), check(true, updateDirectory).errors);
		assertEquals("guide", read(new File(updateDirectory,
				"updateTemp/docs/guide.txt")));
		assertTrue(new File(updateDirectory, "updateTemp/src/main").isDirectory());
	}

	@Test
	public void declinedUpdateIsNotDownloaded() throws IOException {
		serveUpdate(SCRIPT, zip(UPDATE_FILES));

		RecordingListener listener = check(false, updateDirectory);

		ApplicationVersionInformation version = listener.version;
		assertEquals("1", version.getInformation(ApplicationVersionInformation.MAJOR));
		assertEquals("2", version.getInformation(ApplicationVersionInformation.MINOR));
		assertEquals("3", version.getInformation(ApplicationVersionInformation.BUILD));
		assertEquals(3, version.getKeySet().size());
		assertEquals(Arrays.asList(new String[] { "/update.xml" }), requests);
		// Declining must leave the folder empty, so not even updateTemp is created.
		assertArrayEquals(new String[0], updateDirectory.list());
	}

	@Test
	public void finishUpdateReplacesOldFiles() throws IOException {
		// Files of an installed 1.0.0 that finishUpdate must overwrite with the staged ones.
		new File(updateDirectory, "lib").mkdir();
		write(new File(updateDirectory, "lib/version.txt"), "1.0.0");
		write(new File(updateDirectory, "readme.txt"), "old readme");
		serveUpdate(SCRIPT, zip(UPDATE_FILES));
		check(true, updateDirectory);

		JUpdate.finishUpdate();

		assertEquals("1.2.3", read(new File(updateDirectory, "lib/version.txt")));
		assertEquals("new readme", read(new File(updateDirectory, "readme.txt")));
		assertFalse(new File(updateDirectory, "updateTemp").exists());
	}

	@Test
	public void updateGoesThroughProxy() throws IOException {
		serveUpdate(SCRIPT, zip(UPDATE_FILES));
		// These JVM-wide properties are saved so the finally block can restore them for the tests
		// that follow.
		String host = System.getProperty("http.proxyHost");
		String port = System.getProperty("http.proxyPort");
		String proxySet = System.getProperty("proxySet");
		try {
			ProxySettings proxySettings = new ProxySettings(true, "localhost",
					String.valueOf(server.getAddress().getPort()));
			RecordingListener listener = new RecordingListener(true);
			JUpdate.checkForUpdate(new URL("http://updates.example/update.xml"),
					"Demo", proxySettings, updateDirectory, listener);

			assertEquals(new ArrayList(), listener.errors);
			assertEquals(Arrays.asList(new String[] {
					"http://updates.example/update.xml",
					"http://updates.example" + ARCHIVE }), requests);
			assertEquals("new readme", read(new File(updateDirectory,
					"updateTemp/readme.txt")));

			// Turning the proxy off is expected to remove both http.proxyHost and http.proxyPort.
			proxySettings.setProxyEnabled(false);
			assertNull(System.getProperty("http.proxyHost"));
			assertNull(System.getProperty("http.proxyPort"));
		} finally {
			restore("http.proxyHost", host);
			restore("http.proxyPort", port);
			restore("proxySet", proxySet);
		}
	}

	@Test
	public void failuresReachErrorOccured() throws IOException {
		// Only the product attribute holds "Demo", since the format uses ${product_name}, so
		// replaceFirst changes just the product name.
		String otherProduct = SCRIPT.replaceFirst("Demo", "Other");
		assertFailure(otherProduct, zip(new String[0]), updateDirectory,
				"updateScript is not valid: product name(Other) doesn't equal the given product name(Demo)");

		// replaceAll renames both the opening and closing root tags, which keeps the XML well
		// formed while changing the main node's name.
		String otherRoot = SCRIPT.replaceAll("jupdate", "update");
		assertFailure(otherRoot, zip(new String[0]), updateDirectory,
				"updateScript is not valid: main node doesn't equal to \"jupdate\"");

		String noVersion = SCRIPT.replaceAll("latestVersion", "version");
		assertFailure(noVersion, zip(new String[0]), updateDirectory,
				"updateScript is not valid: doesnt contain version informations");

		// An entry name that climbs out with ".." must be refused with its name in the message.
		assertFailure(SCRIPT, zip(new String[] { "../escape.txt", "out" }),
				updateDirectory, "invalid entry name(../escape.txt)");

		// Checking into a folder that does not exist must report the absolute path of the
		// updateTemp folder it could not create.
		File missing = new File(temporaryFolder.getRoot(), "missing");
		assertFailure(SCRIPT, zip(UPDATE_FILES),
				missing, "could not create directory("
						+ new File(missing, "updateTemp").getAbsolutePath() + ")");

		// With no script mapped the server answers 404, and the expected message is then just the
		// script URL's text.
		assertFailure(null, zip(new String[0]), updateDirectory, scriptURL()
				.toString());
	}

	/**
	 * Expects exactly one error and no installFinished. The listing always checks updateDirectory,
	 * even when the check ran against another folder, and it allows an updateTemp left there by
	 * earlier cases.
	 */
	private void assertFailure(String script, byte[] archive,
			File directory, String message) throws IOException {
		serveUpdate(script, archive);
		RecordingListener listener = check(true, directory);

		assertEquals(Arrays.asList(new String[] { message }), listener.errors);
		assertFalse(listener.events.contains("installFinished"));
		String[] names = updateDirectory.list();
		for (int i = 0; i < names.length; i++) {
			assertEquals("updateTemp", names[i]);
		}
	}

	private byte[] serveUpdate(String script, byte[] archive) {
		// Clearing removes the previous case's script, so a null script leaves /update.xml
		// unmapped and it gets a 404.
		site.clear();
		if (script != null) {
			site.put("/update.xml", script.getBytes());
		}
		site.put(ARCHIVE, archive);
		return archive;
	}

	private RecordingListener check(boolean accept, File directory)
			throws IOException {
		RecordingListener listener = new RecordingListener(accept);
		// Every local check runs with the proxy disabled and the product name "Demo".
		JUpdate.checkForUpdate(scriptURL(), "Demo", new ProxySettings(false,
				null, null), directory, listener);
		return listener;
	}

	private URL scriptURL() throws IOException {
		return new URL("http://localhost:" + server.getAddress().getPort()
				+ "/update.xml");
	}

	/** entries as name, content pairs; a name ending in / is a folder */
	private static byte[] zip(String[] entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// Steps through the array in pairs, so it must have an even length. Folder entries are
		// written with empty content.
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(entries[i + 1].getBytes());
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static String read(File file) throws IOException {
		// Reads with the platform default charset, matching the getBytes calls used to serve and
		// write the content.
		return new String(Files.readAllBytes(file.toPath()));
	}

	private static void write(File file, String content) throws IOException {
		Files.write(file.toPath(), content.getBytes());
	}

	private static void restore(String key, String value) {
		// A property that was unset before the test is cleared again rather than left at a test
		// value.
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	/**
	 * Records each callback as a string, keeping only the name and count. It drops kbps, entry
	 * size and the folder flag, so the expected event lists do not depend on timing.
	 */
	private static class RecordingListener implements UpdateListener {
		private boolean accept;

		private ApplicationVersionInformation version;

		private List events = new ArrayList();

		private List errors = new ArrayList();

		RecordingListener(boolean accept) {
			this.accept = accept;
		}

		public void startDownloadingUpdateScript() {
			events.add("startDownloadingUpdateScript");
		}

		public boolean checkVersion(
				ApplicationVersionInformation applicationVersionInformation) {
			// Keeps the offered version for later assertions; the answer is fixed at construction.
			version = applicationVersionInformation;
			return accept;
		}

		public void startDownloadUpdate(int contentLength) {
			events.add("startDownloadUpdate " + contentLength);
		}

		public void currentlyDownloadedBytes(long downloadedBytes, double kbps) {
			events.add("downloaded " + downloadedBytes);
		}

		public void startInstallingUpdate(int numberOfEntries) {
			events.add("startInstallingUpdate " + numberOfEntries);
		}

		public void startNextEntry(String entryName, long entrySize,
				boolean isDirectory) {
			events.add("startNextEntry " + entryName);
		}

		public void currentlyInstalledBytes(int installedBytes, double kbps) {
			events.add("installed " + installedBytes);
		}

		public void installFinished() {
			events.add("installFinished");
		}

		public void errorOccured(String message) {
			errors.add(message);
		}
	}
}
