/*
 * Part of the stand-in for net.ateb.xjpcap (the maker's library cannot be had here): the capture filter of a
 * NetworkAdapterHook. It compiles the part of the pcap filter language that WallCooler's filters use and tests
 * Ethernet frames against it:
 *   and, or, ||, parentheses;
 *   arp, tcp, udp, icmp alone (a protocol test) or as the protocol of a primitive;
 *   [dst] host A, [dst] net A mask M (A and M with 4 octets), [tcp|udp] [dst] port N;
 *   a bare value takes the qualifiers before it ("port (137 or 138)");
 *   tcp[off] > value, each side values joined with &, where the names tcpflags and tcp-syn stand for their
 *   numbers ("tcp[tcpflags] & tcp-syn > 0").
 * Anything else is refused with InvalidFilterException, as pcap refuses a wrong filter.
 */
package net.ateb.xjpcap;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.jpcap.InvalidFilterException;

class CaptureFilter {
	private static final Pattern TOKEN = Pattern.compile("\\s*(\\|\\||[()\\[\\]&>]|[\\w.\\-]+)");
	private static final Map<String, Long> NAMES = Map.of("tcpflags", 13L, "tcp-syn", 2L);

	private final Predicate<byte[]> test;
	private final ArrayList<String> tokens = new ArrayList<String>();
	private int pos = 0;
	/** Qualifiers of the last primitive, taken by a bare value. */
	private String lastProto, lastDir, lastType;

	CaptureFilter(String text) throws InvalidFilterException {
		Matcher m = TOKEN.matcher(text);
		int end = 0;
		while (m.find() && m.start() == end) {
			tokens.add(m.group(1));
			end = m.end();
		}
		try {
			if (text.substring(end).trim().length() > 0) {
				throw new IllegalArgumentException("unexpected '" + text.substring(end).trim() + "'");
			}
			test = tokens.isEmpty() ? f -> true : or();
			if (pos < tokens.size()) {
				throw new IllegalArgumentException("unexpected '" + peek() + "'");
			}
		} catch (RuntimeException e) {
			throw new InvalidFilterException("Invalid filter \"" + text + "\": " + e.getMessage());
		}
	}

	/** Whether the frame passes the filter. */
	boolean accept(byte[] frame) {
		return test.test(frame);
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : "";
	}

	private String next() {
		if (pos >= tokens.size()) {
			throw new IllegalArgumentException("unexpected end");
		}
		return tokens.get(pos++);
	}

	private void expect(String token) {
		if (!next().equals(token)) {
			throw new IllegalArgumentException("'" + token + "' expected");
		}
	}

	private Predicate<byte[]> or() {
		Predicate<byte[]> p = and();
		while (peek().equals("or") || peek().equals("||")) {
			next();
			p = p.or(and());
		}
		return p;
	}

	private Predicate<byte[]> and() {
		Predicate<byte[]> p = group();
		while (peek().equals("and")) {
			next();
			p = p.and(group());
		}
		return p;
	}

	private Predicate<byte[]> group() {
		if (peek().equals("(")) {
			next();
			Predicate<byte[]> p = or();
			expect(")");
			return p;
		}
		if (peek().equals("tcp") && pos + 1 < tokens.size() && tokens.get(pos + 1).equals("[")) {
			return relation();
		}
		return primitive();
	}

	private Predicate<byte[]> primitive() {
		String proto = null, dir = null, type = null, s;
		while (true) {
			s = peek();
			if (proto == null && isProto(s)) {
				proto = s;
			} else if (dir == null && s.equals("dst")) {
				dir = s;
			} else if (type == null && (s.equals("host") || s.equals("net") || s.equals("port"))) {
				type = s;
			} else {
				break;
			}
			pos++;
		}
		if (proto == null && dir == null && type == null) {
			if (lastType == null || !isValue(s)) {
				throw new IllegalArgumentException("unexpected '" + s + "'");
			}
			proto = lastProto;
			dir = lastDir;
			type = lastType;
		} else {
			lastProto = proto;
			lastDir = dir;
			lastType = type;
		}
		if (!isValue(s)) {
			if (s.equals("(") && lastType != null) {
				return group(); // a group of bare values under these qualifiers
			}
			if (dir != null || type != null) {
				throw new IllegalArgumentException("value expected after '" + tokens.get(pos - 1) + "'");
			}
			return safe(protoTest(proto));
		}
		if (type == null) {
			throw new IllegalArgumentException("host, net or port expected before '" + s + "'");
		}
		next();
		return safe(value(proto, dir, type, s));
	}

