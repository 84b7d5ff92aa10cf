package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.annotation.Immutable;
import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableList;
import com.teamdev.jxbrowser.internal.rpc.Protobuf;
import com.teamdev.jxbrowser.net.Host;
import com.teamdev.jxbrowser.net.internal.rpc.CertVerificationStatusList;
import com.teamdev.jxbrowser.net.internal.rpc.VerifyCertificate;
import com.teamdev.jxbrowser.net.tls.CertVerificationError;
import com.teamdev.jxbrowser.net.tls.CertVerificationStatus;
import com.teamdev.jxbrowser.net.tls.Certificate;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A callback that is invoked when a server's TLS certificate should be verified.
 */
public interface VerifyCertificateCallback
        extends NetworkSyncCallback<VerifyCertificateCallback.Params, VerifyCertificateCallback.Response> {
    /**
     * The parameters passed during the {@code Callback}'s invocation.
     */
    interface Params {
        /**
         * The information about the host owning the certificate.
         */
        default Host host() {
            // Every default method here casts this to VerifyCertificate.Request. These defaults
            // work only when the Params object is such a request, and any other implementation
            // gets a ClassCastException on the first call.
            return ((VerifyCertificate.Request) this).getHost();
        }

        /**
         * The server's certificate.
         */
        default Certificate certificate() {
            return ((VerifyCertificate.Request) this).getCertificate();
        }

        /**
         * The intermediate certificates between the {@link #certificate()}
         * and the root CA certificate.
         */
        @Immutable
        default List<Certificate> intermediateCertificates() {
            // The identity map widens each element to Certificate so the stream can be collected
            // into a List<Certificate>. Each call builds a new list in request order.
            return ((VerifyCertificate.Request) this).getIntermediateCertificatesList().stream()
                    .map(certificate -> certificate).collect(Collectors.toList());
        }

        /**
         * Verification errors that occurred while verifying the certificate.
         */
        @Immutable
        default List<CertVerificationError> verificationErrors() {
            // ImmutableList.copyOf takes a snapshot, so attempts to change the returned list throw
            // UnsupportedOperationException.
            return ImmutableList.copyOf(((VerifyCertificate.Request) this).getVerificationErrorList());
        }

        /**
         * The statuses of the {@link #verificationErrors()}.
         */
        @Deprecated(since = "7.26", forRemoval = true)
        @Immutable
        default List<CertVerificationStatus> verificationStatuses() {
            // This yields one status per error, in the same order. Errors [a, b] give [a.status(),
            // b.status()], and no errors give an empty list.
            ImmutableList.Builder<CertVerificationStatus> result = ImmutableList.builder();
            verificationErrors().stream()
                                     .map(CertVerificationError::status)
                                     .forEach(result::add);
            return result.build();
        }
    }

    /**
     * The action that should be taken after certificate verification.
     */
    interface Response {
        /**
         * Treats the certificate as valid.
         */
        static Response valid() {
            // Each factory sets a single outcome on the response. The valid outcome carries no
            // data, so an empty message marks the choice.
            return VerifyCertificate.Response.newBuilder()
                                             .setValid(Protobuf.empty())
                                             .build();
        }

        /**
         * Treats the certificate as invalid with the given verification statuses.
         */
        static Response invalid(CertVerificationStatus... verificationStatuses) {
            // A null array is rejected here. Calling invalid() with no arguments passes an empty
            // array and yields an invalid outcome with an empty status list.
            Preconditions.checkNotNull(verificationStatuses);
            // Each public status is converted with fromPublic, keeping the order of the arguments.
            CertVerificationStatusList verificationStatusList =
                    CertVerificationStatusList.newBuilder()
                                              .addAllVerificationStatus(ImmutableList.copyOf(
                                                      Arrays.stream(verificationStatuses)
                                                            .map(com.teamdev.jxbrowser.net.tls.internal.rpc.CertVerificationStatus::fromPublic)
                                                            .collect(Collectors.toList())))
                                              .build();

            return VerifyCertificate.Response.newBuilder()
                                             .setInvalid(verificationStatusList)
                                             .build();
        }

        /**
         * Uses the default certificate verification.
         */
        static Response defaultAction() {
            // This leaves the decision to the built-in verification instead of forcing a valid or
            // invalid outcome. As with valid(), an empty message marks the choice.
            return VerifyCertificate.Response.newBuilder()
                                             .setDefault(Protobuf.empty())
                                             .build();
        }
    }
}
