package com.obmevel.wallcooler.core.bridge.admin;

import com.obmevel.net.JxSocketDataChunk;
import com.obmevel.util.io.ByteArrayInputStreamEx;
import com.obmevel.util.io.ByteArrayOutputStreamEx;
import com.obmevel.util.net.StreamUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One message of the bridge admin channel, carried in one JxSocketDataChunk.
 *
 * Wire format: destination ID, type, request flag, the default parameter, the
 * number of named parameters, then for each its key, its class name and its
 * fields.
 */
public class BridgeAdminMsg {
	private String destinationID = null;
	private int type = 0;
	private boolean isRequest = false;
	/**
	 * Always present, so it is written and read in every message.
	 */
	private SimpleMsgParameter defaultParam = new SimpleMsgParameter();
	private Hashtable<String, BridgeAdminMsgParameter> params = new Hashtable<String, BridgeAdminMsgParameter>();

	public void setDestinationID(String destinationID) {
		this.destinationID = destinationID;
	}

	public String getDestinationID() {
		return destinationID;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setIsRequest(boolean isRequest) {
		this.isRequest = isRequest;
	}

	public boolean isRequest() {
		return isRequest;
	}

	public SimpleMsgParameter getDefaultParam() {
		return defaultParam;
	}

	public void addParam(String key, BridgeAdminMsgParameter param) {
		params.put(key, param);
	}

	public BridgeAdminMsgParameter getParam(String key) {
		return params.get(key);
	}

	/**
	 * @return the size in bytes of this message once written
	 */
	public int getSize() {
		try {
			// Serializes the whole message just to measure it; an IOException gives 0.
			return writeToBuffer().size();
		} catch (IOException e) {
			return 0;
		}
	}

	public void write(JxSocketDataChunk chunk) throws IOException {
		ByteArrayOutputStreamEx buffer = writeToBuffer();
		// Rejected before anything is copied into the chunk.
		if (buffer.size() > chunk.getDataBuffer().length)
			throw new IOException("Admin message too large: " + buffer.size() + " bytes");
		// Hands over the internal buffer with the written size; the array may be longer than the
		// data.
		chunk.setData(buffer.getInternalBuffer(), 0, buffer.size(), true);
	}

	public void read(JxSocketDataChunk chunk) throws IOException {
		ByteArrayInputStreamEx buffer = new ByteArrayInputStreamEx();
		// Reads only the chunk's data window, starting at its offset.
		buffer.setInternalBuffer(chunk.getDataBuffer(), chunk.getDataOffset(), chunk.getDataSize());
		DataInputStream in = new DataInputStream(buffer);

		// Fields must be read in exactly the order writeToBuffer writes them.
		destinationID = StreamUtil.readUTF(in);
		type = in.readInt();
		isRequest = in.readBoolean();
		defaultParam.read(in);

		// If parsing fails after this, params holds only the entries read so far.
		params.clear();
		// A negative count reads no parameters.
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String key = StreamUtil.readUTF(in);
			String className = StreamUtil.readUTF(in);
			BridgeAdminMsgParameter param;
			try {
				// asSubclass rejects any class that is not a BridgeAdminMsgParameter before an
				// instance is made; any failure, including one in the constructor, becomes an
				// IOException.
				param = Class.forName(className, false, getClass().getClassLoader())
						.asSubclass(BridgeAdminMsgParameter.class).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new IOException("Unknown admin message parameter: " + className, e);
			}
			// Each parameter must consume exactly what it wrote, since the next key follows
			// directly.
			param.read(in);
			params.put(key, param);
		}
	}

	private ByteArrayOutputStreamEx writeToBuffer() throws IOException {
		ByteArrayOutputStreamEx buffer = new ByteArrayOutputStreamEx(256);
		DataOutputStream out = new DataOutputStream(buffer);

		StreamUtil.writeUTF(out, destinationID);
		out.writeInt(type);
		out.writeBoolean(isRequest);
		defaultParam.write(out);

		// Hashtable order is not fixed, so parameters go out in any order; read does not depend on
		// it.
		out.writeInt(params.size());
		Enumeration<String> keys = params.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			BridgeAdminMsgParameter param = params.get(key);
			StreamUtil.writeUTF(out, key);
			// The receiver creates the parameter from this name, so both sides need the class
			// under the same name.
			StreamUtil.writeUTF(out, param.getClass().getName());
			param.write(out);
		}
		out.flush();
		return buffer;
	}
}
