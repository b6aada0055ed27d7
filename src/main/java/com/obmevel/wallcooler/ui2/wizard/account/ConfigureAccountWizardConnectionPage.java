/*
 * Lets the user choose a direct connection or an HTTPS proxy with optional proxy login, and checks
 * the choice with a test HTTPS request before moving on. Pressing Next starts OnlineAccountChecker
 * on its own thread. It validates the form and locks the page on the event thread, builds a
 * throwaway JxHttpsProtocol from the form and sends the request. On success it copies the form
 * into the shared HTTPS protocol and advances; on failure it shows the status and unlocks the
 * page. Settings are loaded from and saved to the shared protocol from JxProtocol, and
 * StatusWatcher keeps field enabling in step with the radios and checkbox.
 */
package com.obmevel.wallcooler.ui2.wizard.account;

import com.obmevel.net.JxProtocol;
import com.obmevel.net.https.JxHttpsProtocol;
import com.obmevel.ui.swing.JxPanelUtil;
import com.obmevel.util.IntegerUtils;
import com.obmevel.util.SystemUtil;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.thread.JxThread;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.wizard.WallCoolerWizardPage;
import com.obmevel.wallcooler.ui2.wizard.WizardUtil;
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

public class ConfigureAccountWizardConnectionPage extends AbstractWizardPage implements WallCoolerWizardPage {
    private JPanel mainPanel;
    private JRadioButton noProxyRadio;
    private JRadioButton useProxyRadio;
    private JLabel usernameLabel;
    private JTextField usernameField;
    private JLabel passwordLabel;
    /**
     * Built as a JPasswordField in buildComponents; code reads it through getText like the other
     * fields.
     */
    private JTextField passwordField;
    private JLabel hostnameLabel;
    private JTextField hostnameField;
    private JLabel portLabel;
    private JTextField portField;
    private JCheckBox authCheckBox;
    /**
     * Hidden except while a check runs; the constructor makes it indeterminate with a fixed
     * caption.
     */
    private JProgressBar progressBar;
    /**
     * Shown in red: holds the failure reason, or the elapsed time after a successful check.
     */
    private JLabel statusLabel;

    public ConfigureAccountWizardConnectionPage() {
        super("Account Connection", "Configure Internet connection", IconFactory.getImageIcon("icons/create_bridge", "large"));
        buildComponents();

        // The group makes the two radios exclusive; no proxy is selected until displayObject loads
        // saved settings.
        ButtonGroup bGroup = new ButtonGroup();
        bGroup.add(noProxyRadio);
        bGroup.add(useProxyRadio);
        noProxyRadio.setSelected(true);

        // Called once here because the listeners added below react only to user clicks, not to the
        // programmatic selection above.
        updateEnabledState();

        StatusWatcher statusWatcher = new StatusWatcher();
        noProxyRadio.addActionListener(statusWatcher);
        useProxyRadio.addActionListener(statusWatcher);
        authCheckBox.addActionListener(statusWatcher);

        statusLabel.setText("");
        progressBar.setString("Checking Internet Connection...");
        progressBar.setStringPainted(true);
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        statusLabel.setForeground(Color.RED);

        addPageListener(new PageWatcher());
    }

    public JComponent createWizardContent() {
        // The radios are built with key texts, which are replaced here by their localized values
        // when the content is requested.
        noProxyRadio.setText(WizardUtil.getLocalizedValue(noProxyRadio.getText()));
        useProxyRadio.setText(WizardUtil.getLocalizedValue(useProxyRadio.getText()));
        return mainPanel;
    }

    /**
     * Resets the page each time the wizard sets up its buttons, undoing what an earlier check left
     * behind. The progress bar is hidden, the status cleared and the panel re-enabled. The button
     * codes fired here are the same ones the checker fires again after a failed check.
     */
    public void setupWizardButtons() {
        fireButtonEvent(7001, "BACK");
        fireButtonEvent(7001, "NEXT");

        fireButtonEvent(7000, "FINISH");

        progressBar.setVisible(false);
        statusLabel.setText("");

        JxPanelUtil.setPanelEnabled(this, true, true);
        updateEnabledState();
        refreshOptionalState();
    }

    private void refreshOptionalState() {
    }

    /**
     * Host, port and the auth checkbox are enabled only when the proxy radio is selected; username
     * and password also need the checkbox ticked. For example, choosing the proxy with the
     * checkbox clear enables host and port but leaves the login fields disabled.
     */
    private void updateEnabledState() {
        boolean useProxyEnable = useProxyRadio.isSelected();
        boolean authEnable = useProxyEnable && authCheckBox.isSelected();
        hostnameLabel.setEnabled(useProxyEnable);
        hostnameField.setEnabled(useProxyEnable);
        portLabel.setEnabled(useProxyEnable);
        portField.setEnabled(useProxyEnable);
        authCheckBox.setEnabled(useProxyEnable);
        usernameLabel.setEnabled(authEnable);
        usernameField.setEnabled(authEnable);
        passwordLabel.setEnabled(authEnable);
        passwordField.setEnabled(authEnable);
    }

