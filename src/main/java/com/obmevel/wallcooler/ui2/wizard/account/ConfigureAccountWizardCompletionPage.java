/*
 * Shows the final wizard step. When its Finish button is pressed, each visited wizard page writes
 * its values into the online account held by the default WallCoolerManager. The page itself
 * carries no data, so its own update and display hooks do nothing.
 */
package com.obmevel.wallcooler.ui2.wizard.account;

import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.account.VediviOnlineAccount;
import com.obmevel.wallcooler.ui2.wizard.WallCoolerWizardPage;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.CompletionWizardPage;

import java.util.ArrayList;

import javax.swing.JButton;

public class ConfigureAccountWizardCompletionPage extends CompletionWizardPage implements WallCoolerWizardPage {
    public ConfigureAccountWizardCompletionPage() {
        super("Completing the Account Configuration Wizard",
              "You have successfully completed the Account Configuration Wizard.");
        addPageListener(new PageWatcher());
    }

    /**
     * The base content comes first, then two blank spaces separate it from the closing
     * instruction.
     */
    protected void initContentPane() {
        super.initContentPane();
        addSpace();
        addSpace();
        addText("To close this wizard, click Finish.");
    }

    public void setupWizardButtons() {
        super.setupWizardButtons();
    }

    /**
     * Both hooks are empty, so when the finish loop reaches this page among the visited pages,
     * nothing is read or written.
     */
    public void updateObject(Object object) {
    }

    public void displayObject(Object object) {
    }

	public String getHelpTopic() {
		return "WIZARD_ACCOUNT_FINISH_PAGE";
	}

	/**
	 * Ignores events not fired by a button and acts only on event id 7100 from the button named
	 * FINISH, the same id the connection page watches for its NEXT button.
	 */
	class PageWatcher implements PageListener {
        public void pageEventFired(PageEvent event) {
            if (!(event.getSource() instanceof JButton)) {
                return;
            }

            if (event.getID() == 7100 && ((JButton) event.getSource()).getName().equals("FINISH")) {
            	VediviOnlineAccount vediviOnlineAccount = WallCoolerManager.getDefaultInstance().getOnlineAccount();
                // Pages are updated in the order they were visited, and a null list skips the
                // update entirely.
                ArrayList visitedPages = getOwner().getVisitedPages();
                if (visitedPages != null) {
                    for (int i = 0; i < visitedPages.size(); i++) {
                        Object obj = visitedPages.get(i);
                        if (obj instanceof WallCoolerWizardPage) {
                        	((WallCoolerWizardPage)obj).updateObject(vediviOnlineAccount);
                        }
                    }
                }
            }
        }
    }
}
