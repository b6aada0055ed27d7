/*
 * Two helpers on host names: one takes the first label before a dot, the other tests for a name
 * without dots.
 */
package com.obmevel.net.dns;

public class DNSUtil {

	public static String getDNSShortName(String domainName) {
		String shortName = null;
		if (domainName.indexOf('.') > 0) {
			shortName = domainName
					.substring(0, domainName.indexOf('.'));
			if (shortName.length() <= 4) {
				shortName = null;
			}
		}
		return shortName;
	}
	
	public static boolean isDNSShortName(String domainName) {
		boolean result = false;
		if (domainName != null && domainName.indexOf('.') == -1) {
			result = true;
		}
		return result;
	}
		
}
