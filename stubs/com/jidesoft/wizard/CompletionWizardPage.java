/*
 * Stand-in for the commercial JIDE Dialogs CompletionWizardPage (not available here): the last page of a wizard,
 * filled with addText, addSpace and addComponent in initContentPane.
 */
package com.jidesoft.wizard;

public class CompletionWizardPage extends TextWizardPage {
	public CompletionWizardPage(String title, String description) {
		super(title, description);
	}
}
