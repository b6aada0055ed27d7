/*
 * Stand-in for jpcap's InvalidFilterException (the jpcap jar cannot be had here): a checked exception of the capture device.
 */
package net.sourceforge.jpcap;

public class InvalidFilterException extends Exception {
	public InvalidFilterException(String message) {
		super(message);
	}
}
