/*
 * Carries a peer's request (key, credentials, type, virtual port, bridge details, computer name
 * and version) as a fixed-order binary record, followed by the base class's properties block. read
 * must consume fields in exactly the order that write emits them. After the version number is
 * read, it decides whether a properties block follows, so the version field must stay ahead of
 * that block.
 */
package com.obmevel.net.server;

import com.obmevel.util.StringUtils;
import com.obmevel.wallcooler.log.WCCLogUtil;
import com.obmevel.wallcooler.util.VersionUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SocketRequestInfo extends SocketEntityInfo implements Cloneable {

	/**
	 * Keys for values sent in the properties block rather than as fixed fields.
	 */
	public static final String PROP_OS_NAME = "OS_NAME";
	public static final String PROP_OS_PATCH_LEVEL = "OS_PATCH_LEVEL";
	public static final String PROP_USER_LANGUAGE = "USER_LANGUAGE";
	public static final String PROP_USER_TIMEZONE = "USER_TIMEZONE";
	public static final String PROP_USER_COUNTRY = "USER_COUNTRY";
	
	public static final String PROP_ADAPTER_NAME = "ADAPTER_NAME";
	public static final String PROP_ADAPTER_DESC = "ADAPTER_DESC";

	private String bridgeUniqueKey = "";
	private String userName = "";
	private String password = "";
	private String type = "";
	/**
	 * These defaults are what gets sent when the setters are never called.
	 */
	private int virtualPort = 5;
	private int bridgeLocation = 1;
	private String bridgeName = "";
	private String bridgeIP = "";
	private String computerName = "";
	private String versionName = "";
	private String versionNumber = "";

	public SocketRequestInfo() {
		super();
	}

	public void setBridgeUniqueKey(String newbridgeUniqueKey) {
		bridgeUniqueKey = newbridgeUniqueKey;
	}

	public String getBridgeUniqueKey() {
		return bridgeUniqueKey;
	}

	public void setUserName(String newUserName) {
		userName = newUserName;
	}

	public String getUserName() {
		return userName;
	}

	public void setPassword(String newPassword) {
		password = newPassword;
	}

	public String getPassword() {
		return password;
	}

	public void setType(String newType) {
		type = newType;
	}

	public String getType() {
		return type;
	}
	
	public boolean isAdmin() {
		return StringUtils.compareStrings(getType(), null);
	}

	public void setVirtualPort(int newPort) {
		virtualPort = newPort;
	}

	public int getVirtualPort() {
		return virtualPort;
	}

	public void setBridgeLocation(int newLocation) {
		bridgeLocation = newLocation;
	}

	public int getBridgeLocation() {
		return bridgeLocation;
	}

	public void setBridgeName(String newName) {
		bridgeName = newName;
	}

	public String getBridgeName() {
		return bridgeName;
	}

	public String getBridgeIP() {
		return bridgeIP;
	}

	public void setBridgeIP(String newIP) {
		bridgeIP = newIP;
	}

	public String getComputerName() {
		return computerName;
	}

	public void setComputerName(String newName) {
		computerName = newName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String newName) {
		versionName = newName;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public void setVersionNumber(String newNumber) {
		versionNumber = newNumber;
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		// Each string goes through StringUtils.getPureString and is then written with a two-byte
		// length prefix, in the same order read uses.
		out.writeUTF(StringUtils.getPureString(getBridgeUniqueKey()));
		out.writeUTF(StringUtils.getPureString(getUserName()));
		out.writeUTF(StringUtils.getPureString(getPassword()));
		out.writeUTF(StringUtils.getPureString(getType()));
		// Each int takes four bytes, big-endian, between the type and the bridge name.
		out.writeInt(getVirtualPort());
		out.writeInt(getBridgeLocation());
		out.writeUTF(StringUtils.getPureString(getBridgeName()));
		out.writeUTF(StringUtils.getPureString(getBridgeIP()));
		out.writeUTF(StringUtils.getPureString(getComputerName()));
		out.writeUTF(StringUtils.getPureString(getVersionName()));
		out.writeUTF(StringUtils.getPureString(getVersionNumber()));
		// The properties block uses this object's own flag, which defaults to true, so a sender
		// includes it unless setIsPostV1_0(false) was called.
		super.write(out);
	}

	@Override
	public void read(DataInputStream in) throws IOException {
		setBridgeUniqueKey(in.readUTF());
		setUserName(in.readUTF());
		setPassword(in.readUTF());
		setType(in.readUTF());
		setVirtualPort(in.readInt());
		setBridgeLocation(in.readInt());
		setBridgeName(in.readUTF());
		setBridgeIP(in.readUTF());
		setComputerName(in.readUTF());
		setVersionName(in.readUTF());
		// The version number must be read before the flag is set below.
		setVersionNumber(in.readUTF());
		// the sender's version decides whether a properties block follows
		setIsPostV1_0(VersionUtil.isVersionGreaterThan(getVersionNumber(), "1.0"));

		// Runs with the flag just derived, so it either reads the XML block or leaves the
		// properties empty.
		super.read(in);
	}

	@Override
	public SocketRequestInfo clone() {
		SocketRequestInfo cloneEntityInfo = null;
		try {
			// Object.clone copies fields by reference, so the clone and the original share the
			// same Properties object.
			cloneEntityInfo = (SocketRequestInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so this path is not expected. If it is taken, the
			// method returns null.
			System.out.println("CloneNotSupportedException for EntityInfo: " + WCCLogUtil.format(this));
		}
		return cloneEntityInfo;

	}
}
