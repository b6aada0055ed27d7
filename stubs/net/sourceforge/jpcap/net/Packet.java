/*
 * Stand-in for jpcap's net.sourceforge.jpcap.net.Packet (the jpcap jar cannot be had here): the root of the
 * packet classes, used only as a type.
 */
package net.sourceforge.jpcap.net;

public abstract class Packet {
}
