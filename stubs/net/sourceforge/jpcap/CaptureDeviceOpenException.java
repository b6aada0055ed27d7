/*
 * Stand-in for jpcap's CaptureDeviceOpenException (the jpcap jar cannot be had here): a checked exception of the capture device.
 */
package net.sourceforge.jpcap;

public class CaptureDeviceOpenException extends Exception {
	public CaptureDeviceOpenException(String message) {
		super(message);
	}
}
