/*
 * Wizard page for choosing whether the bridge reaches the Internet directly or through an HTTPS
 * proxy, optionally with a username and password. Pressing Next does not advance at once. Instead
 * the page vetoes closing and starts a background thread, which validates the fields on the Swing
 * event thread, locks the page, and sends a test HTTPS request through a fresh protocol object
 * filled by updateProtocol. On success the settings are also copied into the shared HTTPS protocol
 * and the wizard moves to the following page; on failure the error is shown and the page is
 * unlocked. updateBridge later writes the same settings into the bridge's own protocol.
 */
package com.obmevel.wallcooler.ui2.wizard;

import com.obmevel.net.JxProtocol;
import com.obmevel.net.https.JxHttpsProtocol;
import com.obmevel.ui.swing.JxPanelUtil;
import com.obmevel.util.IntegerUtils;
import com.obmevel.util.SystemUtil;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.thread.JxThread;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.AbstractWizardPage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ConfigureBridgeWizardConnectionPage extends AbstractWizardPage implements ConfigureBridgeWizardPage {

    private JPanel               panel;
    private JRadioButton         noProxyRadio;
    private JRadioButton         useProxyRadio;
    private JLabel               usernameLabel;
    private JTextField           usernameField;
    private JLabel               passwordLabel;
    private JTextField           passwordField;
    private JLabel               hostnameLabel;
    private JTextField           hostnameField;
    private JLabel               portLabel;
    private JTextField           portField;
    private JCheckBox            authCheckBox;
    private JProgressBar         progressBar;
    private JLabel               statusLabel;


    /**
     * The radios default to no proxy, so every proxy field starts disabled. The progress bar is
     * set up as an indeterminate bar with a fixed caption but stays hidden until a check runs, and
     * errors appear in red in the status label.
     */
    public ConfigureBridgeWizardConnectionPage() {
        super("Bridge Connection",
                "Configure Internet connection",
                IconFactory.getImageIcon("icons/create_bridge", "large"));
        createComponents();
        ButtonGroup group = new ButtonGroup();
        group.add(noProxyRadio);
        group.add(useProxyRadio);
        noProxyRadio.setSelected(true);
        updateProxyFieldsEnabled();

        // One listener serves both radios and the auth box, so changing any of them recomputes
        // which proxy fields are editable.
        ActionListener  listener = new StatusWatcher();
        noProxyRadio.addActionListener(listener);
        useProxyRadio.addActionListener(listener);
        authCheckBox.addActionListener(listener);

        statusLabel.setText("");
        progressBar.setString("Checking Internet Connection...");
        progressBar.setStringPainted(true);
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        statusLabel.setForeground(Color.RED);

        addPageListener(new PageWatcher());
    }

    public JComponent createWizardContent() {
        // The radio texts are set to lookup keys in createComponents and swapped here for their
        // localized values.
        noProxyRadio.setText(WizardUtil.getLocalizedValue(noProxyRadio.getText()));
        useProxyRadio.setText(WizardUtil.getLocalizedValue(useProxyRadio.getText()));
        return panel;
    }

    /**
     * Runs when the page is shown, including on return after a successful check left the page
     * locked. It therefore hides the progress bar, clears the status and re-enables the panel.
     * 7001 is fired for Back and Next, the same value used to restore them after a failed check.
     */
    public void setupWizardButtons() {
        fireButtonEvent(7001, "BACK");
        fireButtonEvent(7001, "NEXT");
        fireButtonEvent(7000, "FINISH");

        progressBar.setVisible(false);
        statusLabel.setText("");

        JxPanelUtil.setPanelEnabled(this, true, true);

        // Re-enabling the whole panel above also enables the proxy fields, so their state is
        // recomputed from the radios afterwards.
        updateProxyFieldsEnabled();
    }

    /**
     * Host, port and the auth box follow the proxy radio, while username and password need both
     * the proxy radio and the auth box. For example, proxy on with auth off leaves only host, port
     * and the auth box editable.
     */
    private void updateProxyFieldsEnabled() {
        boolean enabled = useProxyRadio.isSelected();
        boolean authEnabled = enabled && authCheckBox.isSelected();

        hostnameLabel.setEnabled(enabled);
        hostnameField.setEnabled(enabled);
        portLabel.setEnabled(enabled);
        portField.setEnabled(enabled);
        authCheckBox.setEnabled(enabled);

        usernameLabel.setEnabled(authEnabled);
        usernameField.setEnabled(authEnabled);
        passwordLabel.setEnabled(authEnabled);
        passwordField.setEnabled(authEnabled);
    }

    private int getProxyPort() {
        // The trimmed text is parsed in base 10 with -1 as the fallback. Validation accepts only
        // results above 0, so " 8080 " passes while "0" fails.
        return IntegerUtils.parseInt(portField.getText().trim(), 10, -1);
    }

    /**
     * Returns true whenever no proxy is chosen. Otherwise the host must be non-blank and the port
     * positive, plus a non-blank username and password when auth is ticked. It shows a modal
     * warning on failure, so it must run on the event thread, as the checker arranges.
     */
    private boolean validateProxySettings() {
        boolean valid = true;
        if (useProxyRadio.isSelected()) {
            valid = (hostnameField.getText().trim().length() > 0) &&
                        (getProxyPort() > 0);
            if (authCheckBox.isSelected()) {
                valid = valid &&
                        (usernameField.getText().trim().length() > 0) &&
                            (passwordField.getText().trim().length() > 0);
            }
        }

        if (!valid) {
            JOptionPane.showMessageDialog(this, "You need to provide a valid HTTPS proxy",
                "Invalid Proxy configuration", JOptionPane.WARNING_MESSAGE);
        }
        
        return valid;
    }

    /**
     * Mirrors the shared HTTPS protocol's use-proxy flag in the radios; it neither fills the
     * fields nor refreshes their enabled state.
     */
    private void selectProxyFromProtocol() {
        JxHttpsProtocol protocol = (JxHttpsProtocol) JxHttpsProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS);
        if (protocol.getUseProxy()) {
            useProxyRadio.setSelected(true);
        }
        else {
            noProxyRadio.setSelected(true);
        }
    }

    /**
     * Writes the page state into the given protocol. The proxy flag is always written; host, port
     * and the auth flag only when a proxy is chosen; login and password only when auth is also on.
     * Values already in the protocol for the parts skipped stay as they were.
     */
    public void updateProtocol(JxHttpsProtocol protocol) {
        boolean  enabled = useProxyRadio.isSelected();
        boolean authEnabled = enabled && authCheckBox.isSelected();

        protocol.setUseProxy(enabled);
        if (enabled) {
            protocol.setProxyHost(hostnameField.getText().trim());
            protocol.setProxyPort(getProxyPort());
            protocol.setUseAuth(authEnabled);

            if (authEnabled) {
                protocol.setProxyLogin(usernameField.getText().trim());
                protocol.setProxyPassword(passwordField.getText().trim());
            }
        }

    }

    public void updateBridge(Bridge bridge) {
        // The bridge's protocol must be a JxHttpsProtocol, or this cast throws.
        updateProtocol((JxHttpsProtocol) bridge.getProtocol());
    }

    class PageWatcher implements PageListener {
        public void pageEventFired(PageEvent event) {
            // Only a button-sourced event with ID 7100 from the NEXT button starts a check; all
            // other events are ignored.
            if (!(event.getSource() instanceof JButton)) return;
            if (event.getID() == 7100) {
                if (((JButton)event.getSource()).getName().equals("NEXT")) {
                    (new OnlineAccountChecker()).start();
                    // Closing is vetoed so Next never advances directly; only a successful check
                    // moves on, from the checker thread.
                    setAllowClosing(false);
                }
            }
        }
    }

    class StatusWatcher implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            updateProxyFieldsEnabled();
        }
    }

    class OnlineAccountChecker extends JxThread {
        public void run() {
            // the Swing part runs on the event thread, the check itself on this thread
            final boolean[] valid = new boolean[1];
            // The one-element array carries the validation result out of the event-thread
            // runnable. invokeAndWait blocks until the runnable has run, so the value is set when
            // it is read below.
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        valid[0] = validateProxySettings();
                        if (!valid[0]) return;

                        // While the check runs, the whole page is disabled and 7002 is fired for
                        // Back and Next; after a failure this is undone with 7001.
                        JxPanelUtil.setPanelEnabled(ConfigureBridgeWizardConnectionPage.this, false, true);
                        fireButtonEvent(7002, "BACK");
                        fireButtonEvent(7002, "NEXT");

                        progressBar.setVisible(true);
                        statusLabel.setText("");

                        // The range is reset to 0..10000 with value 0, and the bar ends in
                        // indeterminate mode as the constructor set it.
                        progressBar.setValue(0);
                        progressBar.setMinimum(0);
                        progressBar.setMaximum(10000);
                        progressBar.setIndeterminate(false);
                        progressBar.setIndeterminate(true);
                    }
                });
            }
            catch (Exception e) {
                // An interruption or an exception inside the runnable ends this thread with an
                // unchecked exception, so no request is sent and the page does not advance.
                throw new RuntimeException(e);
            }
            // Invalid settings stop here: the warning has already been shown and the page was
            // never locked.
            if (!valid[0]) return;

            try {
                // The 500 ms pauses before and after the request are not counted in the measured
                // delay; an interrupt only shortens them.
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
            }
            final JxStatus    status = new JxStatus();
            // A fresh protocol object holds the candidate settings, so the shared HTTPS protocol
            // changes only if the check succeeds.
            JxHttpsProtocol protocol = new JxHttpsProtocol();
            updateProtocol(protocol);
            long  markMillis = SystemUtil.currentMarkMillis();
            // probe the online service through the configured connection settings
            if (protocol.getSSLManager().getPrivateKeyCertificate() != null) {
                protocol.sendHttpsRequest(status, "online.bridge-service.example", 443, "/public/get_servers.jsp", null);
            }
            else {
                status.initialize("SSL_STATUS_LOAD_PRIVATE_KEY_FAILED", JxStatus.STATUS_CODE_ERROR, null);
            }
            // The delay covers only the request or the failed key check. For example, a request
            // taking 230 ms is shown as "Check Successful (230 ms)".
            final long  delay = SystemUtil.getElapsedMillis(markMillis);

            try {
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
            }

            // The result is applied on the event thread because it updates Swing components.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (status.isSuccess()) {
                        statusLabel.setText("Check Successful (" + delay + " ms)");
                        // On success the tested settings are copied into the shared HTTPS
                        // protocol, and the wizard jumps to the page at the next step index,
                        // looked up by its title. This page stays locked until setupWizardButtons
                        // runs when it is shown again.
                        ConfigureBridgeWizardConnectionPage.this.updateProtocol(
                                (JxHttpsProtocol) JxProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS));
                        getOwner().setCurrentPage(
                                        getOwner().getPageList().getPage(
                                                getSelectedStepIndex() + 1).getTitle());
                    }
                    else {
                        // On failure the bar is hidden and the status type is shown in red. The
                        // panel, the proxy field states and Back/Next are restored as in
                        // setupWizardButtons.
                        progressBar.setVisible(false);
                        statusLabel.setText(status.getLocalizedType());
                        JxPanelUtil.setPanelEnabled(ConfigureBridgeWizardConnectionPage.this, true, true);
                        updateProxyFieldsEnabled();
                        fireButtonEvent(7001, "BACK");
                        fireButtonEvent(7001, "NEXT");
                    }
                }
            });
        }
    }

    public String getHelpTopic() {
        return "WIZARD_BRIDGE_CONNECTION_PAGE";
    }
    private void createComponents() {
        panel = new JPanel();
        // Outer 6x2 grid: the radios sit in rows 0 and 1, and the proxy sub-panel in row 2 column
        // 1, indented by a spacer in column 0. The status label follows in row 4 and the progress
        // bar in row 5.
        panel.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), 1, 1));
        noProxyRadio = new JRadioButton();
        noProxyRadio.setText("WIZ_BRIDGE_CONNECTION_NO_PROXY_LABEL");
        panel.add(noProxyRadio, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        useProxyRadio = new JRadioButton();
        useProxyRadio.setText("WIZ_BRIDGE_CONNECTION_USE_PROXY_LABEL");
        panel.add(useProxyRadio, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(18, -1), null, null));
        final JPanel panel1 = new JPanel();
        // Inner 5x5 grid: host in row 0, port in row 1 and the auth box in row 2. Username and
        // password sit in rows 3 and 4, indented one more column by a 20-pixel spacer.
        panel1.setLayout(new GridLayoutManager(5, 5, new Insets(0, 0, 0, 0), 2, 2));
        panel.add(panel1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        hostnameLabel = new JLabel();
        hostnameLabel.setText("Hostname:");
        panel1.add(hostnameLabel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        authCheckBox = new JCheckBox();
        authCheckBox.setText("Proxy authentication");
        panel1.add(authCheckBox, new GridConstraints(2, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer2 = new Spacer();
        panel1.add(spacer2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, new Dimension(20, -1), null, null));
        usernameLabel = new JLabel();
        usernameLabel.setText("Username:");
        panel1.add(usernameLabel, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        passwordLabel = new JLabel();
        passwordLabel.setText("Password:");
        panel1.add(passwordLabel, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        usernameField = new JTextField();
        usernameField.setColumns(0);
        panel1.add(usernameField, new GridConstraints(3, 2, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        // A password field masks the typed text, though it is stored and read through the
        // JTextField type.
        passwordField = new JPasswordField();
        panel1.add(passwordField, new GridConstraints(4, 2, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        hostnameField = new JTextField();
        panel1.add(hostnameField, new GridConstraints(0, 2, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        portLabel = new JLabel();
        portLabel.setText("Port:");
        panel1.add(portLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        portField = new JTextField();
        panel1.add(portField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null));
        final Spacer spacer3 = new Spacer();
        panel1.add(spacer3, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final Spacer spacer4 = new Spacer();
        panel1.add(spacer4, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        progressBar = new JProgressBar();
        panel.add(progressBar, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(100, -1), null));
        statusLabel = new JLabel();
        statusLabel.setText("Check Status");
        panel.add(statusLabel, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }
}
