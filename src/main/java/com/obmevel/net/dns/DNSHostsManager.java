/*
 * Keeps host-name aliases in an in-memory table and mirrors each one as a marked line in the
 * Windows hosts file under the SystemRoot directory. Adding appends one line to the file and
 * records the alias only once the writer has opened. Removing drops the table entry and rewrites
 * the file without the matching line, while clearing rewrites it without any marked line. Each
 * rewrite reads the whole file into a character buffer, then truncates the file and writes the
 * buffer back. The four alias methods are synchronized on the instance.
 */
package com.obmevel.net.dns;

import com.obmevel.util.SystemUtil;
import com.obmevel.util.net.IPAddressUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

public class DNSHostsManager {

	private final static String HOSTS_FILE_PATH = "System32\\Drivers\\Etc\\hosts";

	/**
	 * Appended to every line this class writes; clearAliases drops any file line containing it,
	 * including lines from earlier runs that the table no longer knows.
	 */
	private final static String ALIAS_MARKER = "# Added by WallCooler";

	/**
	 * Host name to address; it is filled only by addHostAlias, so it starts empty on each run even
	 * when the file still holds marked lines.
	 */
	private Hashtable<String, Long> aliases;

	// -------------------------------------------------
	// -- Constructor
	// -------------------------------------------------
	public DNSHostsManager() {
		super();
		aliases = new Hashtable<String, Long>();
	}

	private String getHostsFilePath() {
		StringBuffer sbuPath = new StringBuffer();
		sbuPath.append(SystemUtil.getEnvironmentVariable("SystemRoot"));
		sbuPath.append("\\");
		sbuPath.append(HOSTS_FILE_PATH);
		return sbuPath.toString();
	}

	/**
	 * The true flag opens in append mode; on failure the trace is printed and null is returned,
	 * which addHostAlias checks.
	 */
	private PrintWriter openHostsWriter() {
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new BufferedWriter(new FileWriter(
					getHostsFilePath(), true)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return writer;
	}

	// -------------------------------------------------
	// -- Aliases
	// -------------------------------------------------

	public synchronized long resolveHostAlias(String strHost) {
		// -1 is returned when the host has no alias.
		long address = -1;
		Long entry = aliases.get(strHost);
		if (entry != null) {
			address = entry.longValue();
		}
		return address;
	}

	public synchronized boolean addHostAlias(String strHost, long address) {
		boolean bAdded = false;
		// A name already in the table is never written again, even with a different address; the
		// call then returns false.
		if (!aliases.containsKey(strHost)) {

			PrintWriter writer = openHostsWriter();
			if (writer != null) {
				writer.println(formatAliasLine(strHost, address));
				writer.flush();
				writer.close();
				// The table is updated only after the writer opened, so a failed open leaves both
				// the table and the file unchanged.
				aliases.put(strHost, address);
				bAdded = true;
			}

		}
		return bAdded;
	}

	private String formatAliasLine(String name, long address) {
		StringBuffer sbuLine = new StringBuffer();
		sbuLine.append(IPAddressUtil.toString(address));
		sbuLine.append("       ");
		sbuLine.append(name);
		sbuLine.append(" ");
		sbuLine.append(ALIAS_MARKER);
		return sbuLine.toString();
	}

	public synchronized void removeHostAlias(String strHost) {

		Long entry = aliases.remove(strHost);
		if (entry != null) {
			// A file line is dropped only if it equals this text character for character;
			// hand-edited lines with other spacing stay.
			String strLineToRemove = formatAliasLine(strHost, entry
					.longValue());

			// Kept lines are gathered in memory first because the file is truncated when reopened
			// for writing below.
			CharArrayWriter carr = new CharArrayWriter();
			PrintWriter pwriter = new PrintWriter(new BufferedWriter(carr));

			try {

				BufferedReader bf = new BufferedReader(new FileReader(
						getHostsFilePath()));
				String line;
				while ((line = bf.readLine()) != null) {
					if (!line.equals(strLineToRemove)) {
						pwriter.println(line);
					}
				}
				bf.close();
				pwriter.flush();

				// The false flag truncates the file; if reading failed, the exception skips this
				// and the file is untouched, though the table entry is already gone.
				PrintWriter writer = new PrintWriter(new BufferedWriter(
						new FileWriter(getHostsFilePath(), false)));
				writer.write(carr.toString());
				writer.flush();
				writer.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized void clearAliases() {
		// The table is emptied before any file work, so it stays empty even when the rewrite
		// fails.
		aliases.clear();

		CharArrayWriter carr = new CharArrayWriter();
		PrintWriter pwriter = new PrintWriter(new BufferedWriter(carr));

		try {

			BufferedReader bf = new BufferedReader(new FileReader(
					getHostsFilePath()));
			String line;
			while ((line = bf.readLine()) != null) {
				// The marker may appear anywhere in the line for it to be dropped.
				if (line.indexOf(ALIAS_MARKER) == -1) {
					pwriter.println(line);
				}
			}
			bf.close();

			pwriter.flush();

			PrintWriter writer = new PrintWriter(new BufferedWriter(
					new FileWriter(getHostsFilePath(), false)));
			writer.write(carr.toString());
			writer.flush();
			writer.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// -------------------------------------------------
	// -- Main
	// -------------------------------------------------

	public static void main(String[] args) {

		// Adds one alias and clears it again, leaving the file with no marked lines.
		DNSHostsManager manager = new DNSHostsManager();

		manager.addHostAlias("yo.mypc", IPAddressUtil.toLong("192.168.1.251"));
		manager.clearAliases();

	}
}
