/*
 * Callbacks through which JUpdate reports each stage of an update. checkVersion is the only answer
 * it reads, and returning false stops the update before the zip is downloaded.
 */
package de.alvivik.jupdate;

public interface UpdateListener {
	public void startDownloadingUpdateScript();

	public boolean checkVersion(
			ApplicationVersionInformation applicationVersionInformation);

	public void startDownloadUpdate(int contentLength);

	public void currentlyDownloadedBytes(long downloadedBytes, double kbps);

	public void startInstallingUpdate(int numberOfEntries);

	public void startNextEntry(String entryName, long entrySize,
			boolean isDirectory);

	public void currentlyInstalledBytes(int installedBytes, double kbps);

	public void installFinished();

	public void errorOccured(String message);
}
