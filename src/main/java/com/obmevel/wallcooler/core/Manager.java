/*
 * Common base for top-level managers, adding nothing beyond XMLSerializable.
 */
package com.obmevel.wallcooler.core;

import com.obmevel.util.xml.XMLSerializable;

public abstract class Manager implements XMLSerializable
{
}
