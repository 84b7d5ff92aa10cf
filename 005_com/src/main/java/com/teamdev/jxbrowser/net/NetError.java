package com.teamdev.jxbrowser.net;

/**
 * List of net error codes.
 * <p>
 * Error codes that correspond to network stack errors.
 */
public enum NetError {
    /**
     * Declaration order fixes ordinal() and values(). UNKNOWN is 0, OK is 1, IO_PENDING is 2, and
     * each later constant is one more than the one above it. No constant carries a numeric code of
     * its own, so inserting, removing or moving a constant shifts the ordinal of every constant
     * after it. Renaming a constant changes name() and what valueOf(String) accepts. Java
     * serialization writes enum values by name, so a rename also breaks values stored or sent by
     * name.
     */
    UNKNOWN,
    /**
     * OK is a member of this enum although it reports no error, so a NetError value alone does not
     * mean failure. Check for OK before treating a value as an error.
     */
    OK,

    /**
     * An asynchronous IO operation is not yet complete. This usually does not
     * indicate a fatal error. Typically this error will be generated as a
     * notification to wait for some external notification that the IO operation
     * finally completed.
     */
    IO_PENDING,

    /**
     * A generic failure occurred.
     */
    FAILED,

    /**
     * An operation was aborted (due to user action).
     */
    ABORTED,

    /**
     * An argument to the function is incorrect.
     */
    INVALID_ARGUMENT,

    /**
     * The handle or file descriptor is invalid.
     */
    INVALID_HANDLE,

    /**
     * The file or directory cannot be found.
     */
    FILE_NOT_FOUND,

    /**
     * An operation timed out.
     */
    TIMED_OUT,

    /**
     * The file is too large.
     */
    FILE_TOO_BIG,

    /**
     * An unexpected error.  This may be caused by a programming mistake or an
     * invalid assumption.
     */
    UNEXPECTED,

    /**
     * Permission to access a resource, other than the network, was denied.
     */
    ACCESS_DENIED,

    /**
     * The operation failed because of unimplemented functionality.
     */
    NOT_IMPLEMENTED,

    /**
     * There were not enough resources to complete the operation.
     */
    INSUFFICIENT_RESOURCES,

    /**
     * Memory allocation failed.
     */
    OUT_OF_MEMORY,

    /**
     * The file upload failed because the file's modification time was different
     * from the expectation.
     */
    UPLOAD_FILE_CHANGED,

    /**
     * The socket is not connected.
     */
    SOCKET_NOT_CONNECTED,

    /**
     * The file already exists.
     */
    FILE_EXISTS,

    /**
     * The path or file name is too long.
     */
    FILE_PATH_TOO_LONG,

    /**
     * Not enough room left on the disk.
     */
    FILE_NO_SPACE,

    /**
     * The file has a virus.
     */
    FILE_VIRUS_INFECTED,

    /**
     * The client chose to block the request.
     */
    BLOCKED_BY_CLIENT,

    /**
     * The network changed.
     */
    NETWORK_CHANGED,

    /**
     * The request was blocked by the URL blacklist configured by the domain
     * administrator.
     */
    BLOCKED_BY_ADMINISTRATOR,

    /**
     * The socket is already connected.
     */
    SOCKET_IS_CONNECTED,

    UPLOAD_STREAM_REWIND_NOT_SUPPORTED,

    CONTEXT_SHUT_DOWN,

    BLOCKED_BY_RESPONSE,

    /**
     * The connection was closed.
     */
    CONNECTION_CLOSED,

    /**
     * The connection was reset.
     */
    CONNECTION_RESET,

    /**
     * The connection attempt was refused.
     */
    CONNECTION_REFUSED,

    /**
     * The connection was aborted (e.g. The remote host sent an RST, or no ACK
     * was received from the remote host within the appropriate timeouts).
     */
    CONNECTION_ABORTED,

    /**
     * The connection attempt failed.
     */
    CONNECTION_FAILED,

    /**
     * The host name could not be resolved.
     */
    NAME_NOT_RESOLVED,

    /**
     * The Internet connection has been lost.
     */
    INTERNET_DISCONNECTED,

