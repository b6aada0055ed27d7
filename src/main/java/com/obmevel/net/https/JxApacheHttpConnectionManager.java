/*
 * Connection manager that keeps the superclass's single-connection reuse but makes that connection
 * a JxHttpConnection and exposes it to callers.
 */
package com.obmevel.net.https;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;

public class JxApacheHttpConnectionManager extends SimpleHttpConnectionManager
{
    /**
     * Returns the one connection the superclass manages, which is null until
     * getConnectionWithTimeout has run once.
     */
    public HttpConnection getCurrentConnection()
    {
        return super.httpConnection;
    }

    @Override
    public HttpConnection getConnectionWithTimeout(HostConfiguration hostConfiguration, long timeout)
    {
        // hand out our own connection class; the superclass reuses it
        if (httpConnection == null)
        {
            httpConnection = new JxHttpConnection(hostConfiguration);
            httpConnection.setHttpConnectionManager(this);
            // The manager's params become the connection's defaults, so settings made on the
            // manager carry over to this connection.
            httpConnection.getParams().setDefaults(getParams());
        }
        // The superclass now finds a connection already present and applies its usual reuse and
        // timeout handling to it.
        return super.getConnectionWithTimeout(hostConfiguration, timeout);
    }
}
