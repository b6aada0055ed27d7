/*
 * Stand-in for jpcap's CaptureDeviceLookupException (the jpcap jar cannot be had here): a checked exception of the capture device.
 */
package net.sourceforge.jpcap;

public class CaptureDeviceLookupException extends Exception {
	public CaptureDeviceLookupException(String message) {
		super(message);
	}
}
