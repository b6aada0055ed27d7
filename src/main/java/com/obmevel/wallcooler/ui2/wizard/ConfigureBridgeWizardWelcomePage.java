/*
 * Shows the wizard's welcome text plus a checkbox that lets the user jump straight to the last
 * page. The next page is recomputed each time the box is toggled and each time the page sets up
 * its wizard buttons. It is the final page when skipping, otherwise the following step.
 * isManualSetup reports the checkbox state to callers.
 */
package com.obmevel.wallcooler.ui2.wizard;

import com.obmevel.wallcooler.core.bridge.Bridge;
import com.jidesoft.wizard.WelcomeWizardPage;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

public class ConfigureBridgeWizardWelcomePage extends WelcomeWizardPage
{

    private JCheckBox skipWizardCheckBox = new JCheckBox("Skip Wizard (Manual Configuration)");
    private Bridge bridge = null;

    public ConfigureBridgeWizardWelcomePage(Bridge b)
    {
        super("Welcome to the Bridge Configuration Wizard",
              "This wizard helps you set-up a Bridge for Online or Direct connectivity.");
        this.bridge = b;
    }

    protected void initContentPane()
    {
        super.initContentPane();
        addText("A Bridge defines how two computers can connect to each other." +
                " Once properly configured, the two computers will behave as " +
                "if they were plugged on the same network.");
        addSpace();
        skipWizardCheckBox.setOpaque(false);
        addComponent(skipWizardCheckBox);
        skipWizardCheckBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent itemEvent)
            {
                updateNextPage();
            }
        });
        addSpace();
        addText("To continue, click Next.");
    }

    public void setupWizardButtons()
    {
        // The base setup runs first, then the next page is set to match the current checkbox
        // state.
        super.setupWizardButtons();
        updateNextPage();
    }

    public boolean isManualSetup()
    {
        return this.skipWizardCheckBox.isSelected();
    }  
    
    private void updateNextPage()
    {
        // Both branches need an owner to reach the page list; without one the next page is left
        // unchanged.
        if (skipWizardCheckBox.isSelected() && getOwner() != null)
        {
            // Example: with 5 pages, index 4 (the last page) becomes the next page.
            getOwner().setNextPage(
                    getOwner().getPageList().getPage(getOwner().getPageList().getPageCount()-1)
            );
        }
        else if (getOwner() != null)
            getOwner().setNextPage(
               getOwner().getPageList().getPage(getSelectedStepIndex()+1)
            );
    }

}
