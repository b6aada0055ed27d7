/*
 * Holds a set of string properties and writes them to, or reads them from, a data stream as the
 * last block of a request or response record. Subclasses write their own fields first and then
 * call write or read here. The postV1_0 flag decides whether the block is present at all, so both
 * ends must agree on it before the call.
 */
package com.obmevel.net.server;

import com.obmevel.util.PropertiesUtils;
import com.obmevel.wallcooler.log.WCCLogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Properties;

public class SocketEntityInfo {

	private Properties properties = new Properties();

	// when set, the properties are sent and read as XML after the entity's own fields
	private boolean postV1_0 = true;

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public void setProperty(String key, String value) {
		// Properties extends Hashtable, which rejects null values, so a null value is stored as an
		// empty string.
		properties.setProperty(key, value != null ? value : "");
	}

	public Properties getProperties() {
		return properties;
	}

	public void setIsPostV1_0(boolean v) {
		postV1_0 = v;
	}

	public boolean getIsPostV1_0() {
		return postV1_0;
	}

	public void write(DataOutputStream out) throws IOException {
		if (getIsPostV1_0()) {
			String xml = PropertiesUtils.propertiesToXML(properties, "");
			// writeUTF writes a two-byte length before the text, so XML that encodes to more than
			// 65535 bytes makes it throw.
			out.writeUTF(xml);
		}
		out.flush();
	}

	public void read(DataInputStream inputStream) throws IOException {
		// With the flag off, the clear leaves the set empty.
		properties.clear();
		if (getIsPostV1_0()) {
			// This assigns a new object, so a reference taken earlier from getProperties does not
			// see the values read here.
			properties = PropertiesUtils.XMLtoProperties(inputStream.readUTF());
		}
	}

	/**
	 * Round-trips a default request through an in-memory stream and prints what comes back.
	 */
	public static void main(String[] args) throws Exception {
		SocketRequestInfo reqInfo = new SocketRequestInfo();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		reqInfo.write(out);
		ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
		DataInputStream in = new DataInputStream(bis);
		reqInfo = new SocketRequestInfo();
		reqInfo.read(in);

		System.out.println("EntityIN: " + WCCLogUtil.format(reqInfo));
	}
}
