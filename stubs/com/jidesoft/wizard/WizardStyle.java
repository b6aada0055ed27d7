/*
 * Stand-in for the commercial JIDE Dialogs WizardStyle (not available here): the stand-in WizardDialog has one
 * look, so setStyle does nothing.
 */
package com.jidesoft.wizard;

public class WizardStyle {
	/**
	 * Ignored here, unlike JIDE, where it picks the wizard look.
	 */
	public static void setStyle(int style) {
	}
}
