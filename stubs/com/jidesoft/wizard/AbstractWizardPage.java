/*
 * Stand-in for the commercial JIDE Dialogs AbstractWizardPage (not available here): a jide-oss dialog page with a
 * title/description header above the content of createWizardContent(), shown by the stand-in WizardDialog.
 */
package com.jidesoft.wizard;

import com.jidesoft.dialog.AbstractDialogPage;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public abstract class AbstractWizardPage extends AbstractDialogPage {
	private WizardDialog owner = null;

	public AbstractWizardPage(String title, String description, Icon icon) {
		super(title, description, icon);
	}

	public abstract JComponent createWizardContent();

	/**
	 * Called by the WizardDialog each time the page is shown, after it has set the default button states.
	 */
	public void setupWizardButtons() {
	}

	public WizardDialog getOwner() {
		return owner;
	}

	void setOwner(WizardDialog owner) {
		this.owner = owner;
	}

	public int getSelectedStepIndex() {
		return owner.getPageList().getIndexOf(this);
	}

	public Border getContentThinBorder() {
		return BorderFactory.createEmptyBorder(4, 10, 4, 10);
	}

	public void lazyInitialize() {
		initContentPane();
	}

	protected void initContentPane() {
		setLayout(new BorderLayout(0, 12));
		JPanel header = new JPanel(new BorderLayout(8, 0));
		header.setOpaque(false);
		header.add(new JLabel("<html><b>" + getTitle() + "</b><br>" + getDescription() + "</html>"), BorderLayout.CENTER);
		if (getIcon() != null)
			header.add(new JLabel(getIcon()), BorderLayout.EAST);
		add(header, BorderLayout.NORTH);
		add(createWizardContent(), BorderLayout.CENTER);
	}
}
