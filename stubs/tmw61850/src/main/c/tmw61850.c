/*
 * Stand-in for the native TMW IEC 61850 client library (TMW61850 / TMWBase), which no registry
 * serves: the JNI entry points of com.weldarex.iec61850.TMW61850NativeJNI that the iec61850
 * driver reaches on a machine without an IED. The library starts and stops, trace messages go to
 * the registered TMWBaseEvents, and the client configuration keeps what is set on it. SCL files
 * are read with libxml2 for their IEDs, access points and addresses. There is no MMS protocol
 * stack: a client's Connect reports Status_ServerConnecting and then Status_ServerDown to its
 * ClientEvents, on a thread of its own, and the client never becomes alive and ready.
 * A Java long carries the address of a native object, as in the bindings.
 */
#include <jni.h>
#include <libxml/parser.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_weldarex_iec61850_TMW61850NativeJNI_##name
#define PTR(type, p) ((type *)(intptr_t)(p))

/* swigValues of the Java enums */
enum { MMS_SUCCESS = 0 };
enum { STATUS_SERVER_DOWN = 35, STATUS_SERVER_CONNECTING = 37 };
enum { TRACE_ERROR = 2, TRACE_INFORMATION = 8 };
enum { CATEGORY_C_SCL = 1, CATEGORY_C_CLIENT_STATE = 2048 };

typedef struct {
    char *client_ap_title, *client_psel, *client_ssel, *client_tsel;
    char *server_ap_title, *server_psel, *server_ssel, *server_tsel;
    int client_ae_qual, server_ae_qual;
} seven_layer_address;

typedef struct {
    char *name, *server_ip, *auth_password, *file_services_root;
    int server_port, request_timeout, auth_mechanism;
    seven_layer_address osi;
} client_configuration;

/* A client lives until both its Java owner has deleted it and no connect attempt still runs. */
typedef struct {
    client_configuration cfg;
    jweak events;
    int refs;
} client;

/* The native side of a director (ClientEvents, TMWBaseEvents): the Java object it calls. */
typedef struct {
    jweak self;
} director;

typedef struct {
    char *ied_name, *access_point;
} xml_read_options;

typedef struct {
    char *ied_name, *access_point, *sub_network;
} ied_config_info;

typedef struct {
    ied_config_info **items;
    long size;
} ied_config_info_array;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jclass jni_class;
static jmethodID on_trace, on_connection_status;
static jweak trace_events;

static char *copy(const char *s) {
    return strdup(s ? s : "");
}

static void set_string(JNIEnv *env, char **field, jstring value) {
    const char *s = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    pthread_mutex_lock(&lock);
    free(*field);
    *field = copy(s);
    pthread_mutex_unlock(&lock);
    if (s) (*env)->ReleaseStringUTFChars(env, value, s);
}

/* A local reference to the Java object behind a weak one, or NULL once it is gone. */
static jobject referent(JNIEnv *env, jweak *ref) {
    pthread_mutex_lock(&lock);
    jobject o = *ref ? (*env)->NewLocalRef(env, *ref) : NULL;
    pthread_mutex_unlock(&lock);
    return o;
}

/* Messages that belong to no connection go to the connection named UNKNOWN. */
#define UNKNOWN "UNKNOWN"

static void trace(JNIEnv *env, const char *connection, int level, int category, const char *msg) {
    jobject events = referent(env, &trace_events);
    if (!events) return;
    jstring name = (*env)->NewStringUTF(env, connection);
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticVoidMethod(env, jni_class, on_trace, events, name, level, category, text);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, events);
}

JNI(void, swig_1module_1init)(JNIEnv *env, jclass cls) {
    (*env)->GetJavaVM(env, &vm);
    jni_class = (*env)->NewGlobalRef(env, cls);
    on_trace = (*env)->GetStaticMethodID(env, cls, "SwigDirector_TMWBaseEvents_OnTrace",
        "(Lcom/weldarex/iec61850/TMWBaseEvents;Ljava/lang/String;IILjava/lang/String;)V");
    on_connection_status = (*env)->GetStaticMethodID(env, cls, "SwigDirector_ClientEvents_ClientConnectionStatus",
        "(Lcom/weldarex/iec61850/ClientEvents;JI)V");
    xmlInitParser();
}

