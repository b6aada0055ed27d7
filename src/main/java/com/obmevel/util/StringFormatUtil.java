package com.obmevel.util;

import java.text.DecimalFormat;

public class StringFormatUtil {
	/**
	 * DecimalFormat is not thread-safe, so one instance of this class should not be shared across
	 * threads.
	 */
	private DecimalFormat integerFormat = new DecimalFormat("0");
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");
	private DecimalFormat plainFormat = new DecimalFormat();
	private DecimalFormat percentFormat = new DecimalFormat("0.0%");

	public void formatBdth(long dataTotal) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * rate is taken in bytes and scaled by 8 to bits; 256000 gives 2048000, shown as 2.0 Mbps or 2
	 * Mbps.
	 */
	public String formatBdth(int rate, boolean asFloat) {
		String value = "";
		DecimalFormat formatter = asFloat ? decimalFormat : integerFormat;
		rate *= 8;
		if (rate > 1024 * 1024) {
			value += formatter.format(rate / 1048576D) + " Mbps";
		} else {
			value += formatter.format(rate / 1024D) + " Kbps";
		}
		return value;
	}

	/**
	 * Returns amount of data in the appropriate unit and formats as either a
	 * double or an integer.
	 *
	 * @param size
	 *            The value to format.
	 * @param asFloat
	 *            Boolean flag. If true we return the data size as double
	 *            otherwise we truncate to an integer.
	 * @return A formatted data size.
	 */
	public String formatDataSize(long size, boolean asFloat) {
		String value = "";
		DecimalFormat formatter = asFloat ? decimalFormat : integerFormat;

		// The test is strictly greater, so exactly 1048576 bytes shows as 1024 KB; the integer
		// pattern rounds half-even, so 1536 bytes gives 2 KB.
		if (size > (1024 * 1024)) {
			value += formatter.format(size / 1048576D) + " MB"; // mebibyte
		} else {
			value += formatter.format(size / 1024D) + " KB"; // kibibyte
		}

		return value;
	}

	public String formatRawDataSize(long size) {
		return plainFormat.format(size);
	}

	public String formatCount(long count) {
		return plainFormat.format(count);
	}

	public String formatPercent(double percent) {
		return percentFormat.format(percent);
	}
}
