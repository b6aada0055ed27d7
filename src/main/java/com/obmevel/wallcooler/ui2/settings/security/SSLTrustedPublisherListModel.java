package com.obmevel.wallcooler.ui2.settings.security;

import com.obmevel.net.https.JxSSLManager;

import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * List of the trusted publisher suffixes of an SSL manager.
 */
public class SSLTrustedPublisherListModel extends AbstractListModel {

    private JxSSLManager sslManager = null;
    private Vector<String> publishers = new Vector<String>();

    public SSLTrustedPublisherListModel() {
    }

    /**
     * Setting a manager re-reads its publishers at once, so the list shows them without a separate
     * refresh.
     */
    public void setSSLKeyManager(JxSSLManager sslManager) {
        this.sslManager = sslManager;
        updateContent();
    }

    public JxSSLManager getSSLKeyManager() {
        return sslManager;
    }

    /**
     * Re-read the publishers of the SSL manager.
     */
    public void updateContent() {
        // The publishers are copied into a new Vector, so later changes in the manager show only
        // after the next updateContent.
        publishers = new Vector<String>(sslManager.getTrustedPublishers());
        // The range up to Integer.MAX_VALUE covers every row, whatever the old and new sizes are.
        fireContentsChanged(this, 0, Integer.MAX_VALUE);
    }

    public int getSize() {
        return publishers.size();
    }

    public Object getElementAt(int index) {
        return publishers.elementAt(index);
    }
}