JNI(void, TMW61850Library_1StartLibrary)(JNIEnv *env, jclass cls, jboolean load_master_templates) {
    trace(env, UNKNOWN, TRACE_INFORMATION, CATEGORY_C_CLIENT_STATE, "IEC 61850 library started (no MMS protocol stack in this build)");
}

JNI(void, TMW61850Library_1ShutdownLibrary)(JNIEnv *env, jclass cls) {
    trace(env, UNKNOWN, TRACE_INFORMATION, CATEGORY_C_CLIENT_STATE, "IEC 61850 library stopped");
}

/* directors */

static jlong new_director(void) {
    return (jlong)(intptr_t)calloc(1, sizeof(director));
}

/* The Java object is held weakly (the bindings always ask for a weak global reference). */
static void director_connect(JNIEnv *env, jobject self, jlong p) {
    pthread_mutex_lock(&lock);
    PTR(director, p)->self = (*env)->NewWeakGlobalRef(env, self);
    pthread_mutex_unlock(&lock);
}

static void delete_director(JNIEnv *env, jlong p) {
    pthread_mutex_lock(&lock);
    if (PTR(director, p)->self) (*env)->DeleteWeakGlobalRef(env, PTR(director, p)->self);
    pthread_mutex_unlock(&lock);
    free(PTR(director, p));
}

/* The registered events are kept as a weak reference of their own, so deleting the director does not
   leave a dangling pointer behind. */
static void register_events(JNIEnv *env, jweak *ref, jlong p) {
    pthread_mutex_lock(&lock);
    if (*ref) (*env)->DeleteWeakGlobalRef(env, *ref);
    *ref = p && PTR(director, p)->self ? (*env)->NewWeakGlobalRef(env, PTR(director, p)->self) : NULL;
    pthread_mutex_unlock(&lock);
}

JNI(jlong, new_1TMWBaseEvents)(JNIEnv *env, jclass cls) {
    return new_director();
}

JNI(void, TMWBaseEvents_1director_1connect)(JNIEnv *env, jclass cls, jobject self, jlong p, jboolean mem_own, jboolean weak_global) {
    director_connect(env, self, p);
}

JNI(void, delete_1TMWBaseEvents)(JNIEnv *env, jclass cls, jlong p) {
    delete_director(env, p);
}

JNI(void, TMWBaseLibrary_1RegisterTMWBaseEvents)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    register_events(env, &trace_events, p);
}

JNI(jlong, new_1ClientEvents)(JNIEnv *env, jclass cls) {
    return new_director();
}

JNI(void, ClientEvents_1director_1connect)(JNIEnv *env, jclass cls, jobject self, jlong p, jboolean mem_own, jboolean weak_global) {
    director_connect(env, self, p);
}

JNI(void, delete_1ClientEvents)(JNIEnv *env, jclass cls, jlong p) {
    delete_director(env, p);
}

/* client */

JNI(jlong, new_1Client)(JNIEnv *env, jclass cls) {
    client *c = calloc(1, sizeof(client));
    char **strings[] = {&c->cfg.name, &c->cfg.auth_password, &c->cfg.file_services_root,
        &c->cfg.osi.client_ap_title, &c->cfg.osi.client_psel, &c->cfg.osi.client_ssel, &c->cfg.osi.client_tsel,
        &c->cfg.osi.server_ap_title, &c->cfg.osi.server_psel, &c->cfg.osi.server_ssel, &c->cfg.osi.server_tsel};
    for (size_t i = 0; i < sizeof strings / sizeof *strings; i++) *strings[i] = copy(NULL);
    c->cfg.server_ip = copy("127.0.0.1");
    c->cfg.server_port = 102;
    c->cfg.request_timeout = 10000;
    c->refs = 1;
    return (jlong)(intptr_t)c;
}

static void release_client(JNIEnv *env, client *c) {
    pthread_mutex_lock(&lock);
    int last = --c->refs == 0;
    pthread_mutex_unlock(&lock);
    if (!last) return;
    char *strings[] = {c->cfg.name, c->cfg.server_ip, c->cfg.auth_password, c->cfg.file_services_root,
        c->cfg.osi.client_ap_title, c->cfg.osi.client_psel, c->cfg.osi.client_ssel, c->cfg.osi.client_tsel,
        c->cfg.osi.server_ap_title, c->cfg.osi.server_psel, c->cfg.osi.server_ssel, c->cfg.osi.server_tsel};
    for (size_t i = 0; i < sizeof strings / sizeof *strings; i++) free(strings[i]);
    if (c->events) (*env)->DeleteWeakGlobalRef(env, c->events);
    free(c);
}

