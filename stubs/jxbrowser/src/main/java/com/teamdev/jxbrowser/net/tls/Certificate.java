// Stand-in for the engine's X.509 certificate of a server.
package com.teamdev.jxbrowser.net.tls;

import java.security.cert.X509Certificate;
import java.util.Optional;

public interface Certificate {

    /**
     * @return the certificate, or empty when its encoding can't be read as X.509
     */
    Optional<X509Certificate> toX509Certificate();
}
