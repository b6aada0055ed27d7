package com.obmevel.util.history;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class holds Status information. Below several names that are independent
 * from each other are mentioned
 * <ul>
 * <li>type: status type that will be localized via getLocalizedType() method. "type" member
 * is passed as the resource key, with the parameter values as arguments 0,1,2... to generate a localized "type"</li>
 * <li>help: status help that will be localized via getLocalizedHelp() method. "type"+"_HELP"
 * is passed as the resource key, with the parameter values as arguments 0,1,2... to generate a localized "help"</li>
 * <li>message: status message that will be generated via getMessage() method</li>
 * </ul>
 * The following logic will be followed to set or create each name
 * <ul>
 * <li>type: if a localizedType is set by setLocalizedType method, then
 * "localizedType" is returned otherwise, a localized string is generated using
 * JxStatus.getLocalizedValue and resourceBundle is used as the resources.
 * Message is formatted with parmeters using MessageFormat</li>
 * <li>help: if a localizedHelp is set by setLocalizedHelp method, then
 * "localizedHelp" is returned otherwise, a localized string is generated using
 * JxStatus.getLocalizedValue and resourceBundle is used as the resources.
 * Message is formatted with parmeters using MessageFormat</li>
 * <li>message: if an exception is set by <code>setException</code> method then
 * exception error message will be returned. Otherwise status type will be
 * returned</li>
 * </ul>
 * 
 */
public class JxStatus {
	/**
	 * Bundle used unless setResourceBundle replaces it; JxTask switches its action status to its
	 * own bundle.
	 */
	private static final String DEFAULT_RESOURCE_BUNDLE = "res.locale.status";

	// Status types
	public static final String STATUS_UNKNOWN_ERROR = "JxStatus.UNKNOWN_ERROR";

	/**
	 * Codes are only ever compared for equality, here and in JxTask, so their numeric order does
	 * not rank severity. A new code needs explicit handling in both classes.
	 */
	public static final int STATUS_CODE_SUCCESS = -2;

	public static final int STATUS_CODE_WARNING = -1;

	public static final int STATUS_CODE_ERROR = 0;

	public static final int STATUS_CODE_RUNNING = 1;

	public static final int STATUS_CODE_INFO = 2;

	// type is used as the resource bundle key to get the relevant resource
	private String type;

	// exception is the top level exception
	private Throwable exception;

	// status code is the code about type of status, error, warning, info, ...
	private int statusCode;

	// parameters and their values
	private SortedMap<String, Object> params;

	// the name of the resource bundle
	private String resourceBundle;

	// parent task
	private JxTask parentTask;

	// localized copies
	private String localizedType;

	private String localizedHelp;

	// constructor
	public JxStatus() {
		// The type stays null until setType is called. With no params, a null type is looked up as
		// a null key and yields "<null>".
		this(null, STATUS_CODE_SUCCESS);
	}

	// constructor
	public JxStatus(String type, int statusCode) {
		this(type, statusCode, null);
	}

	// constructor
	public JxStatus(String type, int statusCode, Exception exception) {
		// Type, status code and exception set here are replaced by initialize below. Only the
		// params map, bundle name and parent task keep these starting values.
		this.type = "";
		this.exception = null;
		this.statusCode = STATUS_CODE_WARNING;
		params = new TreeMap<String, Object>();
		parentTask = null;
		resourceBundle = DEFAULT_RESOURCE_BUNDLE;
		localizedType = null;
		localizedHelp = null;

		initialize(type, statusCode, exception);
	}

	/**
	 * Initializes the status object
	 */
	public void initialize(String type, int statusCode, Throwable exception) {
		this.type = type;
		this.statusCode = statusCode;
		this.exception = exception;
		localizedType = null;
		localizedHelp = null;
	}

	// assigns status from another status
	public void initialize(JxStatus status) {
		// Only type, status code and exception are copied. The source's params, bundle and
		// localized overrides are not.
		if (status != null) {
			initialize(status.getType(), status.getStatusCode(), status.getException());
		} else {
			// A null source turns this status into an unknown error instead of failing.
			initialize(STATUS_UNKNOWN_ERROR, STATUS_CODE_ERROR, null);
		}
	}

	/**
	 * Changes resource bundle name
	 * 
	 * <p>
	 * This is the name of the resource bundle that stores localized information
	 * for this status
	 * </p>
	 * 
	 * @param resourceBundleName
	 *            String representing resource bundle
	 */
	public void setResourceBundle(String resourceBundleName) {
		resourceBundle = resourceBundleName;
	}