JNI(void, delete_1Client)(JNIEnv *env, jclass cls, jlong p) {
    release_client(env, PTR(client, p));
}

/* single inheritance: a Client is its i61850Base and its ConnectionBase */
JNI(jlong, Client_1SWIGUpcast)(JNIEnv *env, jclass cls, jlong p) {
    return p;
}

JNI(jlong, i61850Base_1SWIGUpcast)(JNIEnv *env, jclass cls, jlong p) {
    return p;
}

JNI(jlong, Client_1GetConfiguration)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return (jlong)(intptr_t)&PTR(client, p)->cfg;
}

JNI(void, Client_1RegisterClientEvents)(JNIEnv *env, jclass cls, jlong p, jobject o, jlong events, jobject events_) {
    register_events(env, &PTR(client, p)->events, events);
}

static void connection_status(JNIEnv *env, client *c, int status) {
    jobject events = referent(env, &c->events);
    if (!events) return;
    (*env)->CallStaticVoidMethod(env, jni_class, on_connection_status, events, (jlong)(intptr_t)c, status);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, events);
}

static void attempt_connection(JNIEnv *env, client *c) {
    char msg[1024], *name;
    connection_status(env, c, STATUS_SERVER_CONNECTING);
    pthread_mutex_lock(&lock);
    snprintf(msg, sizeof msg, "Connection to %s:%d failed: no MMS protocol stack in this build",
        c->cfg.server_ip, c->cfg.server_port);
    name = copy(c->cfg.name);
    pthread_mutex_unlock(&lock);
    trace(env, name, TRACE_ERROR, CATEGORY_C_CLIENT_STATE, msg);
    free(name);
    connection_status(env, c, STATUS_SERVER_DOWN);
}

static void *connect_thread(void *arg) {
    JNIEnv *env;
    JavaVMAttachArgs args = {JNI_VERSION_1_8, "iec61850-connect", NULL};
    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, &args) != JNI_OK) return NULL;
    attempt_connection(env, arg);
    release_client(env, arg);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Starts a connection attempt and returns; its outcome arrives on another thread. */
JNI(jint, Client_1Connect)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    client *c = PTR(client, p);
    pthread_t thread;
    pthread_mutex_lock(&lock);
    c->refs++;
    pthread_mutex_unlock(&lock);
    if (pthread_create(&thread, NULL, connect_thread, c) == 0) {
        pthread_detach(thread);
    } else {
        attempt_connection(env, c);
        release_client(env, c);
    }
    return MMS_SUCCESS;
}

/* No association is ever opened, so there is none to close. */
JNI(void, Client_1Disconnect)(JNIEnv *env, jclass cls, jlong p, jobject o) {
}

JNI(jboolean, Client_1IsConnectionAliveAndReady)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return JNI_FALSE;
}

/* client configuration */

#define SET_STRING(fn, type, field) \
    JNI(void, fn)(JNIEnv *env, jclass cls, jlong p, jobject o, jstring v) { set_string(env, &PTR(type, p)->field, v); }
#define SET_INT(fn, type, field) \
    JNI(void, fn)(JNIEnv *env, jclass cls, jlong p, jobject o, jint v) { PTR(type, p)->field = v; }

SET_STRING(ClientConfiguration_1SetName, client_configuration, name)
SET_STRING(ClientConfiguration_1SetServerIPAddress, client_configuration, server_ip)
SET_INT(ClientConfiguration_1SetServerPort, client_configuration, server_port)
SET_INT(ClientConfiguration_1SetRequestTimeout, client_configuration, request_timeout)
SET_INT(ClientConfiguration_1SetAuthMechanism, client_configuration, auth_mechanism)
SET_STRING(ClientConfiguration_1SetAuthPassword, client_configuration, auth_password)
SET_STRING(ClientConfiguration_1SetFileServicesRootDirectory, client_configuration, file_services_root)

JNI(jlong, ClientConfiguration_1GetSevenLayerAddress)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return (jlong)(intptr_t)&PTR(client_configuration, p)->osi;
}

