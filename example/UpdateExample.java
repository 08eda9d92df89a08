/*
 * A command-line driver for JUpdate that also serves as its own listener. main passes the update
 * script URL, product name, proxy settings and application folder to JUpdate.checkForUpdate. The
 * callbacks print progress, and checkVersion asks on the console whether to accept the offered
 * version. installFinished sets the shared finished flag, which main reads after checkForUpdate
 * returns to decide whether to call JUpdate.finishUpdate, so that call is made only after a check
 * whose install reached its end.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Iterator;

import de.alvivik.jupdate.ApplicationVersionInformation;
import de.alvivik.jupdate.JUpdate;
import de.alvivik.jupdate.ProxySettings;
import de.alvivik.jupdate.UpdateListener;

/**
 * The calling application's part: checks for an update, asks on the console,
 * and moves the staged files into place.
 */
public class UpdateExample implements UpdateListener {

	/**
	 * Only installFinished sets this; main reads it right after checkForUpdate returns.
	 */
	private boolean finished = false;

	public static void main(String[] args) throws IOException {
		// Three arguments mean no proxy and five add a proxy host and port; any other count prints
		// the usage line and exits with status 2.
		if (args.length != 3 && args.length != 5) {
			System.err.println("usage: UpdateExample <update script URL> <product name> <application folder> [<proxy host> <proxy port>]");
			System.exit(2);
		}
		boolean proxy = args.length == 5;
		// With three arguments the proxy is disabled and both host and port are passed as null.
		ProxySettings proxySettings = new ProxySettings(proxy, proxy ? args[3]
				: null, proxy ? args[4] : null);
		UpdateExample listener = new UpdateExample();
		JUpdate.checkForUpdate(new URL(args[0]), args[1], proxySettings,
				new File(args[2]), listener);
		// A declined update or one that failed before installFinished leaves finished false, so
		// finishUpdate is skipped.
		if (listener.finished) {
			JUpdate.finishUpdate();
			System.out.println("The update is in place in " + args[2]);
		}
	}

	public void startDownloadingUpdateScript() {
		System.out.println("Downloading the update script");
	}

	public boolean checkVersion(
			ApplicationVersionInformation applicationVersionInformation) {
		// Appends one " id=value" pair per key of the offered version, in the key set's iteration
		// order.
		StringBuffer version = new StringBuffer("Offered version:");
		for (Iterator iter = applicationVersionInformation.getKeySet()
				.iterator(); iter.hasNext();) {
			String id = (String) iter.next();
			version.append(" ").append(id).append("=").append(
					applicationVersionInformation.getInformation(id));
		}
		System.out.println(version);
		System.out.print("Install this update? [y/N] ");
		System.out.flush();
		try {
			String answer = new BufferedReader(new InputStreamReader(System.in))
					.readLine();
			// End of input gives a null answer, which fails the comparison. Only a trimmed
			// lowercase "y" accepts, so "Y", "yes" or an empty line decline, and so does an
			// IOException.
			return "y".equals(answer == null ? null : answer.trim());
		} catch (IOException e) {
			return false;
		}
	}

	public void startDownloadUpdate(int contentLength) {
		System.out.println("Downloading the update: " + contentLength + " bytes");
	}

	public void currentlyDownloadedBytes(long downloadedBytes, double kbps) {
		System.out.println("Downloaded " + downloadedBytes + " bytes (" + kbps + " KB/s)");
	}

	public void startInstallingUpdate(int numberOfEntries) {
		System.out.println("Installing " + numberOfEntries + " entries");
	}

	public void startNextEntry(String entryName, long entrySize,
			boolean isDirectory) {
		System.out.println((isDirectory ? "Folder " : "File ") + entryName
				+ " (" + entrySize + " bytes)");
	}

	public void currentlyInstalledBytes(int installedBytes, double kbps) {
		System.out.println("Installed " + installedBytes + " bytes (" + kbps + " KB/s)");
	}

	public void installFinished() {
		finished = true;
		System.out.println("Update staged");
	}

	public void errorOccured(String message) {
		System.err.println("Error: " + message);
	}
}
