/*
 * Turns certificate requests, private keys and certificates into PEM text. Requests and
 * certificates go through one shared JcaPEMWriter helper. Private keys are written as PKCS#8,
 * encrypted with password-based triple DES only when a password is given. Several certificates are
 * joined into one string with a line separator between blocks.
 */
package com.garvozo.ignition.gateway.ssl;

import java.io.IOException;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.annotation.Nullable;

import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemWriter;

public final class PemUtil {

    /**
     * Randomness source given to the key encryptor builder; one instance is shared by all calls.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private PemUtil() {
        // Throwing also stops instantiation through reflection, not only through ordinary calls.
        throw new UnsupportedOperationException( "Cannot instantiate a utility class" );
    }

    private static String serializeToPemInternal( Object obj ) throws IOException {
        StringWriter sw = new StringWriter();

        // Closing the writer flushes any buffered output into sw before the text is read.
        try( JcaPEMWriter pemWriter = new JcaPEMWriter( sw ) ) {
            pemWriter.writeObject( obj );
        }

        return sw.toString();
    }

    static String serializeToPem( PKCS10CertificationRequest csr ) throws IOException {
        return serializeToPemInternal( csr );
    }

    public static String serializeToPem( PrivateKey privateKey, @Nullable String password ) throws Exception {
        OutputEncryptor outputEncryptor;

        // With no password the encryptor stays null, so the generator writes an unencrypted PKCS#8
        // key.
        if( password == null ) {
            outputEncryptor = null;
        }
        else {
            JceOpenSSLPKCS8EncryptorBuilder encryptorBuilder =
                    new JceOpenSSLPKCS8EncryptorBuilder( PKCS8Generator.PBE_SHA1_3DES );

            encryptorBuilder.setRandom( SECURE_RANDOM );
            encryptorBuilder.setPasssword( password.toCharArray() );

            outputEncryptor = encryptorBuilder.build();
        }

        JcaPKCS8Generator generator = new JcaPKCS8Generator( privateKey, outputEncryptor );

        StringWriter sw = new StringWriter();

        try( PemWriter pemWriter = new PemWriter( sw ) ) {
            pemWriter.writeObject( generator );
        }

        return sw.toString();
    }

    /**
     * A separator goes between certificates but not after the last. For three certificates the
     * result is pem0, separator, pem1, separator, pem2; for one, only the loop is skipped. An
     * empty array makes last -1, and certs[last] throws ArrayIndexOutOfBoundsException.
     */
    static String serializeToPem( X509Certificate... certs ) throws IOException {
        StringBuilder sb = new StringBuilder();

        int last = certs.length - 1;

        for( int i = 0; i < last; i++ ) {
            X509Certificate obj = certs[i];
            String pem = serializeToPemInternal( obj );

            sb.append( pem ).append( System.lineSeparator() );
        }

        X509Certificate obj = certs[last];
        String pem = serializeToPemInternal( obj );

        sb.append( pem );

        return sb.toString();
    }
}
