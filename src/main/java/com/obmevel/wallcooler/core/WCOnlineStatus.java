/*
 * Codes and names shared by online status handling. Request outcome codes run from 0 to 5, server
 * states from 10 to 13 and pass transaction states from 20 to 26. The strings are parameter keys
 * for status and scheme values, plus HTTP paths and parameter names for the server list, online
 * help and issue reports.
 */
package com.obmevel.wallcooler.core;

public interface WCOnlineStatus
{
	final static int STATUS_OK = 0;

	final static int STATUS_AUTH_FAILED = 1;

	final static int STATUS_NO_SERVER = 2;

	final static int STATUS_UNKN_ERROR = 3;

	final static int STATUS_SERVER_MSG = 4;

	final static int STATUS_USER_INACTIVE = 5;

	/**
	 * Server states start at 10, so they never overlap the request outcome codes.
	 */
	final static int SERVER_STATUS_STOPPED = 10;

	final static int SERVER_STATUS_RUNNING = 11;

	final static int SERVER_STATUS_FULL = 12;

	final static int SERVER_STATUS_TIMEOUT = 13;

	/**
	 * Transaction states run from created at 20 through processed at 25, with error at 26.
	 */
	final static int PASS_TRANSACTION_CREATED = 20;

	final static int PASS_TRANSACTION_SUBMITTED = 21;

	final static int PASS_TRANSACTION_PROCESSING = 22;

	final static int PASS_TRANSACTION_CANCELLED = 23;

	final static int PASS_TRANSACTION_REJECTED = 24;

	final static int PASS_TRANSACTION_PROCESSED = 25;

	final static int PASS_TRANSACTION_ERROR = 26;

	/**
	 * Named parameter keys; the server keys and the status and scheme keys use different prefixes,
	 * so always look each one up by its constant.
	 */
	final static String PARAM_SERVER_ADDRESS = "WC_SERVER_ADDRESS";

	final static String PARAM_SERVER_PORT = "WC_SERVER_PORT";

	final static String PARAM_STATUS_ID = "WS_STATUS_ID";

	final static String PARAM_STATUS_MSG = "WS_STATUS_MSG";

	final static String PARAM_STATUS_MSG_DESCRIPTION = "WS_STATUS_MSG_DESC";

	final static String PARAM_STATUS_MSG_HELP_ID = "WS_STATUS_MSG_HELP_ID";

	final static String PARAM_SCHEME_BANDWIDTH = "WS_SCHEME_BANDWIDTH";

	final static String PARAM_SCHEME_LABEL = "WS_SCHEME_LABEL";

	final static String PARAM_SCHEME_ADVERT_LABEL = "WS_SCHEME_ADVERT_LABEL";

	final static String PARAM_SCHEME_ADVERT_URL = "WS_SCHEME_ADVERT_URL";

	/**
	 * Path and query parameter names of the server list page.
	 */
	final static String HTTP_GET_SERVER_PAGE = "/public/get_servers.jsp";

	final static String HTTP_GET_SERVER_PARAM_USER = "user_name";

	final static String HTTP_GET_SERVER_PARAM_PSWD = "user_password";

	final static String HTTP_GET_SERVER_PARAM_VPORT = "virtual_port";

	/**
	 * Online help path with its product, version and help id parameters.
	 */
	final static String HTTP_HELP_ONLINE_URI = "/help/dispatcher";

	final static String HTTP_HELP_ONLINE_PARAM_PRODUCT = "product";

	final static String HTTP_HELP_ONLINE_PARAM_VERSION = "product_version";

	final static String HTTP_HELP_ONLINE_PARAM_HELP_ID = "help_id";

	/**
	 * Field names sent with an issue report.
	 */
	final static String HTTP_REPORT_ISSUE_PARAM_EMAIL = "reportAccount";

	final static String HTTP_REPORT_ISSUE_PARAM_SUBJECT = "reportSubject";

	final static String HTTP_REPORT_ISSUE_PARAM_NAME = "reportSender";

	final static String HTTP_REPORT_ISSUE_PARAM_VERSION = "reportVersion";

	final static String HTTP_REPORT_ISSUE_PARAM_DESCRIPTION = "reportDescription";
}
