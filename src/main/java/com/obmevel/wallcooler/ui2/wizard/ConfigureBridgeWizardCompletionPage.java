/*
 * Final wizard page that, when Finish is pressed, builds a new bridge from the settings of the
 * visited pages and registers it. A bridge is created through the default manager, and each
 * visited page that implements ConfigureBridgeWizardPage writes its settings into it in visit
 * order. The auto-start choice is then applied, and the bridge is added and selected in the
 * control frame. If the start-now box is ticked, the bridge is started at once through the
 * start/stop action.
 */
package com.obmevel.wallcooler.ui2.wizard;

import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.ui2.WallCoolerFrame2;
import com.obmevel.wallcooler.ui2.action.BridgeStartStopAction;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.CompletionWizardPage;

import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;

public class ConfigureBridgeWizardCompletionPage extends CompletionWizardPage {

    /**
     * Both boxes start ticked in initContentPane. The start-now box is then overridden on every
     * button setup according to the welcome page's manual-setup choice.
     */
    private JCheckBox   autoStartCheckBox = new JCheckBox("Start this Bridge automatically when WallCooler starts.");
    private JCheckBox   startNowCheckBox = new JCheckBox("Start the Bridge now.");

    public ConfigureBridgeWizardCompletionPage() {
        super("Completing the Bridge Configuration Wizard",
                "You have successfully completed the Bridge Configuration Wizard.");
        addPageListener(new PageWatcher());
    }

    protected void initContentPane() {
        super.initContentPane();

        addSpace();
        autoStartCheckBox.setOpaque(false);
        addComponent(autoStartCheckBox);
        autoStartCheckBox.setSelected(true);

        startNowCheckBox.setOpaque(false);
        addComponent(startNowCheckBox);
        startNowCheckBox.setSelected(true);

        addSpace();
        addText("To close this wizard, click Finish.");

    }

    public void setupWizardButtons() {
        super.setupWizardButtons();

        // With manual setup the start-now box is cleared and locked. Otherwise it is re-ticked and
        // unlocked, undoing any earlier change by the user each time the wizard calls this method.
        startNowCheckBox.setSelected(!isManualSetup());
        startNowCheckBox.setEnabled(!isManualSetup());
    }

    class PageWatcher implements PageListener {
        public void pageEventFired(PageEvent event) {
            if (!(event.getSource() instanceof JButton)) return;
            if (event.getID() == 7100) {
                if (((JButton)event.getSource()).getName().equals("FINISH")) {
                    Bridge  bridge = WallCoolerManager.getDefaultInstance()
                                        .getBridgeManager().createBridge(false);
                    
                    // Only pages the user actually reached write into the bridge; settings on
                    // skipped pages are never applied.
                    ArrayList   visitedPages = getOwner().getVisitedPages();
                    if (visitedPages != null) {
                        Object  obj;
                        for (int i = 0; i < visitedPages.size(); i++) {
                            obj = visitedPages.get(i);
                            if (obj instanceof ConfigureBridgeWizardPage) {
                                ((ConfigureBridgeWizardPage) obj).updateBridge(bridge);
                            }
                        }
                    }

                    bridge.setAutoStart(autoStartCheckBox.isSelected());
                    // The bridge is registered only after every visited page has written into it
                    // and auto-start is set.
                    WallCoolerManager.getDefaultInstance()
                                .getBridgeManager().addBridge(bridge);
                    WallCoolerFrame2.getInstance().getControlFrame().selectFirstBridge();

                    if (startNowCheckBox.isSelected()) {
                        BridgeStartStopAction action = new BridgeStartStopAction();
                        action.setBridge(bridge, null);
                        action.actionPerformed(null);
                    }

                }
            }
        }
    }
    private boolean isManualSetup() {
        // Relies on runWizard appending the welcome page first; any other page at index 0 makes
        // this cast fail.
        ConfigureBridgeWizardWelcomePage    page = (ConfigureBridgeWizardWelcomePage)
                            getOwner().getPageList().getPage(0);
        return page.isManualSetup();
    }

}
