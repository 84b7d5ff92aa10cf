package com.teamdev.jxbrowser.net.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistry;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite;
import com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedFile;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;
import com.teamdev.jxbrowser.internal.rpc.OptionsProto;

public final class NetErrorProto extends GeneratedFile {
    private static Descriptors.FileDescriptor descriptor;

    static {
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC,
                /* major= */ 4,
                /* minor= */ 33,
                /* patch= */ 2,
                /* suffix= */ "",
                "NetErrorProto");
        java.lang.String[] descriptorData = {
                "\n" +
                        "\u0017rpc/net/net_error.proto\u0012\u0007rpc.net\u001a\u0011rpc/options.proto*\u00e3;\n" +
                        "\bNetError\u0012\u0019\n" +
                        "\u0015NET_ERROR_UNSPECIFIED\u0010\u0000\u0012\u0015\n" +
                        "\u0011NET_ERROR_UNKNOWN\u0010\u0002\u0012\u0006\n" +
                        "\u0002OK\u0010\u0001\u0012\u0017\n" +
                        "\n" +
                        "IO_PENDING\u0010\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u0013\n" +
                        "\u0006FAILED\u0010\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u0014\n" +
                        "\u0007ABORTED\u0010\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001d\n" +
                        "\u0010INVALID_ARGUMENT\u0010\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001b\n" +
                        "\u000eINVALID_HANDLE\u0010\u00fb\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001b\n" +
                        "\u000eFILE_NOT_FOUND\u0010\u00fa\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u0016\n" +
                        "\tTIMED_OUT\u0010\u00f9\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u0019\n" +
                        "\fFILE_TOO_BIG\u0010\u00f8\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u0017\n" +
                        "\n" +
                        "UNEXPECTED\u0010\u00f7\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001a\n" +
                        "\rACCESS_DENIED\u0010\u00f6\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001c\n" +
                        "\u000fNOT_IMPLEMENTED\u0010\u00f5\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012#\n" +
                        "\u0016INSUFFICIENT_RESOURCES\u0010\u00f4\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001a\n" +
                        "\rOUT_OF_MEMORY\u0010\u00f3\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012 \n" +
                        "\u0013UPLOAD_FILE_CHANGED\u0010\u00f2\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012!\n" +
                        "\u0014SOCKET_NOT_CONNECTED\u0010\u00f1\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u0018\n" +
                        "\u000bFILE_EXISTS\u0010\u00f0\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001f\n" +
                        "\u0012FILE_PATH_TOO_LONG\u0010\u00ef\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001a\n" +
                        "\rFILE_NO_SPACE\u0010\u00ee\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012 \n" +
                        "\u0013FILE_VIRUS_INFECTED\u0010\u00ed\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001e\n" +
                        "\u0011BLOCKED_BY_CLIENT\u0010\u00ec\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001c\n" +
                        "\u000fNETWORK_CHANGED\u0010\u00eb\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012%\n" +
                        "\u0018BLOCKED_BY_ADMINISTRATOR\u0010\u00ea\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012 \n" +
                        "\u0013SOCKET_IS_CONNECTED\u0010\u00e9\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012/\n" +
                        "\"UPLOAD_STREAM_REWIND_NOT_SUPPORTED\u0010\u00e7\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001e\n" +
                        "\u0011CONTEXT_SHUT_DOWN\u0010\u00e6\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012 \n" +
                        "\u0013BLOCKED_BY_RESPONSE\u0010\u00e5\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001e\n" +
                        "\u0011CONNECTION_CLOSED\u0010\u009c\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001d\n" +
                        "\u0010CONNECTION_RESET\u0010\u009b\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001f\n" +
                        "\u0012CONNECTION_REFUSED\u0010\u009a\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001f\n" +
                        "\u0012CONNECTION_ABORTED\u0010\u0099\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001e\n" +
                        "\u0011CONNECTION_FAILED\u0010\u0098\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001e\n" +
                        "\u0011NAME_NOT_RESOLVED\u0010\u0097\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\"\n" +
                        "\u0015INTERNET_DISCONNECTED\u0010\u0096\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001f\n" +
                        "\u0012SSL_PROTOCOL_ERROR\u0010\u0095\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001c\n" +
                        "\u000fADDRESS_INVALID\u0010\u0094\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012 \n" +
                        "\u0013ADDRESS_UNREACHABLE\u0010\u0093\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012(\n" +
                        "\u001bSSL_CLIENT_AUTH_CERT_NEEDED\u0010\u0092\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012%\n" +
                        "\u0018TUNNEL_CONNECTION_FAILED\u0010\u0091\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012+\n" +
                        "\u001eSSL_VERSION_OR_CIPHER_MISMATCH\u0010\u008f\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012(\n" +
                        "\u001bSSL_RENEGOTIATION_REQUESTED\u0010\u008e\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012#\n" +
                        "\u0016PROXY_AUTH_UNSUPPORTED\u0010\u008d\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012%\n" +
                        "\u0018BAD_SSL_CLIENT_AUTH_CERT\u0010\u008b\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012!\n" +
                        "\u0014CONNECTION_TIMED_OUT\u0010\u008a\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012*\n" +
                        "\u001dHOST_RESOLVER_QUEUE_TOO_LARGE\u0010\u0089\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012$\n" +
                        "\u0017SOCKS_CONNECTION_FAILED\u0010\u0088\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012.\n" +
                        "!SOCKS_CONNECTION_HOST_UNREACHABLE\u0010\u0087\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012$\n" +
                        "\u0017ALPN_NEGOTIATION_FAILED\u0010\u0086\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012!\n" +
                        "\u0014SSL_NO_RENEGOTIATION\u0010\u0085\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012-\n" +
                        " WINSOCK_UNEXPECTED_WRITTEN_BYTES\u0010\u0084\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012,\n" +
                        "\u001fSSL_DECOMPRESSION_FAILURE_ALERT\u0010\u0083\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012%\n" +
                        "\u0018SSL_BAD_RECORD_MAC_ALERT\u0010\u0082\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012!\n" +
                        "\u0014PROXY_AUTH_REQUESTED\u0010\u0081\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012$\n" +
                        "\u0017PROXY_CONNECTION_FAILED\u0010\u00fe\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u00121\n" +
                        "$MANDATORY_PROXY_CONFIGURATION_FAILED\u0010\u00fd\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012(\n" +
                        "\u001bPRECONNECT_MAX_SOCKET_LIMIT\u0010\u00fb\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u00126\n" +
                        ")SSL_CLIENT_AUTH_PRIVATE_KEY_ACCESS_DENIED\u0010\u00fa\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u00120\n" +
                        "#SSL_CLIENT_AUTH_CERT_NO_PRIVATE_KEY\u0010\u00f9\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012&\n" +
                        "\u0019PROXY_CERTIFICATE_INVALID\u0010\u00f8\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012#\n" +
                        "\u0016NAME_RESOLUTION_FAILED\u0010\u00f7\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\"\n" +
                        "\u0015NETWORK_ACCESS_DENIED\u0010\u00f6\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\"\n" +
                        "\u0015TEMPORARILY_THROTTLED\u0010\u00f5\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012-\n" +
                        " SSL_CLIENT_AUTH_SIGNATURE_FAILED\u0010\u00f3\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u0018\n" +
                        "\u000bMSG_TOO_BIG\u0010\u00f2\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001e\n" +
                        "\u0011WS_PROTOCOL_ERROR\u0010\u00ef\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001b\n" +
                        "\u000eADDRESS_IN_USE\u0010\u00ed\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012-\n" +
                        " SSL_PINNED_KEY_NOT_IN_CERT_CHAIN\u0010\u00ea\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012.\n" +
                        "!CLIENT_AUTH_CERT_TYPE_UNSUPPORTED\u0010\u00e9\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012$\n" +
                        "\u0017SSL_DECRYPT_ERROR_ALERT\u0010\u00e7\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012(\n" +
                        "\u001bWS_THROTTLE_QUEUE_TOO_LARGE\u0010\u00e6\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012$\n" +
                        "\u0017SSL_SERVER_CERT_CHANGED\u0010\u00e4\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012(\n" +
                        "\u001bSSL_UNRECOGNIZED_NAME_ALERT\u0010\u00e1\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u00121\n" +
                        "$SOCKET_SET_RECEIVE_BUFFER_SIZE_ERROR\u0010\u00e0\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012.\n" +
                        "!SOCKET_SET_SEND_BUFFER_SIZE_ERROR\u0010\u00df\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u00124\n" +
                        "'SOCKET_RECEIVE_BUFFER_SIZE_UNCHANGEABLE\u0010\u00de\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u00121\n" +
                        "$SOCKET_SEND_BUFFER_SIZE_UNCHANGEABLE\u0010\u00dd\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012,\n" +
                        "\u001fSSL_CLIENT_AUTH_CERT_BAD_FORMAT\u0010\u00dc\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012!\n" +
                        "\u0014ICANN_NAME_COLLISION\u0010\u00da\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012'\n" +
                        "\u001aSSL_SERVER_CERT_BAD_FORMAT\u0010\u00d9\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\"\n" +
                        "\u0015CT_STH_PARSING_FAILED\u0010\u00d8\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001e\n" +
                        "\u0011CT_STH_INCOMPLETE\u0010\u00d7\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u00126\n" +
                        ")UNABLE_TO_REUSE_CONNECTION_FOR_PROXY_AUTH\u0010\u00d6\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u00120\n" +
                        "#CT_CONSISTENCY_PROOF_PARSING_FAILED\u0010\u00d5\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012 \n" +
                        "\u0013SSL_OBSOLETE_CIPHER\u0010\u00d4\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u0017\n" +
                        "\n" +
                        "WS_UPGRADE\u0010\u00d3\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012*\n" +
                        "\u001dREAD_IF_READY_NOT_IMPLEMENTED\u0010\u00d2\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001c\n" +
                        "\u000fNO_BUFFER_SPACE\u0010\u00d0\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u00121\n" +
                        "$SSL_CLIENT_AUTH_NO_COMMON_ALGORITHMS\u0010\u00cf\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012 \n" +
                        "\u0013EARLY_DATA_REJECTED\u0010\u00ce\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012(\n" +
                        "\u001bWRONG_VERSION_ON_EARLY_DATA\u0010\u00cd\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012%\n" +
                        "\u0018TLS13_DOWNGRADE_DETECTED\u0010\u00cc\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012'\n" +
                        "\u001aSSL_KEY_USAGE_INCOMPATIBLE\u0010\u00cb\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012%\n" +
                        "\u0018CERT_COMMON_NAME_INVALID\u0010\u00b8\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001e\n" +
                        "\u0011CERT_DATE_INVALID\u0010\u00b7\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012#\n" +
                        "\u0016CERT_AUTHORITY_INVALID\u0010\u00b6\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012!\n" +
                        "\u0014CERT_CONTAINS_ERRORS\u0010\u00b5\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012)\n" +
                        "\u001cCERT_NO_REVOCATION_MECHANISM\u0010\u00b4\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012,\n" +
                        "\u001fCERT_UNABLE_TO_CHECK_REVOCATION\u0010\u00b3\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u0019\n" +
                        "\fCERT_REVOKED\u0010\u00b2\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u0019\n" +
                        "\fCERT_INVALID\u0010\u00b1\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012*\n" +
                        "\u001dCERT_WEAK_SIGNATURE_ALGORITHM\u0010\u00b0\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012!\n" +
                        "\u0014CERT_NON_UNIQUE_NAME\u0010\u00ae\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001a\n" +
                        "\rCERT_WEAK_KEY\u0010\u00ad\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012+\n" +
                        "\u001eCERT_NAME_CONSTRAINT_VIOLATION\u0010\u00ac\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012#\n" +
                        "\u0016CERT_VALIDITY_TOO_LONG\u0010\u00ab\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012'\n" +
                        "\u001aCERT_TRANSPARENCY_REQUIRED\u0010\u00aa\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u0015\n" +
                        "\bCERT_END\u0010\u00a7\u00fe\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u0018\n" +
                        "\u000bINVALID_URL\u0010\u00d4\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\"\n" +
                        "\u0015DISALLOWED_URL_SCHEME\u0010\u00d3\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001f\n" +
                        "\u0012UNKNOWN_URL_SCHEME\u0010\u00d2\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001d\n" +
                        "\u0010INVALID_REDIRECT\u0010\u00d1\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001f\n" +
                        "\u0012TOO_MANY_REDIRECTS\u0010\u00ca\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001c\n" +
                        "\u000fUNSAFE_REDIRECT\u0010\u00c9\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u0018\n" +
                        "\u000bUNSAFE_PORT\u0010\u00c8\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001d\n" +
                        "\u0010INVALID_RESPONSE\u0010\u00c0\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012%\n" +
                        "\u0018INVALID_CHUNKED_ENCODING\u0010\u00bf\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012!\n" +
                        "\u0014METHOD_NOT_SUPPORTED\u0010\u00be\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\"\n" +
                        "\u0015UNEXPECTED_PROXY_AUTH\u0010\u00bd\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001b\n" +
                        "\u000eEMPTY_RESPONSE\u0010\u00bc\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012%\n" +
                        "\u0018RESPONSE_HEADERS_TOO_BIG\u0010\u00bb\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001e\n" +
                        "\u0011PAC_SCRIPT_FAILED\u0010\u00b9\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012*\n" +
                        "\u001dREQUEST_RANGE_NOT_SATISFIABLE\u0010\u00b8\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001f\n" +
                        "\u0012MALFORMED_IDENTITY\u0010\u00b7\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012$\n" +
                        "\u0017CONTENT_DECODING_FAILED\u0010\u00b6\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012!\n" +
                        "\u0014NETWORK_IO_SUSPENDED\u0010\u00b5\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012!\n" +
                        "\u0014NO_SUPPORTED_PROXIES\u0010\u00b0\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012!\n" +
                        "\u0014HTTP2_PROTOCOL_ERROR\u0010\u00af\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012%\n" +
                        "\u0018INVALID_AUTH_CREDENTIALS\u0010\u00ae\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012$\n" +
                        "\u0017UNSUPPORTED_AUTH_SCHEME\u0010\u00ad\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012&\n" +
                        "\u0019ENCODING_DETECTION_FAILED\u0010\u00ac\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012%\n" +
                        "\u0018MISSING_AUTH_CREDENTIALS\u0010\u00ab\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012/\n" +
                        "\"UNEXPECTED_SECURITY_LIBRARY_STATUS\u0010\u00aa\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012+\n" +
                        "\u001eMISCONFIGURED_AUTH_ENVIRONMENT\u0010\u00a9\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u00121\n" +
                        "$UNDOCUMENTED_SECURITY_LIBRARY_STATUS\u0010\u00a8\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012+\n" +
                        "\u001eRESPONSE_BODY_TOO_BIG_TO_DRAIN\u0010\u00a7\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u00125\n" +
                        "(RESPONSE_HEADERS_MULTIPLE_CONTENT_LENGTH\u0010\u00a6\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012%\n" +
                        "\u0018INCOMPLETE_HTTP2_HEADERS\u0010\u00a5\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001c\n" +
                        "\u000fPAC_NOT_IN_DHCP\u0010\u00a4\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012:\n" +
                        "-RESPONSE_HEADERS_MULTIPLE_CONTENT_DISPOSITION\u0010\u00a3\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012/\n" +
                        "\"RESPONSE_HEADERS_MULTIPLE_LOCATION\u0010\u00a2\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012(\n" +
                        "\u001bHTTP2_SERVER_REFUSED_STREAM\u0010\u00a1\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001e\n" +
                        "\u0011HTTP2_PING_FAILED\u0010\u00a0\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012$\n" +
                        "\u0017CONTENT_LENGTH_MISMATCH\u0010\u009e\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012(\n" +
                        "\u001bINCOMPLETE_CHUNKED_ENCODING\u0010\u009d\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012 \n" +
                        "\u0013QUIC_PROTOCOL_ERROR\u0010\u009c\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012'\n" +
                        "\u001aRESPONSE_HEADERS_TRUNCATED\u0010\u009b\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\"\n" +
                        "\u0015QUIC_HANDSHAKE_FAILED\u0010\u009a\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u00120\n" +
                        "#HTTP2_INADEQUATE_TRANSPORT_SECURITY\u0010\u0098\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012%\n" +
                        "\u0018HTTP2_FLOW_CONTROL_ERROR\u0010\u0097\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012#\n" +
                        "\u0016HTTP2_FRAME_SIZE_ERROR\u0010\u0096\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012$\n" +
                        "\u0017HTTP2_COMPRESSION_ERROR\u0010\u0095\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u00124\n" +
                        "'PROXY_AUTH_REQUESTED_WITH_NO_CONNECTION\u0010\u0094\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001e\n" +
                        "\u0011HTTP_1_1_REQUIRED\u0010\u0093\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012$\n" +
                        "\u0017PROXY_HTTP_1_1_REQUIRED\u0010\u0092\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\"\n" +
                        "\u0015PAC_SCRIPT_TERMINATED\u0010\u0091\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\"\n" +
                        "\u0015INVALID_HTTP_RESPONSE\u0010\u008e\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012)\n" +
                        "\u001cCONTENT_DECODING_INIT_FAILED\u0010\u008d\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012/\n" +
                        "\"HTTP2_RST_STREAM_NO_ERROR_RECEIVED\u0010\u008c\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001d\n" +
                        "\u0010TOO_MANY_RETRIES\u0010\u0089\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012 \n" +
                        "\u0013HTTP2_STREAM_CLOSED\u0010\u0088\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012'\n" +
                        "\u001aHTTP_RESPONSE_CODE_FAILURE\u0010\u0085\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012%\n" +
                        "\u0018QUIC_CERT_ROOT_NOT_KNOWN\u0010\u0084\u00fd\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u0017\n" +
                        "\n" +
                        "CACHE_MISS\u0010\u00f0\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001f\n" +
                        "\u0012CACHE_READ_FAILURE\u0010\u00ef\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012 \n" +
                        "\u0013CACHE_WRITE_FAILURE\u0010\u00ee\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012*\n" +
                        "\u001dCACHE_OPERATION_NOT_SUPPORTED\u0010\u00ed\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001f\n" +
                        "\u0012CACHE_OPEN_FAILURE\u0010\u00ec\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012!\n" +
                        "\u0014CACHE_CREATE_FAILURE\u0010\u00eb\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u0017\n" +
                        "\n" +
                        "CACHE_RACE\u0010\u00ea\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012(\n" +
                        "\u001bCACHE_CHECKSUM_READ_FAILURE\u0010\u00e9\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012$\n" +
                        "\u0017CACHE_CHECKSUM_MISMATCH\u0010\u00e8\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001f\n" +
                        "\u0012CACHE_LOCK_TIMEOUT\u0010\u00e7\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012*\n" +
                        "\u001dCACHE_AUTH_FAILURE_AFTER_READ\u0010\u00e6\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012%\n" +
                        "\u0018CACHE_ENTRY_NOT_SUITABLE\u0010\u00e5\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001f\n" +
                        "\u0012CACHE_DOOM_FAILURE\u0010\u00e4\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012)\n" +
                        "\u001cCACHE_OPEN_OR_CREATE_FAILURE\u0010\u00e3\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001e\n" +
                        "\u0011INSECURE_RESPONSE\u0010\u008b\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012$\n" +
                        "\u0017NO_PRIVATE_KEY_FOR_CERT\u0010\u008a\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012!\n" +
                        "\u0014ADD_USER_CERT_FAILED\u0010\u0089\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012$\n" +
                        "\u0017INVALID_SIGNED_EXCHANGE\u0010\u0088\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001f\n" +
                        "\u0012INVALID_WEB_BUNDLE\u0010\u0087\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012)\n" +
                        "\u001cTRUST_TOKEN_OPERATION_FAILED\u0010\u0086\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012,\n" +
                        "\u001fTRUST_TOKEN_OPERATION_CACHE_HIT\u0010\u0085\u00fc\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012'\n" +
                        "\u001aPKCS12_IMPORT_BAD_PASSWORD\u0010\u00c3\u00fa\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012!\n" +
                        "\u0014PKCS12_IMPORT_FAILED\u0010\u00c2\u00fa\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\"\n" +
                        "\u0015IMPORT_CA_CERT_NOT_CA\u0010\u00c1\u00fa\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012'\n" +
                        "\u001aIMPORT_CERT_ALREADY_EXISTS\u0010\u00c0\u00fa\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\"\n" +
                        "\u0015IMPORT_CA_CERT_FAILED\u0010\u00bf\u00fa\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012&\n" +
                        "\u0019IMPORT_SERVER_CERT_FAILED\u0010\u00be\u00fa\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012&\n" +
                        "\u0019PKCS12_IMPORT_INVALID_MAC\u0010\u00bd\u00fa\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012'\n" +
                        "\u001aPKCS12_IMPORT_INVALID_FILE\u0010\u00bc\u00fa\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012&\n" +
                        "\u0019PKCS12_IMPORT_UNSUPPORTED\u0010\u00bb\u00fa\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\"\n" +
                        "\u0015KEY_GENERATION_FAILED\u0010\u00ba\u00fa\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012&\n" +
                        "\u0019PRIVATE_KEY_EXPORT_FAILED\u0010\u00b8\u00fa\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012/\n" +
                        "\"SELF_SIGNED_CERT_GENERATION_FAILED\u0010\u00b7\u00fa\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\"\n" +
                        "\u0015CERT_DATABASE_CHANGED\u0010\u00b6\u00fa\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012#\n" +
                        "\u0016DNS_MALFORMED_RESPONSE\u0010\u00e0\u00f9\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012$\n" +
                        "\u0017DNS_SERVER_REQUIRES_TCP\u0010\u00df\u00f9\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001e\n" +
                        "\u0011DNS_SERVER_FAILED\u0010\u00de\u00f9\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001a\n" +
                        "\rDNS_TIMED_OUT\u0010\u00dd\u00f9\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001b\n" +
                        "\u000eDNS_CACHE_MISS\u0010\u00dc\u00f9\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001d\n" +
                        "\u0010DNS_SEARCH_EMPTY\u0010\u00db\u00f9\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u0012\u001b\n" +
                        "\u000eDNS_SORT_ERROR\u0010\u00da\u00f9\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u0001\u001a&\u008a\u00e3\u001a\"com.teamdev.jxbrowser.net.NetErrorBk\n" +
                        "&com.teamdev.jxbrowser.net.internal.rpcB\rNetErrorProtoP\u0001\u00aa\u0002\u001eDotNetBrowser.Net.Internal.Rpc\u0092\u00e4\u001a\rNetErrorProtob\u0006proto3"
        };
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[] {
                        OptionsProto.getDescriptor(),
                });
        descriptor.resolveAllFeaturesImmutable();
        OptionsProto.getDescriptor();
        ExtensionRegistry registry = ExtensionRegistry.newInstance();
        registry.add(OptionsProto.csharpOuterClassname);
        registry.add(OptionsProto.javaEnumType);
        Descriptors.FileDescriptor.internalUpdateFileDescriptor(descriptor, registry);
    }

    private NetErrorProto() {}

    public static void registerAllExtensions(ExtensionRegistryLite registry) {}

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