    /**
     * A direct connection always passes. With a proxy, the host must be non-blank after trimming
     * and the port above zero, and with auth ticked the username and password must be non-blank
     * too. For example, host "proxy", port "8080", auth ticked and username "  " fails, so the
     * warning dialog opens before false is returned. Because it opens a dialog, the checker calls
     * it on the event thread.
     */
    private boolean validateProxySettings() {
        boolean pass = true;
        if (useProxyRadio.isSelected()) {
        	pass = hostnameField.getText().trim().length() > 0 && getProxyPort() > 0;
            if (authCheckBox.isSelected()) {
                pass = pass && usernameField.getText().trim().length() > 0;
                pass = pass && passwordField.getText().trim().length() > 0;
            }
        }

        if (!pass) {
            JOptionPane.showMessageDialog(this,
            							  "You need to provide a valid HTTPS proxy",
            							  "Invalid Proxy configuration",
            							  JOptionPane.WARNING_MESSAGE);
        }
        return pass;
    }

    private int getProxyPort() {
        // Validation rejects any result that is not above zero, such as the result for "0".
        return IntegerUtils.parseInt(portField.getText().trim(), 10, -1);
    }

    /**
     * setSelected on the radios and checkbox fires no action events, so StatusWatcher does not run
     * here; the enabled state is refreshed when setupWizardButtons calls updateEnabledState.
     */
    private void loadFromProtocol(JxHttpsProtocol httpsProtocol) {
    	if (httpsProtocol.getUseProxy()) {
    		useProxyRadio.setSelected(true);
    	} else {
    		noProxyRadio.setSelected(true);
    	}
    	hostnameField.setText(httpsProtocol.getProxyHost());
    	// The stored port is shown as decimal text, so a port of 0 appears as "0" and would fail
    	// validation.
    	portField.setText(Integer.toString(httpsProtocol.getProxyPort()));
    	authCheckBox.setSelected(httpsProtocol.getUseAuth());
    	usernameField.setText(httpsProtocol.getProxyLogin());
    	passwordField.setText(httpsProtocol.getProxyPassword());
    }

    /**
     * With no proxy, only the flag is written, and host, port, auth and login keep whatever the
     * protocol held. With a proxy but auth off, the auth flag is cleared while the old login and
     * password stay. The checker passes a fresh protocol for the test and the shared one only
     * after success.
     */
    public void updateProtocol(JxHttpsProtocol httpsProtocol) {
        boolean useProxyEnable = useProxyRadio.isSelected();
        boolean authEnable = useProxyEnable && authCheckBox.isSelected();

        httpsProtocol.setUseProxy(useProxyEnable);
        if (useProxyEnable) {
        	httpsProtocol.setProxyHost(hostnameField.getText().trim());
        	httpsProtocol.setProxyPort(getProxyPort());

        	httpsProtocol.setUseAuth(authEnable);
        	if (authEnable) {
        		httpsProtocol.setProxyLogin(usernameField.getText().trim());
        		httpsProtocol.setProxyPassword(passwordField.getText().trim());
        	}
        }
    }