	/**
	 * The name of the resource bundle
	 * 
	 * @return String representing resource bundle name
	 * @see #setResourceBundle
	 */
	public String getResourceBundle() {
		return resourceBundle;
	}

	/**
	 * Changes the parent task
	 * 
	 * <p>
	 * Users shouldn't use this method directly. This method is used by
	 * JxTask.addStatus method
	 * </p>
	 * 
	 * @param parentTask
	 *            The parent task
	 * @see JxTask#addStatus
	 */
	public void setParentTask(JxTask parentTask) {
		this.parentTask = parentTask;
	}

	/**
	 * Returns the parent task
	 * 
	 * @return The parent task
	 * @see JxTask#addStatus
	 */
	public JxTask getParentTask() {
		return parentTask;
	}

	/**
	 * Sets parameters for this task
	 * 
	 * <p>
	 * This parameter is an object that will be passed to MessageFormat to be
	 * localized
	 * </p>
	 * 
	 * @param name
	 *            the name of the parameter
	 * @param value
	 *            the parameter that is passed to MessageFormat
	 */
	public void setParam(String name, Object value) {
		// Names are kept sorted, so values reach MessageFormat in name order, not insertion order.
		// After setParam("size", 3) and setParam("file", "a.txt"), {0} is "a.txt" and {1} is 3. A
		// repeated name replaces its value, and a null name throws NullPointerException.
		params.put(name, value);
	}

	/**
	 * Returns different parameter names
	 * 
	 * @return array of String representing different parameter names
	 * @see setParam
	 */
	public String[] getParamNames() {
		// Names come back sorted; index i here matches index i of getParamValues.
		return params.keySet().toArray(new String[0]);
	}

	/**
	 * Returns value of a particular name
	 * 
	 * @return String representing parameter's values
	 * @see setParam
	 */
	public Object getParamValue(String name) {
		return params.get(name);
	}

	/**
	 * Returns all values of this status
	 * 
	 * @return list of objects representing different parameter values
	 */
	public Object[] getParamValues() {
		// Values come in the same sorted key order as getParamNames, which fixes their
		// MessageFormat argument numbers.
		return params.values().toArray();
	}

	public void clearParams() {
		params.clear();
	}

	/**
	 * Changes status code
	 * 
	 * <p>
	 * Status code specifies if the task finished successfully.
	 * </p>
	 * 
	 * @param statusCode
	 *            the status code of this object
	 * @see getStatusCode
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Returns status code
	 * 
	 * @return Int representing status code
	 * @see setStatusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}

	public String getLocalizedStatus() {
		return getLocalizedStatusCode(getResourceBundle(), getStatusCode());
	}

	public static String getLocalizedStatusCode(int statusCode) {
		return getLocalizedStatusCode(DEFAULT_RESOURCE_BUNDLE, statusCode);
	}

	public static String getLocalizedStatusCode(String bundleName, int statusCode) {
		// The bundle needs a single "STATUS_CODE" entry, and the code is passed to it as argument
		// {0}.
		return JxStatus.getLocalizedValue(bundleName, "STATUS_CODE", new Object[] { new Integer(statusCode) });
	}

	/**
	 * Returns if this status shows success or warning
	 * 
	 * @return True if this status shows success or warning, false otherwise
	 */
	public boolean isSuccessOrWarning() {
		return ((statusCode == STATUS_CODE_SUCCESS) || (statusCode == STATUS_CODE_WARNING));
	}

	/**
	 * Returns if this status shows success
	 * 
	 * @return True if this status shows success, false otherwise
	 */
	public boolean isSuccess() {
		return (statusCode == STATUS_CODE_SUCCESS);
	}

	/**
	 * Returns if this status shows warning
	 * 
	 * @return True if this status shows warning, false otherwise
	 */
	public boolean isWarning() {
		return (statusCode == STATUS_CODE_WARNING);
	}

	/**
	 * Returns if this status shows error
	 * 
	 * @return True if this status shows error, false otherwise
	 */
	public boolean isError() {
		return (statusCode == STATUS_CODE_ERROR);
	}

	/**
	 * Returns if this status shows info
	 * 
	 * @return True if this status shows info, false otherwise
	 */
	public boolean isInfo() {
		return (statusCode == STATUS_CODE_INFO);
	}

	/**
	 * Sets type of this status. This is used to get the localized value of this
	 * status
	 * 
	 * @param type
	 *            Status type
	 * @see getType
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns type of this status. This is used to get the localized value of this
	 * status
	 * 
	 * @return Status type
	 * @see setType
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets localized type
	 * 
	 * @param localizedType
	 *            String that represents localized type
	 */
	public void setLocalizedType(String localizedType) {
		this.localizedType = localizedType;
	}

