/*
 * Shared constants for online schemes, time periods, the allowed excess ratio and user roles.
 */
package com.obmevel.wallcooler.core;

public interface WCCommonTypes
{
	final static long SCHEME_ONLINE_MINI = 1;

	final static long SCHEME_ONLINE_FREE = 2;

	final static long SCHEME_ONLINE_FREQUENT_USER = 3;

	/**
	 * The default schemes alias existing scheme codes, so they compare equal to them.
	 */
	final static long SCHEME_ONLINE_DEFAULT_MINI = SCHEME_ONLINE_MINI;

	final static long SCHEME_ONLINE_DEFAULT_FREE = SCHEME_ONLINE_FREE;

	/**
	 * Period codes are identifiers, not ordered by length: one week is 11 and one month is 10.
	 */
	final static long TIME_PERIOD_1W = 11;

	final static long TIME_PERIOD_1M = 10;

	final static long TIME_PERIOD_ALWAYS = 12;

	final static long TIME_PERIOD_NEVER = 13;

	// number of unit untill it starts excessing charges (slower but still connected)
	final static double SCHEME_ONLINE_ALLOWED_EXCESS = 1.2;

	final static String ROLE_USER = "user";

	final static String ROLE_DEFAULT = ROLE_USER;
}
