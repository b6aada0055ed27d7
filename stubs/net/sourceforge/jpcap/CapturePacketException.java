/*
 * Stand-in for jpcap's CapturePacketException (the jpcap jar cannot be had here): a checked exception of the capture device.
 */
package net.sourceforge.jpcap;

public class CapturePacketException extends Exception {
	public CapturePacketException(String message) {
		super(message);
	}
}
