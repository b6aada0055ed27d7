/*
 * Stand-in for the commercial JIDE Components Alert (not available here): a jide-oss JidePopup; it keeps the show
 * and hide animations but shows and hides without animating.
 */
package com.jidesoft.alert;

import com.jidesoft.animation.CustomAnimation;
import com.jidesoft.popup.JidePopup;

public class Alert extends JidePopup {
	private CustomAnimation showAnimation = null;
	private CustomAnimation hideAnimation = null;

	public void setShowAnimation(CustomAnimation animation) {
		showAnimation = animation;
	}

	public void setHideAnimation(CustomAnimation animation) {
		hideAnimation = animation;
	}
}
