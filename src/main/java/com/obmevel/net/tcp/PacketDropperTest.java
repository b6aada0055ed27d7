/*
 * Decides at random whether an outbound or inbound packet is dropped, at roughly a 5% rate, and
 * logs a warning on every call whatever the outcome.
 */
package com.obmevel.net.tcp;

import com.obmevel.util.log.JxLogger;
import com.obmevel.wallcooler.log.WCLogUtil;

import java.util.Random;

import net.sourceforge.jpcap.net.Packet;

public class PacketDropperTest {

	private JxLogger logger = new JxLogger(this);

	/**
	 * Seeding from the clock makes drop patterns differ between runs.
	 */
	private Random random = new Random(System.currentTimeMillis());

	public PacketDropperTest() {

	}

	public boolean dropPacket(SNDPacketDescriptor desc) {
		boolean drop = false;
		double living = random.nextDouble();
		// nextDouble returns a value in [0, 1), so values above 0.95 occur about one time in
		// twenty.
		if (living > 0.95) {
			drop = true;
		}
		logger.logWarn("Drop Packet", "Outbound", "Packet", WCLogUtil
				.format(desc));
		return drop;
	}

	public boolean dropPacket(Packet p) {
		boolean drop = false;
		double living = random.nextDouble();
		if (living > 0.95) {
			drop = true;
		}
		logger.logWarn("Drop Packet", "Inbound", "Packet", WCLogUtil.format(p));
		return drop;
	}
}
