/*
 * Stand-in for the commercial JIDE Dialogs WelcomeWizardPage (not available here): the first page of a wizard,
 * filled with addText, addSpace and addComponent in initContentPane.
 */
package com.jidesoft.wizard;

public class WelcomeWizardPage extends TextWizardPage {
	public WelcomeWizardPage(String title, String description) {
		super(title, description);
	}
}
