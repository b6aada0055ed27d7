package com.obmevel.util;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilitiesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void bytesGiveTwoHexDigitsEach()
	{
		// Four bytes give eight uppercase digits without separators: 5 gives 05, and -1 gives FF.
		assertEquals("AB0510FF", IntegerUtils.toHexString(new byte[] { (byte) 0xab, 5, 0x10, -1 }, 4, false));
	}

	@Test
	public void propertiesFileIsClosedOnceRead() throws Exception
	{
		File file = tmp.newFile("settings.properties");
		Files.write(file.toPath(), "key=value\n".getBytes());
		File openFiles = new File("/proc/self/fd");
		// /proc/self/fd lists this process's open descriptors; elsewhere the test is skipped.
		assumeTrue(openFiles.isDirectory());

		int before = openFiles.list().length;
		for (int i = 0; i < 20; i++)
			assertEquals("value", PropertiesUtils.pathToProperties(file.getPath()).getProperty("key"));
		// Twenty reads must leave fewer than 10 more descriptors open, which allows for ones the
		// JVM opens itself.
		assertTrue(openFiles.list().length < before + 10);
	}

	@Test
	public void manifestOfAWebApplicationInAFolderWithASpace() throws Exception
	{
		// The space becomes %20 in the class's URL; the manifest must still be found.
		File app = tmp.newFolder("web app");
		File classes = new File(app, "WEB-INF/classes");
		// The class sits in WEB-INF/classes, two levels below the application's META-INF.
		File classFile = new File(classes, "com/obmevel/util/IntegerUtils.class");
		classFile.getParentFile().mkdirs();
		try (InputStream in = IntegerUtils.class.getResourceAsStream("IntegerUtils.class"))
		{
			Files.copy(in, classFile.toPath());
		}
		new File(app, "META-INF").mkdir();
		Files.write(new File(app, "META-INF/MANIFEST.MF").toPath(),
				"Manifest-Version: 1.0\n\nName: common\nVersion-Title: Web\n".getBytes());

		// With a null parent, the class is loaded from this folder, not from the test class path.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, null))
		{
			PackageInfo info = PackageInfo.instanceOf(loader.loadClass("com.obmevel.util.IntegerUtils"));
			assertEquals("Web", info.getVersionTitle());
		}
	}
}
