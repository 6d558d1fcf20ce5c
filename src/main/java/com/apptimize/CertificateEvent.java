package com.apptimize;

import java.security.cert.X509Certificate;

/**
 * Detail of an UNRECOGNIZED_CERTIFICATE report: the signing certificate of the app.
 */
final class CertificateEvent {
    final X509Certificate certificate;

    CertificateEvent(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public String toString() {
        return "subject=" + certificate.getSubjectX500Principal().getName()
                + " issuer=" + certificate.getIssuerX500Principal().getName();
    }
}