SET_INT(ClientSevenLayerAddress_1SetClientAEQual, seven_layer_address, client_ae_qual)
SET_STRING(ClientSevenLayerAddress_1SetClientAPTitle, seven_layer_address, client_ap_title)
SET_STRING(ClientSevenLayerAddress_1SetClientPSel, seven_layer_address, client_psel)
SET_STRING(ClientSevenLayerAddress_1SetClientSSel, seven_layer_address, client_ssel)
SET_STRING(ClientSevenLayerAddress_1SetClientTSel, seven_layer_address, client_tsel)
SET_INT(ClientSevenLayerAddress_1SetServerAEQual, seven_layer_address, server_ae_qual)
SET_STRING(ClientSevenLayerAddress_1SetServerAPTitle, seven_layer_address, server_ap_title)
SET_STRING(ClientSevenLayerAddress_1SetServerPSel, seven_layer_address, server_psel)
SET_STRING(ClientSevenLayerAddress_1SetServerSSel, seven_layer_address, server_ssel)
SET_STRING(ClientSevenLayerAddress_1SetServerTSel, seven_layer_address, server_tsel)

JNI(jlong, new_1XMLReadOptions)(JNIEnv *env, jclass cls) {
    xml_read_options *r = calloc(1, sizeof(xml_read_options));
    r->ied_name = copy(NULL);
    r->access_point = copy(NULL);
    return (jlong)(intptr_t)r;
}

JNI(void, delete_1XMLReadOptions)(JNIEnv *env, jclass cls, jlong p) {
    free(PTR(xml_read_options, p)->ied_name);
    free(PTR(xml_read_options, p)->access_point);
    free(PTR(xml_read_options, p));
}

SET_STRING(XMLReadOptions_1SetServerIEDName, xml_read_options, ied_name)
SET_STRING(XMLReadOptions_1SetServerAccessPointName, xml_read_options, access_point)

/* SCL files */

/* The SCL document in the file, or NULL (traced) when it cannot be read or holds no SCL root. */
static xmlDocPtr read_scl(JNIEnv *env, jstring file) {
    char msg[1024];
    const char *path = (*env)->GetStringUTFChars(env, file, NULL);
    xmlDocPtr doc = xmlReadFile(path, NULL, XML_PARSE_NONET | XML_PARSE_NOERROR | XML_PARSE_NOWARNING);
    xmlNodePtr root = doc ? xmlDocGetRootElement(doc) : NULL;
    if (!root || strcmp((const char *)root->name, "SCL") != 0) {
        const xmlError *e = xmlGetLastError();
        snprintf(msg, sizeof msg, "Cannot read SCL file %s: %s", path,
            !doc && e && e->message ? e->message : "no SCL document\n");
        msg[strcspn(msg, "\n")] = 0;
        trace(env, UNKNOWN, TRACE_ERROR, CATEGORY_C_SCL, msg);
        xmlFreeDoc(doc);
        doc = NULL;
    }
    (*env)->ReleaseStringUTFChars(env, file, path);
    return doc;
}

/* The element of the given local name that follows after in document order below root, or the first
   one when after is NULL. */
static xmlNodePtr next_element(xmlNodePtr root, xmlNodePtr after, const char *name) {
    xmlNodePtr n = after ? after : root;
    for (;;) {
        if (n->type == XML_ELEMENT_NODE && n->children) {
            n = n->children;
        } else {
            while (n != root && !n->next) n = n->parent;
            if (n == root) return NULL;
            n = n->next;
        }
        if (n->type == XML_ELEMENT_NODE && strcmp((const char *)n->name, name) == 0) return n;
    }
}

static char *attribute(xmlNodePtr n, const char *name) {
    xmlChar *v = xmlGetProp(n, BAD_CAST name);
    char *s = copy((const char *)v);
    xmlFree(v);
    return s;
}

static int attribute_is(xmlNodePtr n, const char *name, const char *value) {
    char *v = attribute(n, name);
    int same = strcmp(v, value) == 0;
    free(v);
    return same;
}

/* Every access point that the file's subnetworks connect. */
JNI(jboolean, i61850Base_1GetIEDConfigInfoFromSCL)(JNIEnv *env, jclass cls, jstring file, jlong p, jobject o) {
    ied_config_info_array *a = PTR(ied_config_info_array, p);
    xmlDocPtr doc = read_scl(env, file);
    if (!doc) return JNI_FALSE;
    xmlNodePtr root = xmlDocGetRootElement(doc);
    for (xmlNodePtr net = NULL; (net = next_element(root, net, "SubNetwork"));) {
        for (xmlNodePtr ap = NULL; (ap = next_element(net, ap, "ConnectedAP"));) {
            ied_config_info *info = malloc(sizeof(ied_config_info));
            info->ied_name = attribute(ap, "iedName");
            info->access_point = attribute(ap, "apName");
            info->sub_network = attribute(net, "name");
            a->items = realloc(a->items, (a->size + 1) * sizeof *a->items);
            a->items[a->size++] = info;
        }
    }
    xmlFreeDoc(doc);
    return JNI_TRUE;
}

