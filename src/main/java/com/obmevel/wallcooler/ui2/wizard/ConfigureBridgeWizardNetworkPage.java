/*
 * Wizard page that chooses how the bridge's remote-machine local IP address is set: automatically,
 * or as a static address typed into an IP field. The radios switch the field's editability on and
 * off. Next is allowed only when a manual address converts to a non-zero value. updateBridge
 * writes the choice into the bridge's network manager service.
 */
package com.obmevel.wallcooler.ui2.wizard;

import com.obmevel.util.net.IPAddressUtil;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.core.service.NetworkManager.NetworkManagerService;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.field.IPTextField;
import com.jidesoft.wizard.AbstractWizardPage;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ConfigureBridgeWizardNetworkPage extends AbstractWizardPage implements ConfigureBridgeWizardPage {

    private JPanel          contentPanel;
    private JLabel          descriptionLabel;
    private JRadioButton    automaticRadio;
    private JRadioButton    manualRadio;
    private IPTextField     ipAddressField;


    /**
     * Automatic is selected by default, so the IP field starts disabled. The description text is a
     * lookup key set in createComponents and localized here.
     */
    public ConfigureBridgeWizardNetworkPage() {
        super("Bridge Network Configuration", " What Network Address should be used?",
                IconFactory.getImageIcon("icons/create_bridge", "large"));
        createComponents();

        ButtonGroup group = new ButtonGroup();
        group.add(automaticRadio);
        group.add(manualRadio);
        automaticRadio.setSelected(true);

        descriptionLabel.setText(
                WizardUtil.getLocalizedValue(descriptionLabel.getText()));

        addPageListener(new PageWatcher());
        StatusWatcher   watcher = new StatusWatcher();
        automaticRadio.addActionListener(watcher);
        manualRadio.addActionListener(watcher);
        updateIpFieldEnabled();
    }

    public JComponent createWizardContent() {
        // The content panel gets the wizard's thin border each time the content is built.
        contentPanel.setBorder(getContentThinBorder());
        return contentPanel;
    }

    /**
     * The three buttons get the same events on every setup; unlike the connection page, there is
     * no progress or lock state to reset.
     */
    public void setupWizardButtons() {
        fireButtonEvent(7001, "BACK");
        fireButtonEvent(7001, "NEXT");
        fireButtonEvent(7000, "FINISH");
    }

    private void updateIpFieldEnabled() {
        ipAddressField.setEnabled(manualRadio.isSelected());
    }

    /**
     * Returns 0 whenever automatic is selected, so 0 also means no static address. In manual mode
     * the field text is converted to a long by IPAddressUtil.
     */
    private long getStaticAddress() {
        long    addr = 0;
        if (manualRadio.isSelected()) {
            addr = IPAddressUtil.toLong(ipAddressField.getText());
        }
        return addr;
    }
    private boolean validateStaticAddress() {
        boolean valid = true;
        if (manualRadio.isSelected()) {
            // Any manual entry that converts to 0 is rejected with a warning; automatic mode
            // always passes.
            valid = getStaticAddress() != 0;
        }
        if (!valid) {
            JOptionPane.showMessageDialog(this, "You need to provide a valid IP Address",
                "Invalid IP Address", JOptionPane.WARNING_MESSAGE);
        }
        return valid;
    }

    public void updateBridge(Bridge bridge) {
        // The service is looked up by its signature string and cast; the calls below need the
        // bridge to provide it.
        NetworkManagerService  networkService =
                (NetworkManagerService) bridge.getServiceBySignature(
                        "NetworkManagerService");
        if (automaticRadio.isSelected()) {
            networkService.setRemoteMachineLocalIPType(NetworkManagerService.REMOTE_MACHINE_LOCAL_IP_TYPE_AUTO);
        }
        else {
            networkService.setRemoteMachineLocalIPType(NetworkManagerService.REMOTE_MACHINE_LOCAL_IP_TYPE_STATIC);
            // The static address is written only in manual mode; in automatic mode any address
            // already in the service is left untouched.
            networkService.setRemoteMachineLocalStaticAddress(getStaticAddress());
        }
    }

    class PageWatcher implements PageListener {
        public void pageEventFired(PageEvent event) {
            if (!(event.getSource() instanceof JButton)) return;
            if (event.getID() == 7100) {
                if (((JButton)event.getSource()).getName().equals("NEXT")) {
                    // Closing is vetoed when validation fails, so Next keeps the user on this page
                    // with the warning shown. Other event IDs and buttons leave closing as it was.
                    setAllowClosing(validateStaticAddress());
                }
            }
        }
    }

    class StatusWatcher implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            updateIpFieldEnabled();
        }
    }

    public String getHelpTopic() {
        return "WIZARD_BRIDGE_NETWORK_PAGE";
    }
    private void createComponents() {
        contentPanel = new JPanel();
        // 5x3 grid: the description spans row 0 and the radios fill rows 1 and 2. The IP field
        // sits in row 3 column 1, indented by the 22-pixel spacer in column 0, with a growing
        // spacer in column 2 taking the spare width.
        contentPanel.setLayout(new GridLayoutManager(5, 3, new Insets(0, 0, 0, 0), -1, -1));
        descriptionLabel = new JLabel();
        descriptionLabel.setText("WIZ_BRIDGE_NETWORK_PAGE_DESC_LABEL");
        contentPanel.add(descriptionLabel, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        contentPanel.add(spacer1, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final Spacer spacer2 = new Spacer();
        contentPanel.add(spacer2, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(22, -1), null, null));
        ipAddressField = new IPTextField();
        contentPanel.add(ipAddressField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        automaticRadio = new JRadioButton();
        automaticRadio.setText("Automatic");
        contentPanel.add(automaticRadio, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        manualRadio = new JRadioButton();
        manualRadio.setText("Manual (static IP Address)");
        contentPanel.add(manualRadio, new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }
}
