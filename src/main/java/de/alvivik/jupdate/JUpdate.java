/*
 * Runs a one-shot update. It fetches an XML update script, reads the latest version and the
 * download preferences from it, and asks the listener whether to proceed. If so, it downloads a
 * zip whose URL is built from the script's path and file-name format, and unpacks it into a
 * staging directory under the update directory. finishUpdate later moves the staged files into the
 * update directory itself, using the instance that the last checkForUpdate call stored in a static
 * field, so it must run after checkForUpdate in the same JVM. Most failures are reported through
 * errorOccured and end the run.
 */
package de.alvivik.jupdate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JUpdate {

	/**
	 * Set by every checkForUpdate call, even when the listener is null, and read by finishUpdate
	 * to find the update directory.
	 */
	private static JUpdate INSTANCE;

	/**
	 * Name of the staging directory inside the update directory; installUpdate extracts into it
	 * and finishUpdate empties and removes it.
	 */
	private static final String TEMP_DIR = "updateTemp";

	private URL updateScriptURL;

	private String productName;

	private ProxySettings proxySettings;

	private UpdateListener updateListener;

	/**
	 * Root that receives the update: the staging directory is created inside it, and finishUpdate
	 * moves the staged files into it.
	 */
	private File updateDirectory;

	private JUpdate(URL updateScriptURL, String productName,
			ProxySettings proxySettings, File updateDirectory) {
		setUpdateScriptURL(updateScriptURL);
		setProductName(productName);
		setProxySettings(proxySettings);
		setUpdateDirectory(updateDirectory);
	}

	/**
	 * Listener callbacks arrive in this order: startDownloadingUpdateScript, checkVersion,
	 * startDownloadUpdate, currentlyDownloadedBytes, then startInstallingUpdate with
	 * startNextEntry and currentlyInstalledBytes for each entry, and finally installFinished;
	 * errorOccured can end the run at most stages.
	 */
	public static void checkForUpdate(URL updateScriptURL, String productName,
			ProxySettings proxySettings, File updateDirectory,
			UpdateListener updateListener) {
		// The instance is replaced before the listener check, so a later finishUpdate uses these
		// settings even when this call stops right away.
		INSTANCE = new JUpdate(updateScriptURL, productName, proxySettings,
				updateDirectory);

		if (updateListener == null) {
			System.err.println("UpdateListener is null");
			return;
		} else {
			INSTANCE.setUpdateListener(updateListener);
		}

		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;

		try {
			urlConnection = (HttpURLConnection) INSTANCE.getUpdateScriptURL()
					.openConnection();

			inputStream = urlConnection.getInputStream();
		} catch (IOException e) {
			updateListener.errorOccured(e.getMessage());
			return;
		} catch (Exception e) {
			updateListener.errorOccured(e.getMessage());
			return;
		}
		// Called only after the connection and its stream have opened, so the listener sees no
		// start event when the script URL cannot be reached.
		updateListener.startDownloadingUpdateScript();

		Document document = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// the update script comes from the network: no external entities
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			factory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(inputStream);

			inputStream.close();
		} catch (ParserConfigurationException e) {
			urlConnection.disconnect();
			updateListener.errorOccured(e.getMessage());
			return;
		} catch (SAXException e) {
			urlConnection.disconnect();
			updateListener.errorOccured(e.getMessage());
			return;
		} catch (IOException e) {
			urlConnection.disconnect();
			updateListener.errorOccured(e.getMessage());
			return;
		}
		urlConnection.disconnect();
		urlConnection = null;

		// A null map means parseUpdateScript already reported a wrong root or product name. An
		// empty map means latestVersion or updatePreferences was missing, and that is reported
		// just below as missing version information.
		AbstractMap map = INSTANCE.parseUpdateScript(document);

		if (map == null) { return; }

		ApplicationVersionInformation applicationVersionInformation = (ApplicationVersionInformation) map
				.get("applicationVersionInformation");
		if (applicationVersionInformation == null) {

			updateListener
					.errorOccured("updateScript is not valid: doesnt contain version informations");
			return;
		}

		// The listener decides whether the offered version is wanted; returning false ends the run
		// quietly with nothing downloaded.
		if (!updateListener.checkVersion(applicationVersionInformation)) {
			return;
		}
		if (map.get("format") == null) {
			updateListener
					.errorOccured("updateScript is not valid: doesnt contain a format");
			return;
		}

		// Example: format "${product_name}-${major}.zip", product "app" and major "1" give
		// "app-1.zip".
		String fileName = INSTANCE.parseDownloadableFileName(
				applicationVersionInformation, (String) map.get("format"));

		int contentLength = -1;
		try {
			String urlString = updateScriptURL.toExternalForm();

			// The download sits beside the script: for a script at .../dir/update.xml, path files
			// and name app-1.zip, the URL becomes .../dir/files/app-1.zip.
			URL url = new URL(new StringBuffer(urlString.substring(0, urlString
					.lastIndexOf("/"))).append("/")
					.append((String) map.get("path")).append("/").append(
							fileName).toString());

			urlConnection = (HttpURLConnection) url.openConnection();
		} catch (MalformedURLException e) {
			updateListener.errorOccured(e.getMessage());
			return;
		} catch (IOException e) {
			updateListener.errorOccured(e.getMessage());
			return;
		}
		// getContentLength gives -1 when the server sends no length, and the listener receives
		// that value unchanged.
		contentLength = urlConnection.getContentLength();

		INSTANCE.getUpdateListener().startDownloadUpdate(contentLength);

		BufferedInputStream bufferedInputStream = null;
		try {
			inputStream = urlConnection.getInputStream();

			if (inputStream != null) {
				bufferedInputStream = new BufferedInputStream(inputStream,
						1024);
			}
		} catch (IOException e) {
			updateListener
					.errorOccured(new StringBuffer(
							"IOException while opening an inputStream to url=")
							.append(urlConnection.getURL()).toString());
			return;
		}
		if (bufferedInputStream == null) {
			updateListener
					.errorOccured(new StringBuffer(
							"Error while opening an bufferedInputStream to url=")
							.append(urlConnection.getURL()).toString());
			return;
		}

		File tempFile = null;
		FileOutputStream fileOutputStream = null;
		try {
			// The zip goes to a temporary file that deleteOnExit removes when the JVM ends, so
			// only the extracted copy in the staging directory outlasts the process.
			tempFile = File.createTempFile("jupdate", null);

			tempFile.deleteOnExit();

			fileOutputStream = new FileOutputStream(tempFile);

		} catch (FileNotFoundException e) {
			updateListener.errorOccured(e.getMessage());
			return;
		} catch (IOException e) {
			updateListener.errorOccured(e.getMessage());
			return;
		}
		boolean downloaded = INSTANCE.downloadFile(inputStream,
				fileOutputStream);
		try {
			bufferedInputStream.close();
			fileOutputStream.close();
		} catch (IOException e) {
			if (!downloaded) {
				updateListener.errorOccured(e.getMessage());
			}
		}

		urlConnection.disconnect();

		// Only a complete download is opened as a zip; a failed download was already reported by
		// downloadFile.
		if (downloaded) {
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(tempFile);
			} catch (IOException e) {
				updateListener.errorOccured(e.getMessage());
				return;
			}
			// installUpdate closes the zip itself on success; when it returns false the zip is
			// still open and is closed here.
			if (zipFile != null && INSTANCE.installUpdate(zipFile)) {
				updateListener.installFinished();
			} else {
				try {
					zipFile.close();
				} catch (IOException e) {
					// the install's own failure was reported already
				}
			}
		}
	}

	/**
	 * Moves everything staged in updateTemp into the update directory and then deletes updateTemp.
	 * It does nothing if no checkForUpdate ran in this JVM or nothing was staged. A file or
	 * directory that cannot be created or removed aborts with an IOException, which can leave some
	 * files moved and others still staged.
	 */
	public static void finishUpdate() throws IOException {

		if (INSTANCE != null) {

			File tempDir = new File(INSTANCE.getUpdateDirectory(), TEMP_DIR);
			if (tempDir.exists()) {

				INSTANCE.copyContent(tempDir.listFiles(), INSTANCE
						.getUpdateDirectory());

				// Reaching this point means copyContent deleted every child, which the delete
				// needs, since a non-empty directory cannot be deleted.
				if (!tempDir.delete()) {
					throw new IOException(new StringBuffer(
							"Could not delete = ").append(
							tempDir.getAbsolutePath()).toString());
				}
			}
		}
	}

	/**
	 * Recursively moves each entry by copying it under newLocation and then deleting the source. A
	 * directory's children are moved before the directory itself is deleted, so it is empty by
	 * then. Existing target files are overwritten and existing target directories are reused.
	 */
	private void copyContent(File[] files, File newLocation) throws IOException {

		for (int i = 0; i < files.length; i++) {

			File file = files[i];

			File newFile = new File(newLocation, file.getName());
			if (file.isDirectory()) {
				if (!newFile.exists() && !newFile.mkdir()) {

					throw new IOException(new StringBuffer(
							"Could not create dir = ").append(
							newFile.getAbsolutePath()).toString());
				}
				File[] childFiles = file.listFiles();
				if (childFiles != null && childFiles.length > 0) {
					copyContent(childFiles, newFile);
				}
			} else {
				copyFile(file, newFile);
			}
			if (!file.delete()) {

				throw new IOException(new StringBuffer("Could not delete = ")
						.append(file.getAbsolutePath()).toString());
			}
		}
	}

	/**
	 * Streams src into dest in 1 KB chunks and truncates any existing dest; a null argument makes
	 * it a no-op.
	 */
	private void copyFile(File src, File dest) throws IOException {
		int bufSize = 1024;
		if (src != null && dest != null) {

			byte[] buffer = new byte[bufSize];

			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(src);
				out = new FileOutputStream(dest);

				for (;;) {

					int read = in.read(buffer);

					if (read == -1) {
						break;
					}
					out.write(buffer, 0, read);
				}

			} finally {
				// out is closed in a nested finally, so it is closed even when closing in throws;
				// if in never opened, out was never opened either.
				if (in != null) {
					try {
						in.close();
					} finally {
						if (out != null) {
							out.close();
						}
					}
				}
			}
		}
	}

	/**
	 * Extracts every zip entry under the staging directory, reporting the entry count first and
	 * then each entry with its byte progress. A failure is reported and returns false at once,
	 * leaving entries already extracted in place and the zip open for the caller. On success the
	 * zip is closed here and true is returned even if that close fails.
	 */
	private boolean installUpdate(ZipFile zipFile) {
		getUpdateListener().startInstallingUpdate(zipFile.size());

		File tempDir = new File(getUpdateDirectory(), TEMP_DIR);
		if (!tempDir.exists() && !tempDir.mkdir()) {
			updateListener.errorOccured(new StringBuffer(
					"could not create directory(").append(
					tempDir.getAbsolutePath()).append(")").toString());
			return false;
		}

		Enumeration enumeration = zipFile.entries();

		while (enumeration.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) enumeration.nextElement();

			boolean isDirectory = entry.isDirectory();

			// getSize gives -1 when the archive does not record the entry's size.
			getUpdateListener().startNextEntry(entry.getName(),
					entry.getSize(), isDirectory);

			try {
				// Each entry name is checked before anything is written for it: a name such as
				// ../x resolves outside the staging directory and stops the whole install.
				if (!isInsideDirectory(tempDir, new File(
						tempDir, entry.getName()))) {
					getUpdateListener().errorOccured(
							new StringBuffer("invalid entry name(")
									.append(entry.getName()).append(")")
									.toString());
					return false;
				}
			} catch (IOException e) {
				updateListener.errorOccured(e.getMessage());
				return false;
			}

			if (isDirectory) {
				File file = new File(tempDir, entry.getName());
				if (!file.exists() && !file.mkdirs()) {
					getUpdateListener().errorOccured(
							new StringBuffer("could not create directory(")
									.append(file.getAbsolutePath()).append(")")
									.toString());
					return false;
				}
			} else {
				File file = new File(tempDir, entry.getName());

				BufferedInputStream inputStream = null;
				try {
					inputStream = new BufferedInputStream(zipFile
							.getInputStream(entry), 1024);
					// Parent directories are created here as well, since an archive need not list
					// directory entries before the files inside them.
					file.getParentFile().mkdirs();
					if (!file.exists() && !file.createNewFile()) {
						getUpdateListener().errorOccured(
								new StringBuffer("could not create file(")
										.append(file.getAbsolutePath()).append(
												")").toString());
						return false;
					}
				} catch (IOException e) {
					updateListener.errorOccured(e.getMessage());
					return false;
				}

				FileOutputStream outputStream = null;
				try {
					outputStream = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					updateListener.errorOccured(e.getMessage());
					return false;
				}

				byte data[] = new byte[1024];

				int length = 0;

				// Counts bytes for this entry only, so installed-byte progress restarts at zero
				// for each entry.
				int currentlyInstalledBytes = 0;
				try {
					int kbpsLength = 0;
					long msStart = System.currentTimeMillis();
					while ((length = inputStream.read(data)) != -1) {
						kbpsLength += length;
						long msEnd = System.currentTimeMillis();
						// Progress is reported about once per second at most, with the rate taken
						// over the bytes read since the previous report; the count passed does not
						// yet include the chunk just read.
						if ((msEnd - msStart) > 1000) {
							getUpdateListener().currentlyInstalledBytes(
									currentlyInstalledBytes,
									calcKbps(msStart, msEnd, kbpsLength));
							kbpsLength = 0;
							msStart = System.currentTimeMillis();
						}
						outputStream.write(data, 0, length);
						currentlyInstalledBytes += length;

					}
					// A final report after the loop gives the entry's full size, even for entries
					// read in under a second.
					long msEnd = System.currentTimeMillis();
					getUpdateListener().currentlyInstalledBytes(
							currentlyInstalledBytes,
							calcKbps(msStart, msEnd, kbpsLength));

					inputStream.close();
					outputStream.close();
				} catch (IOException e) {
					updateListener.errorOccured(e.getMessage());
					try {
						outputStream.close();
					} catch (IOException e2) {
						// the read or write failure was reported already
					}
					return false;
				}
			}
		}
		try {
			zipFile.close();
		} catch (IOException e) {
			updateListener.errorOccured(e.getMessage());
		}
		return true;
	}

	/**
	 * Compares canonical paths, which resolve . and .. segments and symbolic links. Appending the
	 * separator keeps a sibling such as /app/updateTemp2 from passing as inside /app/updateTemp.
	 */
	private boolean isInsideDirectory(File directory, File file)
			throws IOException {
		String base = directory.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Copies the stream to outputStream in 1 KB reads, with the same once-per-second progress
	 * reporting as installUpdate. A read or write failure is reported and yields false; neither
	 * stream is closed here.
	 */
	private boolean downloadFile(InputStream inputStream,
			OutputStream outputStream) {

		byte data[] = new byte[1024];

		int length = 0;
		int currentlyDownloadedBytes = 0;
		try {
			int kbpsLength = 0;
			long msStart = System.currentTimeMillis();
			while ((length = inputStream.read(data)) != -1) {
				kbpsLength += length;
				long msEnd = System.currentTimeMillis();
				if ((msEnd - msStart) > 1000) {

					getUpdateListener().currentlyDownloadedBytes(
							currentlyDownloadedBytes,
							calcKbps(msStart, msEnd, kbpsLength));
					kbpsLength = 0;
					msStart = System.currentTimeMillis();
				}
				outputStream.write(data, 0, length);
				currentlyDownloadedBytes += length;
			}
			long msEnd = System.currentTimeMillis();

			getUpdateListener().currentlyDownloadedBytes(
					currentlyDownloadedBytes,
					calcKbps(msStart, msEnd, kbpsLength));

		} catch (IOException e) {
			updateListener.errorOccured(e.getMessage());
			return false;
		}
		return true;
	}


	/**
	 * Converts bytes over an interval to KB per second, truncated to two decimals: 204800 bytes
	 * over 2000 ms give 100.0, and a raw 12.3456 becomes 12.34.
	 */
	private double calcKbps(long msStart, long msEnd, int bytes) {
		//in milliseconds
		long ms = (msEnd - msStart); 

		double kbps = (bytes / (ms / 1000.0)) / 1024.0;
		
		int roundInt = (int)(kbps * 100);
		
		return roundInt / 100.0;
	}

	/**
	 * Lowercases the whole format, then replaces each placeholder made of two punctuation
	 * characters, a name and one more punctuation character, such as ${major}. The product name
	 * and version values keep their own case. Version keys are lowercased to match, so a key MAJOR
	 * and a format holding ${Major} both meet as major.
	 */
	private String parseDownloadableFileName(
			ApplicationVersionInformation applicationVersionInformation,
			String fileNameFormat) {

		String fileName = fileNameFormat.toLowerCase();
		fileName = fileName
				.replaceAll("\\p{Punct}\\p{Punct}product_name\\p{Punct}",
						getProductName());

		Set keys = applicationVersionInformation.getKeySet();

		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			String id = (String) iter.next();

			fileName = fileName
					.replaceAll(new StringBuffer("\\p{Punct}\\p{Punct}").append(
							id.toLowerCase()).append("\\p{Punct}").toString(),
							applicationVersionInformation.getInformation(id));
		}
		return fileName;
	}

	/**
	 * Reads the root jupdate element, whose product attribute must equal the configured product
	 * name. It then collects each child of latestVersion into an ApplicationVersionInformation,
	 * and the text of the path and format elements under updatePreferences. It returns null after
	 * reporting a wrong root or product, and a map with no version information when either section
	 * is missing.
	 */
	private AbstractMap parseUpdateScript(Document document) {
		AbstractMap map = new HashMap();

		Node mainNode = getNodeByName(document.getChildNodes(), "jupdate");
		if (mainNode == null) {
			getUpdateListener()
					.errorOccured(
							"updateScript is not valid: main node doesn't equal to \"jupdate\"");
			return null;
		} else {
			Node attribute = mainNode.getAttributes().getNamedItem("product");
			if (attribute == null
					|| !attribute.getNodeValue().equals(getProductName())) {
				getUpdateListener()
						.errorOccured(
								new StringBuffer(
										"updateScript is not valid: product name(")
										.append(attribute == null ? null : attribute
												.getNodeValue())
										.append(
												") doesn't equal the given product name(")
										.append(getProductName()).append(")")
										.toString());
				return null;
			}
		}

		Node latestVersion = getNodeByName(mainNode.getChildNodes(),
				"latestVersion");
		Node updatePreferences = getNodeByName(mainNode.getChildNodes(),
				"updatePreferences");

		if (latestVersion == null || updatePreferences == null) {
			return map;
		}

		NodeList versionAttributes = latestVersion.getChildNodes();

		ApplicationVersionInformation applicationVersionInformation = new ApplicationVersionInformation();
		for (int i = 0; i < versionAttributes.getLength(); i++) {
			Node versionAttribute = versionAttributes.item(i);

			// Whitespace text between version elements is skipped by its #text node name; every
			// other child becomes a key named after the node.
			if (versionAttribute != null
					&& !versionAttribute.getNodeName().equals("#text")) {
				NodeList attributeContents = versionAttribute.getChildNodes();

				// a version element may hold several text nodes; the last one wins
				for (int j = 0; j < attributeContents.getLength(); j++) {
					Node attributeContent = attributeContents.item(j);
					if (attributeContent != null) {
						applicationVersionInformation.addInformation(
								versionAttribute.getNodeName(),
								attributeContent.getNodeValue());
					}
				}
			}
		}
		map.put("applicationVersionInformation", applicationVersionInformation);
		NodeList updatePreferencesChilds = updatePreferences.getChildNodes();

		for (int i = 0; i < updatePreferencesChilds.getLength(); i++) {
			Node updatePreference = updatePreferencesChilds.item(i);

			if (updatePreference != null) {
				if (updatePreference.getNodeName().equals("path")) {
					NodeList updatePreferenceContents = updatePreference
							.getChildNodes();
					for (int j = 0; j < updatePreferenceContents.getLength(); j++) {
						Node updatePreferenceContent = updatePreferenceContents
								.item(j);
						if (updatePreferenceContent != null) {
							map.put("path", updatePreferenceContent.getNodeValue());
						}
					}
				} else if (updatePreference.getNodeName().equals("format")) {
					NodeList updatePreferenceContents = updatePreference
							.getChildNodes();
					for (int j = 0; j < updatePreferenceContents.getLength(); j++) {
						Node updatePreferenceContent = updatePreferenceContents
								.item(j);
						if (updatePreferenceContent != null) {
							map.put("format", updatePreferenceContent
									.getNodeValue());
						}
					}
				}
			}
		}

		return map;
	}

	/**
	 * Returns the first node in the list with exactly this name, or null. Only direct children are
	 * searched, so the root element is found among the document's own children.
	 */
	private Node getNodeByName(NodeList nodeList, String name) {
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if ((node.getNodeName()).equals(name)) {
				return node;
			}
		}
		return null;
	}

	private String getProductName() {
		return productName;
	}

	private void setProductName(String productName) {
		this.productName = productName;
	}

	private URL getUpdateScriptURL() {
		return updateScriptURL;
	}

	private void setUpdateScriptURL(URL updateScriptURL) {
		this.updateScriptURL = updateScriptURL;
	}

	private UpdateListener getUpdateListener() {
		return updateListener;
	}

	private void setUpdateListener(UpdateListener updateListener) {
		this.updateListener = updateListener;
	}

	private File getUpdateDirectory() {
		return updateDirectory;
	}

	private void setUpdateDirectory(File updateDirectory) {
		this.updateDirectory = updateDirectory;
	}

	public ProxySettings getProxySettings() {
		return proxySettings;
	}

	private void setProxySettings(ProxySettings proxySettings) {
		this.proxySettings = proxySettings;
	}
}
