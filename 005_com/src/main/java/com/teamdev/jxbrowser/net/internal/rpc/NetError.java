/*
 * Translates network error codes between three forms: the integer wire number carried in protobuf
 * messages, the constants of this enum, and the public NetError enum of the net package.
 * forNumber, and the internalValueMap that wraps it, turn a wire number into a constant and return
 * null for numbers with no constant; getNumber goes the other way. getValueDescriptor and
 * valueOf(EnumValueDescriptor) link each constant to its protobuf descriptor entry by declaration
 * position. toPublic and fromPublic convert to and from the public enum, and both first check that
 * it still has exactly 204 constants. toPublic picks its result by ordinal, and fromPublic picks
 * its result by constant.
 */
package com.teamdev.jxbrowser.net.internal.rpc;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ProtocolMessageEnum;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;

/** <pre>
 * Net error codes returned by Chromium network stack.
 * </pre>
 */
public enum NetError
        implements ProtocolMessageEnum {
    /** <pre>
     * Unspecified error
     * </pre>
     *
     * <code>NET_ERROR_UNSPECIFIED = 0;</code>
     */
    NET_ERROR_UNSPECIFIED(0),
    /** <code>NET_ERROR_UNKNOWN = 2;</code> */
    NET_ERROR_UNKNOWN(2),
    /** <code>OK = 1;</code> */
    OK(1),
    /** <code>IO_PENDING = -1;</code> */
    IO_PENDING(-1),
    /** <code>FAILED = -2;</code> */
    FAILED(-2),
    /** <code>ABORTED = -3;</code> */
    ABORTED(-3),
    /** <code>INVALID_ARGUMENT = -4;</code> */
    INVALID_ARGUMENT(-4),
    /** <code>INVALID_HANDLE = -5;</code> */
    INVALID_HANDLE(-5),
    /** <code>FILE_NOT_FOUND = -6;</code> */
    FILE_NOT_FOUND(-6),
    /** <code>TIMED_OUT = -7;</code> */
    TIMED_OUT(-7),
    /** <code>FILE_TOO_BIG = -8;</code> */
    FILE_TOO_BIG(-8),
    /** <code>UNEXPECTED = -9;</code> */
    UNEXPECTED(-9),
    /** <code>ACCESS_DENIED = -10;</code> */
    ACCESS_DENIED(-10),
    /** <code>NOT_IMPLEMENTED = -11;</code> */
    NOT_IMPLEMENTED(-11),
    /** <code>INSUFFICIENT_RESOURCES = -12;</code> */
    INSUFFICIENT_RESOURCES(-12),
    /** <code>OUT_OF_MEMORY = -13;</code> */
    OUT_OF_MEMORY(-13),
    /** <code>UPLOAD_FILE_CHANGED = -14;</code> */
    UPLOAD_FILE_CHANGED(-14),
    /** <code>SOCKET_NOT_CONNECTED = -15;</code> */
    SOCKET_NOT_CONNECTED(-15),
    /** <code>FILE_EXISTS = -16;</code> */
    FILE_EXISTS(-16),
    /** <code>FILE_PATH_TOO_LONG = -17;</code> */
    FILE_PATH_TOO_LONG(-17),
    /** <code>FILE_NO_SPACE = -18;</code> */
    FILE_NO_SPACE(-18),
    /** <code>FILE_VIRUS_INFECTED = -19;</code> */
    FILE_VIRUS_INFECTED(-19),
    /** <code>BLOCKED_BY_CLIENT = -20;</code> */
    BLOCKED_BY_CLIENT(-20),
    /** <code>NETWORK_CHANGED = -21;</code> */
    NETWORK_CHANGED(-21),
    /** <code>BLOCKED_BY_ADMINISTRATOR = -22;</code> */
    BLOCKED_BY_ADMINISTRATOR(-22),
    /** <code>SOCKET_IS_CONNECTED = -23;</code> */
    SOCKET_IS_CONNECTED(-23),
    /** <code>UPLOAD_STREAM_REWIND_NOT_SUPPORTED = -25;</code> */
    UPLOAD_STREAM_REWIND_NOT_SUPPORTED(-25),
    /** <code>CONTEXT_SHUT_DOWN = -26;</code> */
    CONTEXT_SHUT_DOWN(-26),
    /** <code>BLOCKED_BY_RESPONSE = -27;</code> */
    BLOCKED_BY_RESPONSE(-27),
    /** <code>CONNECTION_CLOSED = -100;</code> */
    CONNECTION_CLOSED(-100),
    /** <code>CONNECTION_RESET = -101;</code> */
    CONNECTION_RESET(-101),
    /** <code>CONNECTION_REFUSED = -102;</code> */
    CONNECTION_REFUSED(-102),
    /** <code>CONNECTION_ABORTED = -103;</code> */
    CONNECTION_ABORTED(-103),
    /** <code>CONNECTION_FAILED = -104;</code> */
    CONNECTION_FAILED(-104),
    /** <code>NAME_NOT_RESOLVED = -105;</code> */
    NAME_NOT_RESOLVED(-105),
    /** <code>INTERNET_DISCONNECTED = -106;</code> */
    INTERNET_DISCONNECTED(-106),
    /** <code>SSL_PROTOCOL_ERROR = -107;</code> */
    SSL_PROTOCOL_ERROR(-107),
    /** <code>ADDRESS_INVALID = -108;</code> */
    ADDRESS_INVALID(-108),
    /** <code>ADDRESS_UNREACHABLE = -109;</code> */
    ADDRESS_UNREACHABLE(-109),
    /** <code>SSL_CLIENT_AUTH_CERT_NEEDED = -110;</code> */
    SSL_CLIENT_AUTH_CERT_NEEDED(-110),
    /** <code>TUNNEL_CONNECTION_FAILED = -111;</code> */
    TUNNEL_CONNECTION_FAILED(-111),
    /** <code>SSL_VERSION_OR_CIPHER_MISMATCH = -113;</code> */
    SSL_VERSION_OR_CIPHER_MISMATCH(-113),
    /** <code>SSL_RENEGOTIATION_REQUESTED = -114;</code> */
    SSL_RENEGOTIATION_REQUESTED(-114),
    /** <code>PROXY_AUTH_UNSUPPORTED = -115;</code> */
    PROXY_AUTH_UNSUPPORTED(-115),
    /** <code>BAD_SSL_CLIENT_AUTH_CERT = -117;</code> */
    BAD_SSL_CLIENT_AUTH_CERT(-117),
    /** <code>CONNECTION_TIMED_OUT = -118;</code> */
    CONNECTION_TIMED_OUT(-118),
    /** <code>HOST_RESOLVER_QUEUE_TOO_LARGE = -119;</code> */
    HOST_RESOLVER_QUEUE_TOO_LARGE(-119),
    /** <code>SOCKS_CONNECTION_FAILED = -120;</code> */
    SOCKS_CONNECTION_FAILED(-120),
    /** <code>SOCKS_CONNECTION_HOST_UNREACHABLE = -121;</code> */
    SOCKS_CONNECTION_HOST_UNREACHABLE(-121),
    /** <code>ALPN_NEGOTIATION_FAILED = -122;</code> */
    ALPN_NEGOTIATION_FAILED(-122),
    /** <code>SSL_NO_RENEGOTIATION = -123;</code> */
    SSL_NO_RENEGOTIATION(-123),
    /** <code>WINSOCK_UNEXPECTED_WRITTEN_BYTES = -124;</code> */
    WINSOCK_UNEXPECTED_WRITTEN_BYTES(-124),
    /** <code>SSL_DECOMPRESSION_FAILURE_ALERT = -125;</code> */
    SSL_DECOMPRESSION_FAILURE_ALERT(-125),
    /** <code>SSL_BAD_RECORD_MAC_ALERT = -126;</code> */
    SSL_BAD_RECORD_MAC_ALERT(-126),
    /** <code>PROXY_AUTH_REQUESTED = -127;</code> */
    PROXY_AUTH_REQUESTED(-127),
    /** <code>PROXY_CONNECTION_FAILED = -130;</code> */
    PROXY_CONNECTION_FAILED(-130),
    /** <code>MANDATORY_PROXY_CONFIGURATION_FAILED = -131;</code> */
    MANDATORY_PROXY_CONFIGURATION_FAILED(-131),
    /** <code>PRECONNECT_MAX_SOCKET_LIMIT = -133;</code> */
    PRECONNECT_MAX_SOCKET_LIMIT(-133),
    /** <code>SSL_CLIENT_AUTH_PRIVATE_KEY_ACCESS_DENIED = -134;</code> */
    SSL_CLIENT_AUTH_PRIVATE_KEY_ACCESS_DENIED(-134),
    /** <code>SSL_CLIENT_AUTH_CERT_NO_PRIVATE_KEY = -135;</code> */
    SSL_CLIENT_AUTH_CERT_NO_PRIVATE_KEY(-135),
    /** <code>PROXY_CERTIFICATE_INVALID = -136;</code> */
    PROXY_CERTIFICATE_INVALID(-136),
    /** <code>NAME_RESOLUTION_FAILED = -137;</code> */
    NAME_RESOLUTION_FAILED(-137),
    /** <code>NETWORK_ACCESS_DENIED = -138;</code> */
    NETWORK_ACCESS_DENIED(-138),
    /** <code>TEMPORARILY_THROTTLED = -139;</code> */
    TEMPORARILY_THROTTLED(-139),
    /** <code>SSL_CLIENT_AUTH_SIGNATURE_FAILED = -141;</code> */
    SSL_CLIENT_AUTH_SIGNATURE_FAILED(-141),
    /** <code>MSG_TOO_BIG = -142;</code> */
    MSG_TOO_BIG(-142),
    /** <code>WS_PROTOCOL_ERROR = -145;</code> */
    WS_PROTOCOL_ERROR(-145),
    /** <code>ADDRESS_IN_USE = -147;</code> */
    ADDRESS_IN_USE(-147),
    /** <code>SSL_PINNED_KEY_NOT_IN_CERT_CHAIN = -150;</code> */
    SSL_PINNED_KEY_NOT_IN_CERT_CHAIN(-150),
    /** <code>CLIENT_AUTH_CERT_TYPE_UNSUPPORTED = -151;</code> */
    CLIENT_AUTH_CERT_TYPE_UNSUPPORTED(-151),
    /** <code>SSL_DECRYPT_ERROR_ALERT = -153;</code> */
    SSL_DECRYPT_ERROR_ALERT(-153),
    /** <code>WS_THROTTLE_QUEUE_TOO_LARGE = -154;</code> */
    WS_THROTTLE_QUEUE_TOO_LARGE(-154),
    /** <code>SSL_SERVER_CERT_CHANGED = -156;</code> */
    SSL_SERVER_CERT_CHANGED(-156),
    /** <code>SSL_UNRECOGNIZED_NAME_ALERT = -159;</code> */
    SSL_UNRECOGNIZED_NAME_ALERT(-159),
    /** <code>SOCKET_SET_RECEIVE_BUFFER_SIZE_ERROR = -160;</code> */
    SOCKET_SET_RECEIVE_BUFFER_SIZE_ERROR(-160),
    /** <code>SOCKET_SET_SEND_BUFFER_SIZE_ERROR = -161;</code> */
    SOCKET_SET_SEND_BUFFER_SIZE_ERROR(-161),
    /** <code>SOCKET_RECEIVE_BUFFER_SIZE_UNCHANGEABLE = -162;</code> */
    SOCKET_RECEIVE_BUFFER_SIZE_UNCHANGEABLE(-162),
    /** <code>SOCKET_SEND_BUFFER_SIZE_UNCHANGEABLE = -163;</code> */
    SOCKET_SEND_BUFFER_SIZE_UNCHANGEABLE(-163),
    /** <code>SSL_CLIENT_AUTH_CERT_BAD_FORMAT = -164;</code> */
    SSL_CLIENT_AUTH_CERT_BAD_FORMAT(-164),
    /** <code>ICANN_NAME_COLLISION = -166;</code> */
    ICANN_NAME_COLLISION(-166),
    /** <code>SSL_SERVER_CERT_BAD_FORMAT = -167;</code> */
    SSL_SERVER_CERT_BAD_FORMAT(-167),
    /** <code>CT_STH_PARSING_FAILED = -168;</code> */
    CT_STH_PARSING_FAILED(-168),
    /** <code>CT_STH_INCOMPLETE = -169;</code> */
    CT_STH_INCOMPLETE(-169),
    /** <code>UNABLE_TO_REUSE_CONNECTION_FOR_PROXY_AUTH = -170;</code> */
    UNABLE_TO_REUSE_CONNECTION_FOR_PROXY_AUTH(-170),
    /** <code>CT_CONSISTENCY_PROOF_PARSING_FAILED = -171;</code> */
    CT_CONSISTENCY_PROOF_PARSING_FAILED(-171),
    /** <code>SSL_OBSOLETE_CIPHER = -172;</code> */
    SSL_OBSOLETE_CIPHER(-172),
    /** <code>WS_UPGRADE = -173;</code> */
    WS_UPGRADE(-173),
    /** <code>READ_IF_READY_NOT_IMPLEMENTED = -174;</code> */
    READ_IF_READY_NOT_IMPLEMENTED(-174),
    /** <code>NO_BUFFER_SPACE = -176;</code> */
    NO_BUFFER_SPACE(-176),
    /** <code>SSL_CLIENT_AUTH_NO_COMMON_ALGORITHMS = -177;</code> */
    SSL_CLIENT_AUTH_NO_COMMON_ALGORITHMS(-177),
    /** <code>EARLY_DATA_REJECTED = -178;</code> */
    EARLY_DATA_REJECTED(-178),
    /** <code>WRONG_VERSION_ON_EARLY_DATA = -179;</code> */
    WRONG_VERSION_ON_EARLY_DATA(-179),
    /** <code>TLS13_DOWNGRADE_DETECTED = -180;</code> */
    TLS13_DOWNGRADE_DETECTED(-180),
    /** <code>SSL_KEY_USAGE_INCOMPATIBLE = -181;</code> */
    SSL_KEY_USAGE_INCOMPATIBLE(-181),
    /** <code>CERT_COMMON_NAME_INVALID = -200;</code> */
    CERT_COMMON_NAME_INVALID(-200),
    /** <code>CERT_DATE_INVALID = -201;</code> */
    CERT_DATE_INVALID(-201),
    /** <code>CERT_AUTHORITY_INVALID = -202;</code> */
    CERT_AUTHORITY_INVALID(-202),
    /** <code>CERT_CONTAINS_ERRORS = -203;</code> */
    CERT_CONTAINS_ERRORS(-203),
    /** <code>CERT_NO_REVOCATION_MECHANISM = -204;</code> */
    CERT_NO_REVOCATION_MECHANISM(-204),
    /** <code>CERT_UNABLE_TO_CHECK_REVOCATION = -205;</code> */
    CERT_UNABLE_TO_CHECK_REVOCATION(-205),
    /** <code>CERT_REVOKED = -206;</code> */
    CERT_REVOKED(-206),
    /** <code>CERT_INVALID = -207;</code> */
    CERT_INVALID(-207),
    /** <code>CERT_WEAK_SIGNATURE_ALGORITHM = -208;</code> */
    CERT_WEAK_SIGNATURE_ALGORITHM(-208),
    /** <code>CERT_NON_UNIQUE_NAME = -210;</code> */
    CERT_NON_UNIQUE_NAME(-210),
    /** <code>CERT_WEAK_KEY = -211;</code> */
    CERT_WEAK_KEY(-211),
    /** <code>CERT_NAME_CONSTRAINT_VIOLATION = -212;</code> */
    CERT_NAME_CONSTRAINT_VIOLATION(-212),
    /** <code>CERT_VALIDITY_TOO_LONG = -213;</code> */
    CERT_VALIDITY_TOO_LONG(-213),
    /** <code>CERT_TRANSPARENCY_REQUIRED = -214;</code> */
    CERT_TRANSPARENCY_REQUIRED(-214),
    /** <code>CERT_END = -217;</code> */
    CERT_END(-217),
    /** <code>INVALID_URL = -300;</code> */
    INVALID_URL(-300),
    /** <code>DISALLOWED_URL_SCHEME = -301;</code> */
    DISALLOWED_URL_SCHEME(-301),
    /** <code>UNKNOWN_URL_SCHEME = -302;</code> */
    UNKNOWN_URL_SCHEME(-302),
    /** <code>INVALID_REDIRECT = -303;</code> */
    INVALID_REDIRECT(-303),
    /** <code>TOO_MANY_REDIRECTS = -310;</code> */
    TOO_MANY_REDIRECTS(-310),
    /** <code>UNSAFE_REDIRECT = -311;</code> */
    UNSAFE_REDIRECT(-311),
    /** <code>UNSAFE_PORT = -312;</code> */
    UNSAFE_PORT(-312),
    /** <code>INVALID_RESPONSE = -320;</code> */
    INVALID_RESPONSE(-320),
    /** <code>INVALID_CHUNKED_ENCODING = -321;</code> */
    INVALID_CHUNKED_ENCODING(-321),
    /** <code>METHOD_NOT_SUPPORTED = -322;</code> */
    METHOD_NOT_SUPPORTED(-322),
    /** <code>UNEXPECTED_PROXY_AUTH = -323;</code> */
    UNEXPECTED_PROXY_AUTH(-323),
    /** <code>EMPTY_RESPONSE = -324;</code> */
    EMPTY_RESPONSE(-324),
    /** <code>RESPONSE_HEADERS_TOO_BIG = -325;</code> */
    RESPONSE_HEADERS_TOO_BIG(-325),
    /** <code>PAC_SCRIPT_FAILED = -327;</code> */
    PAC_SCRIPT_FAILED(-327),
    /** <code>REQUEST_RANGE_NOT_SATISFIABLE = -328;</code> */
    REQUEST_RANGE_NOT_SATISFIABLE(-328),
    /** <code>MALFORMED_IDENTITY = -329;</code> */
    MALFORMED_IDENTITY(-329),
    /**
     *
     * <pre>
     * Refers to gzip or other compression algorithm being used to compress the
     * content.
     * </pre>
     *
     * <code>CONTENT_DECODING_FAILED = -330;</code>
     */
    CONTENT_DECODING_FAILED(-330),
    /**
     *
     * <pre>
     * Receiving or sending requests are interrupted, but we might be able to
     * resume the transfer later.
     * </pre>
     *
     * <code>NETWORK_IO_SUSPENDED = -331;</code>
     */
    NETWORK_IO_SUSPENDED(-331),
    /** <code>NO_SUPPORTED_PROXIES = -336;</code> */
    NO_SUPPORTED_PROXIES(-336),
    /** <code>HTTP2_PROTOCOL_ERROR = -337;</code> */
    HTTP2_PROTOCOL_ERROR(-337),
    /** <code>INVALID_AUTH_CREDENTIALS = -338;</code> */
    INVALID_AUTH_CREDENTIALS(-338),
    /** <code>UNSUPPORTED_AUTH_SCHEME = -339;</code> */
    UNSUPPORTED_AUTH_SCHEME(-339),
    /** <code>ENCODING_DETECTION_FAILED = -340;</code> */
    ENCODING_DETECTION_FAILED(-340),
    /** <code>MISSING_AUTH_CREDENTIALS = -341;</code> */
    MISSING_AUTH_CREDENTIALS(-341),
    /** <code>UNEXPECTED_SECURITY_LIBRARY_STATUS = -342;</code> */
    UNEXPECTED_SECURITY_LIBRARY_STATUS(-342),
    /** <code>MISCONFIGURED_AUTH_ENVIRONMENT = -343;</code> */
    MISCONFIGURED_AUTH_ENVIRONMENT(-343),
    /** <code>UNDOCUMENTED_SECURITY_LIBRARY_STATUS = -344;</code> */
    UNDOCUMENTED_SECURITY_LIBRARY_STATUS(-344),
    /** <code>RESPONSE_BODY_TOO_BIG_TO_DRAIN = -345;</code> */
    RESPONSE_BODY_TOO_BIG_TO_DRAIN(-345),
    /** <code>RESPONSE_HEADERS_MULTIPLE_CONTENT_LENGTH = -346;</code> */
    RESPONSE_HEADERS_MULTIPLE_CONTENT_LENGTH(-346),
    /** <code>INCOMPLETE_HTTP2_HEADERS = -347;</code> */
    INCOMPLETE_HTTP2_HEADERS(-347),
    /** <code>PAC_NOT_IN_DHCP = -348;</code> */
    PAC_NOT_IN_DHCP(-348),
    /** <code>RESPONSE_HEADERS_MULTIPLE_CONTENT_DISPOSITION = -349;</code> */
    RESPONSE_HEADERS_MULTIPLE_CONTENT_DISPOSITION(-349),
    /** <code>RESPONSE_HEADERS_MULTIPLE_LOCATION = -350;</code> */
    RESPONSE_HEADERS_MULTIPLE_LOCATION(-350),
    /**
     *
     * <pre>
     * HTTP/2 specific errors.
     * HTTP2_SERVER_REFUSED_STREAM--The server declined the stream before
     * processing it.
     * </pre>
     *
     * <code>HTTP2_SERVER_REFUSED_STREAM = -351;</code>
     */
    HTTP2_SERVER_REFUSED_STREAM(-351),
    /** <code>HTTP2_PING_FAILED = -352;</code> */
    HTTP2_PING_FAILED(-352),
    /** <code>CONTENT_LENGTH_MISMATCH = -354;</code> */
    CONTENT_LENGTH_MISMATCH(-354),
    /** <code>INCOMPLETE_CHUNKED_ENCODING = -355;</code> */
    INCOMPLETE_CHUNKED_ENCODING(-355),
    /** <code>QUIC_PROTOCOL_ERROR = -356;</code> */
    QUIC_PROTOCOL_ERROR(-356),
    /** <code>RESPONSE_HEADERS_TRUNCATED = -357;</code> */
    RESPONSE_HEADERS_TRUNCATED(-357),
    /** <code>QUIC_HANDSHAKE_FAILED = -358;</code> */
    QUIC_HANDSHAKE_FAILED(-358),
    /**
     *
     * <pre>
     * HTTP/2 Errors.
     * HTTP2_INADEQUATE_TRANSPORT_SECURITY--Some TLS 1.2 cipher suites are banned
     * by HTTP/2.
     * </pre>
     *
     * <code>HTTP2_INADEQUATE_TRANSPORT_SECURITY = -360;</code>
     */
    HTTP2_INADEQUATE_TRANSPORT_SECURITY(-360),
    /** <code>HTTP2_FLOW_CONTROL_ERROR = -361;</code> */
    HTTP2_FLOW_CONTROL_ERROR(-361),
    /** <code>HTTP2_FRAME_SIZE_ERROR = -362;</code> */
    HTTP2_FRAME_SIZE_ERROR(-362),
    /** <code>HTTP2_COMPRESSION_ERROR = -363;</code> */
    HTTP2_COMPRESSION_ERROR(-363),
    /** <code>PROXY_AUTH_REQUESTED_WITH_NO_CONNECTION = -364;</code> */
    PROXY_AUTH_REQUESTED_WITH_NO_CONNECTION(-364),
    /** <code>HTTP_1_1_REQUIRED = -365;</code> */
    HTTP_1_1_REQUIRED(-365),
    /** <code>PROXY_HTTP_1_1_REQUIRED = -366;</code> */
    PROXY_HTTP_1_1_REQUIRED(-366),
    /** <code>PAC_SCRIPT_TERMINATED = -367;</code> */
    PAC_SCRIPT_TERMINATED(-367),
    /** <code>INVALID_HTTP_RESPONSE = -370;</code> */
    INVALID_HTTP_RESPONSE(-370),
    /** <code>CONTENT_DECODING_INIT_FAILED = -371;</code> */
    CONTENT_DECODING_INIT_FAILED(-371),
    /** <code>HTTP2_RST_STREAM_NO_ERROR_RECEIVED = -372;</code> */
    HTTP2_RST_STREAM_NO_ERROR_RECEIVED(-372),
    /**
     *
     * <pre>
     * TOO_MANY_RETRIES is returned when a request is being retried too many times.
     * The request is failed when this happens.
     * </pre>
     *
     * <code>TOO_MANY_RETRIES = -375;</code>
     */
    TOO_MANY_RETRIES(-375),
    /**
     *
     * <pre>
     * Returned when attempting and failing to send a request using an existing
     * Http2Stream. This is non-fatal, and a request will be retried on a new
     * stream.
     * </pre>
     *
     * <code>HTTP2_STREAM_CLOSED = -376;</code>
     */
    HTTP2_STREAM_CLOSED(-376),
    /** <code>HTTP_RESPONSE_CODE_FAILURE = -379;</code> */
    HTTP_RESPONSE_CODE_FAILURE(-379),
    /** <code>QUIC_CERT_ROOT_NOT_KNOWN = -380;</code> */
    QUIC_CERT_ROOT_NOT_KNOWN(-380),
    /** <code>CACHE_MISS = -400;</code> */
    CACHE_MISS(-400),
    /** <code>CACHE_READ_FAILURE = -401;</code> */
    CACHE_READ_FAILURE(-401),
    /** <code>CACHE_WRITE_FAILURE = -402;</code> */
    CACHE_WRITE_FAILURE(-402),
    /** <code>CACHE_OPERATION_NOT_SUPPORTED = -403;</code> */
    CACHE_OPERATION_NOT_SUPPORTED(-403),
    /** <code>CACHE_OPEN_FAILURE = -404;</code> */
    CACHE_OPEN_FAILURE(-404),
    /** <code>CACHE_CREATE_FAILURE = -405;</code> */
    CACHE_CREATE_FAILURE(-405),
    /** <code>CACHE_RACE = -406;</code> */
    CACHE_RACE(-406),
    /** <code>CACHE_CHECKSUM_READ_FAILURE = -407;</code> */
    CACHE_CHECKSUM_READ_FAILURE(-407),
    /** <code>CACHE_CHECKSUM_MISMATCH = -408;</code> */
    CACHE_CHECKSUM_MISMATCH(-408),
    /** <code>CACHE_LOCK_TIMEOUT = -409;</code> */
    CACHE_LOCK_TIMEOUT(-409),
    /** <code>CACHE_AUTH_FAILURE_AFTER_READ = -410;</code> */
    CACHE_AUTH_FAILURE_AFTER_READ(-410),
    /** <code>CACHE_ENTRY_NOT_SUITABLE = -411;</code> */
    CACHE_ENTRY_NOT_SUITABLE(-411),
    /** <code>CACHE_DOOM_FAILURE = -412;</code> */
    CACHE_DOOM_FAILURE(-412),
    /** <code>CACHE_OPEN_OR_CREATE_FAILURE = -413;</code> */
    CACHE_OPEN_OR_CREATE_FAILURE(-413),
    /** <code>INSECURE_RESPONSE = -501;</code> */
    INSECURE_RESPONSE(-501),
    /** <code>NO_PRIVATE_KEY_FOR_CERT = -502;</code> */
    NO_PRIVATE_KEY_FOR_CERT(-502),
    /** <code>ADD_USER_CERT_FAILED = -503;</code> */
    ADD_USER_CERT_FAILED(-503),
    /** <code>INVALID_SIGNED_EXCHANGE = -504;</code> */
    INVALID_SIGNED_EXCHANGE(-504),
    /** <code>INVALID_WEB_BUNDLE = -505;</code> */
    INVALID_WEB_BUNDLE(-505),
    /** <code>TRUST_TOKEN_OPERATION_FAILED = -506;</code> */
    TRUST_TOKEN_OPERATION_FAILED(-506),
    /** <code>TRUST_TOKEN_OPERATION_CACHE_HIT = -507;</code> */
    TRUST_TOKEN_OPERATION_CACHE_HIT(-507),
    /** <code>PKCS12_IMPORT_BAD_PASSWORD = -701;</code> */
    PKCS12_IMPORT_BAD_PASSWORD(-701),
    /** <code>PKCS12_IMPORT_FAILED = -702;</code> */
    PKCS12_IMPORT_FAILED(-702),
    /** <code>IMPORT_CA_CERT_NOT_CA = -703;</code> */
    IMPORT_CA_CERT_NOT_CA(-703),
    /** <code>IMPORT_CERT_ALREADY_EXISTS = -704;</code> */
    IMPORT_CERT_ALREADY_EXISTS(-704),
    /** <code>IMPORT_CA_CERT_FAILED = -705;</code> */
    IMPORT_CA_CERT_FAILED(-705),
    /** <code>IMPORT_SERVER_CERT_FAILED = -706;</code> */
    IMPORT_SERVER_CERT_FAILED(-706),
    /** <code>PKCS12_IMPORT_INVALID_MAC = -707;</code> */
    PKCS12_IMPORT_INVALID_MAC(-707),
    /** <code>PKCS12_IMPORT_INVALID_FILE = -708;</code> */
    PKCS12_IMPORT_INVALID_FILE(-708),
    /** <code>PKCS12_IMPORT_UNSUPPORTED = -709;</code> */
    PKCS12_IMPORT_UNSUPPORTED(-709),
    /** <code>KEY_GENERATION_FAILED = -710;</code> */
    KEY_GENERATION_FAILED(-710),
    /** <code>PRIVATE_KEY_EXPORT_FAILED = -712;</code> */
    PRIVATE_KEY_EXPORT_FAILED(-712),
    /** <code>SELF_SIGNED_CERT_GENERATION_FAILED = -713;</code> */
    SELF_SIGNED_CERT_GENERATION_FAILED(-713),
    /** <code>CERT_DATABASE_CHANGED = -714;</code> */
    CERT_DATABASE_CHANGED(-714),
    /** <code>DNS_MALFORMED_RESPONSE = -800;</code> */
    DNS_MALFORMED_RESPONSE(-800),
    /**
     *
     * <pre>
     * DNS server requires TCP
     * </pre>
     *
     * <code>DNS_SERVER_REQUIRES_TCP = -801;</code>
     */
    DNS_SERVER_REQUIRES_TCP(-801),
    /**
     *
     * <pre>
     * DNS server failed. This error is returned for all of the following
     * error conditions:
     * 1 - Format error - The name server was unable to interpret the query.
     * 2 - Server failure - The name server was unable to process this query
     * due to a problem with the name server.
     * 4 - Not Implemented - The name server does not support the requested
     * kind of query.
     * 5 - Refused - The name server refuses to perform the specified
     * operation for policy reasons.
     * </pre>
     *
     * <code>DNS_SERVER_FAILED = -802;</code>
     */
    DNS_SERVER_FAILED(-802),
    /** <code>DNS_TIMED_OUT = -803;</code> */
    DNS_TIMED_OUT(-803),
    /**
     *
     * <pre>
     * The entry was not found in cache, for cache-only lookups.
     * </pre>
     *
     * <code>DNS_CACHE_MISS = -804;</code>
     */
    DNS_CACHE_MISS(-804),
    /** <code>DNS_SEARCH_EMPTY = -805;</code> */
    DNS_SEARCH_EMPTY(-805),
    /** <code>DNS_SORT_ERROR = -806;</code> */
    DNS_SORT_ERROR(-806),
    /**
     * UNRECOGNIZED carries -1, the same number as IO_PENDING, but forNumber(-1) returns
     * IO_PENDING, never this constant. Within this enum it is returned only by
     * valueOf(EnumValueDescriptor) for a descriptor index of -1, and getNumber and
     * getValueDescriptor both throw for it. It is declared last, so its ordinal is 205, and
     * toPublic has no case for that ordinal.
     */
    UNRECOGNIZED(-1),
    /**
     * The semicolon closes the constant list. The static block, fields and methods below can only
     * follow it inside an enum body.
     */
    ;

    static {
        // Runs once during class initialization, after every constant above has been constructed.
        // It hands the protobuf version numbers 4, 33, 2 and the enum name to the protobuf
        // runtime, which throws if it judges itself incompatible with them. An exception here
        // aborts class initialization, and every later use of the class then fails with
        // NoClassDefFoundError.
        RuntimeVersion.validateProtobufGencodeVersion(
                RuntimeVersion.RuntimeDomain.PUBLIC,
                4, 33, 2, "", "NetError");
    }

    /**
     * <pre>
     * Unspecified error
     * </pre>
     *
     * <code>NET_ERROR_UNSPECIFIED = 0;</code>
     */
    public static final int NET_ERROR_UNSPECIFIED_VALUE = 0;
    /** <code>NET_ERROR_UNKNOWN = 2;</code> */
    public static final int NET_ERROR_UNKNOWN_VALUE = 2;
    /** <code>OK = 1;</code> */
    public static final int OK_VALUE = 1;
    /** <code>IO_PENDING = -1;</code> */
    public static final int IO_PENDING_VALUE = -1;
    /** <code>FAILED = -2;</code> */
    public static final int FAILED_VALUE = -2;
    /** <code>ABORTED = -3;</code> */
    public static final int ABORTED_VALUE = -3;
    /** <code>INVALID_ARGUMENT = -4;</code> */
    public static final int INVALID_ARGUMENT_VALUE = -4;
    /** <code>INVALID_HANDLE = -5;</code> */
    public static final int INVALID_HANDLE_VALUE = -5;
    /** <code>FILE_NOT_FOUND = -6;</code> */
    public static final int FILE_NOT_FOUND_VALUE = -6;
    /** <code>TIMED_OUT = -7;</code> */
    public static final int TIMED_OUT_VALUE = -7;
    /** <code>FILE_TOO_BIG = -8;</code> */
    public static final int FILE_TOO_BIG_VALUE = -8;
    /** <code>UNEXPECTED = -9;</code> */
    public static final int UNEXPECTED_VALUE = -9;
    /** <code>ACCESS_DENIED = -10;</code> */
    public static final int ACCESS_DENIED_VALUE = -10;
    /** <code>NOT_IMPLEMENTED = -11;</code> */
    public static final int NOT_IMPLEMENTED_VALUE = -11;
    /** <code>INSUFFICIENT_RESOURCES = -12;</code> */
    public static final int INSUFFICIENT_RESOURCES_VALUE = -12;
    /** <code>OUT_OF_MEMORY = -13;</code> */
    public static final int OUT_OF_MEMORY_VALUE = -13;
    /** <code>UPLOAD_FILE_CHANGED = -14;</code> */
    public static final int UPLOAD_FILE_CHANGED_VALUE = -14;
    /** <code>SOCKET_NOT_CONNECTED = -15;</code> */
    public static final int SOCKET_NOT_CONNECTED_VALUE = -15;
    /** <code>FILE_EXISTS = -16;</code> */
    public static final int FILE_EXISTS_VALUE = -16;
    /** <code>FILE_PATH_TOO_LONG = -17;</code> */
    public static final int FILE_PATH_TOO_LONG_VALUE = -17;
    /** <code>FILE_NO_SPACE = -18;</code> */
    public static final int FILE_NO_SPACE_VALUE = -18;
    /** <code>FILE_VIRUS_INFECTED = -19;</code> */
    public static final int FILE_VIRUS_INFECTED_VALUE = -19;
    /** <code>BLOCKED_BY_CLIENT = -20;</code> */
    public static final int BLOCKED_BY_CLIENT_VALUE = -20;
    /** <code>NETWORK_CHANGED = -21;</code> */
    public static final int NETWORK_CHANGED_VALUE = -21;
    /** <code>BLOCKED_BY_ADMINISTRATOR = -22;</code> */
    public static final int BLOCKED_BY_ADMINISTRATOR_VALUE = -22;
    /** <code>SOCKET_IS_CONNECTED = -23;</code> */
    public static final int SOCKET_IS_CONNECTED_VALUE = -23;
    /** <code>UPLOAD_STREAM_REWIND_NOT_SUPPORTED = -25;</code> */
    public static final int UPLOAD_STREAM_REWIND_NOT_SUPPORTED_VALUE = -25;
    /** <code>CONTEXT_SHUT_DOWN = -26;</code> */
    public static final int CONTEXT_SHUT_DOWN_VALUE = -26;
    /** <code>BLOCKED_BY_RESPONSE = -27;</code> */
    public static final int BLOCKED_BY_RESPONSE_VALUE = -27;
    /** <code>CONNECTION_CLOSED = -100;</code> */
    public static final int CONNECTION_CLOSED_VALUE = -100;
    /** <code>CONNECTION_RESET = -101;</code> */
    public static final int CONNECTION_RESET_VALUE = -101;
    /** <code>CONNECTION_REFUSED = -102;</code> */
    public static final int CONNECTION_REFUSED_VALUE = -102;
    /** <code>CONNECTION_ABORTED = -103;</code> */
    public static final int CONNECTION_ABORTED_VALUE = -103;
    /** <code>CONNECTION_FAILED = -104;</code> */
    public static final int CONNECTION_FAILED_VALUE = -104;
    /** <code>NAME_NOT_RESOLVED = -105;</code> */
    public static final int NAME_NOT_RESOLVED_VALUE = -105;
    /** <code>INTERNET_DISCONNECTED = -106;</code> */
    public static final int INTERNET_DISCONNECTED_VALUE = -106;
    /** <code>SSL_PROTOCOL_ERROR = -107;</code> */
    public static final int SSL_PROTOCOL_ERROR_VALUE = -107;
    /** <code>ADDRESS_INVALID = -108;</code> */
    public static final int ADDRESS_INVALID_VALUE = -108;
    /** <code>ADDRESS_UNREACHABLE = -109;</code> */
    public static final int ADDRESS_UNREACHABLE_VALUE = -109;
    /** <code>SSL_CLIENT_AUTH_CERT_NEEDED = -110;</code> */
    public static final int SSL_CLIENT_AUTH_CERT_NEEDED_VALUE = -110;
    /** <code>TUNNEL_CONNECTION_FAILED = -111;</code> */
    public static final int TUNNEL_CONNECTION_FAILED_VALUE = -111;
    /** <code>SSL_VERSION_OR_CIPHER_MISMATCH = -113;</code> */
    public static final int SSL_VERSION_OR_CIPHER_MISMATCH_VALUE = -113;
    /** <code>SSL_RENEGOTIATION_REQUESTED = -114;</code> */
    public static final int SSL_RENEGOTIATION_REQUESTED_VALUE = -114;
    /** <code>PROXY_AUTH_UNSUPPORTED = -115;</code> */
    public static final int PROXY_AUTH_UNSUPPORTED_VALUE = -115;
    /** <code>BAD_SSL_CLIENT_AUTH_CERT = -117;</code> */
    public static final int BAD_SSL_CLIENT_AUTH_CERT_VALUE = -117;
    /** <code>CONNECTION_TIMED_OUT = -118;</code> */
    public static final int CONNECTION_TIMED_OUT_VALUE = -118;
    /** <code>HOST_RESOLVER_QUEUE_TOO_LARGE = -119;</code> */
    public static final int HOST_RESOLVER_QUEUE_TOO_LARGE_VALUE = -119;
    /** <code>SOCKS_CONNECTION_FAILED = -120;</code> */
    public static final int SOCKS_CONNECTION_FAILED_VALUE = -120;
    /** <code>SOCKS_CONNECTION_HOST_UNREACHABLE = -121;</code> */
    public static final int SOCKS_CONNECTION_HOST_UNREACHABLE_VALUE = -121;
    /** <code>ALPN_NEGOTIATION_FAILED = -122;</code> */
    public static final int ALPN_NEGOTIATION_FAILED_VALUE = -122;
    /** <code>SSL_NO_RENEGOTIATION = -123;</code> */
    public static final int SSL_NO_RENEGOTIATION_VALUE = -123;
    /** <code>WINSOCK_UNEXPECTED_WRITTEN_BYTES = -124;</code> */
    public static final int WINSOCK_UNEXPECTED_WRITTEN_BYTES_VALUE = -124;
    /** <code>SSL_DECOMPRESSION_FAILURE_ALERT = -125;</code> */
    public static final int SSL_DECOMPRESSION_FAILURE_ALERT_VALUE = -125;
    /** <code>SSL_BAD_RECORD_MAC_ALERT = -126;</code> */
    public static final int SSL_BAD_RECORD_MAC_ALERT_VALUE = -126;
    /** <code>PROXY_AUTH_REQUESTED = -127;</code> */
    public static final int PROXY_AUTH_REQUESTED_VALUE = -127;
    /** <code>PROXY_CONNECTION_FAILED = -130;</code> */
    public static final int PROXY_CONNECTION_FAILED_VALUE = -130;
    /** <code>MANDATORY_PROXY_CONFIGURATION_FAILED = -131;</code> */
    public static final int MANDATORY_PROXY_CONFIGURATION_FAILED_VALUE = -131;
    /** <code>PRECONNECT_MAX_SOCKET_LIMIT = -133;</code> */
    public static final int PRECONNECT_MAX_SOCKET_LIMIT_VALUE = -133;
    /** <code>SSL_CLIENT_AUTH_PRIVATE_KEY_ACCESS_DENIED = -134;</code> */
    public static final int SSL_CLIENT_AUTH_PRIVATE_KEY_ACCESS_DENIED_VALUE = -134;
    /** <code>SSL_CLIENT_AUTH_CERT_NO_PRIVATE_KEY = -135;</code> */
    public static final int SSL_CLIENT_AUTH_CERT_NO_PRIVATE_KEY_VALUE = -135;
    /** <code>PROXY_CERTIFICATE_INVALID = -136;</code> */
    public static final int PROXY_CERTIFICATE_INVALID_VALUE = -136;
    /** <code>NAME_RESOLUTION_FAILED = -137;</code> */
    public static final int NAME_RESOLUTION_FAILED_VALUE = -137;
    /** <code>NETWORK_ACCESS_DENIED = -138;</code> */
    public static final int NETWORK_ACCESS_DENIED_VALUE = -138;
    /** <code>TEMPORARILY_THROTTLED = -139;</code> */
    public static final int TEMPORARILY_THROTTLED_VALUE = -139;
    /** <code>SSL_CLIENT_AUTH_SIGNATURE_FAILED = -141;</code> */
    public static final int SSL_CLIENT_AUTH_SIGNATURE_FAILED_VALUE = -141;
    /** <code>MSG_TOO_BIG = -142;</code> */
    public static final int MSG_TOO_BIG_VALUE = -142;
    /** <code>WS_PROTOCOL_ERROR = -145;</code> */
    public static final int WS_PROTOCOL_ERROR_VALUE = -145;
    /** <code>ADDRESS_IN_USE = -147;</code> */
    public static final int ADDRESS_IN_USE_VALUE = -147;
    /** <code>SSL_PINNED_KEY_NOT_IN_CERT_CHAIN = -150;</code> */
    public static final int SSL_PINNED_KEY_NOT_IN_CERT_CHAIN_VALUE = -150;
    /** <code>CLIENT_AUTH_CERT_TYPE_UNSUPPORTED = -151;</code> */
    public static final int CLIENT_AUTH_CERT_TYPE_UNSUPPORTED_VALUE = -151;
    /** <code>SSL_DECRYPT_ERROR_ALERT = -153;</code> */
    public static final int SSL_DECRYPT_ERROR_ALERT_VALUE = -153;
    /** <code>WS_THROTTLE_QUEUE_TOO_LARGE = -154;</code> */
    public static final int WS_THROTTLE_QUEUE_TOO_LARGE_VALUE = -154;
    /** <code>SSL_SERVER_CERT_CHANGED = -156;</code> */
    public static final int SSL_SERVER_CERT_CHANGED_VALUE = -156;
    /** <code>SSL_UNRECOGNIZED_NAME_ALERT = -159;</code> */
    public static final int SSL_UNRECOGNIZED_NAME_ALERT_VALUE = -159;
    /** <code>SOCKET_SET_RECEIVE_BUFFER_SIZE_ERROR = -160;</code> */
    public static final int SOCKET_SET_RECEIVE_BUFFER_SIZE_ERROR_VALUE = -160;
    /** <code>SOCKET_SET_SEND_BUFFER_SIZE_ERROR = -161;</code> */
    public static final int SOCKET_SET_SEND_BUFFER_SIZE_ERROR_VALUE = -161;
    /** <code>SOCKET_RECEIVE_BUFFER_SIZE_UNCHANGEABLE = -162;</code> */
    public static final int SOCKET_RECEIVE_BUFFER_SIZE_UNCHANGEABLE_VALUE = -162;
    /** <code>SOCKET_SEND_BUFFER_SIZE_UNCHANGEABLE = -163;</code> */
    public static final int SOCKET_SEND_BUFFER_SIZE_UNCHANGEABLE_VALUE = -163;
    /** <code>SSL_CLIENT_AUTH_CERT_BAD_FORMAT = -164;</code> */
    public static final int SSL_CLIENT_AUTH_CERT_BAD_FORMAT_VALUE = -164;
    /** <code>ICANN_NAME_COLLISION = -166;</code> */
    public static final int ICANN_NAME_COLLISION_VALUE = -166;
    /** <code>SSL_SERVER_CERT_BAD_FORMAT = -167;</code> */
    public static final int SSL_SERVER_CERT_BAD_FORMAT_VALUE = -167;
    /** <code>CT_STH_PARSING_FAILED = -168;</code> */
    public static final int CT_STH_PARSING_FAILED_VALUE = -168;
    /** <code>CT_STH_INCOMPLETE = -169;</code> */
    public static final int CT_STH_INCOMPLETE_VALUE = -169;
    /** <code>UNABLE_TO_REUSE_CONNECTION_FOR_PROXY_AUTH = -170;</code> */
    public static final int UNABLE_TO_REUSE_CONNECTION_FOR_PROXY_AUTH_VALUE = -170;
    /** <code>CT_CONSISTENCY_PROOF_PARSING_FAILED = -171;</code> */
    public static final int CT_CONSISTENCY_PROOF_PARSING_FAILED_VALUE = -171;
    /** <code>SSL_OBSOLETE_CIPHER = -172;</code> */
    public static final int SSL_OBSOLETE_CIPHER_VALUE = -172;
    /** <code>WS_UPGRADE = -173;</code> */
    public static final int WS_UPGRADE_VALUE = -173;
    /** <code>READ_IF_READY_NOT_IMPLEMENTED = -174;</code> */
    public static final int READ_IF_READY_NOT_IMPLEMENTED_VALUE = -174;
    /** <code>NO_BUFFER_SPACE = -176;</code> */
    public static final int NO_BUFFER_SPACE_VALUE = -176;
    /** <code>SSL_CLIENT_AUTH_NO_COMMON_ALGORITHMS = -177;</code> */
    public static final int SSL_CLIENT_AUTH_NO_COMMON_ALGORITHMS_VALUE = -177;
    /** <code>EARLY_DATA_REJECTED = -178;</code> */
    public static final int EARLY_DATA_REJECTED_VALUE = -178;
    /** <code>WRONG_VERSION_ON_EARLY_DATA = -179;</code> */
    public static final int WRONG_VERSION_ON_EARLY_DATA_VALUE = -179;
    /** <code>TLS13_DOWNGRADE_DETECTED = -180;</code> */
    public static final int TLS13_DOWNGRADE_DETECTED_VALUE = -180;
    /** <code>SSL_KEY_USAGE_INCOMPATIBLE = -181;</code> */
    public static final int SSL_KEY_USAGE_INCOMPATIBLE_VALUE = -181;
    /** <code>CERT_COMMON_NAME_INVALID = -200;</code> */
    public static final int CERT_COMMON_NAME_INVALID_VALUE = -200;
    /** <code>CERT_DATE_INVALID = -201;</code> */
    public static final int CERT_DATE_INVALID_VALUE = -201;
    /** <code>CERT_AUTHORITY_INVALID = -202;</code> */
    public static final int CERT_AUTHORITY_INVALID_VALUE = -202;
    /** <code>CERT_CONTAINS_ERRORS = -203;</code> */
    public static final int CERT_CONTAINS_ERRORS_VALUE = -203;
    /** <code>CERT_NO_REVOCATION_MECHANISM = -204;</code> */
    public static final int CERT_NO_REVOCATION_MECHANISM_VALUE = -204;
    /** <code>CERT_UNABLE_TO_CHECK_REVOCATION = -205;</code> */
    public static final int CERT_UNABLE_TO_CHECK_REVOCATION_VALUE = -205;
    /** <code>CERT_REVOKED = -206;</code> */
    public static final int CERT_REVOKED_VALUE = -206;
    /** <code>CERT_INVALID = -207;</code> */
    public static final int CERT_INVALID_VALUE = -207;
    /** <code>CERT_WEAK_SIGNATURE_ALGORITHM = -208;</code> */
    public static final int CERT_WEAK_SIGNATURE_ALGORITHM_VALUE = -208;
    /** <code>CERT_NON_UNIQUE_NAME = -210;</code> */
    public static final int CERT_NON_UNIQUE_NAME_VALUE = -210;
    /** <code>CERT_WEAK_KEY = -211;</code> */
    public static final int CERT_WEAK_KEY_VALUE = -211;
    /** <code>CERT_NAME_CONSTRAINT_VIOLATION = -212;</code> */
    public static final int CERT_NAME_CONSTRAINT_VIOLATION_VALUE = -212;
    /** <code>CERT_VALIDITY_TOO_LONG = -213;</code> */
    public static final int CERT_VALIDITY_TOO_LONG_VALUE = -213;
    /** <code>CERT_TRANSPARENCY_REQUIRED = -214;</code> */
    public static final int CERT_TRANSPARENCY_REQUIRED_VALUE = -214;
    /** <code>CERT_END = -217;</code> */
    public static final int CERT_END_VALUE = -217;
    /** <code>INVALID_URL = -300;</code> */
    public static final int INVALID_URL_VALUE = -300;
    /** <code>DISALLOWED_URL_SCHEME = -301;</code> */
    public static final int DISALLOWED_URL_SCHEME_VALUE = -301;
    /** <code>UNKNOWN_URL_SCHEME = -302;</code> */
    public static final int UNKNOWN_URL_SCHEME_VALUE = -302;
    /** <code>INVALID_REDIRECT = -303;</code> */
    public static final int INVALID_REDIRECT_VALUE = -303;
    /** <code>TOO_MANY_REDIRECTS = -310;</code> */
    public static final int TOO_MANY_REDIRECTS_VALUE = -310;
    /** <code>UNSAFE_REDIRECT = -311;</code> */
    public static final int UNSAFE_REDIRECT_VALUE = -311;
    /** <code>UNSAFE_PORT = -312;</code> */
    public static final int UNSAFE_PORT_VALUE = -312;
    /** <code>INVALID_RESPONSE = -320;</code> */
    public static final int INVALID_RESPONSE_VALUE = -320;
    /** <code>INVALID_CHUNKED_ENCODING = -321;</code> */
    public static final int INVALID_CHUNKED_ENCODING_VALUE = -321;
    /** <code>METHOD_NOT_SUPPORTED = -322;</code> */
    public static final int METHOD_NOT_SUPPORTED_VALUE = -322;
    /** <code>UNEXPECTED_PROXY_AUTH = -323;</code> */
    public static final int UNEXPECTED_PROXY_AUTH_VALUE = -323;
    /** <code>EMPTY_RESPONSE = -324;</code> */
    public static final int EMPTY_RESPONSE_VALUE = -324;
    /** <code>RESPONSE_HEADERS_TOO_BIG = -325;</code> */
    public static final int RESPONSE_HEADERS_TOO_BIG_VALUE = -325;
    /** <code>PAC_SCRIPT_FAILED = -327;</code> */
    public static final int PAC_SCRIPT_FAILED_VALUE = -327;
    /** <code>REQUEST_RANGE_NOT_SATISFIABLE = -328;</code> */
    public static final int REQUEST_RANGE_NOT_SATISFIABLE_VALUE = -328;
    /** <code>MALFORMED_IDENTITY = -329;</code> */
    public static final int MALFORMED_IDENTITY_VALUE = -329;
    /**
     *
     * <pre>
     * Refers to gzip or other compression algorithm being used to compress the
     * content.
     * </pre>
     *
     * <code>CONTENT_DECODING_FAILED = -330;</code>
     */
    public static final int CONTENT_DECODING_FAILED_VALUE = -330;
    /**
     *
     * <pre>
     * Receiving or sending requests are interrupted, but we might be able to
     * resume the transfer later.
     * </pre>
     *
     * <code>NETWORK_IO_SUSPENDED = -331;</code>
     */
    public static final int NETWORK_IO_SUSPENDED_VALUE = -331;
    /** <code>NO_SUPPORTED_PROXIES = -336;</code> */
    public static final int NO_SUPPORTED_PROXIES_VALUE = -336;
    /** <code>HTTP2_PROTOCOL_ERROR = -337;</code> */
    public static final int HTTP2_PROTOCOL_ERROR_VALUE = -337;
    /** <code>INVALID_AUTH_CREDENTIALS = -338;</code> */
    public static final int INVALID_AUTH_CREDENTIALS_VALUE = -338;
    /** <code>UNSUPPORTED_AUTH_SCHEME = -339;</code> */
    public static final int UNSUPPORTED_AUTH_SCHEME_VALUE = -339;
    /** <code>ENCODING_DETECTION_FAILED = -340;</code> */
    public static final int ENCODING_DETECTION_FAILED_VALUE = -340;
    /** <code>MISSING_AUTH_CREDENTIALS = -341;</code> */
    public static final int MISSING_AUTH_CREDENTIALS_VALUE = -341;
    /** <code>UNEXPECTED_SECURITY_LIBRARY_STATUS = -342;</code> */
    public static final int UNEXPECTED_SECURITY_LIBRARY_STATUS_VALUE = -342;
    /** <code>MISCONFIGURED_AUTH_ENVIRONMENT = -343;</code> */
    public static final int MISCONFIGURED_AUTH_ENVIRONMENT_VALUE = -343;
    /** <code>UNDOCUMENTED_SECURITY_LIBRARY_STATUS = -344;</code> */
    public static final int UNDOCUMENTED_SECURITY_LIBRARY_STATUS_VALUE = -344;
    /** <code>RESPONSE_BODY_TOO_BIG_TO_DRAIN = -345;</code> */
    public static final int RESPONSE_BODY_TOO_BIG_TO_DRAIN_VALUE = -345;
    /** <code>RESPONSE_HEADERS_MULTIPLE_CONTENT_LENGTH = -346;</code> */
    public static final int RESPONSE_HEADERS_MULTIPLE_CONTENT_LENGTH_VALUE = -346;
    /** <code>INCOMPLETE_HTTP2_HEADERS = -347;</code> */
    public static final int INCOMPLETE_HTTP2_HEADERS_VALUE = -347;
    /** <code>PAC_NOT_IN_DHCP = -348;</code> */
    public static final int PAC_NOT_IN_DHCP_VALUE = -348;
    /** <code>RESPONSE_HEADERS_MULTIPLE_CONTENT_DISPOSITION = -349;</code> */
    public static final int RESPONSE_HEADERS_MULTIPLE_CONTENT_DISPOSITION_VALUE = -349;
    /** <code>RESPONSE_HEADERS_MULTIPLE_LOCATION = -350;</code> */
    public static final int RESPONSE_HEADERS_MULTIPLE_LOCATION_VALUE = -350;
    /**
     *
     * <pre>
     * HTTP/2 specific errors.
     * HTTP2_SERVER_REFUSED_STREAM--The server declined the stream before
     * processing it.
     * </pre>
     *
     * <code>HTTP2_SERVER_REFUSED_STREAM = -351;</code>
     */
    public static final int HTTP2_SERVER_REFUSED_STREAM_VALUE = -351;
    /** <code>HTTP2_PING_FAILED = -352;</code> */
    public static final int HTTP2_PING_FAILED_VALUE = -352;
    /** <code>CONTENT_LENGTH_MISMATCH = -354;</code> */
    public static final int CONTENT_LENGTH_MISMATCH_VALUE = -354;
    /** <code>INCOMPLETE_CHUNKED_ENCODING = -355;</code> */
    public static final int INCOMPLETE_CHUNKED_ENCODING_VALUE = -355;
    /** <code>QUIC_PROTOCOL_ERROR = -356;</code> */
    public static final int QUIC_PROTOCOL_ERROR_VALUE = -356;
    /** <code>RESPONSE_HEADERS_TRUNCATED = -357;</code> */
    public static final int RESPONSE_HEADERS_TRUNCATED_VALUE = -357;
    /** <code>QUIC_HANDSHAKE_FAILED = -358;</code> */
    public static final int QUIC_HANDSHAKE_FAILED_VALUE = -358;
    /**
     *
     * <pre>
     * HTTP/2 Errors.
     * HTTP2_INADEQUATE_TRANSPORT_SECURITY--Some TLS 1.2 cipher suites are banned
     * by HTTP/2.
     * </pre>
     *
     * <code>HTTP2_INADEQUATE_TRANSPORT_SECURITY = -360;</code>
     */
    public static final int HTTP2_INADEQUATE_TRANSPORT_SECURITY_VALUE = -360;
    /** <code>HTTP2_FLOW_CONTROL_ERROR = -361;</code> */
    public static final int HTTP2_FLOW_CONTROL_ERROR_VALUE = -361;
    /** <code>HTTP2_FRAME_SIZE_ERROR = -362;</code> */
    public static final int HTTP2_FRAME_SIZE_ERROR_VALUE = -362;
    /** <code>HTTP2_COMPRESSION_ERROR = -363;</code> */
    public static final int HTTP2_COMPRESSION_ERROR_VALUE = -363;
    /** <code>PROXY_AUTH_REQUESTED_WITH_NO_CONNECTION = -364;</code> */
    public static final int PROXY_AUTH_REQUESTED_WITH_NO_CONNECTION_VALUE = -364;
    /** <code>HTTP_1_1_REQUIRED = -365;</code> */
    public static final int HTTP_1_1_REQUIRED_VALUE = -365;
    /** <code>PROXY_HTTP_1_1_REQUIRED = -366;</code> */
    public static final int PROXY_HTTP_1_1_REQUIRED_VALUE = -366;
    /** <code>PAC_SCRIPT_TERMINATED = -367;</code> */
    public static final int PAC_SCRIPT_TERMINATED_VALUE = -367;
    /** <code>INVALID_HTTP_RESPONSE = -370;</code> */
    public static final int INVALID_HTTP_RESPONSE_VALUE = -370;
    /** <code>CONTENT_DECODING_INIT_FAILED = -371;</code> */
    public static final int CONTENT_DECODING_INIT_FAILED_VALUE = -371;
    /** <code>HTTP2_RST_STREAM_NO_ERROR_RECEIVED = -372;</code> */
    public static final int HTTP2_RST_STREAM_NO_ERROR_RECEIVED_VALUE = -372;
    /**
     *
     * <pre>
     * TOO_MANY_RETRIES is returned when a request is being retried too many times.
     * The request is failed when this happens.
     * </pre>
     *
     * <code>TOO_MANY_RETRIES = -375;</code>
     */
    public static final int TOO_MANY_RETRIES_VALUE = -375;
    /**
     *
     * <pre>
     * Returned when attempting and failing to send a request using an existing
     * Http2Stream. This is non-fatal, and a request will be retried on a new
     * stream.
     * </pre>
     *
     * <code>HTTP2_STREAM_CLOSED = -376;</code>
     */
    public static final int HTTP2_STREAM_CLOSED_VALUE = -376;
    /** <code>HTTP_RESPONSE_CODE_FAILURE = -379;</code> */
    public static final int HTTP_RESPONSE_CODE_FAILURE_VALUE = -379;
    /** <code>QUIC_CERT_ROOT_NOT_KNOWN = -380;</code> */
    public static final int QUIC_CERT_ROOT_NOT_KNOWN_VALUE = -380;
    /** <code>CACHE_MISS = -400;</code> */
    public static final int CACHE_MISS_VALUE = -400;
    /** <code>CACHE_READ_FAILURE = -401;</code> */
    public static final int CACHE_READ_FAILURE_VALUE = -401;
    /** <code>CACHE_WRITE_FAILURE = -402;</code> */
    public static final int CACHE_WRITE_FAILURE_VALUE = -402;
    /** <code>CACHE_OPERATION_NOT_SUPPORTED = -403;</code> */
    public static final int CACHE_OPERATION_NOT_SUPPORTED_VALUE = -403;
    /** <code>CACHE_OPEN_FAILURE = -404;</code> */
    public static final int CACHE_OPEN_FAILURE_VALUE = -404;
    /** <code>CACHE_CREATE_FAILURE = -405;</code> */
    public static final int CACHE_CREATE_FAILURE_VALUE = -405;
    /** <code>CACHE_RACE = -406;</code> */
    public static final int CACHE_RACE_VALUE = -406;
    /** <code>CACHE_CHECKSUM_READ_FAILURE = -407;</code> */
    public static final int CACHE_CHECKSUM_READ_FAILURE_VALUE = -407;
    /** <code>CACHE_CHECKSUM_MISMATCH = -408;</code> */
    public static final int CACHE_CHECKSUM_MISMATCH_VALUE = -408;
    /** <code>CACHE_LOCK_TIMEOUT = -409;</code> */
    public static final int CACHE_LOCK_TIMEOUT_VALUE = -409;
    /** <code>CACHE_AUTH_FAILURE_AFTER_READ = -410;</code> */
    public static final int CACHE_AUTH_FAILURE_AFTER_READ_VALUE = -410;
    /** <code>CACHE_ENTRY_NOT_SUITABLE = -411;</code> */
    public static final int CACHE_ENTRY_NOT_SUITABLE_VALUE = -411;
    /** <code>CACHE_DOOM_FAILURE = -412;</code> */
    public static final int CACHE_DOOM_FAILURE_VALUE = -412;
    /** <code>CACHE_OPEN_OR_CREATE_FAILURE = -413;</code> */
    public static final int CACHE_OPEN_OR_CREATE_FAILURE_VALUE = -413;
    /** <code>INSECURE_RESPONSE = -501;</code> */
    public static final int INSECURE_RESPONSE_VALUE = -501;
    /** <code>NO_PRIVATE_KEY_FOR_CERT = -502;</code> */
    public static final int NO_PRIVATE_KEY_FOR_CERT_VALUE = -502;
    /** <code>ADD_USER_CERT_FAILED = -503;</code> */
    public static final int ADD_USER_CERT_FAILED_VALUE = -503;
    /** <code>INVALID_SIGNED_EXCHANGE = -504;</code> */
    public static final int INVALID_SIGNED_EXCHANGE_VALUE = -504;
    /** <code>INVALID_WEB_BUNDLE = -505;</code> */
    public static final int INVALID_WEB_BUNDLE_VALUE = -505;
    /** <code>TRUST_TOKEN_OPERATION_FAILED = -506;</code> */
    public static final int TRUST_TOKEN_OPERATION_FAILED_VALUE = -506;
    /** <code>TRUST_TOKEN_OPERATION_CACHE_HIT = -507;</code> */
    public static final int TRUST_TOKEN_OPERATION_CACHE_HIT_VALUE = -507;
    /** <code>PKCS12_IMPORT_BAD_PASSWORD = -701;</code> */
    public static final int PKCS12_IMPORT_BAD_PASSWORD_VALUE = -701;
    /** <code>PKCS12_IMPORT_FAILED = -702;</code> */
    public static final int PKCS12_IMPORT_FAILED_VALUE = -702;
    /** <code>IMPORT_CA_CERT_NOT_CA = -703;</code> */
    public static final int IMPORT_CA_CERT_NOT_CA_VALUE = -703;
    /** <code>IMPORT_CERT_ALREADY_EXISTS = -704;</code> */
    public static final int IMPORT_CERT_ALREADY_EXISTS_VALUE = -704;
    /** <code>IMPORT_CA_CERT_FAILED = -705;</code> */
    public static final int IMPORT_CA_CERT_FAILED_VALUE = -705;
    /** <code>IMPORT_SERVER_CERT_FAILED = -706;</code> */
    public static final int IMPORT_SERVER_CERT_FAILED_VALUE = -706;
    /** <code>PKCS12_IMPORT_INVALID_MAC = -707;</code> */
    public static final int PKCS12_IMPORT_INVALID_MAC_VALUE = -707;
    /** <code>PKCS12_IMPORT_INVALID_FILE = -708;</code> */
    public static final int PKCS12_IMPORT_INVALID_FILE_VALUE = -708;
    /** <code>PKCS12_IMPORT_UNSUPPORTED = -709;</code> */
    public static final int PKCS12_IMPORT_UNSUPPORTED_VALUE = -709;
    /** <code>KEY_GENERATION_FAILED = -710;</code> */
    public static final int KEY_GENERATION_FAILED_VALUE = -710;
    /** <code>PRIVATE_KEY_EXPORT_FAILED = -712;</code> */
    public static final int PRIVATE_KEY_EXPORT_FAILED_VALUE = -712;
    /** <code>SELF_SIGNED_CERT_GENERATION_FAILED = -713;</code> */
    public static final int SELF_SIGNED_CERT_GENERATION_FAILED_VALUE = -713;
    /** <code>CERT_DATABASE_CHANGED = -714;</code> */
    public static final int CERT_DATABASE_CHANGED_VALUE = -714;
    /** <code>DNS_MALFORMED_RESPONSE = -800;</code> */
    public static final int DNS_MALFORMED_RESPONSE_VALUE = -800;
    /**
     *
     * <pre>
     * DNS server requires TCP
     * </pre>
     *
     * <code>DNS_SERVER_REQUIRES_TCP = -801;</code>
     */
    public static final int DNS_SERVER_REQUIRES_TCP_VALUE = -801;
    /**
     *
     * <pre>
     * DNS server failed. This error is returned for all of the following
     * error conditions:
     * 1 - Format error - The name server was unable to interpret the query.
     * 2 - Server failure - The name server was unable to process this query
     * due to a problem with the name server.
     * 4 - Not Implemented - The name server does not support the requested
     * kind of query.
     * 5 - Refused - The name server refuses to perform the specified
     * operation for policy reasons.
     * </pre>
     *
     * <code>DNS_SERVER_FAILED = -802;</code>
     */
    public static final int DNS_SERVER_FAILED_VALUE = -802;
    /** <code>DNS_TIMED_OUT = -803;</code> */
    public static final int DNS_TIMED_OUT_VALUE = -803;
    /**
     *
     * <pre>
     * The entry was not found in cache, for cache-only lookups.
     * </pre>
     *
     * <code>DNS_CACHE_MISS = -804;</code>
     */
    public static final int DNS_CACHE_MISS_VALUE = -804;
    /** <code>DNS_SEARCH_EMPTY = -805;</code> */
    public static final int DNS_SEARCH_EMPTY_VALUE = -805;
    /** <code>DNS_SORT_ERROR = -806;</code> */
    public static final int DNS_SORT_ERROR_VALUE = -806;

    /**
     * Returns the number stored by the constructor. For example, ABORTED yields -3, and
     * NET_ERROR_UNKNOWN yields 2 even though its ordinal is 1, so wire numbers and ordinals must
     * never be mixed up.
     */
    @java.lang.Override
    public final int getNumber() {
        // UNRECOGNIZED stores -1 internally. If that number were returned and written out,
        // forNumber would read it back as IO_PENDING, so this check keeps UNRECOGNIZED from
        // passing as a real code.
        if (this == UNRECOGNIZED) {
            // This throws IllegalArgumentException, while getValueDescriptor throws
            // IllegalStateException for the same constant. A caller that catches only one of the
            // two types will not catch the other.
            throw new java.lang.IllegalArgumentException(
                    "Can't get the number of an unknown enum value.");
        }
        // This is the literal from the constant declaration, for example -105 for
        // NAME_NOT_RESOLVED or 0 for NET_ERROR_UNSPECIFIED.
        return value;
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     *
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @java.lang.Deprecated
    public static NetError valueOf(int value) {
        // The deprecated alias adds no checks of its own. forNumber's null for an unknown number
        // passes straight through, so valueOf(-24) returns null.
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static NetError forNumber(int value) {
        // Matches the wire number against every declared number in ascending order, from -806 up
        // to 2. Any number that no constant declares falls to the default. The numbering has many
        // gaps, and each gap is a range that returns null.
        switch (value) {
            // -806 is the lowest accepted number. Anything below it, such as -807 or
            // Integer.MIN_VALUE, reaches the default and returns null.
            case -806:
                return DNS_SORT_ERROR;
            case -805:
                return DNS_SEARCH_EMPTY;
            case -804:
                return DNS_CACHE_MISS;
            case -803:
                return DNS_TIMED_OUT;
            case -802:
                return DNS_SERVER_FAILED;
            case -801:
                return DNS_SERVER_REQUIRES_TCP;
            case -800:
                return DNS_MALFORMED_RESPONSE;
            // No constant declares a number from -799 through -715, so forNumber(-750) returns
            // null.
            case -714:
                return CERT_DATABASE_CHANGED;
            case -713:
                return SELF_SIGNED_CERT_GENERATION_FAILED;
            case -712:
                return PRIVATE_KEY_EXPORT_FAILED;
            // -711 has no constant and no case, so forNumber(-711) returns null even though -712
            // and -710 both resolve.
            case -710:
                return KEY_GENERATION_FAILED;
            case -709:
                return PKCS12_IMPORT_UNSUPPORTED;
            case -708:
                return PKCS12_IMPORT_INVALID_FILE;
            case -707:
                return PKCS12_IMPORT_INVALID_MAC;
            case -706:
                return IMPORT_SERVER_CERT_FAILED;
            case -705:
                return IMPORT_CA_CERT_FAILED;
            case -704:
                return IMPORT_CERT_ALREADY_EXISTS;
            case -703:
                return IMPORT_CA_CERT_NOT_CA;
            case -702:
                return PKCS12_IMPORT_FAILED;
            case -701:
                return PKCS12_IMPORT_BAD_PASSWORD;
            // Nothing is declared from -700 through -508. Any number in that range, for example
            // -600, returns null.
            case -507:
                return TRUST_TOKEN_OPERATION_CACHE_HIT;
            case -506:
                return TRUST_TOKEN_OPERATION_FAILED;
            case -505:
                return INVALID_WEB_BUNDLE;
            case -504:
                return INVALID_SIGNED_EXCHANGE;
            case -503:
                return ADD_USER_CERT_FAILED;
            case -502:
                return NO_PRIVATE_KEY_FOR_CERT;
            case -501:
                return INSECURE_RESPONSE;
            // The range -500 through -414 is unassigned, so forNumber(-450) returns null.
            case -413:
                return CACHE_OPEN_OR_CREATE_FAILURE;
            case -412:
                return CACHE_DOOM_FAILURE;
            case -411:
                return CACHE_ENTRY_NOT_SUITABLE;
            case -410:
                return CACHE_AUTH_FAILURE_AFTER_READ;
            case -409:
                return CACHE_LOCK_TIMEOUT;
            case -408:
                return CACHE_CHECKSUM_MISMATCH;
            case -407:
                return CACHE_CHECKSUM_READ_FAILURE;
            case -406:
                return CACHE_RACE;
            case -405:
                return CACHE_CREATE_FAILURE;
            case -404:
                return CACHE_OPEN_FAILURE;
            case -403:
                return CACHE_OPERATION_NOT_SUPPORTED;
            case -402:
                return CACHE_WRITE_FAILURE;
            case -401:
                return CACHE_READ_FAILURE;
            case -400:
                return CACHE_MISS;
            // -399 through -381 have no cases, so forNumber(-390) returns null, while -400 above
            // resolves to CACHE_MISS.
            case -380:
                return QUIC_CERT_ROOT_NOT_KNOWN;
            case -379:
                return HTTP_RESPONSE_CODE_FAILURE;
            // -378 and -377 are skipped between HTTP_RESPONSE_CODE_FAILURE (-379) and
            // HTTP2_STREAM_CLOSED (-376).
            case -376:
                return HTTP2_STREAM_CLOSED;
            case -375:
                return TOO_MANY_RETRIES;
            // -374 and -373 have no constants and return null.
            case -372:
                return HTTP2_RST_STREAM_NO_ERROR_RECEIVED;
            case -371:
                return CONTENT_DECODING_INIT_FAILED;
            case -370:
                return INVALID_HTTP_RESPONSE;
            // -369 and -368 are skipped, so forNumber(-368) returns null.
            case -367:
                return PAC_SCRIPT_TERMINATED;
            case -366:
                return PROXY_HTTP_1_1_REQUIRED;
            case -365:
                return HTTP_1_1_REQUIRED;
            case -364:
                return PROXY_AUTH_REQUESTED_WITH_NO_CONNECTION;
            case -363:
                return HTTP2_COMPRESSION_ERROR;
            case -362:
                return HTTP2_FRAME_SIZE_ERROR;
            case -361:
                return HTTP2_FLOW_CONTROL_ERROR;
            case -360:
                return HTTP2_INADEQUATE_TRANSPORT_SECURITY;
            // -359 lies between HTTP2_INADEQUATE_TRANSPORT_SECURITY (-360) and
            // QUIC_HANDSHAKE_FAILED (-358) but has no constant, so forNumber(-359) returns null.
            case -358:
                return QUIC_HANDSHAKE_FAILED;
            case -357:
                return RESPONSE_HEADERS_TRUNCATED;
            case -356:
                return QUIC_PROTOCOL_ERROR;
            case -355:
                return INCOMPLETE_CHUNKED_ENCODING;
            case -354:
                return CONTENT_LENGTH_MISMATCH;
            // -353 is skipped between CONTENT_LENGTH_MISMATCH (-354) and HTTP2_PING_FAILED (-352).
            case -352:
                return HTTP2_PING_FAILED;
            case -351:
                return HTTP2_SERVER_REFUSED_STREAM;
            case -350:
                return RESPONSE_HEADERS_MULTIPLE_LOCATION;
            case -349:
                return RESPONSE_HEADERS_MULTIPLE_CONTENT_DISPOSITION;
            case -348:
                return PAC_NOT_IN_DHCP;
            case -347:
                return INCOMPLETE_HTTP2_HEADERS;
            case -346:
                return RESPONSE_HEADERS_MULTIPLE_CONTENT_LENGTH;
            case -345:
                return RESPONSE_BODY_TOO_BIG_TO_DRAIN;
            case -344:
                return UNDOCUMENTED_SECURITY_LIBRARY_STATUS;
            case -343:
                return MISCONFIGURED_AUTH_ENVIRONMENT;
            case -342:
                return UNEXPECTED_SECURITY_LIBRARY_STATUS;
            case -341:
                return MISSING_AUTH_CREDENTIALS;
            case -340:
                return ENCODING_DETECTION_FAILED;
            case -339:
                return UNSUPPORTED_AUTH_SCHEME;
            case -338:
                return INVALID_AUTH_CREDENTIALS;
            case -337:
                return HTTP2_PROTOCOL_ERROR;
            case -336:
                return NO_SUPPORTED_PROXIES;
            // -335 through -332 are unassigned, so forNumber(-333) returns null.
            case -331:
                return NETWORK_IO_SUSPENDED;
            case -330:
                return CONTENT_DECODING_FAILED;
            case -329:
                return MALFORMED_IDENTITY;
            case -328:
                return REQUEST_RANGE_NOT_SATISFIABLE;
            case -327:
                return PAC_SCRIPT_FAILED;
            // -326 has no constant and returns null.
            case -325:
                return RESPONSE_HEADERS_TOO_BIG;
            case -324:
                return EMPTY_RESPONSE;
            case -323:
                return UNEXPECTED_PROXY_AUTH;
            case -322:
                return METHOD_NOT_SUPPORTED;
            case -321:
                return INVALID_CHUNKED_ENCODING;
            case -320:
                return INVALID_RESPONSE;
            // -319 through -313 have no cases, so forNumber(-315) returns null.
            case -312:
                return UNSAFE_PORT;
            case -311:
                return UNSAFE_REDIRECT;
            case -310:
                return TOO_MANY_REDIRECTS;
            // -309 through -304 have no cases, so forNumber(-305) returns null.
            case -303:
                return INVALID_REDIRECT;
            case -302:
                return UNKNOWN_URL_SCHEME;
            case -301:
                return DISALLOWED_URL_SCHEME;
            case -300:
                return INVALID_URL;
            // The whole range -299 through -218 is unassigned, so only -217 (CERT_END) and the
            // numbers below it in the certificate block resolve here.
            case -217:
                return CERT_END;
            // -216 and -215 are skipped between CERT_END (-217) and CERT_TRANSPARENCY_REQUIRED
            // (-214).
            case -214:
                return CERT_TRANSPARENCY_REQUIRED;
            case -213:
                return CERT_VALIDITY_TOO_LONG;
            case -212:
                return CERT_NAME_CONSTRAINT_VIOLATION;
            case -211:
                return CERT_WEAK_KEY;
            case -210:
                return CERT_NON_UNIQUE_NAME;
            // -209 has no constant and returns null.
            case -208:
                return CERT_WEAK_SIGNATURE_ALGORITHM;
            case -207:
                return CERT_INVALID;
            case -206:
                return CERT_REVOKED;
            case -205:
                return CERT_UNABLE_TO_CHECK_REVOCATION;
            case -204:
                return CERT_NO_REVOCATION_MECHANISM;
            case -203:
                return CERT_CONTAINS_ERRORS;
            case -202:
                return CERT_AUTHORITY_INVALID;
            case -201:
                return CERT_DATE_INVALID;
            case -200:
                return CERT_COMMON_NAME_INVALID;
            // -199 through -182 are unassigned, so nothing resolves between
            // CERT_COMMON_NAME_INVALID (-200) and SSL_KEY_USAGE_INCOMPATIBLE (-181).
            case -181:
                return SSL_KEY_USAGE_INCOMPATIBLE;
            case -180:
                return TLS13_DOWNGRADE_DETECTED;
            case -179:
                return WRONG_VERSION_ON_EARLY_DATA;
            case -178:
                return EARLY_DATA_REJECTED;
            case -177:
                return SSL_CLIENT_AUTH_NO_COMMON_ALGORITHMS;
            case -176:
                return NO_BUFFER_SPACE;
            // -175 has no constant and returns null.
            case -174:
                return READ_IF_READY_NOT_IMPLEMENTED;
            case -173:
                return WS_UPGRADE;
            case -172:
                return SSL_OBSOLETE_CIPHER;
            case -171:
                return CT_CONSISTENCY_PROOF_PARSING_FAILED;
            case -170:
                return UNABLE_TO_REUSE_CONNECTION_FOR_PROXY_AUTH;
            case -169:
                return CT_STH_INCOMPLETE;
            case -168:
                return CT_STH_PARSING_FAILED;
            case -167:
                return SSL_SERVER_CERT_BAD_FORMAT;
            case -166:
                return ICANN_NAME_COLLISION;
            // -165 is skipped between ICANN_NAME_COLLISION (-166) and
            // SSL_CLIENT_AUTH_CERT_BAD_FORMAT (-164).
            case -164:
                return SSL_CLIENT_AUTH_CERT_BAD_FORMAT;
            case -163:
                return SOCKET_SEND_BUFFER_SIZE_UNCHANGEABLE;
            case -162:
                return SOCKET_RECEIVE_BUFFER_SIZE_UNCHANGEABLE;
            case -161:
                return SOCKET_SET_SEND_BUFFER_SIZE_ERROR;
            case -160:
                return SOCKET_SET_RECEIVE_BUFFER_SIZE_ERROR;
            case -159:
                return SSL_UNRECOGNIZED_NAME_ALERT;
            // -158 and -157 have no constants and return null.
            case -156:
                return SSL_SERVER_CERT_CHANGED;
            // -155 is skipped, so forNumber(-155) returns null.
            case -154:
                return WS_THROTTLE_QUEUE_TOO_LARGE;
            case -153:
                return SSL_DECRYPT_ERROR_ALERT;
            // -152 has no constant and returns null.
            case -151:
                return CLIENT_AUTH_CERT_TYPE_UNSUPPORTED;
            case -150:
                return SSL_PINNED_KEY_NOT_IN_CERT_CHAIN;
            // -149 and -148 are skipped between SSL_PINNED_KEY_NOT_IN_CERT_CHAIN (-150) and
            // ADDRESS_IN_USE (-147).
            case -147:
                return ADDRESS_IN_USE;
            // -146 has no constant and returns null.
            case -145:
                return WS_PROTOCOL_ERROR;
            // -144 and -143 are skipped, so forNumber(-143) returns null.
            case -142:
                return MSG_TOO_BIG;
            case -141:
                return SSL_CLIENT_AUTH_SIGNATURE_FAILED;
            // -140 has no constant and returns null.
            case -139:
                return TEMPORARILY_THROTTLED;
            case -138:
                return NETWORK_ACCESS_DENIED;
            case -137:
                return NAME_RESOLUTION_FAILED;
            case -136:
                return PROXY_CERTIFICATE_INVALID;
            case -135:
                return SSL_CLIENT_AUTH_CERT_NO_PRIVATE_KEY;
            case -134:
                return SSL_CLIENT_AUTH_PRIVATE_KEY_ACCESS_DENIED;
            case -133:
                return PRECONNECT_MAX_SOCKET_LIMIT;
            // -132 is skipped between PRECONNECT_MAX_SOCKET_LIMIT (-133) and
            // MANDATORY_PROXY_CONFIGURATION_FAILED (-131).
            case -131:
                return MANDATORY_PROXY_CONFIGURATION_FAILED;
            case -130:
                return PROXY_CONNECTION_FAILED;
            // -129 and -128 have no constants and return null.
            case -127:
                return PROXY_AUTH_REQUESTED;
            case -126:
                return SSL_BAD_RECORD_MAC_ALERT;
            case -125:
                return SSL_DECOMPRESSION_FAILURE_ALERT;
            case -124:
                return WINSOCK_UNEXPECTED_WRITTEN_BYTES;
            case -123:
                return SSL_NO_RENEGOTIATION;
            case -122:
                return ALPN_NEGOTIATION_FAILED;
            case -121:
                return SOCKS_CONNECTION_HOST_UNREACHABLE;
            case -120:
                return SOCKS_CONNECTION_FAILED;
            case -119:
                return HOST_RESOLVER_QUEUE_TOO_LARGE;
            case -118:
                return CONNECTION_TIMED_OUT;
            case -117:
                return BAD_SSL_CLIENT_AUTH_CERT;
            // -116 has no constant, so forNumber(-116) returns null.
            case -115:
                return PROXY_AUTH_UNSUPPORTED;
            case -114:
                return SSL_RENEGOTIATION_REQUESTED;
            case -113:
                return SSL_VERSION_OR_CIPHER_MISMATCH;
            // -112 is skipped between SSL_VERSION_OR_CIPHER_MISMATCH (-113) and
            // TUNNEL_CONNECTION_FAILED (-111).
            case -111:
                return TUNNEL_CONNECTION_FAILED;
            case -110:
                return SSL_CLIENT_AUTH_CERT_NEEDED;
            case -109:
                return ADDRESS_UNREACHABLE;
            case -108:
                return ADDRESS_INVALID;
            case -107:
                return SSL_PROTOCOL_ERROR;
            case -106:
                return INTERNET_DISCONNECTED;
            case -105:
                return NAME_NOT_RESOLVED;
            case -104:
                return CONNECTION_FAILED;
            case -103:
                return CONNECTION_ABORTED;
            case -102:
                return CONNECTION_REFUSED;
            case -101:
                return CONNECTION_RESET;
            case -100:
                return CONNECTION_CLOSED;
            // -99 through -28 are unassigned, so the connection block starting at -100 follows
            // straight after BLOCKED_BY_RESPONSE (-27).
            case -27:
                return BLOCKED_BY_RESPONSE;
            case -26:
                return CONTEXT_SHUT_DOWN;
            case -25:
                return UPLOAD_STREAM_REWIND_NOT_SUPPORTED;
            // -24 has no constant, so forNumber(-24) returns null while -23 and -25 both resolve.
            case -23:
                return SOCKET_IS_CONNECTED;
            case -22:
                return BLOCKED_BY_ADMINISTRATOR;
            case -21:
                return NETWORK_CHANGED;
            case -20:
                return BLOCKED_BY_CLIENT;
            case -19:
                return FILE_VIRUS_INFECTED;
            case -18:
                return FILE_NO_SPACE;
            case -17:
                return FILE_PATH_TOO_LONG;
            case -16:
                return FILE_EXISTS;
            case -15:
                return SOCKET_NOT_CONNECTED;
            case -14:
                return UPLOAD_FILE_CHANGED;
            case -13:
                return OUT_OF_MEMORY;
            case -12:
                return INSUFFICIENT_RESOURCES;
            case -11:
                return NOT_IMPLEMENTED;
            case -10:
                return ACCESS_DENIED;
            case -9:
                return UNEXPECTED;
            case -8:
                return FILE_TOO_BIG;
            case -7:
                return TIMED_OUT;
            case -6:
                return FILE_NOT_FOUND;
            case -5:
                return INVALID_HANDLE;
            case -4:
                return INVALID_ARGUMENT;
            case -3:
                return ABORTED;
            case -2:
                return FAILED;
            // -1 yields IO_PENDING, never UNRECOGNIZED, even though both constants carry -1. This
            // is the only number two constants share.
            case -1:
                return IO_PENDING;
            // 0 maps to NET_ERROR_UNSPECIFIED, which has ordinal 0. toPublic has no case for it,
            // so a wire 0 cannot be converted to the public enum.
            case 0:
                return NET_ERROR_UNSPECIFIED;
            case 1:
                return OK;
            // 2 maps to NET_ERROR_UNKNOWN, which is declared before OK; its ordinal is 1 while
            // OK's number is 1, which shows that numbers and ordinals do not line up.
            case 2:
                return NET_ERROR_UNKNOWN;
            // Any other number, for example 3, -24 or -900, gets null rather than UNRECOGNIZED, so
            // callers must check the result before dereferencing it.
            default:
                return null;
        }
    }

    /**
     * Returns the one shared lookup object below instead of creating a new one per call. The
     * null-for-unknown rule of forNumber applies through it as well.
     */
    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<NetError>
            internalGetValueMap() {
        return internalValueMap;
    }

    /**
     * A single stateless instance, built during class initialization, that adapts forNumber to the
     * EnumLiteMap interface. It keeps no cache, so each lookup runs the switch again.
     */
    private static final com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<
            NetError> internalValueMap =
            new com.teamdev.jxbrowser.deps.com.google.protobuf.Internal.EnumLiteMap<NetError>() {
                // findValueByNumber is the EnumLiteMap lookup by wire number.
                @java.lang.Override
                public NetError findValueByNumber(int number) {
                    // Delegates without change, so findValueByNumber(-24) returns null and
                    // findValueByNumber(-1) returns IO_PENDING.
                    return NetError.forNumber(number);
                }
            };

    /**
     * Finds this constant's descriptor entry by position. For this to work, the descriptor's value
     * list must follow exactly the declaration order used here.
     */
    @java.lang.Override
    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor getValueDescriptor() {
        // The check runs before ordinal() is used as an index. UNRECOGNIZED is the last constant,
        // ordinal 205, and has no descriptor entry of its own to look up.
        if (this == UNRECOGNIZED) {
            // This is IllegalStateException, not the IllegalArgumentException that getNumber
            // throws for the same constant.
            throw new java.lang.IllegalStateException(
                    "Can't get the descriptor of an unrecognized enum value.");
        }
        // ordinal() is the zero-based declaration index. For ABORTED it is 5, so the sixth value
        // of the descriptor is returned. If constants were reordered here but not in the
        // descriptor, every lookup after the change would return the wrong entry.
        return getDescriptor().getValues().get(ordinal());
    }

    /**
     * Returns the same descriptor for every constant, UNRECOGNIZED included, because it simply
     * delegates to the static getDescriptor.
     */
    @java.lang.Override
    public final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor getDescriptorForType() {
        return getDescriptor();
    }

    /**
     * Looks the descriptor up again on every call rather than caching it.
     */
    public static com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumDescriptor
    getDescriptor() {
        // Takes enum type index 0 from the file descriptor held by NetErrorProto. If that file
        // declared another enum before this one, this index would resolve to the wrong type.
        return com.teamdev.jxbrowser.net.internal.rpc.NetErrorProto.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached result of values(). values() returns a new array on each call, so
     * valueOf(EnumValueDescriptor) indexes this array instead. It is initialized after the static
     * block and internalValueMap, and neither of those reads it.
     */
    private static final NetError[] VALUES = values();

    /**
     * Reverse of getValueDescriptor: it turns a descriptor back into a constant through its index.
     * This relies on descriptor index and ordinal being the same number.
     */
    public static NetError valueOf(
            com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
        // The comparison is by reference, so a descriptor from any other enum type is rejected
        // even if its index is in range. A null desc throws NullPointerException at
        // desc.getType().
        if (desc.getType() != getDescriptor()) {
            // Rejecting a foreign descriptor here stops its index from silently selecting an
            // unrelated constant in VALUES.
            throw new java.lang.IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
        }
        // Index -1 cannot be used on VALUES, because indexing with it would throw
        // ArrayIndexOutOfBoundsException. It is the one path in this enum that produces
        // UNRECOGNIZED.
        if (desc.getIndex() == -1) {
            // UNRECOGNIZED is returned here, and getNumber and getValueDescriptor will then throw
            // if called on it.
            return UNRECOGNIZED;
        }
        // Example: a descriptor with index 29 returns VALUES[29], which is CONNECTION_CLOSED, wire
        // -100.
        return VALUES[desc.getIndex()];
    }

    /**
     * The wire number fixed at construction. Only getNumber reads it, and for UNRECOGNIZED it is
     * never handed out.
     */
    private final int value;

    /**
     * Runs once per constant during class initialization. Enum constructors are implicitly
     * private, so no other instances can exist.
     */
    private NetError(int value) {
        // Assigned once and never changed, so a constant's wire number stays fixed for the life of
        // the class.
        this.value = value;
    }

    /**
     * Converts to the public enum in two steps: a check of the public constant count, then a
     * switch on ordinal() instead of on the constant. Only ordinals 1 to 204 have cases.
     * NET_ERROR_UNSPECIFIED (ordinal 0) and UNRECOGNIZED (ordinal 205) therefore both throw
     * IllegalStateException.
     */
    public com.teamdev.jxbrowser.net.NetError toPublic() {

        // Verify enum value count matches at runtime
        int publicEnumValueCount = ((com.teamdev.jxbrowser.net.NetError[]) com.teamdev.jxbrowser.net.NetError.class.getEnumConstants()).length;
        // 204 equals the number of ordinal cases below, one for every constant except
        // NET_ERROR_UNSPECIFIED and UNRECOGNIZED. getEnumConstants() returns a fresh copy of the
        // public constants, so this check costs an array copy on every call.
        final int expectedCount = 204;
        // If the public enum gains or loses a constant, every conversion fails here rather than
        // some ordinals mapping to nothing or to the wrong value. Any change to the public enum
        // means updating this 204, the one in fromPublic and both switches together.
        if (publicEnumValueCount != expectedCount) {
            // The message reports both counts. For example, after one public constant is added it
            // reads "Enum value count mismatch. Expected 204 but found 205".
            throw new IllegalStateException(
                    "Enum value count mismatch. Expected " + expectedCount +
                            " but found " + publicEnumValueCount
            );
        }

        // Because the keys are ordinals, inserting a constant in the list above would shift every
        // later ordinal and misalign this table. For example, CONNECTION_CLOSED is ordinal 29
        // while its wire number is -100.
        switch (this.ordinal()) {
            // Ordinal 1 is NET_ERROR_UNKNOWN, wire 2, which becomes public UNKNOWN. It is the case
            // here where the internal and public names differ.
            case 1:
                return com.teamdev.jxbrowser.net.NetError.UNKNOWN;
            // Ordinal 2 is OK, wire 1. Ordinal and wire number already differ this early because
            // NET_ERROR_UNKNOWN is declared ahead of OK.
            case 2:
                return com.teamdev.jxbrowser.net.NetError.OK;
            // Ordinal 3 is IO_PENDING, wire -1. From here the wire numbers turn negative while the
            // ordinals keep rising by one.
            case 3:
                return com.teamdev.jxbrowser.net.NetError.IO_PENDING;
            // Trace: forNumber(-2) returns FAILED, whose ordinal 4 selects this case, so a wire -2
            // ends as public FAILED.
            case 4:
                return com.teamdev.jxbrowser.net.NetError.FAILED;
            case 5:
                return com.teamdev.jxbrowser.net.NetError.ABORTED;
            case 6:
                return com.teamdev.jxbrowser.net.NetError.INVALID_ARGUMENT;
            case 7:
                return com.teamdev.jxbrowser.net.NetError.INVALID_HANDLE;
            case 8:
                return com.teamdev.jxbrowser.net.NetError.FILE_NOT_FOUND;
            case 9:
                return com.teamdev.jxbrowser.net.NetError.TIMED_OUT;
            case 10:
                return com.teamdev.jxbrowser.net.NetError.FILE_TOO_BIG;
            case 11:
                return com.teamdev.jxbrowser.net.NetError.UNEXPECTED;
            case 12:
                return com.teamdev.jxbrowser.net.NetError.ACCESS_DENIED;
            case 13:
                return com.teamdev.jxbrowser.net.NetError.NOT_IMPLEMENTED;
            case 14:
                return com.teamdev.jxbrowser.net.NetError.INSUFFICIENT_RESOURCES;
            case 15:
                return com.teamdev.jxbrowser.net.NetError.OUT_OF_MEMORY;
            case 16:
                return com.teamdev.jxbrowser.net.NetError.UPLOAD_FILE_CHANGED;
            case 17:
                return com.teamdev.jxbrowser.net.NetError.SOCKET_NOT_CONNECTED;
            case 18:
                return com.teamdev.jxbrowser.net.NetError.FILE_EXISTS;
            case 19:
                return com.teamdev.jxbrowser.net.NetError.FILE_PATH_TOO_LONG;
            case 20:
                return com.teamdev.jxbrowser.net.NetError.FILE_NO_SPACE;
            case 21:
                return com.teamdev.jxbrowser.net.NetError.FILE_VIRUS_INFECTED;
            case 22:
                return com.teamdev.jxbrowser.net.NetError.BLOCKED_BY_CLIENT;
            case 23:
                return com.teamdev.jxbrowser.net.NetError.NETWORK_CHANGED;
            case 24:
                return com.teamdev.jxbrowser.net.NetError.BLOCKED_BY_ADMINISTRATOR;
            case 25:
                return com.teamdev.jxbrowser.net.NetError.SOCKET_IS_CONNECTED;
            // Ordinal 26 holds wire -25. Because -24 has no constant, ordinals stay contiguous
            // while wire numbers skip, so this mapping cannot be computed from getNumber().
            case 26:
                return com.teamdev.jxbrowser.net.NetError.UPLOAD_STREAM_REWIND_NOT_SUPPORTED;
            case 27:
                return com.teamdev.jxbrowser.net.NetError.CONTEXT_SHUT_DOWN;
            case 28:
                return com.teamdev.jxbrowser.net.NetError.BLOCKED_BY_RESPONSE;
            // Ordinal 29 is CONNECTION_CLOSED, wire -100. The jump in wire numbers from -27 to
            // -100 leaves the ordinal sequence unbroken.
            case 29:
                return com.teamdev.jxbrowser.net.NetError.CONNECTION_CLOSED;
            case 30:
                return com.teamdev.jxbrowser.net.NetError.CONNECTION_RESET;
            case 31:
                return com.teamdev.jxbrowser.net.NetError.CONNECTION_REFUSED;
            case 32:
                return com.teamdev.jxbrowser.net.NetError.CONNECTION_ABORTED;
            case 33:
                return com.teamdev.jxbrowser.net.NetError.CONNECTION_FAILED;
            case 34:
                return com.teamdev.jxbrowser.net.NetError.NAME_NOT_RESOLVED;
            case 35:
                return com.teamdev.jxbrowser.net.NetError.INTERNET_DISCONNECTED;
            // Ordinal 36 is SSL_PROTOCOL_ERROR, wire -107. A wire -107 from forNumber reaches
            // public SSL_PROTOCOL_ERROR through this case.
            case 36:
                return com.teamdev.jxbrowser.net.NetError.SSL_PROTOCOL_ERROR;
            case 37:
                return com.teamdev.jxbrowser.net.NetError.ADDRESS_INVALID;
            case 38:
                return com.teamdev.jxbrowser.net.NetError.ADDRESS_UNREACHABLE;
            case 39:
                return com.teamdev.jxbrowser.net.NetError.SSL_CLIENT_AUTH_CERT_NEEDED;
            case 40:
                return com.teamdev.jxbrowser.net.NetError.TUNNEL_CONNECTION_FAILED;
            case 41:
                return com.teamdev.jxbrowser.net.NetError.SSL_VERSION_OR_CIPHER_MISMATCH;
            case 42:
                return com.teamdev.jxbrowser.net.NetError.SSL_RENEGOTIATION_REQUESTED;
            case 43:
                return com.teamdev.jxbrowser.net.NetError.PROXY_AUTH_UNSUPPORTED;
            case 44:
                return com.teamdev.jxbrowser.net.NetError.BAD_SSL_CLIENT_AUTH_CERT;
            case 45:
                return com.teamdev.jxbrowser.net.NetError.CONNECTION_TIMED_OUT;
            case 46:
                return com.teamdev.jxbrowser.net.NetError.HOST_RESOLVER_QUEUE_TOO_LARGE;
            case 47:
                return com.teamdev.jxbrowser.net.NetError.SOCKS_CONNECTION_FAILED;
            case 48:
                return com.teamdev.jxbrowser.net.NetError.SOCKS_CONNECTION_HOST_UNREACHABLE;
            case 49:
                return com.teamdev.jxbrowser.net.NetError.ALPN_NEGOTIATION_FAILED;
            case 50:
                return com.teamdev.jxbrowser.net.NetError.SSL_NO_RENEGOTIATION;
            case 51:
                return com.teamdev.jxbrowser.net.NetError.WINSOCK_UNEXPECTED_WRITTEN_BYTES;
            case 52:
                return com.teamdev.jxbrowser.net.NetError.SSL_DECOMPRESSION_FAILURE_ALERT;
            case 53:
                return com.teamdev.jxbrowser.net.NetError.SSL_BAD_RECORD_MAC_ALERT;
            // Ordinal 54 is PROXY_AUTH_REQUESTED, wire -127. Ordinals 55 onward follow the -128
            // and -129 gap without skipping.
            case 54:
                return com.teamdev.jxbrowser.net.NetError.PROXY_AUTH_REQUESTED;
            case 55:
                return com.teamdev.jxbrowser.net.NetError.PROXY_CONNECTION_FAILED;
            case 56:
                return com.teamdev.jxbrowser.net.NetError.MANDATORY_PROXY_CONFIGURATION_FAILED;
            case 57:
                return com.teamdev.jxbrowser.net.NetError.PRECONNECT_MAX_SOCKET_LIMIT;
            case 58:
                return com.teamdev.jxbrowser.net.NetError.SSL_CLIENT_AUTH_PRIVATE_KEY_ACCESS_DENIED;
            case 59:
                return com.teamdev.jxbrowser.net.NetError.SSL_CLIENT_AUTH_CERT_NO_PRIVATE_KEY;
            case 60:
                return com.teamdev.jxbrowser.net.NetError.PROXY_CERTIFICATE_INVALID;
            case 61:
                return com.teamdev.jxbrowser.net.NetError.NAME_RESOLUTION_FAILED;
            case 62:
                return com.teamdev.jxbrowser.net.NetError.NETWORK_ACCESS_DENIED;
            case 63:
                return com.teamdev.jxbrowser.net.NetError.TEMPORARILY_THROTTLED;
            case 64:
                return com.teamdev.jxbrowser.net.NetError.SSL_CLIENT_AUTH_SIGNATURE_FAILED;
            case 65:
                return com.teamdev.jxbrowser.net.NetError.MSG_TOO_BIG;
            case 66:
                return com.teamdev.jxbrowser.net.NetError.WS_PROTOCOL_ERROR;
            case 67:
                return com.teamdev.jxbrowser.net.NetError.ADDRESS_IN_USE;
            case 68:
                return com.teamdev.jxbrowser.net.NetError.SSL_PINNED_KEY_NOT_IN_CERT_CHAIN;
            case 69:
                return com.teamdev.jxbrowser.net.NetError.CLIENT_AUTH_CERT_TYPE_UNSUPPORTED;
            case 70:
                return com.teamdev.jxbrowser.net.NetError.SSL_DECRYPT_ERROR_ALERT;
            case 71:
                return com.teamdev.jxbrowser.net.NetError.WS_THROTTLE_QUEUE_TOO_LARGE;
            case 72:
                return com.teamdev.jxbrowser.net.NetError.SSL_SERVER_CERT_CHANGED;
            case 73:
                return com.teamdev.jxbrowser.net.NetError.SSL_UNRECOGNIZED_NAME_ALERT;
            case 74:
                return com.teamdev.jxbrowser.net.NetError.SOCKET_SET_RECEIVE_BUFFER_SIZE_ERROR;
            case 75:
                return com.teamdev.jxbrowser.net.NetError.SOCKET_SET_SEND_BUFFER_SIZE_ERROR;
            case 76:
                return com.teamdev.jxbrowser.net.NetError.SOCKET_RECEIVE_BUFFER_SIZE_UNCHANGEABLE;
            case 77:
                return com.teamdev.jxbrowser.net.NetError.SOCKET_SEND_BUFFER_SIZE_UNCHANGEABLE;
            case 78:
                return com.teamdev.jxbrowser.net.NetError.SSL_CLIENT_AUTH_CERT_BAD_FORMAT;
            case 79:
                return com.teamdev.jxbrowser.net.NetError.ICANN_NAME_COLLISION;
            case 80:
                return com.teamdev.jxbrowser.net.NetError.SSL_SERVER_CERT_BAD_FORMAT;
            case 81:
                return com.teamdev.jxbrowser.net.NetError.CT_STH_PARSING_FAILED;
            case 82:
                return com.teamdev.jxbrowser.net.NetError.CT_STH_INCOMPLETE;
            case 83:
                return com.teamdev.jxbrowser.net.NetError.UNABLE_TO_REUSE_CONNECTION_FOR_PROXY_AUTH;
            case 84:
                return com.teamdev.jxbrowser.net.NetError.CT_CONSISTENCY_PROOF_PARSING_FAILED;
            case 85:
                return com.teamdev.jxbrowser.net.NetError.SSL_OBSOLETE_CIPHER;
            case 86:
                return com.teamdev.jxbrowser.net.NetError.WS_UPGRADE;
            case 87:
                return com.teamdev.jxbrowser.net.NetError.READ_IF_READY_NOT_IMPLEMENTED;
            case 88:
                return com.teamdev.jxbrowser.net.NetError.NO_BUFFER_SPACE;
            case 89:
                return com.teamdev.jxbrowser.net.NetError.SSL_CLIENT_AUTH_NO_COMMON_ALGORITHMS;
            case 90:
                return com.teamdev.jxbrowser.net.NetError.EARLY_DATA_REJECTED;
            case 91:
                return com.teamdev.jxbrowser.net.NetError.WRONG_VERSION_ON_EARLY_DATA;
            case 92:
                return com.teamdev.jxbrowser.net.NetError.TLS13_DOWNGRADE_DETECTED;
            case 93:
                return com.teamdev.jxbrowser.net.NetError.SSL_KEY_USAGE_INCOMPATIBLE;
            // Ordinal 94 is CERT_COMMON_NAME_INVALID, wire -200. Trace: forNumber(-200) returns
            // the constant at ordinal 94, and toPublic then lands here.
            case 94:
                return com.teamdev.jxbrowser.net.NetError.CERT_COMMON_NAME_INVALID;
            case 95:
                return com.teamdev.jxbrowser.net.NetError.CERT_DATE_INVALID;
            case 96:
                return com.teamdev.jxbrowser.net.NetError.CERT_AUTHORITY_INVALID;
            case 97:
                return com.teamdev.jxbrowser.net.NetError.CERT_CONTAINS_ERRORS;
            case 98:
                return com.teamdev.jxbrowser.net.NetError.CERT_NO_REVOCATION_MECHANISM;
            case 99:
                return com.teamdev.jxbrowser.net.NetError.CERT_UNABLE_TO_CHECK_REVOCATION;
            case 100:
                return com.teamdev.jxbrowser.net.NetError.CERT_REVOKED;
            case 101:
                return com.teamdev.jxbrowser.net.NetError.CERT_INVALID;
            case 102:
                return com.teamdev.jxbrowser.net.NetError.CERT_WEAK_SIGNATURE_ALGORITHM;
            case 103:
                return com.teamdev.jxbrowser.net.NetError.CERT_NON_UNIQUE_NAME;
            case 104:
                return com.teamdev.jxbrowser.net.NetError.CERT_WEAK_KEY;
            case 105:
                return com.teamdev.jxbrowser.net.NetError.CERT_NAME_CONSTRAINT_VIOLATION;
            case 106:
                return com.teamdev.jxbrowser.net.NetError.CERT_VALIDITY_TOO_LONG;
            case 107:
                return com.teamdev.jxbrowser.net.NetError.CERT_TRANSPARENCY_REQUIRED;
            // Ordinal 108 is CERT_END, wire -217, the last constant of the certificate block.
            case 108:
                return com.teamdev.jxbrowser.net.NetError.CERT_END;
            // Ordinal 109 is INVALID_URL, wire -300. One ordinal step here covers a wire jump of
            // 83.
            case 109:
                return com.teamdev.jxbrowser.net.NetError.INVALID_URL;
            case 110:
                return com.teamdev.jxbrowser.net.NetError.DISALLOWED_URL_SCHEME;
            case 111:
                return com.teamdev.jxbrowser.net.NetError.UNKNOWN_URL_SCHEME;
            case 112:
                return com.teamdev.jxbrowser.net.NetError.INVALID_REDIRECT;
            case 113:
                return com.teamdev.jxbrowser.net.NetError.TOO_MANY_REDIRECTS;
            case 114:
                return com.teamdev.jxbrowser.net.NetError.UNSAFE_REDIRECT;
            case 115:
                return com.teamdev.jxbrowser.net.NetError.UNSAFE_PORT;
            case 116:
                return com.teamdev.jxbrowser.net.NetError.INVALID_RESPONSE;
            case 117:
                return com.teamdev.jxbrowser.net.NetError.INVALID_CHUNKED_ENCODING;
            case 118:
                return com.teamdev.jxbrowser.net.NetError.METHOD_NOT_SUPPORTED;
            case 119:
                return com.teamdev.jxbrowser.net.NetError.UNEXPECTED_PROXY_AUTH;
            case 120:
                return com.teamdev.jxbrowser.net.NetError.EMPTY_RESPONSE;
            case 121:
                return com.teamdev.jxbrowser.net.NetError.RESPONSE_HEADERS_TOO_BIG;
            case 122:
                return com.teamdev.jxbrowser.net.NetError.PAC_SCRIPT_FAILED;
            case 123:
                return com.teamdev.jxbrowser.net.NetError.REQUEST_RANGE_NOT_SATISFIABLE;
            case 124:
                return com.teamdev.jxbrowser.net.NetError.MALFORMED_IDENTITY;
            // Ordinal 125 is CONTENT_DECODING_FAILED, wire -330.
            case 125:
                return com.teamdev.jxbrowser.net.NetError.CONTENT_DECODING_FAILED;
            case 126:
                return com.teamdev.jxbrowser.net.NetError.NETWORK_IO_SUSPENDED;
            case 127:
                return com.teamdev.jxbrowser.net.NetError.NO_SUPPORTED_PROXIES;
            case 128:
                return com.teamdev.jxbrowser.net.NetError.HTTP2_PROTOCOL_ERROR;
            case 129:
                return com.teamdev.jxbrowser.net.NetError.INVALID_AUTH_CREDENTIALS;
            case 130:
                return com.teamdev.jxbrowser.net.NetError.UNSUPPORTED_AUTH_SCHEME;
            case 131:
                return com.teamdev.jxbrowser.net.NetError.ENCODING_DETECTION_FAILED;
            case 132:
                return com.teamdev.jxbrowser.net.NetError.MISSING_AUTH_CREDENTIALS;
            case 133:
                return com.teamdev.jxbrowser.net.NetError.UNEXPECTED_SECURITY_LIBRARY_STATUS;
            case 134:
                return com.teamdev.jxbrowser.net.NetError.MISCONFIGURED_AUTH_ENVIRONMENT;
            case 135:
                return com.teamdev.jxbrowser.net.NetError.UNDOCUMENTED_SECURITY_LIBRARY_STATUS;
            case 136:
                return com.teamdev.jxbrowser.net.NetError.RESPONSE_BODY_TOO_BIG_TO_DRAIN;
            case 137:
                return com.teamdev.jxbrowser.net.NetError.RESPONSE_HEADERS_MULTIPLE_CONTENT_LENGTH;
            case 138:
                return com.teamdev.jxbrowser.net.NetError.INCOMPLETE_HTTP2_HEADERS;
            case 139:
                return com.teamdev.jxbrowser.net.NetError.PAC_NOT_IN_DHCP;
            case 140:
                return com.teamdev.jxbrowser.net.NetError.RESPONSE_HEADERS_MULTIPLE_CONTENT_DISPOSITION;
            case 141:
                return com.teamdev.jxbrowser.net.NetError.RESPONSE_HEADERS_MULTIPLE_LOCATION;
            // Ordinal 142 is HTTP2_SERVER_REFUSED_STREAM, wire -351.
            case 142:
                return com.teamdev.jxbrowser.net.NetError.HTTP2_SERVER_REFUSED_STREAM;
            case 143:
                return com.teamdev.jxbrowser.net.NetError.HTTP2_PING_FAILED;
            case 144:
                return com.teamdev.jxbrowser.net.NetError.CONTENT_LENGTH_MISMATCH;
            case 145:
                return com.teamdev.jxbrowser.net.NetError.INCOMPLETE_CHUNKED_ENCODING;
            case 146:
                return com.teamdev.jxbrowser.net.NetError.QUIC_PROTOCOL_ERROR;
            case 147:
                return com.teamdev.jxbrowser.net.NetError.RESPONSE_HEADERS_TRUNCATED;
            case 148:
                return com.teamdev.jxbrowser.net.NetError.QUIC_HANDSHAKE_FAILED;
            case 149:
                return com.teamdev.jxbrowser.net.NetError.HTTP2_INADEQUATE_TRANSPORT_SECURITY;
            case 150:
                return com.teamdev.jxbrowser.net.NetError.HTTP2_FLOW_CONTROL_ERROR;
            case 151:
                return com.teamdev.jxbrowser.net.NetError.HTTP2_FRAME_SIZE_ERROR;
            case 152:
                return com.teamdev.jxbrowser.net.NetError.HTTP2_COMPRESSION_ERROR;
            case 153:
                return com.teamdev.jxbrowser.net.NetError.PROXY_AUTH_REQUESTED_WITH_NO_CONNECTION;
            case 154:
                return com.teamdev.jxbrowser.net.NetError.HTTP_1_1_REQUIRED;
            case 155:
                return com.teamdev.jxbrowser.net.NetError.PROXY_HTTP_1_1_REQUIRED;
            case 156:
                return com.teamdev.jxbrowser.net.NetError.PAC_SCRIPT_TERMINATED;
            case 157:
                return com.teamdev.jxbrowser.net.NetError.INVALID_HTTP_RESPONSE;
            case 158:
                return com.teamdev.jxbrowser.net.NetError.CONTENT_DECODING_INIT_FAILED;
            case 159:
                return com.teamdev.jxbrowser.net.NetError.HTTP2_RST_STREAM_NO_ERROR_RECEIVED;
            // Ordinal 160 is TOO_MANY_RETRIES, wire -375.
            case 160:
                return com.teamdev.jxbrowser.net.NetError.TOO_MANY_RETRIES;
            case 161:
                return com.teamdev.jxbrowser.net.NetError.HTTP2_STREAM_CLOSED;
            case 162:
                return com.teamdev.jxbrowser.net.NetError.HTTP_RESPONSE_CODE_FAILURE;
            case 163:
                return com.teamdev.jxbrowser.net.NetError.QUIC_CERT_ROOT_NOT_KNOWN;
            // Ordinal 164 is CACHE_MISS, wire -400, the first constant of the cache block.
            case 164:
                return com.teamdev.jxbrowser.net.NetError.CACHE_MISS;
            case 165:
                return com.teamdev.jxbrowser.net.NetError.CACHE_READ_FAILURE;
            case 166:
                return com.teamdev.jxbrowser.net.NetError.CACHE_WRITE_FAILURE;
            case 167:
                return com.teamdev.jxbrowser.net.NetError.CACHE_OPERATION_NOT_SUPPORTED;
            case 168:
                return com.teamdev.jxbrowser.net.NetError.CACHE_OPEN_FAILURE;
            case 169:
                return com.teamdev.jxbrowser.net.NetError.CACHE_CREATE_FAILURE;
            case 170:
                return com.teamdev.jxbrowser.net.NetError.CACHE_RACE;
            case 171:
                return com.teamdev.jxbrowser.net.NetError.CACHE_CHECKSUM_READ_FAILURE;
            case 172:
                return com.teamdev.jxbrowser.net.NetError.CACHE_CHECKSUM_MISMATCH;
            case 173:
                return com.teamdev.jxbrowser.net.NetError.CACHE_LOCK_TIMEOUT;
            case 174:
                return com.teamdev.jxbrowser.net.NetError.CACHE_AUTH_FAILURE_AFTER_READ;
            case 175:
                return com.teamdev.jxbrowser.net.NetError.CACHE_ENTRY_NOT_SUITABLE;
            case 176:
                return com.teamdev.jxbrowser.net.NetError.CACHE_DOOM_FAILURE;
            case 177:
                return com.teamdev.jxbrowser.net.NetError.CACHE_OPEN_OR_CREATE_FAILURE;
            // Ordinal 178 is INSECURE_RESPONSE, wire -501. Ordinal 177 is
            // CACHE_OPEN_OR_CREATE_FAILURE at -413, so the two neighbouring ordinals are 88 apart
            // on the wire.
            case 178:
                return com.teamdev.jxbrowser.net.NetError.INSECURE_RESPONSE;
            case 179:
                return com.teamdev.jxbrowser.net.NetError.NO_PRIVATE_KEY_FOR_CERT;
            case 180:
                return com.teamdev.jxbrowser.net.NetError.ADD_USER_CERT_FAILED;
            case 181:
                return com.teamdev.jxbrowser.net.NetError.INVALID_SIGNED_EXCHANGE;
            case 182:
                return com.teamdev.jxbrowser.net.NetError.INVALID_WEB_BUNDLE;
            case 183:
                return com.teamdev.jxbrowser.net.NetError.TRUST_TOKEN_OPERATION_FAILED;
            case 184:
                return com.teamdev.jxbrowser.net.NetError.TRUST_TOKEN_OPERATION_CACHE_HIT;
            // Ordinal 185 is PKCS12_IMPORT_BAD_PASSWORD, wire -701.
            case 185:
                return com.teamdev.jxbrowser.net.NetError.PKCS12_IMPORT_BAD_PASSWORD;
            case 186:
                return com.teamdev.jxbrowser.net.NetError.PKCS12_IMPORT_FAILED;
            case 187:
                return com.teamdev.jxbrowser.net.NetError.IMPORT_CA_CERT_NOT_CA;
            case 188:
                return com.teamdev.jxbrowser.net.NetError.IMPORT_CERT_ALREADY_EXISTS;
            case 189:
                return com.teamdev.jxbrowser.net.NetError.IMPORT_CA_CERT_FAILED;
            case 190:
                return com.teamdev.jxbrowser.net.NetError.IMPORT_SERVER_CERT_FAILED;
            case 191:
                return com.teamdev.jxbrowser.net.NetError.PKCS12_IMPORT_INVALID_MAC;
            case 192:
                return com.teamdev.jxbrowser.net.NetError.PKCS12_IMPORT_INVALID_FILE;
            case 193:
                return com.teamdev.jxbrowser.net.NetError.PKCS12_IMPORT_UNSUPPORTED;
            case 194:
                return com.teamdev.jxbrowser.net.NetError.KEY_GENERATION_FAILED;
            case 195:
                return com.teamdev.jxbrowser.net.NetError.PRIVATE_KEY_EXPORT_FAILED;
            case 196:
                return com.teamdev.jxbrowser.net.NetError.SELF_SIGNED_CERT_GENERATION_FAILED;
            case 197:
                return com.teamdev.jxbrowser.net.NetError.CERT_DATABASE_CHANGED;
            // Ordinal 198 is DNS_MALFORMED_RESPONSE, wire -800, the first constant of the DNS
            // block.
            case 198:
                return com.teamdev.jxbrowser.net.NetError.DNS_MALFORMED_RESPONSE;
            case 199:
                return com.teamdev.jxbrowser.net.NetError.DNS_SERVER_REQUIRES_TCP;
            case 200:
                return com.teamdev.jxbrowser.net.NetError.DNS_SERVER_FAILED;
            case 201:
                return com.teamdev.jxbrowser.net.NetError.DNS_TIMED_OUT;
            case 202:
                return com.teamdev.jxbrowser.net.NetError.DNS_CACHE_MISS;
            case 203:
                return com.teamdev.jxbrowser.net.NetError.DNS_SEARCH_EMPTY;
            // The last case: ordinal 204, DNS_SORT_ERROR, wire -806. This top ordinal equals
            // expectedCount because ordinal 0 is left out.
            case 204:
                return com.teamdev.jxbrowser.net.NetError.DNS_SORT_ERROR;
            // Reached only for ordinal 0 (NET_ERROR_UNSPECIFIED) and ordinal 205 (UNRECOGNIZED).
            // The message names the constant, for example "Unknown enum value:
            // NET_ERROR_UNSPECIFIED".
            default:
                throw new IllegalStateException("Unknown enum value: " + this);
        }
    }

    /**
     * Inverse of toPublic. It switches on the public constant itself, so unlike toPublic it does
     * not depend on the declaration order here. It never returns NET_ERROR_UNSPECIFIED or
     * UNRECOGNIZED, because no case maps to them.
     */
    public static NetError fromPublic(com.teamdev.jxbrowser.net.NetError publicEnum) {
        // Rejects null with NullPointerException before the count check, which would otherwise
        // fail on publicEnum.getClass().
        Preconditions.checkNotNull(publicEnum);

        // Verify enum value count matches at runtime
        int publicEnumValueCount = ((com.teamdev.jxbrowser.net.NetError[]) publicEnum.getClass().getEnumConstants()).length;
        // The same 204 as in toPublic. Both values and both switches must change together.
        final int expectedCount = 204;
        // The count is taken from the argument's class. A mismatch means the switch below may no
        // longer cover every public constant, so the method fails here instead.
        if (publicEnumValueCount != expectedCount) {
            // This is thrown before the switch is reached, so even a constant whose case still
            // exists fails once the counts disagree.
            throw new IllegalStateException(
                    "Enum value count mismatch. Expected " + expectedCount +
                            " but found " + publicEnumValueCount
            );
        }

        // A switch over the public constants. Any public constant not named here falls to the
        // default and throws.
        switch (publicEnum) {
            // The one renamed pair in this switch: public UNKNOWN becomes NET_ERROR_UNKNOWN, wire
            // 2. toPublic(fromPublic(UNKNOWN)) returns UNKNOWN again through ordinal 1.
            case UNKNOWN:
                return NET_ERROR_UNKNOWN;
            // Public OK maps to wire 1, so fromPublic(OK).getNumber() is 1, not ordinal 2.
            case OK:
                return OK;
            // Public IO_PENDING maps to the constant with wire -1, not to UNRECOGNIZED, which
            // shares that number.
            case IO_PENDING:
                return IO_PENDING;
            case FAILED:
                return FAILED;
            case ABORTED:
                return ABORTED;
            case INVALID_ARGUMENT:
                return INVALID_ARGUMENT;
            case INVALID_HANDLE:
                return INVALID_HANDLE;
            case FILE_NOT_FOUND:
                return FILE_NOT_FOUND;
            case TIMED_OUT:
                return TIMED_OUT;
            case FILE_TOO_BIG:
                return FILE_TOO_BIG;
            case UNEXPECTED:
                return UNEXPECTED;
            case ACCESS_DENIED:
                return ACCESS_DENIED;
            case NOT_IMPLEMENTED:
                return NOT_IMPLEMENTED;
            case INSUFFICIENT_RESOURCES:
                return INSUFFICIENT_RESOURCES;
            case OUT_OF_MEMORY:
                return OUT_OF_MEMORY;
            case UPLOAD_FILE_CHANGED:
                return UPLOAD_FILE_CHANGED;
            case SOCKET_NOT_CONNECTED:
                return SOCKET_NOT_CONNECTED;
            case FILE_EXISTS:
                return FILE_EXISTS;
            case FILE_PATH_TOO_LONG:
                return FILE_PATH_TOO_LONG;
            case FILE_NO_SPACE:
                return FILE_NO_SPACE;
            case FILE_VIRUS_INFECTED:
                return FILE_VIRUS_INFECTED;
            case BLOCKED_BY_CLIENT:
                return BLOCKED_BY_CLIENT;
            case NETWORK_CHANGED:
                return NETWORK_CHANGED;
            case BLOCKED_BY_ADMINISTRATOR:
                return BLOCKED_BY_ADMINISTRATOR;
            case SOCKET_IS_CONNECTED:
                return SOCKET_IS_CONNECTED;
            case UPLOAD_STREAM_REWIND_NOT_SUPPORTED:
                return UPLOAD_STREAM_REWIND_NOT_SUPPORTED;
            case CONTEXT_SHUT_DOWN:
                return CONTEXT_SHUT_DOWN;
            case BLOCKED_BY_RESPONSE:
                return BLOCKED_BY_RESPONSE;
            // fromPublic(CONNECTION_CLOSED).getNumber() is -100. In the other direction, toPublic
            // reaches the same constant through ordinal 29.
            case CONNECTION_CLOSED:
                return CONNECTION_CLOSED;
            case CONNECTION_RESET:
                return CONNECTION_RESET;
            case CONNECTION_REFUSED:
                return CONNECTION_REFUSED;
            case CONNECTION_ABORTED:
                return CONNECTION_ABORTED;
            case CONNECTION_FAILED:
                return CONNECTION_FAILED;
            case NAME_NOT_RESOLVED:
                return NAME_NOT_RESOLVED;
            case INTERNET_DISCONNECTED:
                return INTERNET_DISCONNECTED;
            case SSL_PROTOCOL_ERROR:
                return SSL_PROTOCOL_ERROR;
            case ADDRESS_INVALID:
                return ADDRESS_INVALID;
            case ADDRESS_UNREACHABLE:
                return ADDRESS_UNREACHABLE;
            case SSL_CLIENT_AUTH_CERT_NEEDED:
                return SSL_CLIENT_AUTH_CERT_NEEDED;
            case TUNNEL_CONNECTION_FAILED:
                return TUNNEL_CONNECTION_FAILED;
            case SSL_VERSION_OR_CIPHER_MISMATCH:
                return SSL_VERSION_OR_CIPHER_MISMATCH;
            case SSL_RENEGOTIATION_REQUESTED:
                return SSL_RENEGOTIATION_REQUESTED;
            case PROXY_AUTH_UNSUPPORTED:
                return PROXY_AUTH_UNSUPPORTED;
            case BAD_SSL_CLIENT_AUTH_CERT:
                return BAD_SSL_CLIENT_AUTH_CERT;
            case CONNECTION_TIMED_OUT:
                return CONNECTION_TIMED_OUT;
            case HOST_RESOLVER_QUEUE_TOO_LARGE:
                return HOST_RESOLVER_QUEUE_TOO_LARGE;
            case SOCKS_CONNECTION_FAILED:
                return SOCKS_CONNECTION_FAILED;
            case SOCKS_CONNECTION_HOST_UNREACHABLE:
                return SOCKS_CONNECTION_HOST_UNREACHABLE;
            case ALPN_NEGOTIATION_FAILED:
                return ALPN_NEGOTIATION_FAILED;
            case SSL_NO_RENEGOTIATION:
                return SSL_NO_RENEGOTIATION;
            case WINSOCK_UNEXPECTED_WRITTEN_BYTES:
                return WINSOCK_UNEXPECTED_WRITTEN_BYTES;
            case SSL_DECOMPRESSION_FAILURE_ALERT:
                return SSL_DECOMPRESSION_FAILURE_ALERT;
            case SSL_BAD_RECORD_MAC_ALERT:
                return SSL_BAD_RECORD_MAC_ALERT;
            case PROXY_AUTH_REQUESTED:
                return PROXY_AUTH_REQUESTED;
            case PROXY_CONNECTION_FAILED:
                return PROXY_CONNECTION_FAILED;
            case MANDATORY_PROXY_CONFIGURATION_FAILED:
                return MANDATORY_PROXY_CONFIGURATION_FAILED;
            case PRECONNECT_MAX_SOCKET_LIMIT:
                return PRECONNECT_MAX_SOCKET_LIMIT;
            case SSL_CLIENT_AUTH_PRIVATE_KEY_ACCESS_DENIED:
                return SSL_CLIENT_AUTH_PRIVATE_KEY_ACCESS_DENIED;
            case SSL_CLIENT_AUTH_CERT_NO_PRIVATE_KEY:
                return SSL_CLIENT_AUTH_CERT_NO_PRIVATE_KEY;
            case PROXY_CERTIFICATE_INVALID:
                return PROXY_CERTIFICATE_INVALID;
            case NAME_RESOLUTION_FAILED:
                return NAME_RESOLUTION_FAILED;
            case NETWORK_ACCESS_DENIED:
                return NETWORK_ACCESS_DENIED;
            case TEMPORARILY_THROTTLED:
                return TEMPORARILY_THROTTLED;
            case SSL_CLIENT_AUTH_SIGNATURE_FAILED:
                return SSL_CLIENT_AUTH_SIGNATURE_FAILED;
            case MSG_TOO_BIG:
                return MSG_TOO_BIG;
            case WS_PROTOCOL_ERROR:
                return WS_PROTOCOL_ERROR;
            case ADDRESS_IN_USE:
                return ADDRESS_IN_USE;
            case SSL_PINNED_KEY_NOT_IN_CERT_CHAIN:
                return SSL_PINNED_KEY_NOT_IN_CERT_CHAIN;
            case CLIENT_AUTH_CERT_TYPE_UNSUPPORTED:
                return CLIENT_AUTH_CERT_TYPE_UNSUPPORTED;
            case SSL_DECRYPT_ERROR_ALERT:
                return SSL_DECRYPT_ERROR_ALERT;
            case WS_THROTTLE_QUEUE_TOO_LARGE:
                return WS_THROTTLE_QUEUE_TOO_LARGE;
            case SSL_SERVER_CERT_CHANGED:
                return SSL_SERVER_CERT_CHANGED;
            case SSL_UNRECOGNIZED_NAME_ALERT:
                return SSL_UNRECOGNIZED_NAME_ALERT;
            case SOCKET_SET_RECEIVE_BUFFER_SIZE_ERROR:
                return SOCKET_SET_RECEIVE_BUFFER_SIZE_ERROR;
            case SOCKET_SET_SEND_BUFFER_SIZE_ERROR:
                return SOCKET_SET_SEND_BUFFER_SIZE_ERROR;
            case SOCKET_RECEIVE_BUFFER_SIZE_UNCHANGEABLE:
                return SOCKET_RECEIVE_BUFFER_SIZE_UNCHANGEABLE;
            case SOCKET_SEND_BUFFER_SIZE_UNCHANGEABLE:
                return SOCKET_SEND_BUFFER_SIZE_UNCHANGEABLE;
            case SSL_CLIENT_AUTH_CERT_BAD_FORMAT:
                return SSL_CLIENT_AUTH_CERT_BAD_FORMAT;
            case ICANN_NAME_COLLISION:
                return ICANN_NAME_COLLISION;
            case SSL_SERVER_CERT_BAD_FORMAT:
                return SSL_SERVER_CERT_BAD_FORMAT;
            case CT_STH_PARSING_FAILED:
                return CT_STH_PARSING_FAILED;
            case CT_STH_INCOMPLETE:
                return CT_STH_INCOMPLETE;
            case UNABLE_TO_REUSE_CONNECTION_FOR_PROXY_AUTH:
                return UNABLE_TO_REUSE_CONNECTION_FOR_PROXY_AUTH;
            case CT_CONSISTENCY_PROOF_PARSING_FAILED:
                return CT_CONSISTENCY_PROOF_PARSING_FAILED;
            case SSL_OBSOLETE_CIPHER:
                return SSL_OBSOLETE_CIPHER;
            case WS_UPGRADE:
                return WS_UPGRADE;
            case READ_IF_READY_NOT_IMPLEMENTED:
                return READ_IF_READY_NOT_IMPLEMENTED;
            case NO_BUFFER_SPACE:
                return NO_BUFFER_SPACE;
            case SSL_CLIENT_AUTH_NO_COMMON_ALGORITHMS:
                return SSL_CLIENT_AUTH_NO_COMMON_ALGORITHMS;
            case EARLY_DATA_REJECTED:
                return EARLY_DATA_REJECTED;
            case WRONG_VERSION_ON_EARLY_DATA:
                return WRONG_VERSION_ON_EARLY_DATA;
            case TLS13_DOWNGRADE_DETECTED:
                return TLS13_DOWNGRADE_DETECTED;
            case SSL_KEY_USAGE_INCOMPATIBLE:
                return SSL_KEY_USAGE_INCOMPATIBLE;
            // fromPublic(CERT_COMMON_NAME_INVALID).getNumber() is -200, matching case 94 in
            // toPublic.
            case CERT_COMMON_NAME_INVALID:
                return CERT_COMMON_NAME_INVALID;
            case CERT_DATE_INVALID:
                return CERT_DATE_INVALID;
            case CERT_AUTHORITY_INVALID:
                return CERT_AUTHORITY_INVALID;
            case CERT_CONTAINS_ERRORS:
                return CERT_CONTAINS_ERRORS;
            case CERT_NO_REVOCATION_MECHANISM:
                return CERT_NO_REVOCATION_MECHANISM;
            case CERT_UNABLE_TO_CHECK_REVOCATION:
                return CERT_UNABLE_TO_CHECK_REVOCATION;
            case CERT_REVOKED:
                return CERT_REVOKED;
            case CERT_INVALID:
                return CERT_INVALID;
            case CERT_WEAK_SIGNATURE_ALGORITHM:
                return CERT_WEAK_SIGNATURE_ALGORITHM;
            case CERT_NON_UNIQUE_NAME:
                return CERT_NON_UNIQUE_NAME;
            case CERT_WEAK_KEY:
                return CERT_WEAK_KEY;
            case CERT_NAME_CONSTRAINT_VIOLATION:
                return CERT_NAME_CONSTRAINT_VIOLATION;
            case CERT_VALIDITY_TOO_LONG:
                return CERT_VALIDITY_TOO_LONG;
            case CERT_TRANSPARENCY_REQUIRED:
                return CERT_TRANSPARENCY_REQUIRED;
            case CERT_END:
                return CERT_END;
            // fromPublic(INVALID_URL).getNumber() is -300, matching ordinal 109.
            case INVALID_URL:
                return INVALID_URL;
            case DISALLOWED_URL_SCHEME:
                return DISALLOWED_URL_SCHEME;
            case UNKNOWN_URL_SCHEME:
                return UNKNOWN_URL_SCHEME;
            case INVALID_REDIRECT:
                return INVALID_REDIRECT;
            case TOO_MANY_REDIRECTS:
                return TOO_MANY_REDIRECTS;
            case UNSAFE_REDIRECT:
                return UNSAFE_REDIRECT;
            case UNSAFE_PORT:
                return UNSAFE_PORT;
            case INVALID_RESPONSE:
                return INVALID_RESPONSE;
            case INVALID_CHUNKED_ENCODING:
                return INVALID_CHUNKED_ENCODING;
            case METHOD_NOT_SUPPORTED:
                return METHOD_NOT_SUPPORTED;
            case UNEXPECTED_PROXY_AUTH:
                return UNEXPECTED_PROXY_AUTH;
            case EMPTY_RESPONSE:
                return EMPTY_RESPONSE;
            case RESPONSE_HEADERS_TOO_BIG:
                return RESPONSE_HEADERS_TOO_BIG;
            case PAC_SCRIPT_FAILED:
                return PAC_SCRIPT_FAILED;
            case REQUEST_RANGE_NOT_SATISFIABLE:
                return REQUEST_RANGE_NOT_SATISFIABLE;
            case MALFORMED_IDENTITY:
                return MALFORMED_IDENTITY;
            case CONTENT_DECODING_FAILED:
                return CONTENT_DECODING_FAILED;
            case NETWORK_IO_SUSPENDED:
                return NETWORK_IO_SUSPENDED;
            case NO_SUPPORTED_PROXIES:
                return NO_SUPPORTED_PROXIES;
            case HTTP2_PROTOCOL_ERROR:
                return HTTP2_PROTOCOL_ERROR;
            case INVALID_AUTH_CREDENTIALS:
                return INVALID_AUTH_CREDENTIALS;
            case UNSUPPORTED_AUTH_SCHEME:
                return UNSUPPORTED_AUTH_SCHEME;
            case ENCODING_DETECTION_FAILED:
                return ENCODING_DETECTION_FAILED;
            case MISSING_AUTH_CREDENTIALS:
                return MISSING_AUTH_CREDENTIALS;
            case UNEXPECTED_SECURITY_LIBRARY_STATUS:
                return UNEXPECTED_SECURITY_LIBRARY_STATUS;
            case MISCONFIGURED_AUTH_ENVIRONMENT:
                return MISCONFIGURED_AUTH_ENVIRONMENT;
            case UNDOCUMENTED_SECURITY_LIBRARY_STATUS:
                return UNDOCUMENTED_SECURITY_LIBRARY_STATUS;
            case RESPONSE_BODY_TOO_BIG_TO_DRAIN:
                return RESPONSE_BODY_TOO_BIG_TO_DRAIN;
            case RESPONSE_HEADERS_MULTIPLE_CONTENT_LENGTH:
                return RESPONSE_HEADERS_MULTIPLE_CONTENT_LENGTH;
            case INCOMPLETE_HTTP2_HEADERS:
                return INCOMPLETE_HTTP2_HEADERS;
            case PAC_NOT_IN_DHCP:
                return PAC_NOT_IN_DHCP;
            case RESPONSE_HEADERS_MULTIPLE_CONTENT_DISPOSITION:
                return RESPONSE_HEADERS_MULTIPLE_CONTENT_DISPOSITION;
            case RESPONSE_HEADERS_MULTIPLE_LOCATION:
                return RESPONSE_HEADERS_MULTIPLE_LOCATION;
            case HTTP2_SERVER_REFUSED_STREAM:
                return HTTP2_SERVER_REFUSED_STREAM;
            case HTTP2_PING_FAILED:
                return HTTP2_PING_FAILED;
            case CONTENT_LENGTH_MISMATCH:
                return CONTENT_LENGTH_MISMATCH;
            case INCOMPLETE_CHUNKED_ENCODING:
                return INCOMPLETE_CHUNKED_ENCODING;
            case QUIC_PROTOCOL_ERROR:
                return QUIC_PROTOCOL_ERROR;
            case RESPONSE_HEADERS_TRUNCATED:
                return RESPONSE_HEADERS_TRUNCATED;
            case QUIC_HANDSHAKE_FAILED:
                return QUIC_HANDSHAKE_FAILED;
            case HTTP2_INADEQUATE_TRANSPORT_SECURITY:
                return HTTP2_INADEQUATE_TRANSPORT_SECURITY;
            case HTTP2_FLOW_CONTROL_ERROR:
                return HTTP2_FLOW_CONTROL_ERROR;
            case HTTP2_FRAME_SIZE_ERROR:
                return HTTP2_FRAME_SIZE_ERROR;
            case HTTP2_COMPRESSION_ERROR:
                return HTTP2_COMPRESSION_ERROR;
            case PROXY_AUTH_REQUESTED_WITH_NO_CONNECTION:
                return PROXY_AUTH_REQUESTED_WITH_NO_CONNECTION;
            case HTTP_1_1_REQUIRED:
                return HTTP_1_1_REQUIRED;
            case PROXY_HTTP_1_1_REQUIRED:
                return PROXY_HTTP_1_1_REQUIRED;
            case PAC_SCRIPT_TERMINATED:
                return PAC_SCRIPT_TERMINATED;
            case INVALID_HTTP_RESPONSE:
                return INVALID_HTTP_RESPONSE;
            case CONTENT_DECODING_INIT_FAILED:
                return CONTENT_DECODING_INIT_FAILED;
            case HTTP2_RST_STREAM_NO_ERROR_RECEIVED:
                return HTTP2_RST_STREAM_NO_ERROR_RECEIVED;
            case TOO_MANY_RETRIES:
                return TOO_MANY_RETRIES;
            case HTTP2_STREAM_CLOSED:
                return HTTP2_STREAM_CLOSED;
            case HTTP_RESPONSE_CODE_FAILURE:
                return HTTP_RESPONSE_CODE_FAILURE;
            case QUIC_CERT_ROOT_NOT_KNOWN:
                return QUIC_CERT_ROOT_NOT_KNOWN;
            // fromPublic(CACHE_MISS).getNumber() is -400, matching ordinal 164.
            case CACHE_MISS:
                return CACHE_MISS;
            case CACHE_READ_FAILURE:
                return CACHE_READ_FAILURE;
            case CACHE_WRITE_FAILURE:
                return CACHE_WRITE_FAILURE;
            case CACHE_OPERATION_NOT_SUPPORTED:
                return CACHE_OPERATION_NOT_SUPPORTED;
            case CACHE_OPEN_FAILURE:
                return CACHE_OPEN_FAILURE;
            case CACHE_CREATE_FAILURE:
                return CACHE_CREATE_FAILURE;
            case CACHE_RACE:
                return CACHE_RACE;
            case CACHE_CHECKSUM_READ_FAILURE:
                return CACHE_CHECKSUM_READ_FAILURE;
            case CACHE_CHECKSUM_MISMATCH:
                return CACHE_CHECKSUM_MISMATCH;
            case CACHE_LOCK_TIMEOUT:
                return CACHE_LOCK_TIMEOUT;
            case CACHE_AUTH_FAILURE_AFTER_READ:
                return CACHE_AUTH_FAILURE_AFTER_READ;
            case CACHE_ENTRY_NOT_SUITABLE:
                return CACHE_ENTRY_NOT_SUITABLE;
            case CACHE_DOOM_FAILURE:
                return CACHE_DOOM_FAILURE;
            case CACHE_OPEN_OR_CREATE_FAILURE:
                return CACHE_OPEN_OR_CREATE_FAILURE;
            // fromPublic(INSECURE_RESPONSE).getNumber() is -501, matching ordinal 178.
            case INSECURE_RESPONSE:
                return INSECURE_RESPONSE;
            case NO_PRIVATE_KEY_FOR_CERT:
                return NO_PRIVATE_KEY_FOR_CERT;
            case ADD_USER_CERT_FAILED:
                return ADD_USER_CERT_FAILED;
            case INVALID_SIGNED_EXCHANGE:
                return INVALID_SIGNED_EXCHANGE;
            case INVALID_WEB_BUNDLE:
                return INVALID_WEB_BUNDLE;
            case TRUST_TOKEN_OPERATION_FAILED:
                return TRUST_TOKEN_OPERATION_FAILED;
            case TRUST_TOKEN_OPERATION_CACHE_HIT:
                return TRUST_TOKEN_OPERATION_CACHE_HIT;
            // fromPublic(PKCS12_IMPORT_BAD_PASSWORD).getNumber() is -701, matching ordinal 185.
            case PKCS12_IMPORT_BAD_PASSWORD:
                return PKCS12_IMPORT_BAD_PASSWORD;
            case PKCS12_IMPORT_FAILED:
                return PKCS12_IMPORT_FAILED;
            case IMPORT_CA_CERT_NOT_CA:
                return IMPORT_CA_CERT_NOT_CA;
            case IMPORT_CERT_ALREADY_EXISTS:
                return IMPORT_CERT_ALREADY_EXISTS;
            case IMPORT_CA_CERT_FAILED:
                return IMPORT_CA_CERT_FAILED;
            case IMPORT_SERVER_CERT_FAILED:
                return IMPORT_SERVER_CERT_FAILED;
            case PKCS12_IMPORT_INVALID_MAC:
                return PKCS12_IMPORT_INVALID_MAC;
            case PKCS12_IMPORT_INVALID_FILE:
                return PKCS12_IMPORT_INVALID_FILE;
            case PKCS12_IMPORT_UNSUPPORTED:
                return PKCS12_IMPORT_UNSUPPORTED;
            case KEY_GENERATION_FAILED:
                return KEY_GENERATION_FAILED;
            case PRIVATE_KEY_EXPORT_FAILED:
                return PRIVATE_KEY_EXPORT_FAILED;
            case SELF_SIGNED_CERT_GENERATION_FAILED:
                return SELF_SIGNED_CERT_GENERATION_FAILED;
            case CERT_DATABASE_CHANGED:
                return CERT_DATABASE_CHANGED;
            // fromPublic(DNS_MALFORMED_RESPONSE).getNumber() is -800, matching ordinal 198.
            case DNS_MALFORMED_RESPONSE:
                return DNS_MALFORMED_RESPONSE;
            case DNS_SERVER_REQUIRES_TCP:
                return DNS_SERVER_REQUIRES_TCP;
            case DNS_SERVER_FAILED:
                return DNS_SERVER_FAILED;
            case DNS_TIMED_OUT:
                return DNS_TIMED_OUT;
            case DNS_CACHE_MISS:
                return DNS_CACHE_MISS;
            case DNS_SEARCH_EMPTY:
                return DNS_SEARCH_EMPTY;
            // fromPublic(DNS_SORT_ERROR).getNumber() is -806. A round trip through toPublic
            // returns public DNS_SORT_ERROR through ordinal 204.
            case DNS_SORT_ERROR:
                return DNS_SORT_ERROR;
            // Reached when the public enum present at run time holds a constant these cases do not
            // name, for example one renamed while the count stayed at 204. The message includes
            // that constant's name.
            default:
                throw new IllegalStateException("Unable to convert from: " + publicEnum);
        }
    }
}