    /**
     * An error occurred when trying to do a SSL handshake.
     */
    SSL_PROTOCOL_ERROR,

    /**
     * The IP address or port number is not valid.
     */
    ADDRESS_INVALID,

    /**
     * The IP address is unreachable.  This usually means that there is no route
     * to the specified host or network.
     */
    ADDRESS_UNREACHABLE,

    /**
     * The server requested a client certificate for SSL client authentication.
     */
    SSL_CLIENT_AUTH_CERT_NEEDED,

    /**
     * A connection to an intermediate proxy succeeded, but tunneling failed (i.e.
     * it never returned HTTP 200).
     */
    TUNNEL_CONNECTION_FAILED,

    /**
     * No supported SSL version or cipher.
     */
    SSL_VERSION_OR_CIPHER_MISMATCH,

    /**
     * SSL renegotiation was requested by the server when it was disabled by the
     * client.
     */
    SSL_RENEGOTIATION_REQUESTED,

    /**
     * Can't set authentication to proxy server because proxy does not support any
     * of the schemes requested by client.
     */
    PROXY_AUTH_UNSUPPORTED,

    /**
     * Load failed due to the client certificate not meeting the server
     * requirements. If a more specific error code is not available, this error
     * covers both the case where no certificate server was configured, or where a
     * certificate was selected but rejected by the server.
     */
    BAD_SSL_CLIENT_AUTH_CERT,

    /**
     * The connection attempt timed out (i.e. no SYN+ACK packet was received
     * within the appropriate timeout).
     */
    CONNECTION_TIMED_OUT,

    /**
     * DNS queue has been full.
     */
    HOST_RESOLVER_QUEUE_TOO_LARGE,

    /**
     * Host failed SOCKS handshake.
     */
    SOCKS_CONNECTION_FAILED,

    SOCKS_CONNECTION_HOST_UNREACHABLE,

    /**
     * The protocol (ALPN/NPN) negotiation has failed.
     */
    ALPN_NEGOTIATION_FAILED,

    /**
     * The peer sent an SSL no_renegotiation alert message.
     */
    SSL_NO_RENEGOTIATION,

    WINSOCK_UNEXPECTED_WRITTEN_BYTES,

    /**
     * An SSL decompression failure alert message was received from the server.
     */
    SSL_DECOMPRESSION_FAILURE_ALERT,

    /**
     * An SSL bad record MAC alert message was received from the server.
     */
    SSL_BAD_RECORD_MAC_ALERT,

    PROXY_AUTH_REQUESTED,

    PROXY_CONNECTION_FAILED,

    MANDATORY_PROXY_CONFIGURATION_FAILED,

    PRECONNECT_MAX_SOCKET_LIMIT,

    SSL_CLIENT_AUTH_PRIVATE_KEY_ACCESS_DENIED,

    /**
     * The SSL client certificate has no private key.
     */
    SSL_CLIENT_AUTH_CERT_NO_PRIVATE_KEY,

    PROXY_CERTIFICATE_INVALID,

    /**
     * A name was unresolvable.
     */
    NAME_RESOLUTION_FAILED,

    /**
     * The host is not reachable per network administrator policy.
     */
    NETWORK_ACCESS_DENIED,

    TEMPORARILY_THROTTLED,

    SSL_CLIENT_AUTH_SIGNATURE_FAILED,

    /**
     * The message was too large.
     */
    MSG_TOO_BIG,

    WS_PROTOCOL_ERROR,

    /**
     * The address is already in use.
     */
    ADDRESS_IN_USE,

    /**
     * A response was received that violated a public-key pinning requirement.
     */
    SSL_PINNED_KEY_NOT_IN_CERT_CHAIN,

    CLIENT_AUTH_CERT_TYPE_UNSUPPORTED,

    /**
     * An SSL decrypt error alert message was received from the server.
     */
    SSL_DECRYPT_ERROR_ALERT,

    WS_THROTTLE_QUEUE_TOO_LARGE,

    /**
     * The SSL server certificate changed in a renegotiation.
     */
    SSL_SERVER_CERT_CHANGED,

    /**
     * An SSL unrecognized name alert message was received from the server.
     */
    SSL_UNRECOGNIZED_NAME_ALERT,

