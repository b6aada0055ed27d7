/*
 * Stand-in for the commercial JIDE Dialogs WizardDialog (not available here): a jide-oss StandardDialog that pages
 * through a PageList with Back, Next, Finish and Cancel, the default graphic at its left. It keeps the visited
 * pages and understands the event ids the pages use, from JIDE's older numbering: button events 7000 (hide),
 * 7001 (enable), 7002 (disable); before leaving a page with Back, Next or Finish (the button as source) or with
 * setCurrentPage (the dialog as source) it fires page event 7100 (closing), and it stays if the page then
 * disallows closing.
 */
package com.jidesoft.wizard;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.ButtonEvent;
import com.jidesoft.dialog.ButtonListener;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.PageList;
import com.jidesoft.dialog.StandardDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class WizardDialog extends StandardDialog {
	private static final int HIDE_BUTTON = 7000;
	private static final int ENABLE_BUTTON = 7001;
	private static final int DISABLE_BUTTON = 7002;
	private static final int PAGE_CLOSING = 7100;
	private static final String[] BUTTON_NAMES = {"BACK", "NEXT", "FINISH", "CANCEL"};
	private static final String[] BUTTON_TEXTS = {"< Back", "Next >", "Finish", "Cancel"};

	private PageList pageList = null;
	private AbstractDialogPage currentPage = null;
	private AbstractDialogPage nextPage = null;
	private ArrayList<AbstractDialogPage> visitedPages = new ArrayList<AbstractDialogPage>();
	private JLabel graphicLabel = new JLabel();
	private int leftPanelWidth = -1;
	private JPanel pagesPanel = new JPanel(new CardLayout());
	private ButtonWatcher buttonWatcher = new ButtonWatcher();

	public WizardDialog(Frame owner, String title) {
		super(owner, title, true);
	}

	public void setLeftPanelWidth(int width) {
		leftPanelWidth = width;
	}

	public void setDefaultGraphic(Image image) {
		graphicLabel.setIcon(new ImageIcon(image));
	}

	public void setPageList(PageList pageList) {
		this.pageList = pageList;
		for (int i = 0; i < pageList.getPageCount(); i++) {
			AbstractDialogPage page = pageList.getPage(i);
			page.addButtonListener(buttonWatcher);
			if (page instanceof AbstractWizardPage)
				((AbstractWizardPage) page).setOwner(this);
		}
	}

	public PageList getPageList() {
		return pageList;
	}

	public AbstractDialogPage getCurrentPage() {
		return currentPage;
	}

	public ArrayList getVisitedPages() {
		return visitedPages;
	}

	/**
	 * Sets where Next goes from the current page (by default the following page).
	 */
	public void setNextPage(AbstractDialogPage page) {
		nextPage = page;
	}

	/**
	 * Moves forward to the page with the given title; may be called from any thread.
	 */
	public void setCurrentPage(final String title) {
		runOnEDT(new Runnable() {
			public void run() {
				if (closeCurrentPage(WizardDialog.this))
					showPage(pageList.getPageByFullTitle(title), true);
			}
		});
	}

	public JComponent createBannerPanel() {
		return null;
	}

	public JComponent createContentPanel() {
		for (int i = 0; i < pageList.getPageCount(); i++) {
			AbstractDialogPage page = pageList.getPage(i);
			page.initialize(); // build every page now so that pack() fits the largest
			pagesPanel.add(page, String.valueOf(i));
		}
		pagesPanel.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
		Dimension size = pagesPanel.getPreferredSize(); // room for the progress bar and status line pages show later
		pagesPanel.setPreferredSize(new Dimension(size.width, size.height + 40));
		graphicLabel.setVerticalAlignment(JLabel.TOP);
		if (leftPanelWidth >= 0)
			graphicLabel.setPreferredSize(new Dimension(leftPanelWidth, graphicLabel.getPreferredSize().height));
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(graphicLabel, BorderLayout.WEST);
		panel.add(pagesPanel, BorderLayout.CENTER);
		return panel;
	}

	public ButtonPanel createButtonPanel() {
		ButtonPanel panel = new ButtonPanel();
		ActionListener navigator = new NavigationWatcher();
		for (int i = 0; i < BUTTON_NAMES.length; i++) {
			JButton button = new JButton(BUTTON_TEXTS[i]);
			button.setName(BUTTON_NAMES[i]);
			button.addActionListener(navigator);
			panel.addButton(button, i < 3 ? ButtonPanel.AFFIRMATIVE_BUTTON : ButtonPanel.CANCEL_BUTTON);
		}
		return panel;
	}

	protected void initComponents() {
		super.initComponents();
		showPage(pageList.getPage(0), true);
	}

	private boolean closeCurrentPage(Object source) {
		currentPage.setAllowClosing(true);
		currentPage.firePageEvent(source, PAGE_CLOSING);
		return currentPage.allowClosing();
	}

	private void showPage(AbstractDialogPage page, boolean forward) {
		if (forward)
			visitedPages.add(page);
		currentPage = page;
		nextPage = null;
		int index = pageList.getIndexOf(page);
		((CardLayout) pagesPanel.getLayout()).show(pagesPanel, String.valueOf(index));
		for (int i = 0; i < BUTTON_NAMES.length; i++)
			getButtonPanel().getButtonByName(BUTTON_NAMES[i]).setVisible(true);
		getButtonPanel().getButtonByName("BACK").setEnabled(visitedPages.size() > 1);
		getButtonPanel().getButtonByName("NEXT").setEnabled(index < pageList.getPageCount() - 1);
		getButtonPanel().getButtonByName("FINISH").setEnabled(index == pageList.getPageCount() - 1);
		getButtonPanel().getButtonByName("CANCEL").setEnabled(true);
		if (page instanceof AbstractWizardPage)
			((AbstractWizardPage) page).setupWizardButtons();
	}

	private static void runOnEDT(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}

	class NavigationWatcher implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String name = ((JButton) e.getSource()).getName();
			if (name.equals("CANCEL")) {
				setDialogResult(RESULT_CANCELLED);
				dispose();
			}
			else if (name.equals("BACK")) {
				if (visitedPages.size() > 1 && closeCurrentPage(e.getSource())) {
					visitedPages.remove(visitedPages.size() - 1);
					showPage(visitedPages.get(visitedPages.size() - 1), false);
				}
			}
			else if (name.equals("NEXT")) {
				AbstractDialogPage target = (nextPage != null) ? nextPage : pageList.getPage(pageList.getIndexOf(currentPage) + 1);
				if (closeCurrentPage(e.getSource()))
					showPage(target, true);
			}
			else if (name.equals("FINISH")) {
				if (closeCurrentPage(e.getSource())) {
					setDialogResult(RESULT_AFFIRMED);
					dispose();
				}
			}
		}
	}

	class ButtonWatcher implements ButtonListener {
		public void buttonEventFired(ButtonEvent event) {
			// the page reuses its event object: read it now
			final int id = event.getID();
			final String name = event.getButtonName();
			runOnEDT(new Runnable() {
				public void run() {
					Component button = getButtonPanel().getButtonByName(name);
					if (button == null)
						return;
					if (id == HIDE_BUTTON)
						button.setVisible(false);
					else if (id == ENABLE_BUTTON)
						button.setEnabled(true);
					else if (id == DISABLE_BUTTON)
						button.setEnabled(false);
				}
			});
		}
	}
}
