/*
 * Reply record sent back to a peer: an int status, a string id and a client flag, followed by the
 * base class's properties block. Negative status values are failures, zero and one are success
 * states, and two marks a heartbeat.
 */
package com.obmevel.net.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SocketResponseInfo extends SocketEntityInfo {

	/**
	 * Keys under which status text and a help id travel in the properties block.
	 */
	public static final String PROP_STATUS_MSG = "STATUS_MSG";
	public static final String PROP_STATUS_DESC = "STATUS_DESC";
	public static final String PROP_STATUS_HELP_ID = "STATUS_HELP_ID";

	/**
	 * Failure codes. The values -7, -8 and -16 to -19 are not defined here.
	 */
	public static final int STATUS_NOK_UNKNOWN = -1;
	public static final int STATUS_NOK_INVALID_INFO = -2;
	public static final int STATUS_NOK_NO_SERVER = -3;
	public static final int STATUS_NOK_NO_SOCKET = -4;
	public static final int STATUS_NOK_TIMEOUT = -5;
	public static final int STATUS_NOK_AUTH_FAILED = -6;
	public static final int STATUS_NOK_PLUG_CONNECTION_REFUSED = -9;
	public static final int STATUS_NOK_PLUG_TUNNEL_FAILED = -10;
	public static final int STATUS_NOK_VIRTUAL_PORT_COLLISION = -11;
	public static final int STATUS_NOK_SOCKET_ERROR = -12;
	public static final int STATUS_NOK_NO_ADMIN_SOCKET = -13;
	public static final int STATUS_NOK_NO_EMPTY_SLOT = -14;
	public static final int STATUS_NOK_SAME_SOCKET_RECONNECTION = -15;

	public static final int STATUS_NOK_SERVER_MESSAGE = -20;

	public static final int STATUS_OK = 0;
	public static final int STATUS_OK_SOCKET_PLUGGED = 1;
	
	public static final int STATUS_HEARTBEAT = 2; 

	/**
	 * A fresh response reports STATUS_OK until setStatus changes it.
	 */
	private int status = STATUS_OK;
	private String id = "";
	private boolean client = false;

	public SocketResponseInfo() {
		super();
	}

	public void setStatus(int s) {
		status = s;
	}

	public int getStatus() {
		return status;
	}

	public void setID(String newID) {
		id = newID;
	}

	public String getID() {
		return id;
	}

	public void setClient(boolean newClient) {
		client = newClient;
	}

	public boolean isClient() {
		return client;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(getStatus());
		// writeUTF needs a non-null id and throws NullPointerException otherwise.
		out.writeUTF(getID());
		out.writeBoolean(isClient());
		super.write(out);
	}

	public void read(DataInputStream in) throws IOException {
		setStatus(in.readInt());
		setID(in.readUTF());
		setClient(in.readBoolean());
		// Unlike a request, nothing read here sets the properties flag, so the reader must set it
		// to match the sender beforehand.
		super.read(in);
	}
}
