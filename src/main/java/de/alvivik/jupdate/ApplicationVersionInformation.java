/*
 * Holds version details as string pairs keyed by element name; the update script parser fills it
 * and it is passed to the listener's version check. The constants name the usual keys. Adding an
 * existing key replaces its value, and a missing key reads as null.
 */
package de.alvivik.jupdate;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Set;

public class ApplicationVersionInformation {

	public static final String MAJOR = "major";

	public static final String MINOR = "minor";

	public static final String BUILD = "build";

	public static final String MILESTONE = "milestone";

	public static final String ADDITIONAL = "additional";

	private AbstractMap versionInformation;

	public ApplicationVersionInformation() {
		setVersionInformation(new HashMap());
	}

	public void addInformation(String id, String value) {
		getVersionInformation().put(id, value);
	}

	public String getInformation(String id) {
		return (String) getVersionInformation().get(id);
	}

	/**
	 * These keys are also the placeholder names replaced in the download file name.
	 */
	public Set getKeySet() {
		return getVersionInformation().keySet();
	}

	private AbstractMap getVersionInformation() {
		return versionInformation;
	}

	private void setVersionInformation(AbstractMap versionInformation) {
		this.versionInformation = versionInformation;
	}
	
	public String toString() {
		return new StringBuffer(getClass().getName()).append("[").append(getVersionInformation()).append("]").toString();
	}
}