    SOCKET_SET_RECEIVE_BUFFER_SIZE_ERROR,

    SOCKET_SET_SEND_BUFFER_SIZE_ERROR,

    /**
     * Failed to change the socket's receive buffer size as requested.
     */
    SOCKET_RECEIVE_BUFFER_SIZE_UNCHANGEABLE,

    /**
     * Failed to change the socket's send buffer size as requested.
     */
    SOCKET_SEND_BUFFER_SIZE_UNCHANGEABLE,

    SSL_CLIENT_AUTH_CERT_BAD_FORMAT,

    ICANN_NAME_COLLISION,

    SSL_SERVER_CERT_BAD_FORMAT,

    CT_STH_PARSING_FAILED,

    CT_STH_INCOMPLETE,

    /**
     * The request couldn't be sent over a connection without proxy auth
     * credentials.
     */
    UNABLE_TO_REUSE_CONNECTION_FOR_PROXY_AUTH,

    /**
     * Certificate Transparency: could not parse a consistency proof.
     */
    CT_CONSISTENCY_PROOF_PARSING_FAILED,

    SSL_OBSOLETE_CIPHER,

    WS_UPGRADE,

    READ_IF_READY_NOT_IMPLEMENTED,

    NO_BUFFER_SPACE,

    /**
     * There are no shared algorithms between the server and the client.
     */
    SSL_CLIENT_AUTH_NO_COMMON_ALGORITHMS,

    /**
     * The server didn't accept the 0RTT data included in a request.
     */
    EARLY_DATA_REJECTED,

    WRONG_VERSION_ON_EARLY_DATA,

    /**
     * Response to TLS 1.3 ClientHello indicates that the server and client
     * disagree what version of TLS protocol is used, or that the connection
     * is being intercepted. This could be a version downgrade attack.
     */
    TLS13_DOWNGRADE_DETECTED,

    /**
     * A certificate's format or encoding is incompatible to the TLS protocol
     * version and required key usage.
     */
    SSL_KEY_USAGE_INCOMPATIBLE,

    /**
     * The server responded with a certificate whose common name did not match
     * the host name.
     */
    CERT_COMMON_NAME_INVALID,

    /**
     * The server responded with a certificate that, by our clock, appears to
     * either not yet be valid or to have expired.
     */
    CERT_DATE_INVALID,

    /**
     * The server responded with a certificate signed by an untrusted authority.
     */
    CERT_AUTHORITY_INVALID,

    /**
     * The server responded with a certificate that contains errors.
     */
    CERT_CONTAINS_ERRORS,

    /**
     * The certificate has no mechanism for determining if it is revoked.
     */
    CERT_NO_REVOCATION_MECHANISM,

    /**
     * This constant lies between CERT_COMMON_NAME_INVALID and CERT_END, so it belongs to the
     * certificate-error run.
     */
    CERT_UNABLE_TO_CHECK_REVOCATION,

    /**
     * The server responded with a certificate has been revoked.
     */
    CERT_REVOKED,

    /**
     * A certificate is invalid.
     */
    CERT_INVALID,

    /**
     * The server responded with a certificate that is signed using a weak
     * signature algorithm.
     */
    CERT_WEAK_SIGNATURE_ALGORITHM,

    /**
     * The host name specified in the certificate is not unique.
     */
    CERT_NON_UNIQUE_NAME,

    /**
     * The server responded with a certificate that contains a weak key
     * (e.g. a too-small RSA key).
     */
    CERT_WEAK_KEY,

    /**
     * The certificate claimed DNS names that are in violation of name
     * constraints.
     */
    CERT_NAME_CONSTRAINT_VIOLATION,

    /**
     * The certificate has a validity period that is too long.
     */
    CERT_VALIDITY_TOO_LONG,

    /**
     * This is the last certificate error before CERT_END. A new certificate error must go above
     * CERT_END, or CERT_END will no longer sit immediately past the last certificate error as its
     * description states.
     */
    CERT_TRANSPARENCY_REQUIRED,

    /**
     * The value immediately past the last certificate error code.
     */
    CERT_END,

