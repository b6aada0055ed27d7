package com.obmevel.util;

public class IntegerUtils {
	public static int parseInt(String s, int radix, int defaultValue) {
		int i;
		try {
			if(radix==16 && s.indexOf("0x")==0) {
				s=s.substring(2);//removing 0x
			}
			i = Integer.parseInt(s, radix);
		} catch (NumberFormatException e) {
			i = defaultValue;
		}
		return i;
	}

	public static String toString (long feeder, int order)
	{
		String feeds=Long.toString(feeder);
		int num=order-feeds.length();
		String out="";
		for(int i=0;i<num;i++) {
			out+="0";
		}
		out+=feeds;
		return out;
	}

	public static String toHexString(int i, int order, boolean lowerCase) {
		String sout = Integer.toHexString(i);
		int num = order - sout.length();
		String out = "";
		for (int j = 0; j < num; j++) {
			out += "0";
		}
		out += sout;

		return (lowerCase ? "0x" : "") + out.toUpperCase();
	}

	public static String toHexString(int i, boolean lowerCase) {
		return toHexString(i, 8, lowerCase);
	}

	public static String toHexString(byte[] i, int bytes, boolean lowerCase) {
		String out = "";
		for (int j = 0; j < bytes; j++) {
			String sout = toHexString(i[j] & 0xff, 2, false);
			out += sout;
		}

		return (lowerCase ? "0x" : "") + out.toUpperCase();
	}
}
