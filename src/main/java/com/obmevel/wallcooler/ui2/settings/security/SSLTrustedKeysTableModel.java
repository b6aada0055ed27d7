package com.obmevel.wallcooler.ui2.settings.security;

import com.obmevel.net.https.JxKeyStoreUtil;
import com.obmevel.net.https.JxSSLManager;
import com.obmevel.util.DateTimeUtil;

import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Trusted certificates of the SSL manager's key store whose alias starts with
 * a prefix. The aliases are re-read on fireTableDataChanged().
 */
public class SSLTrustedKeysTableModel extends AbstractTableModel {

    private String columnNames[] = {
        "Alias", "Issued To", "Issued By", "Valid From", "Valid To", "Serial Number"};

    private String aliasPrefix = "";
    private JxSSLManager sslManager = null;
    private Vector aliases = new Vector();
    private DateTimeUtil dateTimeUtil = new DateTimeUtil();

    public SSLTrustedKeysTableModel() {
    }

    public void setAliasPrefix(String aliasPrefix) {
        this.aliasPrefix = aliasPrefix;
        fireTableDataChanged();
    }

    public void setSSLKeyManager(JxSSLManager sslManager) {
        this.sslManager = sslManager;
        fireTableDataChanged();
    }

    /**
     * Every fireTableDataChanged call, including those from the setters, re-reads the aliases
     * before listeners are told. Without a manager the table is empty.
     */
    @Override
    public void fireTableDataChanged() {
        aliases = (sslManager == null) ? new Vector()
                : JxKeyStoreUtil.getTrustedCertificateAliases(sslManager.getKeyStore(), aliasPrefix);
        super.fireTableDataChanged();
    }

    public String getAliasAt(int row) {
        // row must be below getRowCount(); elementAt throws otherwise.
        return (String) aliases.elementAt(row);
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public int getRowCount() {
        return aliases.size();
    }

    public Object getValueAt(int row, int column) {
        String alias = getAliasAt(row);
        // The certificate is looked up again for every cell. Without one, columns 1 to 5 show "-"
        // while column 0 still shows the alias.
        X509Certificate cert = JxKeyStoreUtil.getTrustedCertificate(sslManager.getKeyStore(), alias);
        String value = "";

        if (column == 0) {
            value = alias;
        } else if (cert == null) {
            value = "-";
        } else if (column == 1) {
            value = JxKeyStoreUtil.getDNElement(cert.getSubjectDN().getName(), JxKeyStoreUtil.DN_ELEMENT_CN);
        } else if (column == 2) {
            value = JxKeyStoreUtil.getDNElement(cert.getIssuerDN().getName(), JxKeyStoreUtil.DN_ELEMENT_CN);
        } else if (column == 3) {
            value = dateTimeUtil.formatDate(cert.getNotBefore());
        } else if (column == 4) {
            value = dateTimeUtil.formatDate(cert.getNotAfter());
        } else if (column == 5) {
            // The serial number is shown as uppercase hex, for example 255 shows as "FF".
            value = cert.getSerialNumber().toString(16).toUpperCase();
        }
        return value;
    }
}
