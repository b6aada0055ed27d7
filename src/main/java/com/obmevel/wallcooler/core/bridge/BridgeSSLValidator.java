/*
 * Decides whether a peer's certificate chain is trusted for one bridge. Without a registered
 * trusted certificate, direct client and server bridges are rejected with
 * RequiredCertificateException while other bridge types accept any chain. With one registered, the
 * chain must contain an equal certificate, or InvalidCertificateException is thrown. The method
 * returns true or throws.
 */
package com.obmevel.wallcooler.core.bridge;

import com.obmevel.net.https.InvalidCertificateException;
import com.obmevel.net.https.JxSSLValidator;
import com.obmevel.net.https.RequiredCertificateException;
import com.obmevel.util.log.JxLogger;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class BridgeSSLValidator implements JxSSLValidator {
   private JxLogger logger = new JxLogger(this);

   private Bridge bridge = null;

   public BridgeSSLValidator(Bridge bridge) {
      setBridge(bridge);
   }

   public void setBridge(Bridge bridge) {
      this.bridge = bridge;
   }

   public Bridge getBridge() {
      return bridge;
   }

   /**
    * A null chain counts as not containing the trusted certificate and leads to the exception.
    */
   @Override
   public boolean checkTrusted(boolean clientVerification, X509Certificate[] chain, String authType) throws CertificateException {
      Bridge bridge = getBridge();
      
      X509Certificate theCert = bridge.getTrustedCertificate();

      boolean trusted = false;
      if (theCert == null) {
         // Direct bridge types (0 and 1) require a registered trusted certificate
         if (bridge.getType() == Bridge.TYPE_CLIENT_DIRECT || bridge.getType() == Bridge.TYPE_SERVER) {
            throw new RequiredCertificateException("Direct Bridges cannot authenticate without registered trusted certificates.");  
         } else {
            trusted = true;
            logger.logFine("Certificate", "OK", "Type", (getBridge().isAdminClient() ? "Client" : "Server"));
         }
         
      } else {

         boolean found = false;
         if (chain != null) {
            for (int i = 0; i < chain.length; i++) {
               // Certificate.equals compares encoded forms, so a certificate with the same subject
               // but different bytes does not match.
               if (chain[i].equals(theCert)) {
                  found = true;
                  break;
               }
            }
         }

         if (found) {
            trusted = true;
         } else {
            // The message shows the low 64 bits of the trusted serial in uppercase hex, the same
            // form createSocket uses in the unique key.
            throw new InvalidCertificateException("Invalid Certificate for Bridge, only certificate with serial '" + Long.toHexString(theCert.getSerialNumber().longValue()).toUpperCase() + "' is trusted.");
         }
      }
      return trusted;
   }
}
