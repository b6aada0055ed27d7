/*
 * Stand-in for the commercial JIDE Grids CellStyle (not available here): background and horizontal alignment of a
 * cell; unset values (null, -1) leave the renderer as it is.
 */
package com.jidesoft.grid;

import java.awt.Color;

public class CellStyle {
	private Color background = null;
	private int horizontalAlignment = -1;

	public Color getBackground() {
		return background;
	}

	public void setBackground(Color background) {
		this.background = background;
	}

	public int getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(int horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
	}
}
