/*
 * Shows the trusted certificates held by the HTTPS protocol's SSL manager in a sortable table,
 * with buttons to import a .cer file, export the selected certificate, and remove it. Construction
 * order matters: the form components are built first, then the model gets its alias prefix and SSL
 * manager, the table gets the model wrapped for striping, and only then are column widths set and
 * the Remove button state set. Every key store change passes the online account's login and
 * password hash to the SSL manager and then fires a data change so the table reloads. Selection
 * drives Remove's enabled state through a selection listener, and getSelectedAlias maps the view
 * row back to the model row.
 */
package com.obmevel.wallcooler.ui2.settings.security;

import com.obmevel.net.JxProtocol;
import com.obmevel.net.https.JxHttpsProtocol;
import com.obmevel.net.https.JxKeyStoreUtil;
import com.obmevel.net.https.JxSSLManager;
import com.obmevel.util.swing.SimpleFileFilter;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.account.VediviOnlineAccount;
import com.obmevel.wallcooler.ui2.jide.StripeSortableTableModel;
import com.obmevel.wallcooler.util.JTableUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jidesoft.grid.SortableTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TrustedCertificatePanel extends JPanel {

    private JPanel mainPanel;
    private JButton importButton;
    private JButton removeButton;
    private JButton exportButton;
    private JScrollPane tableScrollPane;

    /**
     * The table sorts through its own model, so its view row order can differ from tableModel's
     * rows.
     */
    private SortableTable table;
    private SSLTrustedKeysTableModel tableModel;

    /**
     * Kept for generateAlias; the same value is handed to the table model in the constructor.
     */
    private String aliasPrefix;
    /**
     * Only controls whether Import and Remove are visible; Export stays visible, and the action
     * listeners do not read it.
     */
    private boolean allowChange;

    public TrustedCertificatePanel(String aliasPrefix) {
        buildComponents();

        tableModel = new SSLTrustedKeysTableModel();
        this.aliasPrefix = "";
        allowChange = true;
        table = new SortableTable();

        setOpaque(false);

        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(4, 4, 4, 4));
        add(mainPanel, BorderLayout.CENTER);

        table.getTableHeader().setReorderingAllowed(false);
        tableScrollPane.getViewport().setBackground(table.getBackground());
        tableScrollPane.getViewport().setView(table);

        this.aliasPrefix = aliasPrefix;
        tableModel.setAliasPrefix(aliasPrefix);
        // The model reads certificates through the SSL manager of the registered HTTPS protocol.
        tableModel.setSSLKeyManager(((JxHttpsProtocol) JxProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS)).getSSLManager());
        // The striped wrapper sits between the table and tableModel, which is why getSelectedAlias
        // converts rows with getActualRowAt.
        table.setModel(new StripeSortableTableModel(tableModel));

        importButton.addActionListener(new TrustedKeyImportButtonAction());
        removeButton.addActionListener(new TrustedKeyRemoveButtonAction());
        exportButton.addActionListener(new TrustedKeyExportButtonAction());

        table.getSelectionModel().addListSelectionListener(
                new TableSelectionWatcher());

        // Columns exist only once the model is set, so widths are applied after setModel; Remove
        // starts disabled because nothing is selected yet.
        configureColumns();
        updateRemoveButton();
    }

    public void setAllowChange(boolean allowChange) {
        this.allowChange = allowChange;

        importButton.setVisible(allowChange);
        removeButton.setVisible(allowChange);
    }

    public boolean getAllowChange() {
        return allowChange;
    }

    /**
     * Applies widths 60, 100, 100, 70, 70 and 90 to columns 0 to 5 after JTableUtil's default
     * setup.
     */
    private void configureColumns()
    {

        SortableTable table = this.table;
        JTableUtil.initializeDefaults(table);
        JTableUtil.setColumnSize(table, 0, 60, true);
        JTableUtil.setColumnSize(table, 1, 100, true);
        JTableUtil.setColumnSize(table, 2, 100, true);
        JTableUtil.setColumnSize(table, 3, 70, true);
        JTableUtil.setColumnSize(table, 4, 70, true);
        JTableUtil.setColumnSize(table, 5, 90, true);

    }

    public String getAliasPrefix() {
        return aliasPrefix;
    }

    /**
     * Appends the current time in milliseconds to the prefix, for example prefix "p" at time 1500
     * gives "p1500"; two imports in the same millisecond would get the same alias.
     */
    private String generateAlias() {
        return getAliasPrefix() + System.currentTimeMillis();
    }

    /**
     * Fires a full data change so the table reloads whatever the model now reports from the key
     * store.
     */
    public void refresh() {
        tableModel.fireTableDataChanged();
    }

    /**
     * Converts the selected view row into the model row before looking up the alias; a negative
     * row leaves the result null.
     */
    public String getSelectedAlias() {
        int row = table.getActualRowAt(table.getSelectedRow());
        String alias = null;
        if (row >= 0) {
            alias = tableModel.getAliasAt(row);
        }

        return alias;
    }

    class TrustedKeyImportButtonAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The SSL manager and online account are looked up on every click, not cached from
            // construction.
            JxSSLManager sslManager = ((JxHttpsProtocol) JxProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS)).getSSLManager();
            VediviOnlineAccount account = WallCoolerManager.getDefaultInstance().getOnlineAccount();

            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setCurrentDirectory(WallCoolerManager.getDefaultInstance().getSettingFile());
            fileChooser.setDialogTitle("Select Certificate to import...");
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setMultiSelectionEnabled(false);

            SimpleFileFilter filter = new SimpleFileFilter();
            filter.addExtension("cer");
            filter.setExtensionListInDescription(true);
            filter.setDescription("Certificates");

            fileChooser.setFileFilter(filter);
            fileChooser.setAcceptAllFileFilterUsed(false);

            int result = fileChooser.showOpenDialog(TrustedCertificatePanel.this);
            if (result == JFileChooser.APPROVE_OPTION) {
                String fileName = fileChooser.getSelectedFile().getAbsolutePath();

                try {
                    // Imports under a freshly generated alias using the account's login and
                    // password hash as the key store credentials.
                    sslManager.importTrustedCertificate(generateAlias(), fileName,
                            account.getLogin(), account.getPasswordHash());
                }
                catch (KeyStoreException ex) {
                    JOptionPane.showMessageDialog(TrustedCertificatePanel.this, ex.getMessage(),
                            "Import failed.", JOptionPane.WARNING_MESSAGE);
                }

                // Reloads the table after the attempt whether or not the import threw.
                tableModel.fireTableDataChanged();
            }
        }
    }

    class TrustedKeyExportButtonAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            String selectedAlias = getSelectedAlias();

            // Export does nothing when no row is selected.
            if (selectedAlias == null) {
                return;
            }

            JxSSLManager sslManager = ((JxHttpsProtocol) JxProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS)).getSSLManager();
            VediviOnlineAccount account = WallCoolerManager.getDefaultInstance().getOnlineAccount();
            // Reads the certificate for the selected alias straight from the SSL manager's key
            // store to build a default file name.
            X509Certificate cert = JxKeyStoreUtil.getTrustedCertificate(sslManager.getKeyStore(), selectedAlias);

            // select output file
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setCurrentDirectory(WallCoolerManager.getDefaultInstance().getSettingFile());
            fileChooser.setDialogTitle("Export Certificate public Key...");
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setMultiSelectionEnabled(false);

            SimpleFileFilter filter = new SimpleFileFilter();
            filter.addExtension("cer");
            filter.setExtensionListInDescription(true);
            filter.setDescription("Certificates");

            fileChooser.setFileFilter(filter);
            fileChooser.setAcceptAllFileFilterUsed(false);

            // The suggested file name is the CN element of the issuer DN, not the subject DN,
            // followed by ".cer".
            String dn = cert.getIssuerDN().getName();
            String alias = JxKeyStoreUtil.getDNElement(dn, "CN");

            fileChooser.setSelectedFile(new File(alias + ".cer"));

            int result = fileChooser.showSaveDialog(TrustedCertificatePanel.this);
            if (result == JFileChooser.APPROVE_OPTION) {
                String fileName = fileChooser.getSelectedFile().getAbsolutePath();

                try {
                    // Writes the certificate under the selected alias to the chosen file; the
                    // table is not reloaded because the key store is not changed.
                    sslManager.exportPublicCertificate(selectedAlias, fileName,
                            account.getLogin(), account.getPasswordHash());

                }
                catch (KeyStoreException ex) {
                    JOptionPane.showMessageDialog(TrustedCertificatePanel.this, ex.getMessage(),
                            "Export failed.", JOptionPane.WARNING_MESSAGE);
                }
            }
        }
    }

    class TrustedKeyRemoveButtonAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The alias is read before the confirmation, so the dialog can appear even with no
            // selection; nothing is deleted then because of the null check below.
            String selectedAlias = getSelectedAlias();

            int answer = JOptionPane.showConfirmDialog(TrustedCertificatePanel.this,
                    "Delete trusted certificate?", "Confirm delete", JOptionPane.OK_CANCEL_OPTION);

            if (answer == JOptionPane.OK_OPTION) {

                JxSSLManager sslManager = ((JxHttpsProtocol) JxProtocol.getProtocol(JxProtocol.PROTOCOL_HTTPS)).getSSLManager();
                VediviOnlineAccount account = WallCoolerManager.getDefaultInstance().getOnlineAccount();

                // Deletion needs both an SSL manager and a selected alias; failures from the key
                // store are shown as a warning.
                if (sslManager != null && selectedAlias != null) {
                    try {
                        sslManager.deleteTrustedCertificate(selectedAlias,
                                    account.getLogin(), account.getPasswordHash());
                    }
                    catch (KeyStoreException ex) {
                        JOptionPane.showMessageDialog(TrustedCertificatePanel.this, ex.getMessage(),
                                "Delete failed.", JOptionPane.WARNING_MESSAGE);
                    }
                    // Reloads the table after any delete attempt, including a failed one.
                    tableModel.fireTableDataChanged();
                }
            }
        }
    }

    /**
     * Keeps Remove's enabled state in step with every selection change.
     */
    class TableSelectionWatcher implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            updateRemoveButton();
        }
    }

    /**
     * Remove is enabled exactly when a row maps to an alias.
     */
    private void updateRemoveButton() {
        boolean enabled = getSelectedAlias() != null;
        removeButton.setEnabled(enabled);
    }



    /**
     * Lays out two rows with the IntelliJ form grid: the table scroll pane in row 0 grows in both
     * directions, and a fixed-height button strip sits in row 1.
     */
    private void buildComponents() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        mainPanel.setOpaque(false);
        JPanel panel1 = new JPanel();
        // Four columns: Import, Remove, a spacer, then Export.
        panel1.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), 2, 2, false, false));
        panel1.setOpaque(false);
        mainPanel.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        // The growing spacer in column 2 pushes Export to the right edge, away from Import and
        // Remove.
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        importButton = new JButton();
        importButton.setText("Import...");
        // The Dimension is the preferred size: 80 pixels wide, with -1 leaving the height to the
        // button.
        panel1.add(importButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(80, -1), null));
        removeButton = new JButton();
        removeButton.setText("Remove");
        panel1.add(removeButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(80, -1), null));
        exportButton = new JButton();
        exportButton.setText("Export...");
        panel1.add(exportButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(80, -1), null));
        tableScrollPane = new JScrollPane();
        mainPanel.add(tableScrollPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }


}
