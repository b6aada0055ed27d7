/*
 * Builds and shows the six-page dialog that walks the user through setting up a bridge, going from
 * a welcome page through the connection, online account, online name and network pages to a
 * completion page. The bridge passed in goes only to the welcome page. The completion page later
 * collects settings from the pages the user visited. A Help button added to the dialog's button
 * panel picks its help topic from whichever page is current when it is pressed.
 */
package com.obmevel.wallcooler.ui2.wizard;

import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.help.HelpBroker;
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
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class ConfigureBridgeWizard {

    public static void runWizard(JComponent parent,
                                 Bridge bridge) {

        WizardStyle.setStyle(0);
        final WizardDialog  wizardDialog = new WizardDialog(
                        JOptionPane.getFrameForComponent(parent),
                        "Bridge Configuration Wizard");
        wizardDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        ImageIcon  icon = IconFactory.getImageIcon(
                "icons/wizard/ConfigureBridge",
                "large");
        // The left panel is made exactly as wide as the large wizard icon, so the default graphic
        // fits it.
        wizardDialog.setLeftPanelWidth(icon.getIconWidth());
        wizardDialog.setDefaultGraphic(icon.getImage());

        // Page order matters: the completion page reads page 0 as the welcome page, and the
        // connection page moves forward by index to the page after it.
        PageList pageList = new PageList();
        pageList.append(new ConfigureBridgeWizardWelcomePage(bridge));
        pageList.append(new ConfigureBridgeWizardConnectionPage());
        pageList.append(new ConfigureBridgeWizardOnlineAccountPage());
        pageList.append(new ConfigureBridgeWizardOnlineNamePage());
        pageList.append(new ConfigureBridgeWizardNetworkPage());
        pageList.append(new ConfigureBridgeWizardCompletionPage());

        wizardDialog.setPageList(pageList);
        // Disposing here as well as through DISPOSE_ON_CLOSE releases the dialog when its close
        // box is used.
        wizardDialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                wizardDialog.dispose();
            }
        });

        // Packing comes before centering so the centering uses the dialog's final size, and
        // resizing is then locked.
        wizardDialog.pack();
        wizardDialog.setResizable(false);
        JideSwingUtilities.globalCenterWindow(wizardDialog);

        JButton helpButton;
        wizardDialog.getButtonPanel().addButton(
                helpButton = new JButton("Help"),
                "HELP");
        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // Pages implementing ConfigureBridgeWizardPage supply their own topic. The welcome
                // and completion pages are matched by type only when they do not, and any other
                // page keeps the start-page topic.
                String  helpTopic = "WIZARD_BRIDGE_START_PAGE";
                AbstractDialogPage  currentPage = wizardDialog.getCurrentPage();
                if (currentPage instanceof ConfigureBridgeWizardPage) {
                    helpTopic = ((ConfigureBridgeWizardPage) currentPage).getHelpTopic();
                }
                else {
                    if (currentPage instanceof ConfigureBridgeWizardWelcomePage) {
                        helpTopic = "WIZARD_BRIDGE_START_PAGE";
                    }
                    else {
                        if (currentPage instanceof ConfigureBridgeWizardCompletionPage) {
                            helpTopic = "WIZARD_BRIDGE_FINISH_PAGE";
                        }
                    }
                }
                HelpBroker.showHelp(helpTopic);
            }
        });

        wizardDialog.setVisible(true);

    }
}
