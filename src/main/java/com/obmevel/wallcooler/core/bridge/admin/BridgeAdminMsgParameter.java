package com.obmevel.wallcooler.core.bridge.admin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A parameter carried by a BridgeAdminMsg. Each subclass writes its own fields
 * after those of its superclass and needs a public no-arg constructor: the
 * receiving side creates it by its class name.
 */
public abstract class BridgeAdminMsgParameter {
	/**
	 * write and read must handle the same fields in the same order.
	 */
	public abstract void write(OutputStream os) throws IOException;

	public abstract void read(InputStream is) throws IOException;

	public abstract void copy(BridgeAdminMsgParameter src);
}