    /**
     * The URL is invalid.
     */
    INVALID_URL,

    /**
     * The scheme of the URL is disallowed.
     */
    DISALLOWED_URL_SCHEME,

    /**
     * The scheme of the URL is unknown.
     */
    UNKNOWN_URL_SCHEME,

    /**
     * Like INVALID_URL above it, this constant follows CERT_END and is not part of the
     * certificate-error run.
     */
    INVALID_REDIRECT,

    /**
     * Attempting to load an URL resulted in too many redirects.
     */
    TOO_MANY_REDIRECTS,

    /**
     * Attempting to load an URL resulted in an unsafe redirect (e.g., a redirect
     * to file:// is considered unsafe).
     */
    UNSAFE_REDIRECT,

    /**
     * Attempting to load an URL with an unsafe port number.
     */
    UNSAFE_PORT,

    /**
     * The server's response was invalid.
     */
    INVALID_RESPONSE,

    INVALID_CHUNKED_ENCODING,

    METHOD_NOT_SUPPORTED,

    UNEXPECTED_PROXY_AUTH,

    EMPTY_RESPONSE,

    /**
     * The response headers were received but exceeded the maximum size that can be
     * processed by the HTTP parser.
     */
    RESPONSE_HEADERS_TOO_BIG,

    PAC_SCRIPT_FAILED,

    /**
     * The response was 416 (Requested range not satisfiable) and the server cannot
     * satisfy the range requested.
     */
    REQUEST_RANGE_NOT_SATISFIABLE,

    MALFORMED_IDENTITY,

    /**
     * Content decoding of the response body failed.
     */
    CONTENT_DECODING_FAILED,

    /**
     * Network IO suspended.
     */
    NETWORK_IO_SUSPENDED,

    /**
     * A Network error that is returned when no valid proxy is found.
     */
    NO_SUPPORTED_PROXIES,

    /**
     * An error happened while talking on the HTTP 2 protocol.
     */
    HTTP2_PROTOCOL_ERROR,

    INVALID_AUTH_CREDENTIALS,

    /**
     * Authentication with HTTP Authenticate failed because the handler attempted
     * to use an unsupported authentication scheme.
     */
    UNSUPPORTED_AUTH_SCHEME,

    /**
     * Encoding detection error.
     */
    ENCODING_DETECTION_FAILED,

    /**
     * (GSSAPI) No Kerberos credentials were available during HTTP Authenticate
     * authentication.
     */
    MISSING_AUTH_CREDENTIALS,

    /**
     * An unexpected, but documented, SSPI or GSSAPI status code was returned.
     */
    UNEXPECTED_SECURITY_LIBRARY_STATUS,

    /**
     * The environment was not set up correctly for authentication (for
     * example, no KDC could be found or the principal is unknown.
     */
    MISCONFIGURED_AUTH_ENVIRONMENT,

    /**
     * An undocumented SSPI or GSSAPI status code was returned.
     */
    UNDOCUMENTED_SECURITY_LIBRARY_STATUS,

    /**
     * The HTTP response was too big to drain.
     */
    RESPONSE_BODY_TOO_BIG_TO_DRAIN,

    /**
     * The HTTP response contained multiple Content-Length headers.
     */
    RESPONSE_HEADERS_MULTIPLE_CONTENT_LENGTH,

    /**
     * HTTP/2 headers have been received, but not all of them - status or version
     * headers are missing, so we're expecting additional frames to complete them.
     */
    INCOMPLETE_HTTP2_HEADERS,

    /**
     * No PAC URL configuration could be retrieved from DHCP. This can indicate
     * either a failure to retrieve the DHCP configuration, or that there was no
     * PAC URL configured in DHCP.
     */
    PAC_NOT_IN_DHCP,

    /**
     * The HTTP response contained multiple Content-Disposition headers.
     */
    RESPONSE_HEADERS_MULTIPLE_CONTENT_DISPOSITION,

    /**
     * The HTTP response contained multiple Location headers.
     */
    RESPONSE_HEADERS_MULTIPLE_LOCATION,

