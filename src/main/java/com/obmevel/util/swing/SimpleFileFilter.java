package com.obmevel.util.swing;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter on a list of extensions (without the dot, case
 * insensitive). Directories are always accepted.
 */
public class SimpleFileFilter extends FileFilter {
	private Vector<String> extensions = new Vector<String>();

	private String description = null;

	private boolean extensionListInDescription = true;

	public void addExtension(String extension) {
		// Stored lower-cased to match accept; duplicates are kept.
		extensions.add(extension.toLowerCase());
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExtensionListInDescription(boolean extensionListInDescription) {
		this.extensionListInDescription = extensionListInDescription;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName();
		int i = name.lastIndexOf('.');
		// i > 0 rejects names that start with a dot, e.g. ".hidden"; "a.TXT" matches "txt".
		return i > 0 && extensions.contains(name.substring(i + 1).toLowerCase());
	}

	@Override
	public String getDescription() {
		String s = description == null ? "" : description;
		if (extensionListInDescription && !extensions.isEmpty()) {
			StringBuilder list = new StringBuilder();
			for (String ext : extensions) {
				list.append(list.length() == 0 ? "*." : ", *.").append(ext);
			}
			// E.g. "Images" with png and jpg gives "Images (*.png, *.jpg)".
			s = (s.length() == 0 ? "" : s + " ") + "(" + list + ")";
		}
		return s;
	}
}
