/*
 * Ignores the host name it is given and checks only the session's leaf certificate against the
 * bsid, comparing case-insensitively. The subject's CN is tried first, then the DNS entries among
 * the subject alternative names. Any failure while reading the certificate counts as a rejection.
 */
package com.cyrifen.client.comms.net;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts a hub by its certificate rather than its address: the certificate must name the hub's
 * bsid as its common name or as a DNS subject alternative name.
 */
public class PinnedHostnameVerifier implements HostnameVerifier {

    private static final int SAN_DNS_NAME = 2;

    private final String bsid;

    public PinnedHostnameVerifier(String bsid) {
        this.bsid = bsid;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // A verifier built without a bsid rejects every connection.
        if (bsid == null) {
            return false;
        }
        try {
            Certificate[] chain = session.getPeerCertificates();
            // Only the first certificate, the peer's own, is examined. An empty chain or a
            // non-X.509 certificate throws and is caught below as a rejection.
            X509Certificate certificate = (X509Certificate) chain[0];
            String subject = certificate.getSubjectX500Principal().getName(X500Principal.RFC2253);
            // RDNs are separated by commas that are not escaped
            for (String rdn : subject.split("(?<!\\\\),")) {
                // For the subject CN=HUB1,O=X the RDNs are "CN=HUB1" and "O=X". The first matches
                // a bsid of hub1, because both the prefix and the value compare
                // case-insensitively. Backslashes are removed, so an escaped a\,b compares as a,b.
                if (rdn.regionMatches(true, 0, "CN=", 0, 3) && bsid.equalsIgnoreCase(rdn.substring(3).replace("\\", ""))) {
                    return true;
                }
            }
            Collection<List<?>> names = certificate.getSubjectAlternativeNames();
            if (names != null) {
                for (List<?> name : names) {
                    // Each entry is a list of [type, value]. Type 2 is a DNS name whose value is a
                    // String; IP and other types are skipped.
                    if (((Integer) name.get(0)) == SAN_DNS_NAME && bsid.equalsIgnoreCase((String) name.get(1))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
