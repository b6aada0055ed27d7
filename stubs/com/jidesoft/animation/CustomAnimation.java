/*
 * Stand-in for the commercial JIDE Components CustomAnimation (not available here): the settings of an Alert
 * animation (the stand-in Alert does not animate).
 */
package com.jidesoft.animation;

public class CustomAnimation {
	private int type;
	private int effect;
	private int speed;
	private int direction;
	private int smoothness;

	public void setType(int type) {
		this.type = type;
	}

	public void setEffect(int effect) {
		this.effect = effect;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setSmoothness(int smoothness) {
		this.smoothness = smoothness;
	}
}
