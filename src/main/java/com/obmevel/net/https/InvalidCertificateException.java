/*
 * Checked CertificateException subtype built from a message string alone, with no cause or extra
 * state.
 */
package com.obmevel.net.https;

import java.security.cert.CertificateException;

public class InvalidCertificateException extends CertificateException
{
    public InvalidCertificateException(String msg)
    {
        super(msg);
    }
}