    /**
     * HTTP/2 server refused the request without processing, and sent either a
     * GOAWAY frame with error code NO_ERROR and Last-Stream-ID lower than the
     * stream id corresponding to the request indicating that this request has not
     * been processed yet, or a RST_STREAM frame with error code REFUSED_STREAM.
     * Client MAY retry (on a new connection). For more details, see See RFC 7540
     * Section 8.1.4.
     */
    HTTP2_SERVER_REFUSED_STREAM,

    /**
     * HTTP/2 server didn't respond to the PING message.
     */
    HTTP2_PING_FAILED,

    /**
     * The HTTP response body transferred fewer bytes than were advertised by the
     * Content-Length header when the connection is closed.
     */
    CONTENT_LENGTH_MISMATCH,

    /**
     * The HTTP response body is transferred with Chunked-Encoding, but the
     * terminating zero-length chunk was never sent when the connection is closed.
     */
    INCOMPLETE_CHUNKED_ENCODING,

    /**
     * There is a QUIC protocol error.
     */
    QUIC_PROTOCOL_ERROR,

    /**
     * The HTTP headers were truncated by an EOF.
     */
    RESPONSE_HEADERS_TRUNCATED,

    /**
     * The QUIC crypto handshake failed. This means that the server was unable
     * to read any requests sent, so they may be resent.
     */
    QUIC_HANDSHAKE_FAILED,

    /**
     * Transport security is inadequate for the HTTP/2 version.
     */
    HTTP2_INADEQUATE_TRANSPORT_SECURITY,

    /**
     * The HTTP/2 session was closed because of a flow control error.
     */
    HTTP2_FLOW_CONTROL_ERROR,

    /**
     * The HTTP/2 frame size exceeded the allowable limit.
     */
    HTTP2_FRAME_SIZE_ERROR,

    /**
     * The HTTP/2 session was closed because of a failure to decode
     * <p>
     * the HPACK encoded headers.
     */
    HTTP2_COMPRESSION_ERROR,

    /**
     * Proxy Auth Requested without a valid Client Socket Handle.
     */
    PROXY_AUTH_REQUESTED_WITH_NO_CONNECTION,

    /**
     * HTTP_1_1_REQUIRED error code received on HTTP/2 session.
     */
    HTTP_1_1_REQUIRED,

    /**
     * HTTP_1_1_REQUIRED error code received on HTTP/2 session to proxy.
     */
    PROXY_HTTP_1_1_REQUIRED,

    PAC_SCRIPT_TERMINATED,

    INVALID_HTTP_RESPONSE,

    CONTENT_DECODING_INIT_FAILED,

    /**
     * Received HTTP/2 RST_STREAM frame with NO_ERROR error code.  This error should
     * be handled internally by HTTP/2 code, and should not make it above the
     * SpdyStream layer.
     */
    HTTP2_RST_STREAM_NO_ERROR_RECEIVED,

    TOO_MANY_RETRIES,

    /**
     * Receiving or sending HTTP/2 RST_STREAM frame with CANCEL error code.
     */
    HTTP2_STREAM_CLOSED,

    HTTP_RESPONSE_CODE_FAILURE,

    /**
     * Despite the CERT in its name, this constant lies after CERT_END. It is therefore outside the
     * run of certificate errors that CERT_END closes.
     */
    QUIC_CERT_ROOT_NOT_KNOWN,

    /**
     * The cache does not have the requested entry.
     */
    CACHE_MISS,

    /**
     * Unable to read from the disk cache.
     */
    CACHE_READ_FAILURE,

    /**
     * Unable to write to the disk cache.
     */
    CACHE_WRITE_FAILURE,

    /**
     * The operation is not supported for this entry.
     */
    CACHE_OPERATION_NOT_SUPPORTED,

    /**
     * The disk cache is unable to open this entry.
     */
    CACHE_OPEN_FAILURE,

    /**
     * The disk cache is unable to create this entry.
     */
    CACHE_CREATE_FAILURE,

    /**
     * Multiple transactions are racing to create disk cache entries. This is an
     * internal error returned from the HttpCache to the HttpCacheTransaction that
     * tells the transaction to restart the entry-creation logic because the state
     * of the cache has changed.
     */
    CACHE_RACE,

