package com.garvozo.ignition.gateway.ssl;

import java.io.IOException;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemWriter;
import org.jspecify.annotations.Nullable;

/**
 * Utility class for dealing with PEM serialization.
 */
public final class PemUtil {

  private static final SecureRandom SECURE_RANDOM = new SecureRandom();

  /**
   * Private ctor for utility class.
   */
  private PemUtil() {
    // util class constructor throws
    throw new UnsupportedOperationException("Cannot instantiate a utility class");
  }

  private static String serializeToPemInternal(Object obj) throws IOException {
    StringWriter sw = new StringWriter();
    // Closing the writer flushes it; reading the StringWriter before the block ends could return
    // truncated PEM.
    try (JcaPEMWriter pemWriter = new JcaPEMWriter(sw)) {
      pemWriter.writeObject(obj);
    }
    return sw.toString();
  }

  static String serializeToPem(PKCS10CertificationRequest csr) throws IOException {
    return serializeToPemInternal(csr);
  }


  /**
   * Serializes a private key into the PEM format.
   * @param privateKey the private key
   * @param password the password for the private key
   * @return the serialized private key
   * @throws Exception if there is any error during the serialization
   */
  public static String serializeToPem(PrivateKey privateKey, @Nullable String password) throws Exception {
    final OutputEncryptor outputEncryptor;

    // With no password the generator gets a null encryptor and writes the key unencrypted as a
    // PKCS#8 "PRIVATE KEY" block.
    if (password == null) {
      outputEncryptor = null;
    } else {
      // A password yields an encrypted PKCS#8 block using AES-256-CBC, with HMAC-SHA256 as the key
      // derivation PRF.
      JceOpenSSLPKCS8EncryptorBuilder encryptorBuilder = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC);
      encryptorBuilder.setPRF(PKCS8Generator.PRF_HMACSHA256);
      // The shared SecureRandom supplies the salt and IV, so two calls with the same key and
      // password give different output.
      encryptorBuilder.setRandom(SECURE_RANDOM);
      encryptorBuilder.setPasssword(password.toCharArray());
      outputEncryptor = encryptorBuilder.build();
    }

    JcaPKCS8Generator generator = new JcaPKCS8Generator(privateKey, outputEncryptor);

    StringWriter sw = new StringWriter();
    // The PEM text is complete only once the writer is closed and flushed, which is why the
    // StringWriter is read after the try block.
    try (PemWriter pemWriter = new PemWriter(sw)) {
      pemWriter.writeObject(generator);
    }
    return sw.toString();
  }

  /**
   * Serializes a list of certificates into the PEM format.
   * @param certs the list of certificates to serialize
   * @return the serialized certificates, separated by lines using {@link System#lineSeparator()}
   * @throws IOException if anything fails during the serialization
   */
  static String serializeToPem(X509Certificate... certs) throws IOException {
    StringBuilder sb = new StringBuilder();

    int last = certs.length - 1;

    // Every certificate except the last is followed by a line separator, so the result has no
    // trailing separator; for three certificates that is two separators.
    for (int i = 0; i < last; i++) {
      X509Certificate obj = certs[i];
      String pem = serializeToPemInternal(obj);

      sb.append(pem)
          .append(System.lineSeparator());
    }

    // Reached with last = certs.length - 1, so an empty array throws
    // ArrayIndexOutOfBoundsException here; callers must pass at least one certificate.
    X509Certificate obj = certs[last];
    String pem = serializeToPemInternal(obj);
    sb.append(pem);

    return sb.toString();
  }
}