	private Predicate<byte[]> value(String proto, String dir, String type, String value) {
		Predicate<byte[]> guard = protoTest(proto);
		boolean src = dir == null;
		if (type.equals("port")) {
			int port = Integer.parseInt(value);
			// With no protocol, port tests TCP and UDP only here, where pcap also tests SCTP.
			Predicate<byte[]> tcpOrUdp = proto == null ? protoTest("tcp").or(protoTest("udp")) : guard;
			if (proto != null && !proto.equals("tcp") && !proto.equals("udp")) {
				throw new IllegalArgumentException("port needs tcp or udp");
			}
			return f -> tcpOrUdp.test(f) && (get(f, 20, 2) & 0x1FFF) == 0
					&& (src && get(f, l4(f), 2) == port || get(f, l4(f) + 2, 2) == port);
		}
		long address = quad(value), mask = 0xFFFFFFFFL;
		if (type.equals("net")) {
			expect("mask");
			mask = quad(next());
		}
		long net = address & mask, netMask = mask;
		// With no protocol, host and net test IPv4 and ARP frames only here, where pcap also tests
		// RARP.
		Predicate<byte[]> ipOrArp = proto == null ? protoTest("ip").or(protoTest("arp")) : guard;
		return f -> {
			int at = get(f, 12, 2) == 0x0806 ? 28 : 26, bt = at == 28 ? 38 : 30;
			return ipOrArp.test(f) && (src && (get(f, at, 4) & netMask) == net || (get(f, bt, 4) & netMask) == net);
		};
	}

	private Predicate<byte[]> relation() {
		ToLongFunction<byte[]> left = arithmetic();
		expect(">");
		ToLongFunction<byte[]> right = arithmetic();
		return safe(f -> left.applyAsLong(f) > right.applyAsLong(f));
	}

	private ToLongFunction<byte[]> arithmetic() {
		ToLongFunction<byte[]> value = operand();
		while (peek().equals("&")) {
			next();
			ToLongFunction<byte[]> a = value, b = operand();
			value = f -> a.applyAsLong(f) & b.applyAsLong(f);
		}
		return value;
	}

	private ToLongFunction<byte[]> operand() {
		String s = next();
		if (s.equals("tcp") && peek().equals("[")) {
			next();
			ToLongFunction<byte[]> offset = arithmetic();
			expect("]");
			Predicate<byte[]> guard = protoTest(s);
			return f -> {
				if (!guard.test(f)) {
					throw new IndexOutOfBoundsException(); // not this protocol: the comparison fails
				}
				return get(f, l4(f) + (int) offset.applyAsLong(f), 1);
			};
		}
		Long named = NAMES.get(s);
		long value = named != null ? named : Long.decode(s);
		return f -> value;
	}

	private static Predicate<byte[]> protoTest(String proto) {
		switch (proto == null ? "" : proto) {
		case "ip":
			return f -> isIP(f);
		case "arp":
			return f -> get(f, 12, 2) == 0x0806;
		// Here tcp, udp and port match IPv4 frames only, where pcap also matches TCP and UDP over
		// IPv6.
		case "tcp":
			return f -> isIP(f) && get(f, 23, 1) == 6;
		case "udp":
			return f -> isIP(f) && get(f, 23, 1) == 17;
		case "icmp":
			return f -> isIP(f) && get(f, 23, 1) == 1;
		default:
			return f -> true;
		}
	}

	/** A test that fails on a frame too short for it. */
	private static Predicate<byte[]> safe(Predicate<byte[]> p) {
		return f -> {
			try {
				return p.test(f);
			} catch (IndexOutOfBoundsException e) {
				return false;
			}
		};
	}

	private static boolean isProto(String s) {
		return s.matches("arp|tcp|udp|icmp");
	}

	private static boolean isValue(String s) {
		return s.length() > 0 && Character.isDigit(s.charAt(0));
	}

	/** An address or mask of 4 octets. */
	private static long quad(String s) {
		String[] octets = s.split("\\.");
		if (octets.length != 4) {
			throw new IllegalArgumentException("bad address " + s);
		}
		long value = 0;
		for (String octet : octets) {
			value = (value << 8) | Integer.parseInt(octet);
		}
		return value;
	}

	private static boolean isIP(byte[] f) {
		return get(f, 12, 2) == 0x0800;
	}

	/** Start of the transport header. */
	private static int l4(byte[] f) {
		return 14 + (f[14] & 0x0F) * 4;
	}

	private static long get(byte[] f, int pos, int len) {
		long value = 0;
		for (int i = 0; i < len; i++) {
			value = (value << 8) | (f[pos + i] & 0xFF);
		}
		return value;
	}
}
