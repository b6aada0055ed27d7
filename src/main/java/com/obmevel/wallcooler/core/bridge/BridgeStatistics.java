/*
 * Adds nothing to JxStatistics; it gives bridge statistics a type of their own.
 */
package com.obmevel.wallcooler.core.bridge;

import com.obmevel.net.JxStatistics;

public class BridgeStatistics extends JxStatistics {
}
