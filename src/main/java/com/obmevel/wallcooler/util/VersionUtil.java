/*
 * Reads version attributes from the manifest of a jar at a fixed path relative to the working
 * directory, and parses and compares dotted version strings. getVersionAttribute loads the
 * manifest on first use, caches it in a static field, and looks up values in the manifest's
 * "common" section, falling back to a default. The comparison methods split each string with
 * parseVersionPart into max, min and build numbers, and a missing part counts as 0.
 */
package com.obmevel.wallcooler.util;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class VersionUtil {

	public static final String TYPE_VERSION_TITLE = "Version-Title";
	public static final String TYPE_VERSION_MAX = "Version-Max";
	public static final String TYPE_VERSION_MIN = "Version-Min";
	public static final String TYPE_VERSION_DATE = "Version-Date";
	public static final String TYPE_VERSION_BUILD = "Version-Build";
	public static final String TYPE_VERSION_COPYRIGHT = "Version-Copyright";

	private static Manifest cachedManifest = null;

	public static String getVersionAttribute(String type) {
		// The default names the missing key, e.g. "Version-Build <Unknown>".
		return getVersionAttribute(type, type + " <Unknown>");
	}

	public static String getVersionAttribute(String type, String defaultValue) {
		String result = defaultValue;

		// If loading fails, the cache stays null, so the jar is read again on the next call
		// instead of caching the failure.
		if (cachedManifest == null)
			cachedManifest = loadManifest();

		if (cachedManifest != null) {
			Attributes pAttributes = cachedManifest.getAttributes("common");
			if (pAttributes != null) {
				String value = pAttributes.getValue(type);
				if (value != null)
					result = value;
			}
		}

		return result;
	}

	private static Manifest loadManifest() {
		Manifest result = null;

		JarFile jarFile;
		try {
			// The path is relative, so the jar is found only when the process runs from the
			// directory that contains lib; an IOException leaves the result null.
			jarFile = new JarFile(new File("lib/WallCooler.jar"));
			result = jarFile.getManifest();
			jarFile.close();
		} catch (IOException e) {
		}

		return result;
	}

		private static int parseVersionPart(String version, int iPart) {
		int iResult = 0;

		// StringTokenizer skips empty tokens, so "1..2" yields parts 1 and 2. Only the requested
		// part is parsed, so a non-numeric part throws NumberFormatException only when it is the
		// one requested.
		StringTokenizer tok = new StringTokenizer(version, ".");
		int iPos = 0;
		while (tok.hasMoreTokens())
		{
			String strPart = tok.nextToken();
			if (iPos == iPart)
			{
				iResult = Integer.parseInt(strPart);
			}
			iPos++;
		}

				// A part beyond the string's end keeps the value 0, e.g. part 2 of "1.2" is 0.
				return iResult;
		}

	public static int getVersionMax(String version) {
		return parseVersionPart(version, 0);
	}

	public static int getVersionMin(String version) {
		return parseVersionPart(version, 1);
	}

	public static int getVersionBuild(String version) {
		return parseVersionPart(version, 2);
	}

	public static boolean isVersionGreaterThan(String version, String other)
		{
		int iOldVersionMax = getVersionMax(other);
		int iOldVersionMin = getVersionMin(other);
		int iOldVersionBuild = getVersionBuild(other);

		int iNewVersionMax = getVersionMax(version);
		int iNewVersionMin = getVersionMin(version);
		int iNewVersionBuild = getVersionBuild(version);

		boolean bNewVersion = false;

		// The parts are compared in order max, min, build, and a later part counts only when all
		// earlier parts are equal; e.g. "1.1.148" vs "1.0" is greater at min (1 > 0), while
		// "1.0.145" vs itself is false.
		if (iNewVersionMax > iOldVersionMax)
			bNewVersion = true;
		else if ((iNewVersionMax == iOldVersionMax) && (iNewVersionMin > iOldVersionMin))
			bNewVersion = true;
		else if ((iNewVersionMax == iOldVersionMax) && (iNewVersionMin == iOldVersionMin) && (iNewVersionBuild > iOldVersionBuild))
			bNewVersion = true;

		return bNewVersion;
		}

  public static boolean areVersionsIdentical(String version, String other) {
    int iOldVersionMax = getVersionMax(other);
    int iOldVersionMin = getVersionMin(other);

    int iNewVersionMax = getVersionMax(version);
    int iNewVersionMin = getVersionMin(version);

    // The build number is ignored, so "1.0.145" and "1.0.146" count as identical.
    return (iOldVersionMax == iNewVersionMax) && (iOldVersionMin == iNewVersionMin);
  }

  private static void printVersionComparison(String newVersion, String oldVersion) {
    System.out.println();
    System.out.println("OldVersion:" + oldVersion + " Max=" + getVersionMax(oldVersion) +
                       " Min=" + getVersionMin(oldVersion) + " Build=" + getVersionBuild(oldVersion));
    System.out.println("NewVersion:" + newVersion + " Max=" + getVersionMax(newVersion) +
                       " Min=" + getVersionMin(newVersion) + " Build=" + getVersionBuild(newVersion));
    boolean greater = isVersionGreaterThan(newVersion, oldVersion);
    System.out.println("isVersionGreaterThan(): " + newVersion + (greater ? " > " : " <= ") + oldVersion);
  }

  public static void main(String[] args) {
    // Prints the parsed parts and the result of isVersionGreaterThan for fixed pairs, including
    // strings without a build part.
    printVersionComparison("1.0.145", "1.0.146");
    printVersionComparison("1.0.145", "1.0.145");
    printVersionComparison("1.0.148", "1.0.145");
    printVersionComparison("1.1.148", "1.0.145");
    printVersionComparison("1.1.148", "1.0");
    printVersionComparison("1.2", "1.0.145");
    printVersionComparison("2.1", "1.3.145");
  }
}
