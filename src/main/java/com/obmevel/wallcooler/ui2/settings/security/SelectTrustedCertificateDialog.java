/*
 * Lets the user pick one trusted certificate alias from a TrustedCertificatePanel set up with the
 * bridge alias prefix, inside a JIDE StandardDialog with a banner, the panel as content, and OK,
 * Cancel and Help buttons. The caller shows the dialog, then reads the dialog result and, if it
 * was affirmed, the alias from getSelectedCertificate. OK stores the panel's selected alias and
 * closes with RESULT_AFFIRMED, and Cancel closes with RESULT_CANCELLED. Each call to setVisible
 * first refreshes the panel's table, so the list reflects the key store at the time the dialog
 * opens.
 */
package com.obmevel.wallcooler.ui2.settings.security;

import com.obmevel.net.https.JxKeyStoreUtil;
import com.obmevel.wallcooler.ui2.IconFactory;
import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

public class SelectTrustedCertificateDialog extends StandardDialog {

    /**
     * Built once with the bridge prefix and returned as the content panel; aliases it lists and
     * the aliases it generates on import both go through this prefix.
     */
    private TrustedCertificatePanel certificatePanel = new TrustedCertificatePanel(JxKeyStoreUtil.ALIAS_PREFIX_BRIDGE);

    /**
     * Holds the alias confirmed with OK; null until a successful OK, and a later Cancel does not
     * reset it.
     */
    private String selectedCertificate = null;

    public SelectTrustedCertificateDialog(Frame owner) {
        super(owner);
        setTitle("Select Trusted Certificate");
        certificatePanel.setBorder(new TitledBorder("Registered Trusted Certificates"));
    }

    public void setSelectedCertificate(String selectedCertificate) {
        this.selectedCertificate = selectedCertificate;
    }

    public String getSelectedCertificate() {
        return selectedCertificate;
    }

    @Override
    public JComponent createBannerPanel() {
        BannerPanel bannerPanel = new BannerPanel("Select your Bridge Trusted Certificate",
                "The trusted certificate identifies the public key corresponding to the private key of the WallCooler instance you want to connect to.",
                IconFactory.getImageIcon("icons/settings_security", "normal")
        );
        bannerPanel.setFont(new Font("Tahoma", Font.PLAIN, 11));
        bannerPanel.setBackground(Color.WHITE);
        bannerPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        return bannerPanel;
    }

    @Override
    public JComponent createContentPanel() {
        return certificatePanel;
    }

    @Override
    public void setVisible(boolean visible) {
        // Runs on both show and hide, so the table is reloaded from the model each time the dialog
        // opens and certificates changed elsewhere appear.
        certificatePanel.refresh();
        super.setVisible(visible);
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel buttonPanel = new ButtonPanel();

        JButton okButton = new JButton();
        JButton cancelButton = new JButton();
        JButton helpButton = new JButton();

        okButton.setName("OK");
        cancelButton.setName("CANCEL");
        helpButton.setName("HELP");

        buttonPanel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        buttonPanel.addButton(cancelButton, ButtonPanel.CANCEL_BUTTON);
        buttonPanel.addButton(helpButton, ButtonPanel.HELP_BUTTON);

        okButton.setAction(new AbstractAction(UIManager.getString("OptionPane.okButtonText")) {
            public void actionPerformed(ActionEvent e) {
                // The dialog closes as affirmed only when a row is selected; with no selection it
                // shows a warning and stays open.
                String alias = certificatePanel.getSelectedAlias();

                if (alias != null) {
                    setSelectedCertificate(alias);
                    setDialogResult(RESULT_AFFIRMED);
                    setVisible(false);
                }
                else {
                    JOptionPane.showMessageDialog(SelectTrustedCertificateDialog.this,
                            "Please selected a certificate.", "No certificate selected",
                            JOptionPane.WARNING_MESSAGE);
                }
            }
        });

        cancelButton.setAction(new AbstractAction(UIManager.getString("OptionPane.cancelButtonText")) {
            public void actionPerformed(ActionEvent e) {
                setDialogResult(RESULT_CANCELLED);
                setVisible(false);
            }
        });

        helpButton.setAction(new AbstractAction("Help") {
            public void actionPerformed(ActionEvent e) {
            }
        });

        // Cancel and OK become the dialog's default actions, and OK is the root pane's default
        // button, so Enter triggers OK.
        setDefaultCancelAction(cancelButton.getAction());
        setDefaultAction(okButton.getAction());

        getRootPane().setDefaultButton(okButton);

        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        return buttonPanel;
    }

}
