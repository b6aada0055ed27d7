package com.obmevel.net.https;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;

public class JxApacheHttpConnectionManager extends SimpleHttpConnectionManager
{
    public HttpConnection getCurrentConnection()
    {
        return super.httpConnection;
    }
}
