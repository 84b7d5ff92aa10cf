// Stand-in for the engine's error found verifying a server certificate.
package com.teamdev.jxbrowser.net.tls;

public interface CertVerificationError {

    CertVerificationStatus status();
}
