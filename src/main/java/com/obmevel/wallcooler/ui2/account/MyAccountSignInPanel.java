package com.obmevel.wallcooler.ui2.account;

import com.obmevel.ui.swing.JxPanelUtil;
import com.obmevel.util.StringUtils;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.thread.JxThread;
import com.obmevel.wallcooler.core.PasswordDigester;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.account.VediviOnlineAccount;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.ui2.WallCoolerFrame2;
import com.obmevel.wallcooler.ui2.bridge.BridgeUIStatusWatcher;
import com.obmevel.wallcooler.ui2.wizard.account.ConfigureAccountWizard;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.NullJideButton;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Form used to sign in to the online account while signed out.
 */
public class MyAccountSignInPanel extends JPanel {

  private JTextField loginField = new JTextField(20);
  private JPasswordField passwordField = new JPasswordField(20);
  private JCheckBox autoSignInBox = new JCheckBox("Sign me in when WallCooler starts");
  private JButton signInButton = new JButton("Sign In");
  private JLabel statusLabel = new JLabel(" ");
  private NullJideButton setupButton = new NullJideButton();
  private MyAccountDisplayPanel displayPanel = null;
  private boolean signingIn = false;

  public MyAccountSignInPanel() {
    setOpaque(false);
    setLayout(new GridBagLayout());

    autoSignInBox.setOpaque(false);
    statusLabel.setForeground(Color.red);
    setupButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
    setupButton.setForeground(Color.blue);
    setupButton.setText("Account setup (connection and credentials)...");

    addRow(0, new JLabel("Account Email:"), loginField);
    addRow(1, new JLabel("Password:"), passwordField);
    addRow(2, null, autoSignInBox);
    addRow(3, null, signInButton);
    addRow(4, null, statusLabel);
    addRow(5, null, setupButton);

    signInButton.addActionListener(new SignInActionListener());
    setupButton.addActionListener(new AccountSetupActionListener());
    getOnlineAccount().addListener(new AccountWatcher());
  }

  /**
   * Labels go in column 0 and components in column 1, which takes the extra width; only text
   * fields stretch. A null label leaves column 0 empty.
   */
  private void addRow(int row, JComponent label, JComponent component) {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridy = row;
    constraints.insets = new Insets(2, 2, 2, 2);
    constraints.anchor = GridBagConstraints.WEST;
    if (label != null) {
      add(label, constraints);
    }
    constraints.gridx = 1;
    constraints.weightx = 1.0;
    constraints.fill = (component instanceof JTextField) ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
    add(component, constraints);
  }

  public void setDisplayPanel(MyAccountDisplayPanel displayPanel) {
    this.displayPanel = displayPanel;
  }

  public VediviOnlineAccount getOnlineAccount() {
    return WallCoolerManager.getDefaultInstance().getOnlineAccount();
  }

  /**
   * Show the account login, the auto sign in setting, the last sign in error and
   * whether a sign in is running.
   */
  public void displayAccount() {
    VediviOnlineAccount account = getOnlineAccount();
    // signingIn covers the time from the click until the thread calls signIn(), before the account
    // reports signing in itself.
    boolean busy = signingIn || account.isSigningIn();
    boolean auto = account.isAutoSigningIn();
    JxStatus error = account.getLastSignInError();

    // Keep what the user typed when the account has no login yet
    if (StringUtils.getString(account.getLogin()) != null) {
      loginField.setText(account.getLogin());
    }
    // The password is never shown again; the field is cleared on every refresh.
    passwordField.setText("");
    autoSignInBox.setSelected(account.getAutoSignIn());

    if (busy) {
      statusLabel.setText("Signing in...");
    }
    else {
      statusLabel.setText(error != null ? error.getLocalizedType() : " ");
    }

    // Disables the whole form while busy or auto signing in. The two lines after must stay after
    // this call, since they re-enable the status label and, during an auto sign in, the button.
    JxPanelUtil.setPanelEnabled(this, !busy && !auto, true);
    statusLabel.setEnabled(true);
    // While the sign in at start runs, the button cancels it
    signInButton.setText(auto ? "Cancel" : "Sign In");
    signInButton.setEnabled(auto || !busy);
  }

  class SignInActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
      if (getOnlineAccount().isAutoSigningIn()) {
        // Cancelling runs on its own thread, as signing in does.
        new CancelAutoSignInThread().start();
        return;
      }

      String login = loginField.getText().trim();
      // Only the hash of the password reaches the sign in thread.
      String password = new String(passwordField.getPassword());

      // A password of only spaces is refused, but a non-blank one is hashed as typed, untrimmed.
      if (login.length() == 0 || password.trim().length() == 0) {
        JOptionPane.showMessageDialog(MyAccountSignInPanel.this, "You need to provide an Email and a Password",
                                      "Missing Email or Password", JOptionPane.WARNING_MESSAGE);
        return;
      }

      // Read the box before displayAccount() shows the account's setting again
      SignInThread thread = new SignInThread(login, PasswordDigester.hashPassword(password), autoSignInBox.isSelected());
      // Set before displayAccount() so the form shows busy at once, before the thread runs.
      signingIn = true;
      displayAccount();

      thread.start();
    }
  }

  class SignInThread extends JxThread {
    private String login;
    private String passwordHash;
    private boolean autoSignIn;

    SignInThread(String login, String passwordHash, boolean autoSignIn) {
      this.login = login;
      this.passwordHash = passwordHash;
      this.autoSignIn = autoSignIn;
    }

    @Override
    public void run() {
      VediviOnlineAccount account = getOnlineAccount();
      signingIn = false; // from here the account's status shows the sign in
      JxStatus status = account.signIn(login, passwordHash);
      // The box's setting is kept and saved even when the sign in fails.
      account.setAutoSignIn(autoSignIn);
      WallCoolerFrame2.saveSettings();

      // As autoSignIn() does: signIn() fires no event for its success
      if (status.isSuccess()) {
        account.fireBridgeListener_onStatusChanged(account, VediviOnlineAccount.STATUS_SIGNING_IN, VediviOnlineAccount.STATUS_SIGNED_IN);
      }
    }
  }

  class CancelAutoSignInThread extends JxThread {
    @Override
    public void run() {
      getOnlineAccount().cancelAutoSignIn();
    }
  }

  /**
   * Refreshes the form on any account status change; bridge changes are ignored.
   */
  class AccountWatcher extends BridgeUIStatusWatcher {
    @Override
    public void onUIStatusChanged(Bridge b) {
    }

    @Override
    public void onUIStatusChanged(VediviOnlineAccount account) {
      displayAccount();
    }
  }

  class AccountSetupActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
      ConfigureAccountWizard.runWizard(MyAccountSignInPanel.this, getOnlineAccount());
      WallCoolerFrame2.saveSettings();
      // Shows the login the wizard left in the account, replacing what was typed.
      loginField.setText(getOnlineAccount().getLogin());
      displayAccount();
    }
  }

}