static void set_from_scl(char **field, const char *value) {
    free(*field);
    *field = copy(value);
}

/* The server address of the chosen IED and access point: the IP address and OSI parameters of its
   ConnectedAP. False when the file cannot be read or names no such IED or access point. */
JNI(jboolean, Client_1LoadFromSCL)(JNIEnv *env, jclass cls, jlong p, jobject o, jstring file, jlong options, jobject options_) {
    client_configuration *cfg = &PTR(client, p)->cfg;
    xml_read_options *r = PTR(xml_read_options, options);
    xmlDocPtr doc = read_scl(env, file);
    if (!doc) return JNI_FALSE;
    xmlNodePtr root = xmlDocGetRootElement(doc), ied = NULL, ap = NULL;
    while ((ied = next_element(root, ied, "IED")) && !attribute_is(ied, "name", r->ied_name)) {
    }
    while (ied && (ap = next_element(root, ap, "ConnectedAP"))) {
        if (attribute_is(ap, "iedName", r->ied_name) && (!*r->access_point || attribute_is(ap, "apName", r->access_point))) break;
    }
    if (ap) {
        pthread_mutex_lock(&lock);
        for (xmlNodePtr param = NULL; (param = next_element(ap, param, "P"));) {
            char *type = attribute(param, "type");
            xmlChar *content = xmlNodeGetContent(param);
            char *v = (char *)content;
            while (*v == ' ' || *v == '\t' || *v == '\r' || *v == '\n') v++;
            for (char *end = v + strlen(v); end > v && strchr(" \t\r\n", end[-1]); end--) end[-1] = 0;
            if (!strcmp(type, "IP")) set_from_scl(&cfg->server_ip, v);
            else if (!strcmp(type, "OSI-AP-Title")) set_from_scl(&cfg->osi.server_ap_title, v);
            else if (!strcmp(type, "OSI-AE-Qualifier")) cfg->osi.server_ae_qual = atoi(v);
            else if (!strcmp(type, "OSI-PSEL")) set_from_scl(&cfg->osi.server_psel, v);
            else if (!strcmp(type, "OSI-SSEL")) set_from_scl(&cfg->osi.server_ssel, v);
            else if (!strcmp(type, "OSI-TSEL")) set_from_scl(&cfg->osi.server_tsel, v);
            xmlFree(content);
            free(type);
        }
        pthread_mutex_unlock(&lock);
    }
    xmlFreeDoc(doc);
    return ap ? JNI_TRUE : JNI_FALSE;
}

JNI(jlong, IEDConfigInfoArray_1makeNewIEDConfigInfoArray)(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)calloc(1, sizeof(ied_config_info_array));
}

JNI(jlong, IEDConfigInfoArray_1getSize)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return PTR(ied_config_info_array, p)->size;
}

JNI(jlong, IEDConfigInfoArray_1getAt)(JNIEnv *env, jclass cls, jlong p, jobject o, jint i) {
    ied_config_info_array *a = PTR(ied_config_info_array, p);
    return i >= 0 && i < a->size ? (jlong)(intptr_t)a->items[i] : 0;
}

/* Frees the array with its elements. */
JNI(void, IEDConfigInfoArray_1release)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    ied_config_info_array *a = PTR(ied_config_info_array, p);
    for (long i = 0; i < a->size; i++) {
        free(a->items[i]->ied_name);
        free(a->items[i]->access_point);
        free(a->items[i]->sub_network);
        free(a->items[i]);
    }
    free(a->items);
    free(a);
}

JNI(jstring, IEDConfigInfo_1GetIEDName)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return (*env)->NewStringUTF(env, PTR(ied_config_info, p)->ied_name);
}

JNI(jstring, IEDConfigInfo_1GetAccessPoint)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return (*env)->NewStringUTF(env, PTR(ied_config_info, p)->access_point);
}

JNI(jstring, IEDConfigInfo_1GetSubNetworkName)(JNIEnv *env, jclass cls, jlong p, jobject o) {
    return (*env)->NewStringUTF(env, PTR(ied_config_info, p)->sub_network);
}
