package com.obmevel.net.https;

import java.security.cert.CertificateException;

public class UntrustedPublisherCertificateException extends CertificateException
{
    private String publisher = null;

    /**
     * publisher is kept as given and may be null; getPublisher returns it unchanged.
     */
    public UntrustedPublisherCertificateException(String msg, String publisher)
    {
        super(msg);
        this.publisher = publisher;
    }

    public String getPublisher()
    {
        return publisher;
    }
}