    /**
     * This constant is part of the CACHE_ run from CACHE_MISS to CACHE_OPEN_OR_CREATE_FAILURE. Add
     * new cache errors inside that run to keep it unbroken.
     */
    CACHE_CHECKSUM_READ_FAILURE,

    CACHE_CHECKSUM_MISMATCH,

    /**
     * The cache operation timed out.
     */
    CACHE_LOCK_TIMEOUT,

    CACHE_AUTH_FAILURE_AFTER_READ,

    CACHE_ENTRY_NOT_SUITABLE,

    CACHE_DOOM_FAILURE,

    /**
     * The disk cache is unable to open or create this entry.
     */
    CACHE_OPEN_OR_CREATE_FAILURE,

    /**
     * The server's response was insecure (e.g. There was a cert error and the
     * load flags specified that we should abort in this case).
     */
    INSECURE_RESPONSE,

    /**
     * NO_PRIVATE_KEY_FOR_CERT indicates failure in KeyGen, when using NSS, a
     * <keygen> fails to find corresponding private key to the public key and
     * challenge.
     */
    NO_PRIVATE_KEY_FOR_CERT,

    /**
     * A certificate failed to be added as a user certificate in NSS.
     */
    ADD_USER_CERT_FAILED,

    /**
     * A SignedExchange is considered invalid because of errors in outer response
     * headers or signed exchange headers of inner response.
     */
    INVALID_SIGNED_EXCHANGE,

    /**
     * A WebBundle is considered invalid because of errors in WebBundle bytes
     * stream.
     */
    INVALID_WEB_BUNDLE,

    /**
     * An error occurred while trying to execute a Trust Tokens operation.
     */
    TRUST_TOKEN_OPERATION_FAILED,

    /**
     * A Trust Tokens operation result was found in the cache.
     */
    TRUST_TOKEN_OPERATION_CACHE_HIT,

    /**
     * Bad password was provided importing a PKCS12 file.
     */
    PKCS12_IMPORT_BAD_PASSWORD,

    /**
     * Failed to import a PKCS12 file.
     */
    PKCS12_IMPORT_FAILED,

    IMPORT_CA_CERT_NOT_CA,

    IMPORT_CERT_ALREADY_EXISTS,

    IMPORT_CA_CERT_FAILED,

    /**
     * Server certificate import failed due to some internal error.
     */
    IMPORT_SERVER_CERT_FAILED,

    /**
     * Failed to import PKCS #12 client certificate because the MAC was invalid
     * (likely caused by an incorrect password).
     */
    PKCS12_IMPORT_INVALID_MAC,

    /**
     * Failed to import PKCS #12 client certificate because the file was invalid,
     * or else there was some internal error.
     */
    PKCS12_IMPORT_INVALID_FILE,

    /**
     * Failed to import PKCS #12 client certificate because it used an
     * unsupported algorithm or cipher.
     */
    PKCS12_IMPORT_UNSUPPORTED,

    KEY_GENERATION_FAILED,

    /**
     * Failed to export generated private key.
     */
    PRIVATE_KEY_EXPORT_FAILED,

    /**
     * Failed to generate self-signed certificate.
     */
    SELF_SIGNED_CERT_GENERATION_FAILED,

    /**
     * This constant also lies after CERT_END, so it falls outside the certificate-error run
     * despite its CERT prefix.
     */
    CERT_DATABASE_CHANGED,

    /**
     * DNS resolver received a malformed response.
     */
    DNS_MALFORMED_RESPONSE,

    /**
     * DNS server requires TCP
     */
    DNS_SERVER_REQUIRES_TCP,

    /**
     * This is one of the DNS_ constants that close the enum, after DNS_MALFORMED_RESPONSE and
     * DNS_SERVER_REQUIRES_TCP.
     */
    DNS_SERVER_FAILED,

    DNS_TIMED_OUT,

    DNS_CACHE_MISS,

    DNS_SEARCH_EMPTY,

    /**
     * This last constant has the highest ordinal, values().length - 1. No semicolon follows it
     * because the enum declares no fields or methods. Adding a body requires a semicolon here.
     */
    DNS_SORT_ERROR
}
