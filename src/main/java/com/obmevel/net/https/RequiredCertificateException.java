package com.obmevel.net.https;

import java.security.cert.CertificateException;

/**
 * As a CertificateException, it can be thrown from JxSSLValidator.checkTrusted.
 */
public class RequiredCertificateException extends CertificateException
{
    public RequiredCertificateException(String msg)
    {
        super(msg);
    }
}
