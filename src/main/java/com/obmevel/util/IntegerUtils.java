/*
 * Converts between ints and strings: parsing with a fallback default, and left-zero-padded decimal
 * and upper-case hex output.
 */
package com.obmevel.util;

public class IntegerUtils {
	public static int parseInt(String s, int radix, int defaultValue) {
		int i;
		try {
			// Only a lowercase "0x" is stripped, and only for radix 16: "0x1f" gives 31.
			if(radix==16 && s.indexOf("0x")==0) {
				s=s.substring(2);//removing 0x
			}
			i = Integer.parseInt(s, radix);
		} catch (NumberFormatException e) {
			i = defaultValue;
		}
		return i;
	}

	public static String toString (long value, int width)
	{
		String digits=Long.toString(value);
		// Padding only grows the string: a number wider than width is not cut.
		int num=width-digits.length();
		String out="";
		for(int i=0;i<num;i++) {
			out+="0";
		}
		out+=digits;
		return out;
	}

	public static String toHexString(int i, int width, boolean withPrefix) {
		String sout = Integer.toHexString(i);
		int num = width - sout.length();
		String out = "";
		for (int j = 0; j < num; j++) {
			out += "0";
		}
		out += sout;

		return (withPrefix ? "0x" : "") + out.toUpperCase();
	}

	public static String toHexString(int i, boolean withPrefix) {
		return toHexString(i, 8, withPrefix);
	}

	public static String toHexString(byte[] data, int bytes, boolean withPrefix) {
		String out = "";
		for (int j = 0; j < bytes; j++) {
			// Masking maps a signed byte to 0..255, so (byte)-1 becomes "FF".
			String sout = toHexString(data[j] & 0xff, 2, false);
			out += sout;
		}

		return (withPrefix ? "0x" : "") + out.toUpperCase();
	}
}
