package com.obmevel.wallcooler.util;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ScrollUtil
{

    /**
     * Deferring lets pending layout update the scroll bar's range first.
     */
    public static void scrollPaneToBottom(JScrollPane pScrollPane)
    {
        // Scrolling is performed later, in the AWT thread
        SwingUtilities.invokeLater(new PaneScroller(pScrollPane));
    }
}
