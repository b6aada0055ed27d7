package com.obmevel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * This class provides easy access to the properties and information
 * of any given package. It can be created from a known Manifest instance,
 * can get a Manifest instance from one of the classes from the package,
 * or finally it can get the Manifest instance from one of the Manifest
 * bytes as well.
 * 
 */
public class PackageInfo {

	public static final String ATTRIBUTE_COMMON = "common";

	public static final String PACKAGE_NAME = "Package-Name";

	public static final String PACKAGE_PATH = "Package-Path";

	public static final String VERSION = "Version";

	public static final String VERSION_VENDOR = "Version-Vendor";

	public static final String VERSION_MIN = "Version-Min";

	public static final String VERSION_MAX = "Version-Max";

	public static final String VERSION_BUILD = "Version-Build";

	public static final String VERSION_DATE = "Version-Date";

	public static final String VERSION_TITLE = "Version-Title";

	public static final String VERSION_COPYRIGHT = "Version-Copyright";

	private Manifest manifest;

	private Class manifestClass;

	private String packagePath;

	/**
	 * Get the package for the specified class.
	 * @param cls
	 * @return the package
	 */
	public static Package getPackage(Class cls) {

		if (cls == null) {
			return null;
		} else {
			return cls.getPackage();
		}
	}

	/**
	 * Get the path of the package based on the specified class.
	 * @param cls
	 * @return the package path
	 */
	public static String getPackagePath(Class cls) {
		// The package is resolved to a resource URL. For a class in a jar its file part looks like
		// "file:/.../lib.jar!/com/..." and the text before "!" is the jar URL. Otherwise the path
		// is cut before "WEB-INF". Any other location returns null.
		Package pkg = getPackage(cls);
		if (pkg == null) {
			return null;
		} else {
			try {
				// An unresolvable resource gives a null URL. The resulting exception is caught,
				// and null is returned.
				URL url = cls.getResource("/"
						+ pkg.getName().replace('.', '/'));
				int pos = url.getFile().indexOf("!");
				String path = null;
				if (pos > -1) {
					path = url.getFile().substring(0, pos);
				} else {
					pos = url.getFile().indexOf("WEB-INF");
					if (pos > -1) {
						path = url.getFile().substring(0, pos);
					}
				}

				return path;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Get the Jar library the package belongs to.
	 * 
	 * @param cls -
	 *            class from the package
	 * @return jar file
	 */
	public static JarInputStream getJarFile(Class cls) {

		JarInputStream is = null;
		String packagePath = getPackagePath(cls);
		if (packagePath == null) {
			return null;
		}

		// only packages loaded from a jar
		if (packagePath.indexOf("jar") < 0) {
			return null;
		}

		try {
			URL url = new URL(packagePath);
			is = new JarInputStream(url.openStream());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// close the stream
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		return is;
	}

	/**
	 * Get Manifest from Jar file.
	 * 
	 * @param cls
	 */
	public static Manifest getClassManifestFromJar(Class cls) {

		Manifest manifest = null;
		JarInputStream jis = getJarFile(cls);

		if (jis == null) {
			return null;
		}

		try {
			manifest = jis.getManifest();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// close the stream
			if (jis != null) {
				try {
					jis.close();
				} catch (Exception e) {
				}
			}
		}

		return manifest;
	}

	/**
	 * The package path ends before WEB-INF, so META-INF is looked up in the web application root.
	 * A missing META-INF directory makes listFiles return null; this ends in the catch, and null
	 * is returned.
	 */
	public static Manifest getClassManifestFromWebApplication(Class cls) {

		Manifest manifest = null;
		String packagePath = getPackagePath(cls);
		InputStream is = null;
		if (packagePath == null) {
			return null;
		}

		try {
			// the package path is URL-encoded (a space is %20): decode it to a file path
			File path = new File(new URI(packagePath).getPath() + "/META-INF");
			File[] files = path.listFiles();

			for (int i = 0; i < files.length; i++) {
				if ("MANIFEST.MF".equalsIgnoreCase(files[i].getName())) {
					is = files[i].toURL().openStream();
					manifest = new Manifest(is);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// close the stream
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		return manifest;
	}

	/**
	 * Get Manifest for the specified class.
	 * 
	 * @param cls
	 * @return manifest properties
	 */
	public static Manifest getClassManifest(Class cls) {

		// The jar manifest is tried first. The web-application lookup is only a fallback.
		Manifest manifest = null;
		manifest = getClassManifestFromJar(cls);

		if (manifest == null) {
			manifest = getClassManifestFromWebApplication(cls);
		}

		return manifest;
	}

	/**
	 * Get bytes of the specified manifest.
	 * 
	 * @param manifest
	 * @return byte array of the manifest
	 */
	public static byte[] getManifestBytes(Manifest manifest) {

		// Returns null both for a null manifest and when writing fails.
		byte[] bytes = null;

		if (manifest == null) {
			return null;
		}

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			manifest.write(baos);

			bytes = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bytes;
	}

	/**
	 * Get manifest bytes for the specified class.
	 * 
	 * @param cls
	 */
	public static byte[] getClassManifestBytes(Class cls) {

		return getManifestBytes(getClassManifest(cls));
	}

	/**
	 * Create a new PackageInfo from the specified bytes of the manifest.
	 * 
	 * @param bytes -
	 *            manifest bytes
	 * @return newly created PackageInfo
	 */
	public static PackageInfo instanceOf(byte[] bytes) {

		PackageInfo pi = new PackageInfo();
		pi.setManifestBytes(bytes);
		return pi;
	}

	/**
	 * Create a new PackageInfo from the specified Manifest instance.
	 * 
	 * @param manifest
	 * @return newly created PackageInfo
	 */
	public static PackageInfo instanceOf(Manifest manifest) {

		PackageInfo pi = new PackageInfo();
		pi.setManifest(manifest);
		return pi;
	}

	/**
	 * Create new PackageInfo from the specified class.
	 * 
	 * @param cls
	 * @return newly created PackageInfo
	 */
	public static PackageInfo instanceOf(Class cls) {

		// Only this factory sets the package path. Instances built from bytes or a Manifest return
		// null from getPackageName and getPackagePath.
		PackageInfo pi = new PackageInfo();
		pi.setManifestClass(cls);
		return pi;
	}

	/**
	 * Set manifest properties from the specified Manifest instance.
	 * 
	 * @param manifest
	 */
	public boolean setManifest(Manifest manifest) {

		this.manifest = manifest;
		return this.manifest != null;
	}

	/**
	 * Returns manifest properties.
	 */
	public Manifest getManifest() {

		return manifest;
	}

	/**
	 * Set manifest properties from the specified class. Gets the Manifest
	 * information from the Jar library or the web application the class
	 * belongs to.
	 * 
	 * @param cls
	 */
	public boolean setManifestClass(Class cls) {

		// All three fields are replaced together, so the manifest and package path always refer to
		// the same class.
		this.manifestClass = cls;
		this.manifest = getClassManifest(cls);
		this.packagePath = getPackagePath(cls);

		return manifest != null;
	}

	/**
	 * Set manifest properties from the specified byte array.
	 * 
	 * @param bytes
	 *            - byte array of the manifest
	 * @return boolean value indicating success
	 */
	public boolean setManifestBytes(byte[] bytes) {

		boolean result = false;

		// Null, empty or unparsable bytes return false and leave any previous manifest in place.
		if (bytes == null || bytes.length == 0) {
			return result;
		} else {
			Manifest man = new Manifest();

			try {
				man.read(new ByteArrayInputStream(bytes));
				setManifest(man);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Returns byte array of the manifest information
	 * 
	 * @return byte array of the manifest information
	 */
	public byte[] getManifestBytes() {
		return getManifestBytes(manifest);
	}

	/**
	 * Returns package class instance if one was used to set the manifest.
	 * 
	 * @return package class
	 */
	public Class getManifestClass() {
		return manifestClass;
	}

	/**
	 * Get attribute from attributes passed through the specified Manifest
	 * instance.
	 * 
	 * @param grp
	 *            group name
	 * @param name
	 *            attribute name
	 * @return attribute string value
	 */
	public String getAttributeValue(String grp, String name) {
		if (manifest == null) {
			return null;
		}

		// Manifest.getAttributes reads a named section, so values come from a "Name: common"
		// section rather than the main attributes.
		Attributes a = manifest.getAttributes(grp);
		if (a == null) {
			return null;
		} else {
			return a.getValue(name);
		}
	}

	/**
	 * Get package version vendor.
	 * @return the vendor of the package
	 */
	public String getVersionVendor() {
		return getAttributeValue(ATTRIBUTE_COMMON, VERSION_VENDOR);
	}

	/**
	 * Get the Version-Min attribute of the package.
	 * @return the second part of the package version
	 */
	public String getVersionMin() {
		return getAttributeValue(ATTRIBUTE_COMMON, VERSION_MIN);
	}

	/**
	 * Get the Version-Max attribute of the package.
	 * @return the first part of the package version
	 */
	public String getVersionMax() {
		return getAttributeValue(ATTRIBUTE_COMMON, VERSION_MAX);
	}

	/**
	 * Get package version build number.
	 * @return the build number of the package
	 */
	public String getVersionBuild() {
		return getAttributeValue(ATTRIBUTE_COMMON, VERSION_BUILD);
	}

	/**
	 * Get package version date.
	 * @return the version date of the package
	 */
	public String getVersionDate() {
		return getAttributeValue(ATTRIBUTE_COMMON, VERSION_DATE);
	}

	/**
	 * Get package version title.
	 * @return the title of the package
	 */
	public String getVersionTitle() {
		return getAttributeValue(ATTRIBUTE_COMMON, VERSION_TITLE);
	}

	public String getVersionCopyright() {
		return getAttributeValue(ATTRIBUTE_COMMON, VERSION_COPYRIGHT);
	}

	/**
	 * Example: Max 2, Min 5, Build 113 gives "2.5.113". A missing part appears as "null".
	 */
	public String getVersion() {
		String ver = "";
		ver += getVersionMax() + ".";
		ver += getVersionMin() + ".";
		ver += getVersionBuild();
		return ver;
	}

	/**
	 * Get package name.
	 * @return the name of the package
	 */
	public String getPackageName() {
		if (packagePath == null) {
			return null;
		}

		// get the jar file name
		int pos = packagePath.lastIndexOf('/');
		int start = 0;
		if (pos > -1) {
			start = pos + 1;
		}

		return packagePath.substring(start);

	}

	/**
	 * Get the path of the package.
	 * @return the path of the package
	 */
	public String getPackagePath() {
		return packagePath;
	}

	/**
	 * Get package properties as java Properties.
	 * @return the properties of the package
	 */
	public Properties getProperties() {
		Properties p = new Properties();

		// The "" + prefix turns null into "null", because Properties rejects null values with a
		// NullPointerException.
		p.setProperty(PACKAGE_NAME, "" + getPackageName());
		p.setProperty(PACKAGE_PATH, "" + getPackagePath());
		p.setProperty(VERSION, "" + getVersion());
		p.setProperty(VERSION_BUILD, "" + getVersionBuild());
		p.setProperty(VERSION_COPYRIGHT, "" + getVersionCopyright());
		p.setProperty(VERSION_DATE, "" + getVersionDate());
		p.setProperty(VERSION_MAX, "" + getVersionMax());
		p.setProperty(VERSION_MIN, "" + getVersionMin());
		p.setProperty(VERSION_TITLE, "" + getVersionTitle());
		p.setProperty(VERSION_VENDOR, "" + getVersionVendor());

		return p;
	}
}