	/**
	 * Return localized type of this status
	 * 
	 * @return string representing localized type of this status
	 */
	public String getLocalizedType() {
		return getLocalizedType(getResourceBundle());
	}

	/**
	 * Return localized type of this status
	 * 
	 * @return string representing localized type of this status
	 */
	public String getLocalizedType(String bundleName) {
		// if localized value is set, return it
		if (localizedType != null) {
			// An explicit override wins over any bundle, including the one passed in.
			return localizedType;
		}

		// The key encodes the param count and the sorted names: type "COPY" with params "file" and
		// "size" looks up "COPY_2_file_size". Without params the type itself is the key.
		String type = getType();
		String[] paramNames = getParamNames();
		if (paramNames.length > 0) {
			type = type + "_" + paramNames.length;
			for (int index = 0; index < paramNames.length; index++) {
				type = type + "_" + paramNames[index];
			}
		}

		return JxStatus.getLocalizedValue(bundleName, type, getParamValues());
	}

	/**
	 * Sets localized help
	 * 
	 * @param localizedHelp
	 *            String representing localized help
	 */
	public void setLocalizedHelp(String localizedHelp) {
		this.localizedHelp = localizedHelp;
	}

	/**
	 * Returns localized help of this status
	 * 
	 * @return string representing localized help of this status
	 */
	public String getLocalizedHelp() {
		// if localized value is set, return it
		if (localizedHelp != null) {
			return localizedHelp;
		}

		// Unlike getLocalizedType, the help key never carries the param suffix, so "COPY" always
		// uses "COPY_HELP".
		return JxStatus.getLocalizedValue(getResourceBundle(), getType() + "_HELP", getParamValues());
	}

	/**
	 * Sets exception causing this status
	 * 
	 * <p>
	 * This is the exception causing this status and is used to generate the message
	 * of this status
	 * </p>
	 * 
	 * @param exception
	 *            The exception causing this status
	 * @see getException
	 * @see getMessage
	 */
	public void setException(Exception exception) {
		// Accepts only Exception, although the field and initialize take any Throwable.
		this.exception = exception;
	}

	/**
	 * Returns exception causing this status
	 * 
	 * <p>
	 * This is the exception causing this status and is used to generate the message
	 * of this status
	 * </p>
	 * 
	 * @return The exception causing this status
	 * @see setException
	 * @see getMessage
	 */
	public Throwable getException() {
		return exception;
	}

	/**
	 * Returns the message of this status object
	 * 
	 * <p>
	 * This message is formatted by an exception (if set) or status type
	 * </p>
	 * 
	 * @return String value of message for this status
	 */
	public String getMessage() {
		String message = "";

		if (exception != null) {
			// When an exception is set, its message wins over the localized type and may be null;
			// localizedType is not consulted.
			message = exception.getMessage();
		} else {
			message = getLocalizedType();
		}

		return message;
	}

	/**
	 * Returns localized value for a particular key with formatting
	 * 
	 * @param bundleName
	 *            The name of the resource bundle
	 * @param key
	 *            The key to use the resource bundle
	 * @param args
	 *            The parms for the message format to format the localized
	 *            value
	 * @return The localized value of key
	 */
	static public String getLocalizedValue(String bundleName, String key, Object[] args) {
		// This fallback is returned when the bundle or key is missing: key "COPY" yields "<COPY>",
		// and a null key gives "<null>".
		String value = "<" + key + ">";
		ResourceBundle bundle = null;

		// try to load the resource
		try {
			// Uses the default locale. A null bundle name throws NullPointerException here, and
			// that is not caught.
			bundle = ResourceBundle.getBundle(bundleName);
		} catch (MissingResourceException exception) {
			System.err.println("Missing resource: " + key);
		}

		// proceed only if we could load the resource and key is not empty
		if ((bundle != null) && (key != null)) {
			try {
				value = bundle.getString(key);

				// With null args the raw pattern is returned, so quotes and braces stay exactly as
				// written in the bundle.
				if (args != null) {
					value = MessageFormat.format(value, args);
				}
			} catch (MissingResourceException exception) {
				System.err.println("Missing resource: " + key);
			} catch (IllegalArgumentException exception) {
				// If the pattern loaded but formatting failed, value already holds the unformatted
				// pattern, and that is what gets returned.
				System.err.println("Invalid resource (Illegal Argument): " + key + " ==>" + args);
			}
		}
		return value;
	}

} // JxStatus