    /**
     * The argument is ignored: both hooks work on the shared HTTPS protocol from JxProtocol, not
     * on the account object.
     */
    public void updateObject(Object object) {
        updateProtocol((JxHttpsProtocol)JxProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS));
    }

    public void displayObject(Object object) {
    	loadFromProtocol((JxHttpsProtocol)JxProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS));
    }

	public String getHelpTopic() {
		return "WIZARD_ACCOUNT_CONNECTION_PAGE";
	}

    /**
     * Acts on event id 7100 from the NEXT button and turns off closing of the wizard. The check
     * gets its own thread because it calls SwingUtilities.invokeAndWait, which throws an Error
     * when called on the event thread.
     */
    class PageWatcher implements PageListener {
        public void pageEventFired(PageEvent event) {
            if (!(event.getSource() instanceof JButton)) {
                return;
            }

            if (event.getID() == 7100 && ((JButton) event.getSource()).getName().equals("NEXT")) {
            	OnlineAccountChecker checker = new OnlineAccountChecker();
            	checker.start();
                setAllowClosing(false);
            }
        }
    }

    class OnlineAccountChecker extends JxThread {
        public void run() {
            // the Swing part runs on the event thread, the check itself on this thread
            final boolean[] valid = new boolean[1];
            try {
                // invokeAndWait blocks until validation and the lock-down finish, so valid[0] is
                // set before it is read below. Any exception from it is rethrown unchecked and
                // ends this thread.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        valid[0] = validateProxySettings();
                        if (!valid[0]) {
                            return;
                        }

                        // Disables the whole page and fires code 7002 for BACK and NEXT, the same
                        // buttons that setupWizardButtons and the failure path fire with 7001.
                        JxPanelUtil.setPanelEnabled(ConfigureAccountWizardConnectionPage.this, false, true);
                        fireButtonEvent(7002, "BACK");
                        fireButtonEvent(7002, "NEXT");
                        progressBar.setVisible(true);
                        statusLabel.setText("");

                        progressBar.setValue(0);
                        progressBar.setMinimum(0);
                        progressBar.setMaximum(10000);
                        progressBar.setIndeterminate(false);
                        progressBar.setIndeterminate(true);
                    }
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (!valid[0]) {
                return;
            }
			try {Thread.sleep(500);} catch (InterruptedException e) {}

			final JxStatus jxStatus = new JxStatus();
    		// A fresh protocol is tested so the shared settings stay untouched unless the check
    		// succeeds.
    		JxHttpsProtocol jxHttpsProtocol = new JxHttpsProtocol();
    		updateProtocol(jxHttpsProtocol); // to apply the configuration to the protocol object

    		// The start mark is taken after the first pause and the elapsed time is read before
    		// the second, so neither 500 ms sleep counts in the reported time.
    		long startMillis = SystemUtil.currentMarkMillis();
    		// Without a private key certificate no request is sent; the status is set straight to
    		// an error, and the check fails with that status's localized text.
    		if (jxHttpsProtocol.getSSLManager().getPrivateKeyCertificate() != null) {
    			jxHttpsProtocol.sendHttpsRequest(jxStatus, "account-server.example", 443, "/public/get_servers.jsp", null);
    		} else {
    			jxStatus.initialize("SSL_STATUS_LOAD_PRIVATE_KEY_FAILED", JxStatus.STATUS_CODE_ERROR, null);
    		}

    		final long elapsedMillis = SystemUtil.getElapsedMillis(startMillis);
			try {Thread.sleep(500);} catch (InterruptedException e) {}

            // The result is posted back to the event thread; invokeLater does not wait, so this
            // thread ends right after posting.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // On success the form is copied into the shared HTTPS protocol, and the wizard
                    // selects, by title, the page one index past this step in the page list. The
                    // progress bar stays visible until setupWizardButtons runs again.
                    if (jxStatus.isSuccess()) {
                        statusLabel.setText("Check Successful (" + elapsedMillis + " ms)");

                        // remember the protocol settings
                        updateProtocol((JxHttpsProtocol)JxProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS));

                        // go to the next step now
                        getOwner().setCurrentPage(getOwner().getPageList().getPage(getSelectedStepIndex() + 1).getTitle());
                    } else {
                        // The page returns to the state setupWizardButtons leaves it in, except
                        // that the status label keeps the error text and the form keeps the values
                        // as entered.
                        progressBar.setVisible(false);
                        statusLabel.setText(jxStatus.getLocalizedType());
                        JxPanelUtil.setPanelEnabled(ConfigureAccountWizardConnectionPage.this, true, true);
                        updateEnabledState();
                        fireButtonEvent(7001, "BACK");
                        fireButtonEvent(7001, "NEXT");
                    }
                }
            });
        }
    }

    /**
     * Attached to both radios and the auth checkbox, so each user click re-evaluates which fields
     * are enabled.
     */
    class StatusWatcher implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            updateEnabledState();
        }
    }
    /**
     * Method for recreating components.
     */
    private void buildComponents() {
        // mainPanel is a 6-row, 2-column grid. The radios span both columns on rows 0 and 1, the
        // proxy panel sits in column 1 of row 2 indented by an 18-pixel spacer in column 0, the
        // status label is on row 4 and the progress bar on row 5.
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(6,2,new Insets(0,0,0,0),1,1,false,false));
        noProxyRadio = new JRadioButton();
        noProxyRadio.setText("WIZ_ACCOUNT_CONNECTION_NO_PROXY_LABEL");
        mainPanel.add(noProxyRadio,new GridConstraints(0,0,1,2,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_NONE,GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,GridConstraints.SIZEPOLICY_FIXED,null,null,null));
        useProxyRadio = new JRadioButton();
        useProxyRadio.setText("WIZ_ACCOUNT_CONNECTION_USE_PROXY_LABEL");
        mainPanel.add(useProxyRadio,new GridConstraints(1,0,1,2,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_NONE,GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,GridConstraints.SIZEPOLICY_FIXED,null,null,null));
        Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1,new GridConstraints(3,0,1,1,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_VERTICAL,GridConstraints.SIZEPOLICY_CAN_SHRINK,GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,new Dimension(18,-1),null,null));
        JPanel proxyPanel = new JPanel();
        // proxyPanel is a 5 by 5 grid with host on row 0, port on row 1 and the auth checkbox on
        // row 2. Username and password are on rows 3 and 4, shifted one column right by a 20-pixel
        // spacer so they sit indented under the checkbox.
        proxyPanel.setLayout(new GridLayoutManager(5,5,new Insets(0,0,0,0),2,2,false,false));
        mainPanel.add(proxyPanel,new GridConstraints(2,1,1,1,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_BOTH,GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,GridConstraints.SIZEPOLICY_FIXED,null,null,null));
        hostnameLabel = new JLabel();
        hostnameLabel.setText("Hostname:");
        proxyPanel.add(hostnameLabel,new GridConstraints(0,0,1,2,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_NONE,GridConstraints.SIZEPOLICY_FIXED,GridConstraints.SIZEPOLICY_FIXED,null,null,null));
        authCheckBox = new JCheckBox();
        authCheckBox.setText("Proxy authentication");
        proxyPanel.add(authCheckBox,new GridConstraints(2,0,1,4,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_NONE,GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,GridConstraints.SIZEPOLICY_FIXED,null,null,null));
        Spacer spacer2 = new Spacer();
        proxyPanel.add(spacer2,new GridConstraints(3,0,1,1,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_HORIZONTAL,GridConstraints.SIZEPOLICY_FIXED,GridConstraints.SIZEPOLICY_CAN_SHRINK,new Dimension(20,-1),null,null));
        usernameLabel = new JLabel();
        usernameLabel.setText("Username:");
        proxyPanel.add(usernameLabel,new GridConstraints(3,1,1,1,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_NONE,GridConstraints.SIZEPOLICY_FIXED,GridConstraints.SIZEPOLICY_FIXED,null,null,null));
        passwordLabel = new JLabel();
        passwordLabel.setText("Password:");
        proxyPanel.add(passwordLabel,new GridConstraints(4,1,1,1,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_NONE,GridConstraints.SIZEPOLICY_FIXED,GridConstraints.SIZEPOLICY_FIXED,null,null,null));
        usernameField = new JTextField();
        usernameField.setColumns(0);
        proxyPanel.add(usernameField,new GridConstraints(3,2,1,2,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_HORIZONTAL,GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,GridConstraints.SIZEPOLICY_FIXED,null,new Dimension(150,-1),null));
        passwordField = new JPasswordField();
        proxyPanel.add(passwordField,new GridConstraints(4,2,1,2,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_HORIZONTAL,GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,GridConstraints.SIZEPOLICY_FIXED,null,new Dimension(150,-1),null));
        hostnameField = new JTextField();
        proxyPanel.add(hostnameField,new GridConstraints(0,2,1,2,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_HORIZONTAL,GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,GridConstraints.SIZEPOLICY_FIXED,null,new Dimension(150,-1),null));
        portLabel = new JLabel();
        portLabel.setText("Port:");
        proxyPanel.add(portLabel,new GridConstraints(1,0,1,1,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_NONE,GridConstraints.SIZEPOLICY_FIXED,GridConstraints.SIZEPOLICY_FIXED,null,null,null));
        portField = new JTextField();
        proxyPanel.add(portField,new GridConstraints(1,2,1,1,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_HORIZONTAL,GridConstraints.SIZEPOLICY_FIXED,GridConstraints.SIZEPOLICY_FIXED,null,new Dimension(60,-1),null));
        Spacer spacer3 = new Spacer();
        proxyPanel.add(spacer3,new GridConstraints(0,4,1,1,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_HORIZONTAL,GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,GridConstraints.SIZEPOLICY_CAN_SHRINK,null,null,null));
        Spacer spacer4 = new Spacer();
        proxyPanel.add(spacer4,new GridConstraints(1,3,1,1,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_HORIZONTAL,GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,GridConstraints.SIZEPOLICY_CAN_SHRINK,null,null,null));
        progressBar = new JProgressBar();
        mainPanel.add(progressBar,new GridConstraints(5,0,1,2,GridConstraints.ANCHOR_CENTER,GridConstraints.FILL_BOTH,GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,null,new Dimension(100,-1),null));
        statusLabel = new JLabel();
        statusLabel.setText("Check Status");
        mainPanel.add(statusLabel,new GridConstraints(4,0,1,2,GridConstraints.ANCHOR_WEST,GridConstraints.FILL_NONE,GridConstraints.SIZEPOLICY_FIXED,GridConstraints.SIZEPOLICY_FIXED,null,null,null));
    }
}
