package com.obmevel.wallcooler.core.bridge.admin;

import com.obmevel.util.net.StreamUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The default parameter of a BridgeAdminMsg: a fixed set of typed slots.
 */
public class SimpleMsgParameter extends BridgeAdminMsgParameter {
	private String paramString = null;
	private String paramString2 = null;
	private int paramInt = 0;
	private int paramInt2 = 0;
	private long paramLong = 0;
	private boolean paramBool = false;
	private boolean paramBool2 = false;
	private byte[] paramData = null;

	public void setParamString(String value) {
		paramString = value;
	}

	public String getParamString() {
		return paramString;
	}

	public void setParamString2(String value) {
		paramString2 = value;
	}

	public String getParamString2() {
		return paramString2;
	}

	public void setParamInt(int value) {
		paramInt = value;
	}

	public int getParamInt() {
		return paramInt;
	}

	public void setParamInt2(int value) {
		paramInt2 = value;
	}

	public int getParamInt2() {
		return paramInt2;
	}

	public void setParamLong(long value) {
		paramLong = value;
	}

	public long getParamLong() {
		return paramLong;
	}

	public void setParamBool(boolean value) {
		paramBool = value;
	}

	public boolean getParamBool() {
		return paramBool;
	}

	public void setParamBool2(boolean value) {
		paramBool2 = value;
	}

	public boolean getParamBool2() {
		return paramBool2;
	}

	public void setParamData(byte[] value) {
		paramData = value;
	}

	public byte[] getParamData() {
		return paramData;
	}

	/**
	 * The field order here is the wire format; read() must take the fields in exactly this order.
	 */
	@Override
	public void write(OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		StreamUtil.writeUTF(out, paramString);
		StreamUtil.writeUTF(out, paramString2);
		out.writeInt(paramInt);
		out.writeInt(paramInt2);
		out.writeLong(paramLong);
		out.writeBoolean(paramBool);
		out.writeBoolean(paramBool2);
		// data: length (-1 for none), then the bytes
		out.writeInt(paramData == null ? -1 : paramData.length);
		if (paramData != null)
			out.write(paramData);
		// Flushes but does not close, since closing the DataOutputStream would also close os.
		out.flush();
	}

	/**
	 * Reads what write() produced; a stream that ends early throws EOFException.
	 */
	@Override
	public void read(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);
		paramString = StreamUtil.readUTF(in);
		paramString2 = StreamUtil.readUTF(in);
		paramInt = in.readInt();
		paramInt2 = in.readInt();
		paramLong = in.readLong();
		paramBool = in.readBoolean();
		paramBool2 = in.readBoolean();
		int length = in.readInt();
		paramData = null;
		// Any negative length reads as no data; a length of 0 gives an empty array, not null.
		if (length >= 0) {
			paramData = new byte[length];
			in.readFully(paramData);
		}
	}

	/**
	 * Does nothing unless src is a SimpleMsgParameter. The data array is shared with src, not
	 * cloned.
	 */
	@Override
	public void copy(BridgeAdminMsgParameter src) {
		if (src instanceof SimpleMsgParameter) {
			SimpleMsgParameter s = (SimpleMsgParameter) src;
			paramString = s.paramString;
			paramString2 = s.paramString2;
			paramInt = s.paramInt;
			paramInt2 = s.paramInt2;
			paramLong = s.paramLong;
			paramBool = s.paramBool;
			paramBool2 = s.paramBool2;
			paramData = s.paramData;
		}
	}
}
