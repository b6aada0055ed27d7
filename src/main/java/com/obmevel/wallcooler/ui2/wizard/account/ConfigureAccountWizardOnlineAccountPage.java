/*
 * Wizard page that collects a user name and password for an online account and checks them against
 * the online server before moving on. The constructor builds the layout with buildUi, then
 * localizes and sets up the controls. PageWatcher reacts to event 7100 from the button named NEXT
 * by starting an OnlineAccountChecker thread. That thread validates the fields on the Swing event
 * thread, sends the login and a password hash off that thread, then reports back on the event
 * thread: on success it advances to the next page, otherwise it restores the controls.
 * displayObject and updateObject copy the login and the password hash between the fields and the
 * account object.
 */
package com.obmevel.wallcooler.ui2.wizard.account;

import com.obmevel.net.https.JxHttpsClientSocket;
import com.obmevel.ui.swing.JxPanelUtil;
import com.obmevel.util.SystemUtil;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.thread.JxThread;
import com.obmevel.wallcooler.core.BridgeConstants;
import com.obmevel.wallcooler.core.PasswordDigester;
import com.obmevel.wallcooler.core.account.VediviOnlineAccount;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.ui.swing.HyperlinkActionListener;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.obmevel.wallcooler.ui2.wizard.WallCoolerWizardPage;
import com.obmevel.wallcooler.ui2.wizard.WizardUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.swing.NullJideButton;
import com.jidesoft.wizard.AbstractWizardPage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ConfigureAccountWizardOnlineAccountPage extends AbstractWizardPage implements WallCoolerWizardPage {

  private JTextField loginField;
  private JPasswordField passwordField;
  private JPanel contentPanel;
  private NullJideButton openPageButton;
  private JProgressBar progressBar;
  private JLabel descriptionLabel;
  private JLabel resultLabel;
  private JLabel onlineUserLabel;
  private JLabel passwordLabel;

  public ConfigureAccountWizardOnlineAccountPage() {
    super("Online Account", "Enter your vedivi online account.",
          IconFactory.getImageIcon("icons/create_bridge", "large"));
    // buildUi creates every component field, so it must run before the lines below that configure
    // them; otherwise they would hit null fields.
    buildUi();

    openPageButton.setButtonStyle(NullJideButton.HYPERLINK_STYLE);
    openPageButton.setForeground(Color.blue);
    // The button and description texts set in buildUi are localization keys, which are replaced
    // here by their localized values.
    openPageButton.setText(WizardUtil.getLocalizedValue(openPageButton.getText()));
    // The link's target address also comes from a localization key, so it can differ per locale.
    openPageButton.addActionListener(
        new HyperlinkActionListener(
            WizardUtil.getLocalizedValue("WIZ_ACCOUNT_OPEN_ONLINE_PAGE_URL")));
    descriptionLabel.setText(WizardUtil.getLocalizedValue(descriptionLabel.getText()));

    // The initial state is an empty red result line and a hidden, indeterminate progress bar with
    // a caption; the checker thread shows the bar while the request runs.
    resultLabel.setText("");
    progressBar.setString("Connecting to Vedivi Online...");
    progressBar.setStringPainted(true);
    progressBar.setIndeterminate(true);
    progressBar.setVisible(false);
    resultLabel.setForeground(Color.RED);

    // Without this listener the credentials are never checked, since PageWatcher is what starts
    // OnlineAccountChecker.
    addPageListener(new PageWatcher());
  }

  public JComponent createWizardContent() {
    contentPanel.setBorder(getContentThinBorder());
    return contentPanel;
  }

  /**
   * Besides setting the button states, this clears what a previous failed or interrupted check
   * left behind: it hides the bar, empties the result and passes true to setPanelEnabled.
   */
  public void setupWizardButtons() {
    fireButtonEvent(7001, "BACK");
    fireButtonEvent(7001, "NEXT");
    fireButtonEvent(7000, "FINISH");
    progressBar.setVisible(false);
    resultLabel.setText("");
    JxPanelUtil.setPanelEnabled(this, true, true);
  }

  private boolean validateCredentials() {
    // Both values are trimmed, so a name or password made only of spaces counts as missing and
    // shows the warning dialog.
    boolean bValid = ((loginField.getText().trim().length() > 0)
                      && (passwordField.getText().trim().length() > 0));
    if (!bValid) {
      JOptionPane.showMessageDialog(this,
                                    "You need to provide a User Name and a Password",
                                    "Missing User Name or Password",
                                    JOptionPane.WARNING_MESSAGE);
    }

    return bValid;
  }

  public void updateBridge(Bridge bridge) {
    // Only the bridge type is set here; the login and password are stored in the account object by
    // updateObject.
    bridge.setType(BridgeConstants.TYPE_CLIENT_ONLINE);
  }

  @Override
  public void displayObject(Object o) {
    VediviOnlineAccount vediviOnlineAccount = (VediviOnlineAccount)o;
    loginField.setText(vediviOnlineAccount.getLogin());
    // The page writes back only a hash of the password, so the password field starts empty rather
    // than showing a stored value.
    passwordField.setText("");
  }

  @Override
  public void updateObject(Object o) {
    VediviOnlineAccount vediviOnlineAccount = (VediviOnlineAccount)o;
    vediviOnlineAccount.setLogin(loginField.getText());
    // Only the digest from PasswordDigester reaches the account; an empty field is hashed like any
    // other text.
    vediviOnlineAccount.setPasswordHash(PasswordDigester.hashPassword(passwordField.getText()));
  }

  /**
   * Returns the help topic of this wizard page.
   *
   * @return the help ID of this page
   */
  @Override
    public String getHelpTopic() {
        return "WIZARD_ACCOUNT_ONLINE_PAGE";
    }


    /**
     * Builds the page components and their layout.
     */
    private void buildUi ()
    {
        contentPanel = new JPanel();
        // Seven rows by three columns: row 0 holds the description panel across all columns, row 1
        // a spacer, rows 2 and 3 the login and password, row 4 a growing spacer, row 5 the result
        // label and row 6 the progress bar.
        contentPanel.setLayout(new GridLayoutManager(7, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        onlineUserLabel = new JLabel();
        onlineUserLabel.setText("Online User");
        contentPanel.add(onlineUserLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                               GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                                               null, null));
        loginField = new JTextField();
        contentPanel.add(loginField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                                                  GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW|GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                                                  null, new Dimension(100, -1), null));
        passwordLabel = new JLabel();
        passwordLabel.setText("Password");
        contentPanel.add(passwordLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                               GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                                               null, null));
        passwordField = new JPasswordField();
        contentPanel.add(passwordField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                                                       GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW|GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                                                       null, new Dimension(100, -1), null));
        final Spacer spacer1 = new Spacer();
        // This spacer in column 2 takes extra width, so the fields in column 1 grow only as far as
        // it leaves room.
        contentPanel.add(spacer1, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW|GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                null, null, null));
        final Spacer spacer2 = new Spacer();
        // Its minimum size is 8 pixels high, which keeps a fixed gap between the description and
        // the login row.
        contentPanel.add(spacer2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED,
                                                new Dimension(-1, 8), null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), 0, 0, false, false));
        contentPanel.add(panel2, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER,
                                               GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW|GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW|GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                               null, null, null));
        descriptionLabel = new JLabel();
        descriptionLabel.setText("WIZ_ACCOUNT_ONLINE_DESCRIPTION_LABEL");
        panel2.add(descriptionLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                               GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                                               null, null));
        openPageButton = new NullJideButton();
        openPageButton.setText("WIZ_ACCOUNT_OPEN_ONLINE_PAGE_LABEL");
        openPageButton.setHorizontalAlignment(SwingConstants.LEFT);
        panel2.add(openPageButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW|GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW|GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                null, null, null));
        final Spacer spacer3 = new Spacer();
        // This spacer wants to grow vertically, so it pushes the result label and progress bar to
        // the bottom of the page.
        contentPanel.add(spacer3, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
                                                GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW|GridConstraints.SIZEPOLICY_CAN_GROW,
                                                null, null, null));
        progressBar = new JProgressBar();
        contentPanel.add(progressBar, new GridConstraints(6, 0, 1, 3, GridConstraints.ANCHOR_CENTER,
                                                     GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW|GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW|GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                     null, new Dimension(100, -1), null));
        resultLabel = new JLabel();
        resultLabel.setText("Check Result");
        contentPanel.add(resultLabel, new GridConstraints(5, 0, 1, 3, GridConstraints.ANCHOR_WEST,
                                               GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                                               null, null));
    }

    class OnlineAccountChecker extends JxThread
    {
        @Override
        public void run ()
        {
            // the Swing part runs on the event thread, the check itself on this thread
            final boolean[] valid = new boolean[1];
            // The check runs on this thread, and the result of validation comes back through a
            // one-element array, because the anonymous Runnable can only capture final locals.
            try
            {
                // invokeAndWait blocks this thread until validation and the control updates are
                // done on the event thread, so valid[0] is set before it is read below.
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        valid[0] = validateCredentials();
                        if (valid[0])
                        {
                            JxPanelUtil.setPanelEnabled(ConfigureAccountWizardOnlineAccountPage.this, false, true);
                            fireButtonEvent(7002, "BACK");
                            fireButtonEvent(7002, "NEXT");

                            progressBar.setVisible(true);
                            resultLabel.setText("");
                            progressBar.setValue(0);
                            progressBar.setMinimum(0);
                            progressBar.setMaximum(10000);
                            progressBar.setIndeterminate(false);
                            progressBar.setIndeterminate(true);
                        }
                    }
                });
            }
            catch (Exception e)
            {
                // invokeAndWait can throw InterruptedException or InvocationTargetException; both
                // are rethrown unchecked, which ends this thread.
                throw new RuntimeException(e);
            }
            // When validation fails, the dialog has already been shown and nothing was changed, so
            // the thread simply ends.
            if (valid[0])
            {
                try { Thread.sleep(500); } catch (InterruptedException e) {}
                // The time is marked after the first half-second pause and read before the second,
                // so the reported time covers only the server request.
                long markTime = SystemUtil.currentMarkMillis();
                JxHttpsClientSocket socket = new JxHttpsClientSocket();
                socket.getRequestInfo().setUserName(loginField.getText());
                // The server receives the same digest that updateObject stores, never the plain
                // password.
                socket.getRequestInfo().setPassword(PasswordDigester.hashPassword(passwordField.getText()));

                final JxStatus status = new JxStatus();
                // The call reports its outcome through status rather than a return value;
                // status.isSuccess decides which branch runs below.
                socket.getOnlineServerHostFromJsp(status);
                final long lElapsed = SystemUtil.getElapsedMillis(markTime);

                try { Thread.sleep(500); } catch (InterruptedException e) {}

                // invokeLater is used because the result only updates controls and this thread has
                // nothing left to wait for.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        if (status.isSuccess())
                        {
                            // For example, a request that took 312 ms shows "Check Successful (312
                            // ms)"; the bar stays visible since the page is about to change.
                            resultLabel.setText("Check Successful (" + lElapsed + " ms)");
                            // Moves forward by looking up the page after the current step index
                            // and selecting it by its title.
                            getOwner().setCurrentPage(getOwner().getPageList().getPage(getSelectedStepIndex()+1).getTitle());
                        }
                        else
                        {
                            // On failure the controls are put back as setupWizardButtons leaves
                            // them, and the result label shows the status's localized type in red.
                            progressBar.setVisible(false);
                            resultLabel.setText(status.getLocalizedType());
                            JxPanelUtil.setPanelEnabled(ConfigureAccountWizardOnlineAccountPage.this, true, true);
                            fireButtonEvent(7001, "BACK");
                            fireButtonEvent(7001, "NEXT");
                        }
                    }
                });
            }
        }
    }

    class PageWatcher implements PageListener
    {
        public void pageEventFired(PageEvent event)
        {
            // Only event 7100 from a JButton is handled, and of those only the one from the button
            // whose name is NEXT.
            if ((event.getSource() instanceof JButton) && (event.getID() == 7100))
            {
                if (((JButton)event.getSource()).getName().equals("NEXT"))
                {
                    // Each press starts a new checker thread; the thread itself moves to the next
                    // page when the check succeeds.
                    new OnlineAccountChecker().start();
                    setAllowClosing(false);
                }
            }
        }
    }
}
