/*
 * Part of the stand-in for the commercial JIDE Dialogs wizard (not available here): the common base of
 * WelcomeWizardPage and CompletionWizardPage, whose content is a column of texts and components.
 */
package com.jidesoft.wizard;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

abstract class TextWizardPage extends AbstractWizardPage {
	private JPanel textPanel = new JPanel();

	TextWizardPage(String title, String description) {
		super(title, description, null);
		textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
		textPanel.setOpaque(false);
	}

	public JComponent createWizardContent() {
		return textPanel;
	}

	public void addText(String text) {
		addComponent(new JLabel("<html><body style='width: 300px'>" + text + "</body></html>"));
	}

	public void addSpace() {
		textPanel.add(Box.createVerticalStrut(12));
	}

	public void addComponent(JComponent component) {
		component.setAlignmentX(0f);
		textPanel.add(component);
	}
}
