package com.obmevel.util.log;

import java.io.IOException;
import java.util.logging.FileHandler;

/**
 * Defines an AtebFileHandler from File Handler
 */
public class AtebFileHandler extends FileHandler {
	/**
	 * Construct a default AtebFileHandler
	 * 
	 * @throws IOException
	 *             Failed to do this operation
	 * @throws SecurityException
	 *             Failed to do this operation
	 */
	public AtebFileHandler() throws IOException, SecurityException {
		// FileHandler reads pattern, limit, count and append from LogManager properties prefixed
		// with this subclass's class name.
		super();
	}

	/**
	 * Construct a AtebFileHandler
	 * 
	 * @throws IOException
	 *             Failed to do this operation
	 * @throws SecurityException
	 *             Failed to do this operation
	 */
	public AtebFileHandler(String pattern) throws IOException, SecurityException {
		// Uses one file with no size limit, and an existing file is overwritten.
		super(pattern);
	}

	/**
	 * Construct a AtebFileHandler
	 * 
	 * @throws IOException
	 *             Failed to do this operation
	 * @throws SecurityException
	 *             Failed to do this operation
	 */
	public AtebFileHandler(String pattern, boolean append) throws IOException, SecurityException {
		super(pattern, append);
	}

	/**
	 * Construct a AtebFileHandler
	 * 
	 * @throws IOException
	 *             Failed to do this operation
	 * @throws SecurityException
	 *             Failed to do this operation
	 */
	public AtebFileHandler(String pattern, int limit, int count) throws IOException, SecurityException {
		// A limit of 0 means no limit. A negative limit or a count below 1 makes FileHandler throw
		// IllegalArgumentException.
		super(pattern, limit, count);
	}

	/**
	 * Construct a AtebFileHandler
	 * 
	 * @throws IOException
	 *             Failed to do this operation
	 * @throws SecurityException
	 *             Failed to do this operation
	 */
	public AtebFileHandler(String pattern, int limit, int count, boolean append) throws IOException, SecurityException {
		super(pattern, limit, count, append);
	}
}
