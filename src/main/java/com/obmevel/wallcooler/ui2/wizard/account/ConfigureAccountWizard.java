/*
 * Builds the account setup wizard and shows it. A connection page, an online account page and a
 * completion page are each created and given the passed account through displayObject. They are
 * then appended in that order, which is the order the wizard steps through them. The dialog sizes
 * its left panel from the large wizard icon, is packed, fixed in size and centered, and gets a
 * Help button that opens the help topic of whichever page is current.
 */
package com.obmevel.wallcooler.ui2.wizard.account;

import com.obmevel.wallcooler.core.account.VediviOnlineAccount;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.help.HelpBroker;
import com.obmevel.wallcooler.ui2.wizard.WallCoolerWizardPage;
import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.PageList;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.wizard.WizardDialog;
import com.jidesoft.wizard.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class ConfigureAccountWizard {
    /**
     * Everything here runs on the calling thread and setVisible comes last, so every page is
     * filled and the dialog is laid out before it appears.
     */
    public static void runWizard(JComponent aParent, final VediviOnlineAccount vediviOnlineAccount) {
        WizardStyle.setStyle(0);

        final WizardDialog dialog = new WizardDialog(JOptionPane.getFrameForComponent(aParent), "Account Setup Wizard");
        dialog.setDefaultCloseOperation(WizardDialog.DISPOSE_ON_CLOSE);
        ImageIcon imageObject = IconFactory.getImageIcon("icons/wizard/ConfigureBridge", "large");
        // The left panel takes exactly the icon's pixel width so the default graphic fits it.
        dialog.setLeftPanelWidth(imageObject.getIconWidth());
        dialog.setDefaultGraphic(imageObject.getImage());

        PageList pages = new PageList();
        ConfigureAccountWizardConnectionPage configureAccountWizardConnectionPage = new ConfigureAccountWizardConnectionPage();
        configureAccountWizardConnectionPage.displayObject(vediviOnlineAccount);
        pages.append(configureAccountWizardConnectionPage);

        ConfigureAccountWizardOnlineAccountPage configureAccountWizardOnlineAccountPage = new ConfigureAccountWizardOnlineAccountPage();
        configureAccountWizardOnlineAccountPage.displayObject(vediviOnlineAccount);
        pages.append(configureAccountWizardOnlineAccountPage);

        ConfigureAccountWizardCompletionPage configureAccountWizardCompletionPage = new ConfigureAccountWizardCompletionPage();
        configureAccountWizardCompletionPage.displayObject(vediviOnlineAccount);
        pages.append(configureAccountWizardCompletionPage);

        dialog.setPageList(pages);

        // make sure WizardDialog is disposed when close button is clicked.
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                dialog.dispose();
            }
        });
        // Packing first gives the dialog its final size, which the centering below depends on.
        dialog.pack();

        dialog.setResizable(false);

        // center the dialog on screen
        JideSwingUtilities.globalCenterWindow(dialog);

        JButton helpButton = new JButton("Help");
        dialog.getButtonPanel().addButton(helpButton, "HELP");
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only pages implementing WallCoolerWizardPage supply a topic; for any other page,
                // or when the topic is null, the button does nothing.
                String onlineHelp = null;
                AbstractDialogPage abstractDialogPage = dialog.getCurrentPage();
                if (abstractDialogPage instanceof WallCoolerWizardPage) {
                    onlineHelp = ((WallCoolerWizardPage)abstractDialogPage).getHelpTopic();
                }
                if (onlineHelp != null) {
                    HelpBroker.showHelp(onlineHelp);
                }
            }
        });

        dialog.setVisible(true);
    }
}
