package com.obmevel.ui.util;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;

public class JxDialogUtil {
	public JxDialogUtil() {
	}

	/**
	 * Center Window over the parent, or on the screen when there is no parent
	 * 
	 * @param w
	 */
	public static void centerDialog(Window w, Container parent) {
		Dimension parentSize;
		Dimension dialogSize;

		dialogSize = w.getSize();
		if (parent != null)
			parentSize = parent.getSize();
		else
			parentSize = Toolkit.getDefaultToolkit().getScreenSize();

		// With a null parent, the window is centered on the screen.
		w.setLocationRelativeTo(parent);
	}

	/**
	 * Uses the frame's current size, so call after pack() or setSize(). Example: on a 1920x1080
	 * screen an 800x600 frame is placed at (560, 240).
	 */
	public static void centerFrame(Frame f) {
		Dimension frameSize = f.getSize();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		f.setLocation((screenSize.width - frameSize.width) / 2,
				(screenSize.height - frameSize.height) / 2);
	}

}
