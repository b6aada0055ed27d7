/*
 * Declares an empty public class with no fields or methods.
 */
package com.obmevel.net;

public class JxSocketUtil
{
}
