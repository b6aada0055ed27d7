/*
 * Shows the online account held by the default WallCoolerManager (login email, scheme label,
 * bandwidth limit and an optional upgrade link) and lets the user change its auto sign-in flag.
 * setupUI builds every widget inside root, and the constructor then attaches the sign-out action
 * and the listeners. displayObject reads fresh values from the account each time it runs, and
 * updateObject writes back only the auto sign-in flag. The Modify button and the checkbox both
 * save settings right after they change the account, so edits persist without a separate save
 * step.
 */
package com.obmevel.wallcooler.ui2.account;

import com.obmevel.util.StringUtils;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.account.VediviOnlineAccount;
import com.obmevel.wallcooler.ui.swing.HyperlinkActionListener;
import com.obmevel.wallcooler.ui2.EditablePanel;
import com.obmevel.wallcooler.ui2.WallCoolerFrame2;
import com.obmevel.wallcooler.ui2.action.WallCoolerSignOutAction;
import com.obmevel.wallcooler.ui2.help.HelpBroker;
import com.obmevel.wallcooler.ui2.wizard.account.ConfigureAccountWizard;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.NullJideButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel which displays the key settings for a given account as well as the details of
 * the account scheme.
 */
public class MyAccountGeneralSettingsPanel extends EditablePanel {

  private JButton signOutButton;
  private JLabel emailLabel;
  private JLabel schemeLabel;
  private JLabel bandwidthLabel;
  private JCheckBox autoSignInBox;
  private JPanel root;
  private NullJideButton upgradeButton;
  /**
   * Kept as a field so displayObject can point the same listener at the account's advert URL;
   * until then it opens the upgrade help page.
   */
  private HyperlinkActionListener upgradeListener;

  public MyAccountGeneralSettingsPanel() {
    // Must run first: it creates root and every widget field the following lines dereference, so
    // any earlier use would throw a NullPointerException.
    setupUI();
    upgradeListener = new HyperlinkActionListener(HelpBroker.getHelpURL("HELP_ACCOUNT_WHY_UPGRADE"));

    setOpaque(false);
    setLayout(new BorderLayout());
    add(root, BorderLayout.CENTER);

    signOutButton.setAction(new WallCoolerSignOutAction());

    upgradeButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
    upgradeButton.setForeground(Color.blue);
    // Placeholder text only; displayObject either replaces it with the advert label or hides the
    // button.
    upgradeButton.setText("Why should I upgrade my account?");
    upgradeButton.addActionListener(upgradeListener);
    autoSignInBox.addActionListener(new AutoSignInActionListener());
  }

  /*
   * Edit Form
   */

  @Override
  public void displayObject() {
    VediviOnlineAccount account = WallCoolerManager.getDefaultInstance().getOnlineAccount();
    // The null check below chooses between the login and the placeholder text.
    String emailAddress = StringUtils.getString(account.getLogin());

    // General Settings
    if (emailAddress != null) {
      emailLabel.setText(emailAddress);
    }
    else {
      emailLabel.setText("(Not Set)");
    }

    autoSignInBox.setSelected(account.getAutoSignIn());

    // Scheme details
    schemeLabel.setText(account.getAccountLabel());
    // getSchemeMaxBandwidth maps zero or negative limits to "Unlimited"; for example -1 gives
    // "Unlimited", while a positive value gives its formatted bandwidth followed by " Max".
    bandwidthLabel.setText(AccountUIUtil.getSchemeMaxBandwidth(account.getMaxBandwidth()));

    // Upgrade label
    String urlLabel = account.getAdvertLabel();
    String urlLink = account.getAdvertUrl();

    // The link is shown only when the account has both a label and a URL. If either is null the
    // button is hidden, and the listener keeps whatever URL it last had.
    if (urlLink != null && urlLabel != null) {
      upgradeButton.setVisible(true);
      upgradeButton.setText(urlLabel);
      upgradeListener.setUrl(urlLink);
    }
    else {
      upgradeButton.setVisible(false);
    }
  }

  @Override
  public void updateObject() {
    // The checkbox is the only editable field; the other labels are display only, so nothing else
    // is copied back to the account.
    WallCoolerManager.getDefaultInstance().getOnlineAccount().setAutoSignIn(autoSignInBox.isSelected());
  }

  /**
   * Build the form components and layout.
   */
  private void setupUI() {
    root = new JPanel();
    // Two columns of equal width (sameSizeHorizontally is true): row 0 holds the credentials box
    // and the startup box side by side, and row 1 holds a spacer.
    root.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), 2, 2, true, false));
    root.setOpaque(false);
    final JPanel panel1 = new JPanel();
    // Credentials rows: 0 email, 1 scheme, 2 bandwidth, 3 upgrade link spanning both columns, 4 a
    // growing spacer, 5 the Sign Out and Modify buttons.
    panel1.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), 2, 2, false, false));
    panel1.setOpaque(false);
    root.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel1.setBorder(BorderFactory.createTitledBorder("Account Credentials"));
    final JLabel label1 = new JLabel();
    label1.setText("Account Email:");
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    emailLabel = new JLabel();
    emailLabel.setText("<Email-Value>");
    panel1.add(emailLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    signOutButton = new JButton();
    signOutButton.setText("Sign Out");
    // A preferred width of 90 with height -1 gives both buttons the same width while leaving their
    // height to the layout.
    panel1.add(signOutButton, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(90, -1), null, null));
    final JButton modifyButton = new JButton("Modify...");
    modifyButton.addActionListener(new ModifyAccountActionListener());
    panel1.add(modifyButton, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(90, -1), null, null));
    final Spacer spacer1 = new Spacer();
    // This spacer wants to grow vertically, so any spare height in the credentials box goes here
    // and pushes the buttons to its bottom row.
    panel1.add(spacer1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JLabel label2 = new JLabel();
    label2.setText("Account Scheme:");
    panel1.add(label2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    schemeLabel = new JLabel();
    schemeLabel.setText("<Scheme-Value>");
    panel1.add(schemeLabel, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label3 = new JLabel();
    label3.setText("Bandwidth Allowed:");
    panel1.add(label3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    bandwidthLabel = new JLabel();
    bandwidthLabel.setText("<MaxBandwidth-Value>");
    panel1.add(bandwidthLabel, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    upgradeButton = new NullJideButton();
    upgradeButton.setText("<HELP-URL>");
    panel1.add(upgradeButton, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final Spacer spacer2 = new Spacer();
    // Takes the leftover vertical space of root so the two boxes stay at the top when the panel is
    // taller than they need.
    root.add(spacer2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), 2, 2, false, false));
    panel2.setOpaque(false);
    root.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    panel2.setBorder(BorderFactory.createTitledBorder("Startup Settings"));
    autoSignInBox = new JCheckBox();
    autoSignInBox.setText("Sign me in when WallCooler starts");
    autoSignInBox.setOpaque(false);
    panel2.add(autoSignInBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer3 = new Spacer();
    // Absorbs spare height in the startup box so the checkbox stays in its top row.
    panel2.add(spacer3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
  }

  class ModifyAccountActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
      // The form is saved and reloaded only after runWizard returns, so the labels show whatever
      // the wizard left in the account.
      ConfigureAccountWizard.runWizard(MyAccountGeneralSettingsPanel.this, WallCoolerManager.getDefaultInstance().getOnlineAccount());
      WallCoolerFrame2.saveSettings();
      displayObject();
    }
  }

  class AutoSignInActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
      // The checkbox value must reach the account before saveSettings; in the reverse order the
      // saved settings would still hold the old flag.
      updateObject();
      WallCoolerFrame2.saveSettings();
    }
  }

}
