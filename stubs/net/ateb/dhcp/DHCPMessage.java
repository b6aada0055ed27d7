/*
 * Stand-in for net.ateb.dhcp.DHCPMessage (the maker's library cannot be had here; it has the shape of the JDHCP
 * DHCPMessage). Encodes and decodes a DHCP message (RFC 2131): the 236-byte BOOTP header, the magic cookie
 * 99.130.83.99 and the options (code, length, value; ended by 255), padded to the 300-byte BOOTP minimum.
 */
package net.ateb.dhcp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

public class DHCPMessage {
	/** 255.255.255.255 */
	public static final InetAddress BROADCAST_ADDR;

	static {
		InetAddress broadcast = null;
		try {
			broadcast = InetAddress.getByAddress(new byte[] { -1, -1, -1, -1 });
		} catch (UnknownHostException e) {
			// cannot happen with 4 bytes
		}
		BROADCAST_ADDR = broadcast;
	}

	private static final int MAGIC_COOKIE = 0x63825363;

	private byte op, htype, hlen, hops;
	private int xid;
	private short secs, flags;
	private byte[] ciaddr = new byte[4], yiaddr = new byte[4], siaddr = new byte[4], giaddr = new byte[4];
	private byte[] chaddr = new byte[16], sname = new byte[64], file = new byte[128];
	private final Map<Integer, byte[]> options = new TreeMap<Integer, byte[]>();
	/** Where the message is meant to go (kept; the caller sends the bytes itself). */
	private InetAddress destination;
	private int port;

	public DHCPMessage() {
	}

	public DHCPMessage(InetAddress destination, int port) {
		this.destination = destination;
		this.port = port;
	}

	public void setOp(byte op) {
		this.op = op;
	}

	public void setHtype(byte htype) {
		this.htype = htype;
	}

	public void setHlen(byte hlen) {
		this.hlen = hlen;
	}

	public void setHops(byte hops) {
		this.hops = hops;
	}

	public int getXid() {
		return xid;
	}

	public void setXid(int xid) {
		this.xid = xid;
	}

	public void setSecs(short secs) {
		this.secs = secs;
	}

	public void setFlags(short flags) {
		this.flags = flags;
	}

	/** Client hardware address, 16 bytes. */
	public void setChaddr(byte[] chaddr) {
		this.chaddr = chaddr;
	}

	public byte[] getYiaddr() {
		return yiaddr;
	}

	public void setYiaddr(byte[] yiaddr) {
		this.yiaddr = yiaddr;
	}

	/** @return the option's value, or null if the message has none. */
	public byte[] getOption(int code) {
		return options.get(code);
	}

	public void setOption(int code, byte[] value) {
		options.put(code, value);
	}

	/** The message as sent in a UDP payload. */
	public byte[] externalize() {
		int size = 241;
		for (byte[] value : options.values()) {
			size += 2 + value.length;
		}
		ByteBuffer buffer = ByteBuffer.allocate(Math.max(300, size));
		buffer.put(op).put(htype).put(hlen).put(hops).putInt(xid).putShort(secs).putShort(flags);
		buffer.put(ciaddr).put(yiaddr).put(siaddr).put(giaddr).put(chaddr).put(sname).put(file);
		buffer.putInt(MAGIC_COOKIE);
		for (Map.Entry<Integer, byte[]> option : options.entrySet()) {
			buffer.put(option.getKey().byteValue()).put((byte) option.getValue().length).put(option.getValue());
		}
		buffer.put((byte) 255);
		return buffer.array();
	}

	/** Reads the message from a UDP payload (a truncated one keeps what could be read). */
	public DHCPMessage internalize(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		options.clear();
		try {
			op = buffer.get();
			htype = buffer.get();
			hlen = buffer.get();
			hops = buffer.get();
			xid = buffer.getInt();
			secs = buffer.getShort();
			flags = buffer.getShort();
			buffer.get(ciaddr).get(yiaddr).get(siaddr).get(giaddr).get(chaddr).get(sname).get(file);
			if (buffer.getInt() == MAGIC_COOKIE) {
				int code;
				while ((code = buffer.get() & 0xFF) != 255) {
					if (code != 0) { // 0 = pad
						byte[] value = new byte[buffer.get() & 0xFF];
						buffer.get(value);
						options.put(code, value);
					}
				}
			}
		} catch (BufferUnderflowException e) {
			// truncated message
		}
		return this;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("DHCPMessage[op=" + op + " xid=" + Integer.toHexString(xid)
				+ " ciaddr=" + dotted(ciaddr) + " yiaddr=" + dotted(yiaddr) + " siaddr=" + dotted(siaddr)
				+ " options:");
		for (Map.Entry<Integer, byte[]> option : options.entrySet()) {
			text.append(' ').append(option.getKey()).append('=');
			for (byte b : option.getValue()) {
				text.append(String.format("%02x", b));
			}
		}
		return text.append(']').toString();
	}

	private static String dotted(byte[] address) {
		return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
	}
}
