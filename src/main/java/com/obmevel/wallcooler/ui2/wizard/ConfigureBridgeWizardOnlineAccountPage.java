package com.obmevel.wallcooler.ui2.wizard;

import com.obmevel.net.https.JxHttpsClientSocket;
import com.obmevel.ui.swing.JxPanelUtil;
import com.obmevel.util.SystemUtil;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.thread.JxThread;
import com.obmevel.wallcooler.core.BridgeConstants;
import com.obmevel.wallcooler.core.PasswordDigester;
import com.obmevel.wallcooler.core.bridge.Bridge;
import com.obmevel.wallcooler.ui.swing.HyperlinkActionListener;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.swing.JideButton;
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

public class ConfigureBridgeWizardOnlineAccountPage extends AbstractWizardPage
        implements ConfigureBridgeWizardPage
{

    private JPanel contentPanel;
    private JLabel userLabel;
    private JLabel descriptionLabel;
    private JTextField userNameField;
    private NullJideButton openOnlinePageButton;
    private JPasswordField passwordField;
    private JLabel passwordLabel;
    private JLabel checkResultLabel;
    private JProgressBar progressBar;

    public ConfigureBridgeWizardOnlineAccountPage()
    {
        super(
                "Online Account",
                "Enter your vedivi online account.",
                IconFactory.getImageIcon("icons/create_bridge","large")
        );

        initComponents();

        this.openOnlinePageButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        this.openOnlinePageButton.setForeground(Color.blue);
        this.openOnlinePageButton.setText(WizardUtil.getLocalizedValue(openOnlinePageButton.getText()));
        this.openOnlinePageButton.addActionListener(new HyperlinkActionListener(WizardUtil.getLocalizedValue("WIZ_BRIDGE_ACCOUNT_OPEN_ONLINE_PAGE_URL")));
        this.descriptionLabel.setText(WizardUtil.getLocalizedValue(this.descriptionLabel.getText()));
        this.checkResultLabel.setText("");
        this.progressBar.setString("Connecting to Vedivi Online...");
        this.progressBar.setStringPainted(true);
        this.progressBar.setIndeterminate(true);
        this.progressBar.setVisible(false);
        this.checkResultLabel.setForeground(Color.RED);

        addPageListener(new PageWatcher());
    }

    public JComponent createWizardContent()
    {
        this.contentPanel.setBorder(getContentThinBorder());
        return this.contentPanel;
    }

    public void setupWizardButtons()
    {
        fireButtonEvent(7001, "BACK");
        fireButtonEvent(7001, "NEXT");
        fireButtonEvent(7000, "FINISH");
        progressBar.setVisible(false);
        checkResultLabel.setText("");
        JxPanelUtil.setPanelEnabled(this,true,true);
    }

    private boolean validateCredentials()
    {
        boolean result;

        result = (this.userNameField.getText().trim().length() > 0 &&
                  this.passwordField.getText().trim().length() > 0);

        if (!result)
           JOptionPane.showMessageDialog(
                   this,
                   "You need to provide a User Name and a Password",
                   "Missing User Name or Password",
                   JOptionPane.WARNING_MESSAGE);

        return result;
    }

    public void updateBridge(Bridge bridge)
    {
        bridge.setType(BridgeConstants.TYPE_CLIENT_ONLINE);
    }

    public String getHelpTopic()
    {
        return "WIZARD_BRIDGE_ACCOUNT_PAGE";
    }

    /**
     * Checks the user's authentication credentials in a separate thread.
     */
    class OnlineAccountChecker extends JxThread
    {

        public void run()
        {

           // the Swing part runs on the event thread, the check itself on this thread
           final boolean[] result = new boolean[1];
           try
           {
              SwingUtilities.invokeAndWait(new Runnable()
              {
                 public void run()
                 {
                    result[0] = validateCredentials();
                    if (!result[0])
                    {
                       return;
                    }

                    JxPanelUtil.setPanelEnabled(ConfigureBridgeWizardOnlineAccountPage.this,false,true);

                    fireButtonEvent(7002, "BACK");
                    fireButtonEvent(7002, "NEXT");

                    progressBar.setVisible(true);
                    checkResultLabel.setText("");
                    
                    progressBar.setValue(0);
                    progressBar.setMinimum(0);
                    progressBar.setMaximum(10000);
                    progressBar.setIndeterminate(false);
                    progressBar.setIndeterminate(true);
                 }
              });
           }
           catch (Exception e)
           {
              throw new RuntimeException(e);
           }
           if (!result[0])
           {
              return;
           }

           try
           {
            Thread.sleep(500);
           }
           catch (InterruptedException e)
           {
               // ignore
           }

           long tm = SystemUtil.currentMarkMillis();

           JxHttpsClientSocket socket = new JxHttpsClientSocket();
           socket.getRequestInfo().setUserName(userNameField.getText());
           socket.getRequestInfo().setPassword(PasswordDigester.hashPassword(passwordField.getText()));

           final JxStatus status = new JxStatus();
           socket.getOnlineServerHostFromJsp(status);
           final long elapsed = SystemUtil.getElapsedMillis(tm);

            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                // ignore
            }

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if (status.isSuccess())
                    {
                        checkResultLabel.setText("Check Successful ("+elapsed+" ms)");
                        getOwner().setCurrentPage(getOwner().getPageList().getPage(getSelectedStepIndex()+1).getTitle());
                    }
                    else
                    {
                        progressBar.setVisible(false);
                        checkResultLabel.setText(status.getLocalizedType());
                        JxPanelUtil.setPanelEnabled(ConfigureBridgeWizardOnlineAccountPage.this,true,true);
                        fireButtonEvent(7001, "BACK");
                        fireButtonEvent(7001, "NEXT");
                    }        
                }
            });
        }

    }

    class PageWatcher implements PageListener
    {

        public void pageEventFired(PageEvent evt)
        {
           if ( (evt.getSource() instanceof JButton) )
           {
               if (evt.getID() == 7100)
               {
                   JButton button = (JButton)evt.getSource();
                   if (button.getName().equals("NEXT"))
                   {
                       OnlineAccountChecker checker = new OnlineAccountChecker();
                       checker.start();
                       setAllowClosing(false);
                   }
               }
           }
        }
    }

    /** Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void initComponents()
    {
        contentPanel = new JPanel();
        contentPanel.setLayout(new GridLayoutManager(7, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        userLabel = new JLabel();
        userLabel.setText("Online User");
        contentPanel.add(userLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        userNameField = new JTextField();
        contentPanel.add(userNameField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, -1), null));
        passwordLabel = new JLabel();
        passwordLabel.setText("Password");
        contentPanel.add(passwordLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        passwordField = new JPasswordField();
        contentPanel.add(passwordField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, -1), null));
        final Spacer spacer1 = new Spacer();
        contentPanel.add(spacer1, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final Spacer spacer2 = new Spacer();
        contentPanel.add(spacer2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, new Dimension(-1, 8), null, null));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), 0, 0, false, false));
        contentPanel.add(panel1, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        descriptionLabel = new JLabel();
        descriptionLabel.setText("WIZ_BRIDGE_ONLINE_ACCOUNT_DESCRIPTION_LABEL");
        panel1.add(descriptionLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        openOnlinePageButton = new NullJideButton();
        openOnlinePageButton.setText("WIZ_BRIDGE_ACCOUNT_OPEN_ONLINE_PAGE_LABEL");
        openOnlinePageButton.setHorizontalAlignment(SwingConstants.LEFT);
        panel1.add(openOnlinePageButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final Spacer spacer3 = new Spacer();
        contentPanel.add(spacer3, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        progressBar = new JProgressBar();
        contentPanel.add(progressBar, new GridConstraints(6, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(100, -1), null));
        checkResultLabel = new JLabel();
        checkResultLabel.setText("Check Result");
        contentPanel.add(checkResultLabel, new GridConstraints(5, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }
}
