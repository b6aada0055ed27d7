/*
 * Edits the SSL manager's list of trusted publisher DNS suffixes: the user types a suffix and
 * presses Allow to add it, or selects an entry in the list and presses Remove. The list model
 * wraps the SSL manager of the HTTPS protocol, and both actions reach the manager through that
 * model, then call updateContent so the list shows the manager's current entries. A selection
 * listener enables Remove only while an entry is selected.
 */
package com.obmevel.wallcooler.ui2.settings.security;

import com.obmevel.net.JxProtocol;
import com.obmevel.net.https.JxHttpsProtocol;
import com.obmevel.util.StringUtils;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TrustedPublisherPanel extends JPanel {

    private JPanel mainPanel;
    private JTextField publisherField;
    private JButton allowButton;
    private JButton removeButton;
    private JScrollPane listScrollPane;
    private JList publisherList;

    /**
     * Holds the SSL manager used by both button actions, so it must be set before any button is
     * pressed, which the constructor does.
     */
    private SSLTrustedPublisherListModel publisherModel;

    public TrustedPublisherPanel() {
        buildComponents();
        publisherModel = new SSLTrustedPublisherListModel();

        setOpaque(false);
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(4, 4, 4, 4));
        add(mainPanel, BorderLayout.CENTER);


        allowButton.addActionListener(new AllowPublisherButtonAction());
        removeButton.addActionListener(new RemovePublisherButtonAction());

        // The SSL manager comes from the registered HTTPS protocol, the same source the
        // certificate panel uses.
        publisherModel.setSSLKeyManager(((JxHttpsProtocol) JxProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS)).getSSLManager());

        // Single selection guarantees getSelectedValue is the only entry Remove acts on.
        publisherList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        publisherList.setModel(publisherModel);


        // The listener is attached to the list's own selection model, so the model swap above does
        // not detach it.
        publisherList.getSelectionModel().addListSelectionListener(
                new PublisherSelectionWatcher());

        // Remove starts disabled because the list has no selection yet.
        updateRemoveButton();
    }


    class AllowPublisherButtonAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The raw field text goes through StringUtils.getString; only a non-null result is
            // added, and the field is cleared only after an add.
            String suffix = StringUtils.getString(publisherField.getText());
            if (suffix != null) {
                publisherModel.getSSLKeyManager().addTrustedPublisher(suffix);
                // Reloads the list after the manager changes so the new suffix appears.
                publisherModel.updateContent();
                publisherField.setText("");
            }
        }

    }

    class RemovePublisherButtonAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {

            Object item = publisherList.getSelectedValue();

            if (item != null) {
                // The list is reloaded only when the manager reports that the entry was removed.
                if (publisherModel.getSSLKeyManager().removeTrustedPublisher((String) item)) {
                    publisherModel.updateContent();
                }
                // Remove is disabled after any attempt and re-enabled only by a new selection
                // through the watcher.
                removeButton.setEnabled(false);
            }
        }
    }

    class PublisherSelectionWatcher implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            updateRemoveButton();
        }
    }

    /**
     * Enabled exactly when the list has a selected index of zero or more.
     */
    private void updateRemoveButton() {
        boolean enabled = publisherList.getSelectedIndex() >= 0;
        removeButton.setEnabled(enabled);
    }

    /**
     * Builds a four-row, two-column form grid: the label in row 0, the text field and Allow in row
     * 1, the list spanning both columns in row 2 and growing, and a button strip in row 3.
     */
    private void buildComponents() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPanel.setOpaque(false);
        publisherField = new JTextField();
        // The field's preferred width is 150 pixels, and it grows horizontally to fill column 0
        // beside Allow.
        mainPanel.add(publisherField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JLabel label1 = new JLabel();
        label1.setText("Publisher DNS suffix:");
        mainPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        allowButton = new JButton();
        allowButton.setText("Allow");
        mainPanel.add(allowButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        listScrollPane = new JScrollPane();
        mainPanel.add(listScrollPane, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        publisherList = new JList();
        listScrollPane.setViewportView(publisherList);
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), 2, 2, false, false));
        panel1.setOpaque(false);
        mainPanel.add(panel1, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        // The growing spacer in column 1 keeps Remove at its 80-pixel preferred width on the left.
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        removeButton = new JButton();
        removeButton.setText("Remove");
        panel1.add(removeButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(80, -1), null));
    }

}
