/*
 * Stand-in for the map SDK's native engine (the library DGis.initialize loads as
 * "dgisfull-1.6.14"). The real one is a renderer, router and guidance engine that can't be had;
 * this plain JNI library answers the natives the SDK's jobs call (initialise, map view and camera,
 * map objects, directory search and suggest, route, navigation, traffic score, my location) and
 * draws nothing. It keeps the state those calls set in a table of peers (the nativePtr of each
 * NativeObject is a peer id), pushes a property's value to the channels connected to it, computes
 * its answers from that state and the input (Web Mercator projection, great-circle distances,
 * straight-leg routes), and reads what only a server holds (directory objects, traffic scores)
 * from the data file named by the system property dgis.standin.data. Natives it doesn't answer
 * stay unbound (UnsatisfiedLinkError). Built by gcc during the Maven build (app/pom.xml).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define FN(ret, cls, name) JNIEXPORT ret JNICALL Java_ru_alneria_sdk_##cls##_##name
#define PKG "ru/alneria/sdk/"
#define PI 3.14159265358979323846
#define EARTH_R 6371000.0

/* ---------------------------------------------------------------- peers and their properties */

typedef struct Prop { const char *key; jobject val; struct Prop *next; } Prop;
typedef struct {
    int used, refs, flag;
    const char *kind;
    Prop *props;
    jlong link[4];   /* peers this one uses (a map's camera, a manager's model, ...) */
    double num[4];   /* numeric state (navigation progress, ...) */
    double *pts;     /* geometry: lat, lon pairs */
    int npts;
} Peer;

#define MAXP 65536
#define MAXC 16384
static Peer peers[MAXP];
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) { jvm = vm; return JNI_VERSION_1_6; }

static jlong peer_new(const char *kind) {
    pthread_mutex_lock(&mu);
    jlong id = 1;
    while (id < MAXP && peers[id].used) id++;
    if (id == MAXP) { pthread_mutex_unlock(&mu); fprintf(stderr, "dgis stand-in: peer table full\n"); abort(); }
    memset(&peers[id], 0, sizeof(Peer));
    peers[id].used = 1;
    peers[id].kind = kind;
    pthread_mutex_unlock(&mu);
    return id;
}

static Peer *P(jlong id) { return id > 0 && id < MAXP && peers[id].used ? &peers[id] : NULL; }
static void ref(jlong id) { pthread_mutex_lock(&mu); if (P(id)) peers[id].refs++; pthread_mutex_unlock(&mu); }

static void unref(JNIEnv *e, jlong id) {
    pthread_mutex_lock(&mu);
    Peer *p = P(id);
    Prop *props = NULL;
    if (p && --p->refs <= 0) {
        props = p->props;
        free(p->pts);
        p->used = 0;
    }
    pthread_mutex_unlock(&mu);
    while (props) { Prop *n = props->next; if (props->val) (*e)->DeleteGlobalRef(e, props->val); free(props); props = n; }
}

static jobject pget(JNIEnv *e, jlong id, const char *key) {
    jobject r = NULL;
    pthread_mutex_lock(&mu);
    Peer *p = P(id);
    for (Prop *q = p ? p->props : NULL; q; q = q->next)
        if (!strcmp(q->key, key)) { r = q->val ? (*e)->NewLocalRef(e, q->val) : NULL; break; }
    pthread_mutex_unlock(&mu);
    return r;
}

static void notify(JNIEnv *e, jlong id, const char *key, jobject v);

static void pset(JNIEnv *e, jlong id, const char *key, jobject v) {
    jobject g = v ? (*e)->NewGlobalRef(e, v) : NULL, old = NULL;
    pthread_mutex_lock(&mu);
    Peer *p = P(id);
    if (!p) { pthread_mutex_unlock(&mu); if (g) (*e)->DeleteGlobalRef(e, g); return; }
    Prop *q = p->props;
    while (q && strcmp(q->key, key)) q = q->next;
    if (!q) { q = calloc(1, sizeof(Prop)); q->key = key; q->next = p->props; p->props = q; }
    old = q->val;
    q->val = g;
    pthread_mutex_unlock(&mu);
    if (old) (*e)->DeleteGlobalRef(e, old);
    if (v) notify(e, id, key, v);
}

/* ---------------------------------------------------------------- JNI helpers */

static jclass K(JNIEnv *e, const char *name) {
    static struct { const char *n; jclass c; } cache[256];
    static int n;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < n; i++) if (!strcmp(cache[i].n, name)) { jclass c = cache[i].c; pthread_mutex_unlock(&mu); return c; }
    pthread_mutex_unlock(&mu);
    jclass c = (*e)->FindClass(e, name);
    if (!c) return NULL;
    jclass g = (*e)->NewGlobalRef(e, c);
    (*e)->DeleteLocalRef(e, c);
    pthread_mutex_lock(&mu);
    if (n < 256) { cache[n].n = name; cache[n].c = g; n++; }
    pthread_mutex_unlock(&mu);
    return g;
}

static jobject NEW(JNIEnv *e, const char *cn, const char *sig, ...) {
    jclass c = K(e, cn);
    if (!c) return NULL;
    jmethodID m = (*e)->GetMethodID(e, c, "<init>", sig);
    if (!m) return NULL;
    va_list a;
    va_start(a, sig);
    jobject o = (*e)->NewObjectV(e, c, m, a);
    va_end(a);
    return o;
}

static jobject ENUM(JNIEnv *e, const char *cn, const char *name) {
    char sig[256];
    snprintf(sig, sizeof sig, "L%s;", cn);
    jclass c = K(e, cn);
    jfieldID f = (*e)->GetStaticFieldID(e, c, name, sig);
    return f ? (*e)->GetStaticObjectField(e, c, f) : NULL;
}

static jobject boxv(JNIEnv *e, const char *cn, const char *sig, ...) {
    jclass c = K(e, cn);
    jmethodID m = (*e)->GetStaticMethodID(e, c, "valueOf", sig);
    va_list a;
    va_start(a, sig);
    jobject o = (*e)->CallStaticObjectMethodV(e, c, m, a);
    va_end(a);
    return o;
}
#define BOXZ(v) boxv(e, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jboolean)(v))
#define BOXI(v) boxv(e, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jint)(v))
#define BOXJ(v) boxv(e, "java/lang/Long", "(J)Ljava/lang/Long;", (jlong)(v))
#define BOXF(v) boxv(e, "java/lang/Float", "(F)Ljava/lang/Float;", (jfloat)(v))
#define BOXD(v) boxv(e, "java/lang/Double", "(D)Ljava/lang/Double;", (jdouble)(v))

/* a public no-argument getter, called by reflection (primitives come back boxed) */
static jobject getp(JNIEnv *e, jobject o, const char *getter) {
    if (!o) return NULL;
    jclass cc = K(e, "java/lang/Class");
    jmethodID gm = (*e)->GetMethodID(e, cc, "getMethod", "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
    jmethodID inv = (*e)->GetMethodID(e, K(e, "java/lang/reflect/Method"), "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    jclass oc = (*e)->GetObjectClass(e, o);
    jstring s = (*e)->NewStringUTF(e, getter);
    jobject m = (*e)->CallObjectMethod(e, oc, gm, s, NULL);
    if ((*e)->ExceptionCheck(e)) return NULL;
    jobject r = (*e)->CallObjectMethod(e, m, inv, o, NULL);
    (*e)->DeleteLocalRef(e, m); (*e)->DeleteLocalRef(e, s); (*e)->DeleteLocalRef(e, oc);
    return r;
}

static double num(JNIEnv *e, jobject n) {
    return n ? (*e)->CallDoubleMethod(e, n, (*e)->GetMethodID(e, K(e, "java/lang/Number"), "doubleValue", "()D")) : 0;
}
static jboolean unz(JNIEnv *e, jobject b) {
    return b ? (*e)->CallBooleanMethod(e, b, (*e)->GetMethodID(e, K(e, "java/lang/Boolean"), "booleanValue", "()Z")) : JNI_FALSE;
}
/* value of a one-field wrapper (Arcdegree, Zoom, Tilt, Meter, DevicePpi, ...) */
static double val(JNIEnv *e, jobject o) { return num(e, getp(e, o, "getValue")); }
static int ordinal(JNIEnv *e, jobject en) {
    return en ? (*e)->CallIntMethod(e, en, (*e)->GetMethodID(e, K(e, "java/lang/Enum"), "ordinal", "()I")) : -1;
}
static jobject list_new(JNIEnv *e) { return NEW(e, "java/util/ArrayList", "()V"); }
static void list_add(JNIEnv *e, jobject l, jobject o) {
    (*e)->CallBooleanMethod(e, l, (*e)->GetMethodID(e, K(e, "java/util/List"), "add", "(Ljava/lang/Object;)Z"), o);
}
static int list_size(JNIEnv *e, jobject l) {
    return l ? (*e)->CallIntMethod(e, l, (*e)->GetMethodID(e, K(e, "java/util/List"), "size", "()I")) : 0;
}
static jobject list_get(JNIEnv *e, jobject l, int i) {
    return (*e)->CallObjectMethod(e, l, (*e)->GetMethodID(e, K(e, "java/util/List"), "get", "(I)Ljava/lang/Object;"), i);
}

static jfieldID ptr_field(JNIEnv *e) { return (*e)->GetFieldID(e, K(e, PKG "NativeObject"), "nativePtr", "J"); }
static jlong me(JNIEnv *e, jobject self) { return self ? (*e)->GetLongField(e, self, ptr_field(e)) : 0; }

/* a _constructor native: a new peer of this kind behind self */
static jlong construct(JNIEnv *e, jobject self, const char *kind) {
    jlong id = peer_new(kind);
    peers[id].refs = 1;
    (*e)->SetLongField(e, self, ptr_field(e), id);
    return id;
}

/* a new Java handle object of class cn on peer id */
static jobject wrap(JNIEnv *e, const char *cn, jlong id) { ref(id); return NEW(e, cn, "(J)V", id); }
/* a second handle on the same peer as o, of the same class (kept by the stand-in itself) */
static jobject rewrap(JNIEnv *e, jobject o) {
    jlong id = me(e, o);
    jclass c = (*e)->GetObjectClass(e, o);
    ref(id);
    return (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(J)V"), id);
}

static jobject geo(JNIEnv *e, double lat, double lon) {
    const char *A = PKG "coordinates/Arcdegree";
    return NEW(e, PKG "coordinates/GeoPoint", "(L" PKG "coordinates/Arcdegree;L" PKG "coordinates/Arcdegree;)V",
               NEW(e, A, "(D)V", lat), NEW(e, A, "(D)V", lon));
}
static jobject geo_el(JNIEnv *e, double lat, double lon) {
    const char *A = PKG "coordinates/Arcdegree";
    return NEW(e, PKG "geometry/GeoPointWithElevation",
               "(L" PKG "coordinates/Arcdegree;L" PKG "coordinates/Arcdegree;L" PKG "geometry/Elevation;)V",
               NEW(e, A, "(D)V", lat), NEW(e, A, "(D)V", lon), NEW(e, PKG "geometry/Elevation", "(F)V", 0.0f));
}
/* latitude and longitude of a GeoPoint or GeoPointWithElevation */
static void latlon(JNIEnv *e, jobject p, double *lat, double *lon) {
    *lat = val(e, getp(e, p, "getLatitude"));
    *lon = val(e, getp(e, p, "getLongitude"));
}
static jobject duration_ms(JNIEnv *e, jlong ms) {
    jclass c = K(e, PKG "Duration");
    return (*e)->CallStaticObjectMethod(e, c, (*e)->GetStaticMethodID(e, c, "ofMilliseconds", "(J)L" PKG "Duration;"), ms);
}
static jobject unit(JNIEnv *e) { return ENUM(e, "kotlin/Unit", "INSTANCE"); }
static jobject distance_mm(JNIEnv *e, double m) { return NEW(e, PKG "routing/RouteDistance", "(J)V", (jlong)llround(m * 1000)); }

static double haversine(double la1, double lo1, double la2, double lo2) {
    double p1 = la1 * PI / 180, p2 = la2 * PI / 180, dp = p2 - p1, dl = (lo2 - lo1) * PI / 180;
    double a = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2);
    return 2 * EARTH_R * atan2(sqrt(a), sqrt(1 - a));
}
static double bearing(double la1, double lo1, double la2, double lo2) {
    double p1 = la1 * PI / 180, p2 = la2 * PI / 180, dl = (lo2 - lo1) * PI / 180;
    double b = atan2(sin(dl) * cos(p2), cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)) * 180 / PI;
    return fmod(b + 360, 360);
}

/* ---------------------------------------------------------------- channels */

typedef struct { int used, connected; jlong peer; const char *key; jweak ch; } Chan;
static Chan chans[MAXC];
#define STATEFUL PKG "StatefulChannelImpl"
#define PLAIN PKG "ChannelImpl"

static jobject chan_new(JNIEnv *e, const char *cn, jlong peer, const char *key) {
    pthread_mutex_lock(&mu);
    jlong c = 1;
    while (c < MAXC && chans[c].used) c++;
    if (c == MAXC) { pthread_mutex_unlock(&mu); fprintf(stderr, "dgis stand-in: channel table full\n"); abort(); }
    chans[c] = (Chan){1, 0, peer, key, NULL};
    pthread_mutex_unlock(&mu);
    ref(peer);
    jobject o = NEW(e, cn, "(J)V", c);
    chans[c].ch = (*e)->NewWeakGlobalRef(e, o);
    return o;
}

static void push(JNIEnv *e, jobject ch, jobject v) {
    jclass c = (*e)->GetObjectClass(e, ch);
    (*e)->CallVoidMethod(e, ch, (*e)->GetMethodID(e, c, "addValue", "(Ljava/lang/Object;)V"), v);
    (*e)->DeleteLocalRef(e, c);
}

static void notify(JNIEnv *e, jlong id, const char *key, jobject v) {
    jobject hit[64];
    int n = 0;
    pthread_mutex_lock(&mu);
    for (int c = 1; c < MAXC && n < 64; c++)
        if (chans[c].used && chans[c].connected && chans[c].peer == id && !strcmp(chans[c].key, key)) {
            jobject o = (*e)->NewLocalRef(e, chans[c].ch);
            if (o) hit[n++] = o;
        }
    pthread_mutex_unlock(&mu);
    for (int i = 0; i < n; i++) { push(e, hit[i], v); (*e)->DeleteLocalRef(e, hit[i]); }
}

static jlong chan_id(JNIEnv *e, jobject self) {
    return (*e)->GetLongField(e, self, (*e)->GetFieldID(e, K(e, PKG "ChannelImpl"), "nativePtr", "J"));
}

FN(void, ChannelImpl, connectNative)(JNIEnv *e, jobject self) {
    jlong c = chan_id(e, self);
    chans[c].connected = 1;
    jobject v = pget(e, chans[c].peer, chans[c].key);
    if (v) push(e, self, v);
}
FN(void, ChannelImpl, disconnectNative)(JNIEnv *e, jobject self) { chans[chan_id(e, self)].connected = 0; }
FN(void, ChannelImpl, dispose)(JNIEnv *e, jclass k, jlong c) {
    if (c <= 0 || c >= MAXC || !chans[c].used) return;
    jlong peer = chans[c].peer;
    (*e)->DeleteWeakGlobalRef(e, chans[c].ch);
    pthread_mutex_lock(&mu);
    chans[c].used = 0;
    pthread_mutex_unlock(&mu);
    unref(e, peer);
}
FN(jobject, StatefulChannelImpl, getValueNative)(JNIEnv *e, jobject self) {
    jlong c = chan_id(e, self);
    return pget(e, chans[c].peer, chans[c].key);
}

/* ---------------------------------------------------------------- handles and futures */

FN(jlong, NativeObject, clone)(JNIEnv *e, jclass k, jlong p) { ref(p); return p; }
FN(void, NativeObject, close)(JNIEnv *e, jclass k, jlong p) { unref(e, p); }
FN(jlong, NativeObject, getValue)(JNIEnv *e, jclass k, jlong p) { return p; }

/* a Future completed with result (FutureImpl) */
static jobject future(JNIEnv *e, jobject result) {
    jlong id = peer_new("future");
    pset(e, id, "result", result);
    jobject f = wrap(e, PKG "FutureImpl", id);
    return f;
}
FN(void, FutureImpl, _1onComplete)(JNIEnv *e, jobject self, jobject cb) {
    jlong id = me(e, self);
    jobject r = pget(e, id, "result");
    (*e)->CallObjectMethod(e, cb, (*e)->GetMethodID(e, K(e, "kotlin/jvm/functions/Function2"), "invoke",
                           "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"), r, pget(e, id, "error"));
}

/* generic property natives */
#define GET_O(cls, name, key) FN(jobject, cls, name)(JNIEnv *e, jobject self) { return pget(e, me(e, self), key); }
#define SET_O(cls, name, key) FN(void, cls, name)(JNIEnv *e, jobject self, jobject v) { pset(e, me(e, self), key, v); }
#define GET_Z(cls, name, key) FN(jboolean, cls, name)(JNIEnv *e, jobject self) { return unz(e, pget(e, me(e, self), key)); }
#define SET_Z(cls, name, key) FN(void, cls, name)(JNIEnv *e, jobject self, jboolean v) { pset(e, me(e, self), key, BOXZ(v)); }
#define GET_F(cls, name, key) FN(jfloat, cls, name)(JNIEnv *e, jobject self) { return (jfloat)num(e, pget(e, me(e, self), key)); }
#define SET_F(cls, name, key) FN(void, cls, name)(JNIEnv *e, jobject self, jfloat v) { pset(e, me(e, self), key, BOXF(v)); }
#define GET_D(cls, name, key) FN(jdouble, cls, name)(JNIEnv *e, jobject self) { return num(e, pget(e, me(e, self), key)); }
#define SET_D(cls, name, key) FN(void, cls, name)(JNIEnv *e, jobject self, jdouble v) { pset(e, me(e, self), key, BOXD(v)); }
#define CHAN(cls, name, key) FN(jobject, cls, name)(JNIEnv *e, jobject self) { return chan_new(e, STATEFUL, me(e, self), key); }
#define PROP_O(cls, get, set, key) GET_O(cls, get, key) SET_O(cls, set, key)

/* copies option fields (getter names) into the peer's properties of the same key */
static void take(JNIEnv *e, jlong id, jobject opts, const char *const *keys_getters) {
    for (int i = 0; keys_getters[i]; i += 2) {
        jobject v = getp(e, opts, keys_getters[i + 1]);
        if ((*e)->ExceptionCheck(e)) return;
        pset(e, id, keys_getters[i], v);
        if (v) (*e)->DeleteLocalRef(e, v);
    }
}

/* ---------------------------------------------------------------- data file (directory, traffic) */

typedef struct { long id; char title[96], subtitle[96], address[128], type[32]; double lat, lon; } Obj;
typedef struct { double lat, lon, radius; int score; } Traffic;
static Obj objs[256];
static Traffic traffic[64];
static int nobjs, ntraffic;

static void load_data(JNIEnv *e) {
    jclass sys = K(e, "java/lang/System");
    jstring path = (*e)->CallStaticObjectMethod(e, sys, (*e)->GetStaticMethodID(e, sys, "getProperty",
                       "(Ljava/lang/String;)Ljava/lang/String;"), (*e)->NewStringUTF(e, "dgis.standin.data"));
    if (!path || nobjs || ntraffic) return;
    const char *p = (*e)->GetStringUTFChars(e, path, NULL);
    FILE *f = fopen(p, "r");
    (*e)->ReleaseStringUTFChars(e, path, p);
    if (!f) return;
    char line[1024];
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        char *field[9];
        int n = 0;
        for (char *s = line, *t; n < 9 && s; s = t) { t = strchr(s, '\t'); if (t) *t++ = 0; field[n++] = s; }
        if (n == 8 && !strcmp(field[0], "object") && nobjs < 256) {
            Obj *o = &objs[nobjs++];
            o->id = atol(field[1]);
            snprintf(o->title, sizeof o->title, "%s", field[2]);
            snprintf(o->subtitle, sizeof o->subtitle, "%s", field[3]);
            snprintf(o->address, sizeof o->address, "%s", field[4]);
            o->lat = atof(field[5]); o->lon = atof(field[6]);
            snprintf(o->type, sizeof o->type, "%s", field[7]);
        } else if (n == 5 && !strcmp(field[0], "traffic") && ntraffic < 64) {
            traffic[ntraffic++] = (Traffic){atof(field[1]), atof(field[2]), atof(field[3]), atoi(field[4])};
        }
    }
    fclose(f);
}

/* traffic score at a point: the nearest region that covers it, or -1 */
static int score_at(double lat, double lon) {
    int best = -1;
    double bd = 1e18;
    for (int i = 0; i < ntraffic; i++) {
        double d = haversine(lat, lon, traffic[i].lat, traffic[i].lon);
        if (d <= traffic[i].radius && d < bd) { bd = d; best = traffic[i].score; }
    }
    return best;
}

/* ---------------------------------------------------------------- context */

FN(jobject, Global, _00024createContext)(JNIEnv *e, jclass k, jobject platform, jobject keys, jobject app,
                                         jobject http, jobject log, jobject consent) {
    load_data(e);
    jlong id = peer_new("context");
    pset(e, id, "appInfo", app);
    pset(e, id, "consent", consent);
    return wrap(e, PKG "Context", id);
}
FN(jobject, Global, getSystemMemoryManager)(JNIEnv *e, jclass k, jobject ctx) {
    return wrap(e, PKG "SystemMemoryManager", peer_new("memory"));
}
FN(void, SystemMemoryManager, reduceMemoryUsage)(JNIEnv *e, jobject self) {}
FN(jobject, File, fromAsset)(JNIEnv *e, jclass k, jobject ctx, jstring asset) {
    jlong id = peer_new("file");
    pset(e, id, "asset", asset);
    return wrap(e, PKG "File", id);
}

/* ---------------------------------------------------------------- map, camera, projection */

enum { MAP_CAMERA, MAP_ATTRS };
enum { CAM_MAP };

FN(void, map_MapBuilder, _1constructor)(JNIEnv *e, jobject self) {
    jlong id = construct(e, self, "mapbuilder");
    pset(e, id, "sources", list_new(e));
    pset(e, id, "attributes", NEW(e, "java/util/HashMap", "()V"));
}
static jobject builder_set(JNIEnv *e, jobject self, const char *key, jobject v) { pset(e, me(e, self), key, v); return self; }
FN(jobject, map_MapBuilder, addSource)(JNIEnv *e, jobject self, jobject src) {
    list_add(e, pget(e, me(e, self), "sources"), rewrap(e, src));
    return self;
}
FN(jobject, map_MapBuilder, setAttribute)(JNIEnv *e, jobject self, jstring name, jobject v) {
    jobject m = pget(e, me(e, self), "attributes");
    (*e)->CallObjectMethod(e, m, (*e)->GetMethodID(e, K(e, "java/util/Map"), "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"), name, v);
    return self;
}
FN(jobject, map_MapBuilder, setAttributes)(JNIEnv *e, jobject self, jobject values) {
    jobject m = pget(e, me(e, self), "attributes");
    (*e)->CallVoidMethod(e, m, (*e)->GetMethodID(e, K(e, "java/util/Map"), "putAll", "(Ljava/util/Map;)V"), values);
    return self;
}
FN(jobject, map_MapBuilder, setDevicePpi)(JNIEnv *e, jobject self, jobject ppi, jobject density) {
    builder_set(e, self, "devicePpi", ppi);
    return builder_set(e, self, "deviceDensity", density);
}
FN(jobject, map_MapBuilder, setPosition)(JNIEnv *e, jobject self, jobject v) { return builder_set(e, self, "position", v); }
FN(jobject, map_MapBuilder, setBackgroundColor)(JNIEnv *e, jobject self, jobject v) { return builder_set(e, self, "background", v); }
FN(jobject, map_MapBuilder, setStyle)(JNIEnv *e, jobject self, jobject ctx, jobject v) { return builder_set(e, self, "style", v); }
FN(jobject, map_MapBuilder, setSize)(JNIEnv *e, jobject self, jobject v) { return builder_set(e, self, "size", v); }
FN(jobject, map_MapBuilder, setSystemFontIconSizeMultiplier)(JNIEnv *e, jobject self, jfloat v) {
    return builder_set(e, self, "systemFontIconSizeMultiplier", BOXF(v));
}
FN(jobject, map_MapBuilder, setFontIconSizeMultiplier)(JNIEnv *e, jobject self, jfloat v) {
    return builder_set(e, self, "fontIconSizeMultiplier", BOXF(v));
}

static const char *const CAMERA_FROM_BUILDER[] = {"position", "devicePpi", "deviceDensity", "size", NULL};

FN(jobject, map_MapBuilder, createMap)(JNIEnv *e, jobject self, jobject ctx) {
    jlong b = me(e, self), map = peer_new("map"), cam = peer_new("camera"), attrs = peer_new("attributes");
    peers[map].link[MAP_CAMERA] = cam; peers[cam].refs = 1;
    peers[map].link[MAP_ATTRS] = attrs; peers[attrs].refs = 1;
    peers[cam].link[CAM_MAP] = map;
    for (int i = 0; CAMERA_FROM_BUILDER[i]; i++) pset(e, cam, CAMERA_FROM_BUILDER[i], pget(e, b, CAMERA_FROM_BUILDER[i]));
    pset(e, cam, "positionPoint", NEW(e, PKG "map/CameraPositionPoint", "(FF)V", 0.5f, 0.5f));
    const char *Z = PKG "map/Zoom";
    pset(e, cam, "zoomRestrictions", NEW(e, PKG "map/CameraZoomRestrictions", "(L" PKG "map/Zoom;L" PKG "map/Zoom;)V",
                                         NEW(e, Z, "(F)V", 0.0f), NEW(e, Z, "(F)V", 20.0f)));
    pset(e, cam, "state", ENUM(e, PKG "map/CameraState", "FREE"));
    pset(e, attrs, "values", NEW(e, "java/util/HashMap", "(Ljava/util/Map;)V", pget(e, b, "attributes")));
    pset(e, map, "sources", NEW(e, "java/util/ArrayList", "(Ljava/util/Collection;)V", pget(e, b, "sources")));
    pset(e, map, "interactive", BOXZ(1));
    pset(e, map, "mapVisibilityState", ENUM(e, PKG "map/MapVisibilityState", "VISIBLE"));
    pset(e, map, "fontIconSizeMultiplier", pget(e, b, "fontIconSizeMultiplier") ? pget(e, b, "fontIconSizeMultiplier") : BOXF(1.0f));
    return future(e, wrap(e, PKG "map/Map", map));
}

FN(jobject, map_DgisSource, createOnlineDgisSource)(JNIEnv *e, jclass k, jobject ctx) {
    return wrap(e, PKG "map/DgisSource", peer_new("dgissource"));
}

FN(jobject, map_Map, _1camera)(JNIEnv *e, jobject self) { return wrap(e, PKG "map/Camera", peers[me(e, self)].link[MAP_CAMERA]); }
FN(jobject, map_Map, _1attributes)(JNIEnv *e, jobject self) { return wrap(e, PKG "map/Attributes", peers[me(e, self)].link[MAP_ATTRS]); }
FN(jobject, map_Map, _1id)(JNIEnv *e, jobject self) { return NEW(e, PKG "map/MapId", "(I)V", (jint)me(e, self)); }
GET_Z(map_Map, _1interactive, "interactive")
SET_Z(map_Map, _1setInteractive, "interactive")
CHAN(map_Map, _1interactiveChannel, "interactive")
PROP_O(map_Map, _1mapVisibilityState, _1setMapVisibilityState, "mapVisibilityState")
CHAN(map_Map, _1mapVisibilityStateChannel, "mapVisibilityState")
GET_F(map_Map, _1fontIconSizeMultiplier, "fontIconSizeMultiplier")
SET_F(map_Map, _1setFontIconSizeMultiplier, "fontIconSizeMultiplier")
CHAN(map_Map, _1fontIconSizeMultiplierChannel, "fontIconSizeMultiplier")
FN(void, map_Map, _00024setSystemFontIconSizeMultiplier)(JNIEnv *e, jobject self, jfloat v) {
    pset(e, me(e, self), "systemFontIconSizeMultiplier", BOXF(v));
}
FN(void, map_Map, _00024paint)(JNIEnv *e, jobject self, jboolean visible) {}
FN(void, map_Map, addSource)(JNIEnv *e, jobject self, jobject src) {
    list_add(e, pget(e, me(e, self), "sources"), rewrap(e, src));
}
FN(void, map_Map, removeSource)(JNIEnv *e, jobject self, jobject src) {
    jobject l = pget(e, me(e, self), "sources");
    for (int i = list_size(e, l) - 1; i >= 0; i--)
        if (me(e, list_get(e, l, i)) == me(e, src))
            (*e)->CallObjectMethod(e, l, (*e)->GetMethodID(e, K(e, "java/util/List"), "remove", "(I)Ljava/lang/Object;"), i);
}
FN(jobject, map_Map, _1getSources)(JNIEnv *e, jobject self) {
    jobject l = pget(e, me(e, self), "sources"), r = list_new(e);
    for (int i = 0; i < list_size(e, l); i++) list_add(e, r, rewrap(e, list_get(e, l, i)));
    return r;
}

/* attributes: a java.util.HashMap kept as the peer's "values" */
static jmethodID map_m(JNIEnv *e, const char *n, const char *sig) { return (*e)->GetMethodID(e, K(e, "java/util/Map"), n, sig); }
FN(void, map_Attributes, setAttributeValue)(JNIEnv *e, jobject self, jstring name, jobject v) {
    (*e)->CallObjectMethod(e, pget(e, me(e, self), "values"), map_m(e, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"), name, v);
}
FN(jobject, map_Attributes, getAttributeValue)(JNIEnv *e, jobject self, jstring name) {
    jobject v = (*e)->CallObjectMethod(e, pget(e, me(e, self), "values"), map_m(e, "get", "(Ljava/lang/Object;)Ljava/lang/Object;"), name);
    return v ? v : NEW(e, PKG "map/AttributeValue", "()V");
}
FN(void, map_Attributes, removeAttribute)(JNIEnv *e, jobject self, jstring name) {
    (*e)->CallObjectMethod(e, pget(e, me(e, self), "values"), map_m(e, "remove", "(Ljava/lang/Object;)Ljava/lang/Object;"), name);
}
FN(jobject, map_Attributes, _1attributeNames)(JNIEnv *e, jobject self) {
    jobject keys = (*e)->CallObjectMethod(e, pget(e, me(e, self), "values"), map_m(e, "keySet", "()Ljava/util/Set;"));
    return NEW(e, "java/util/ArrayList", "(Ljava/util/Collection;)V", keys);
}

/* surface, renderer: nothing is drawn; the surface size is the camera's size */
FN(jobject, map_MapSurfaceProvider, get)(JNIEnv *e, jclass k, jobject map) {
    jlong id = peer_new("surface");
    ref(peers[id].link[0] = me(e, map));
    return wrap(e, PKG "map/MapSurfaceProvider", id);
}
FN(void, map_MapSurfaceProvider, setSurface)(JNIEnv *e, jobject self, jobject surface, jobject size) {
    jlong id = me(e, self);
    pset(e, id, "surface", surface);
    pset(e, peers[peers[id].link[0]].link[MAP_CAMERA], "size", size);
}
FN(void, map_MapSurfaceProvider, resizeSurface)(JNIEnv *e, jobject self, jobject size) {
    pset(e, peers[peers[me(e, self)].link[0]].link[MAP_CAMERA], "size", size);
}
FN(void, map_MapSurfaceProvider, destroySurface)(JNIEnv *e, jobject self) { pset(e, me(e, self), "surface", NULL); }
FN(jobject, map_MapSurfaceProvider, destroySurfaceAsync)(JNIEnv *e, jobject self) {
    pset(e, me(e, self), "surface", NULL);
    return future(e, unit(e));
}
SET_Z(map_MapSurfaceProvider, setActive, "active")

FN(jobject, map_MapRenderer, create)(JNIEnv *e, jclass k, jobject map) {
    jlong id = peer_new("renderer");
    ref(peers[id].link[0] = me(e, map));
    pset(e, id, "fps", NEW(e, PKG "map/Fps", "(I)V", 60));
    return wrap(e, PKG "map/MapRenderer", id);
}
FN(void, map_MapRenderer, setMaxFps)(JNIEnv *e, jobject self, jobject max, jobject powerSaving) {
    pset(e, me(e, self), "fps", max ? max : NEW(e, PKG "map/Fps", "(I)V", 60));
}
CHAN(map_MapRenderer, _1fpsChannel, "fps")
FN(jobject, map_MapRenderer, waitForRendering)(JNIEnv *e, jobject self) { return future(e, unit(e)); }
FN(jobject, map_MapRenderer, waitForLoading)(JNIEnv *e, jobject self) { return future(e, BOXZ(1)); }

/* camera: Web Mercator around the camera's position point (bearing and tilt are kept, not drawn) */
typedef struct { double mx, my, world, w, h, px, py; } View;

static double merc_y(double lat) { double s = sin(lat * PI / 180); return 0.5 - log((1 + s) / (1 - s)) / (4 * PI); }

static View view_of(JNIEnv *e, jlong cam) {
    View v;
    jobject pos = pget(e, cam, "position"), size = pget(e, cam, "size"), pp = pget(e, cam, "positionPoint");
    double lat, lon;
    latlon(e, getp(e, pos, "getPoint"), &lat, &lon);
    jobject dens = pget(e, cam, "deviceDensity");
    double density = dens ? val(e, dens) : 1;
    v.world = 256 * density * pow(2, val(e, getp(e, pos, "getZoom")));
    v.mx = (lon + 180) / 360;
    v.my = merc_y(lat);
    v.w = size ? num(e, getp(e, size, "getWidth")) : 0;
    v.h = size ? num(e, getp(e, size, "getHeight")) : 0;
    v.px = num(e, getp(e, pp, "getX"));
    v.py = num(e, getp(e, pp, "getY"));
    return v;
}
static void to_screen(View v, double lat, double lon, double *x, double *y) {
    *x = v.w * v.px + ((lon + 180) / 360 - v.mx) * v.world;
    *y = v.h * v.py + (merc_y(lat) - v.my) * v.world;
}
static void to_map(View v, double x, double y, double *lat, double *lon) {
    double mx = v.mx + (x - v.w * v.px) / v.world, my = v.my + (y - v.h * v.py) / v.world;
    *lon = mx * 360 - 180;
    *lat = atan(sinh(PI * (1 - 2 * my))) * 180 / PI;
}

static void traffic_refresh(JNIEnv *e, jlong map);

/* sets the position, zoom clamped to the restrictions */
static void camera_set(JNIEnv *e, jlong cam, jobject pos) {
    jobject r = pget(e, cam, "zoomRestrictions");
    double z = val(e, getp(e, pos, "getZoom"));
    double lo = val(e, getp(e, r, "getMinZoom")), hi = val(e, getp(e, r, "getMaxZoom"));
    if (r && (z < lo || z > hi))
        pos = NEW(e, PKG "map/CameraPosition", "(L" PKG "coordinates/GeoPoint;L" PKG "map/Zoom;L" PKG "map/Tilt;L" PKG "coordinates/Arcdegree;)V",
                  getp(e, pos, "getPoint"), NEW(e, PKG "map/Zoom", "(F)V", (jfloat)(z < lo ? lo : hi)),
                  getp(e, pos, "getTilt"), getp(e, pos, "getBearing"));
    pset(e, cam, "position", pos);
    traffic_refresh(e, peers[cam].link[CAM_MAP]);
}

FN(jobject, map_Camera, _1position)(JNIEnv *e, jobject self) { return pget(e, me(e, self), "position"); }
FN(void, map_Camera, _1setPosition)(JNIEnv *e, jobject self, jobject pos) { camera_set(e, me(e, self), pos); }
CHAN(map_Camera, _1positionChannel, "position")
GET_O(map_Camera, _1state, "state")
CHAN(map_Camera, _1stateChannel, "state")
GET_O(map_Camera, _1devicePpi, "devicePpi")
CHAN(map_Camera, _1devicePpiChannel, "devicePpi")
GET_O(map_Camera, _1deviceDensity, "deviceDensity")
CHAN(map_Camera, _1deviceDensityChannel, "deviceDensity")
PROP_O(map_Camera, _1size, _1setSize, "size")
CHAN(map_Camera, _1sizeChannel, "size")
PROP_O(map_Camera, _1zoomRestrictions, _1setZoomRestrictions, "zoomRestrictions")
CHAN(map_Camera, _1zoomRestrictionsChannel, "zoomRestrictions")
GET_O(map_Camera, _1positionPoint, "positionPoint")
CHAN(map_Camera, _1positionPointChannel, "positionPoint")
GET_O(map_Camera, _1behaviour, "behaviour")
CHAN(map_Camera, _1behaviourChannel, "behaviour")
FN(void, map_Camera, setPositionPoint)(JNIEnv *e, jobject self, jobject point, jobject how) {
    pset(e, me(e, self), "positionPoint", point);
}
FN(void, map_Camera, setBehaviour)(JNIEnv *e, jobject self, jobject b) {
    pset(e, me(e, self), "behaviour", NEW(e, PKG "map/CameraBehaviourChange",
         "(L" PKG "map/CameraBehaviour;L" PKG "map/CameraBehaviourChangeReason;)V", b,
         ENUM(e, PKG "map/CameraBehaviourChangeReason", "APPLICATION")));
}
FN(void, map_Camera, _00024setDevicePpi)(JNIEnv *e, jobject self, jobject ppi, jobject density) {
    pset(e, me(e, self), "devicePpi", ppi);
    pset(e, me(e, self), "deviceDensity", density);
}
/* the stand-in has no animation: the camera is at the target at once and the move is finished */
FN(jobject, map_Camera, move__Lru_alneria_sdk_map_CameraPosition_2Lru_alneria_sdk_Duration_2Lru_alneria_sdk_map_CameraAnimationType_2)
    (JNIEnv *e, jobject self, jobject pos, jobject duration, jobject type) {
    camera_set(e, me(e, self), pos);
    return future(e, ENUM(e, PKG "map/CameraAnimatedMoveResult", "FINISHED"));
}
FN(void, map_Camera, processMovementAndStop)(JNIEnv *e, jobject self) {}
FN(jobject, map_Camera, _1projection)(JNIEnv *e, jobject self) {
    jlong id = peer_new("projection");
    ref(peers[id].link[0] = me(e, self));
    return wrap(e, PKG "map/Projection", id);
}
FN(jobject, map_Projection, mapToScreen)(JNIEnv *e, jobject self, jobject p) {
    double lat, lon, x, y;
    latlon(e, p, &lat, &lon);
    to_screen(view_of(e, peers[me(e, self)].link[0]), lat, lon, &x, &y);
    return NEW(e, PKG "map/ScreenPoint", "(FF)V", (jfloat)x, (jfloat)y);
}
FN(jobject, map_Projection, screenToMap)(JNIEnv *e, jobject self, jobject p) {
    double lat, lon;
    to_map(view_of(e, peers[me(e, self)].link[0]), num(e, getp(e, p, "getX")), num(e, getp(e, p, "getY")), &lat, &lon);
    return geo(e, lat, lon);
}

/* gestures: one-finger drag pans the camera (dragMove, dragEnd); a touch without movement is a tap */
FN(void, map_MapGestureRecognizer, _1constructor)(JNIEnv *e, jobject self, jobject map) {
    jlong id = construct(e, self, "gestures");
    ref(peers[id].link[0] = me(e, map));
}
FN(void, map_MapGestureRecognizer, onDevicePpiChanged)(JNIEnv *e, jobject self, jobject ppi) { pset(e, me(e, self), "devicePpi", ppi); }
FN(void, map_MapGestureRecognizer, cancel)(JNIEnv *e, jobject self) { peers[me(e, self)].flag = 0; }
FN(jobject, map_MapGestureRecognizer, _1tap)(JNIEnv *e, jobject self) { return chan_new(e, PLAIN, me(e, self), "tap"); }
FN(jobject, map_MapGestureRecognizer, _1longTouch)(JNIEnv *e, jobject self) { return chan_new(e, PLAIN, me(e, self), "longTouch"); }
FN(jobject, map_MapGestureRecognizer, _1dragBegin)(JNIEnv *e, jobject self) { return chan_new(e, PLAIN, me(e, self), "dragBegin"); }
FN(jobject, map_MapGestureRecognizer, _1dragMove)(JNIEnv *e, jobject self) { return chan_new(e, PLAIN, me(e, self), "dragMove"); }
FN(jobject, map_MapGestureRecognizer, _1dragEnd)(JNIEnv *e, jobject self) { return chan_new(e, PLAIN, me(e, self), "dragEnd"); }
FN(void, map_MapGestureRecognizer, addTouchPoint)(JNIEnv *e, jobject self, jint pid, jint state, jfloat x, jfloat y) {
    Peer *p = &peers[me(e, self)];
    if (pid != 0) return;
    enum { PRESSED, MOVED, RELEASED };
    if (state == PRESSED) { p->flag = 1; p->num[0] = p->num[2] = x; p->num[1] = p->num[3] = y; return; }
    if (!p->flag) return;
    jlong cam = peers[p->link[0]].link[MAP_CAMERA];
    if (state == MOVED) {
        View v = view_of(e, cam);
        double lat, lon;
        to_map(v, v.w * v.px - (x - p->num[2]), v.h * v.py - (y - p->num[3]), &lat, &lon);
        jobject pos = pget(e, cam, "position");
        camera_set(e, cam, NEW(e, PKG "map/CameraPosition", "(L" PKG "coordinates/GeoPoint;L" PKG "map/Zoom;L" PKG "map/Tilt;L" PKG "coordinates/Arcdegree;)V",
                               geo(e, lat, lon), getp(e, pos, "getZoom"), getp(e, pos, "getTilt"), getp(e, pos, "getBearing")));
        p->num[2] = x; p->num[3] = y;
        notify(e, me(e, self), "dragMove", NEW(e, PKG "map/ScreenPoint", "(FF)V", x, y));
    } else if (state == RELEASED) {
        p->flag = 0;
        if (fabs(x - p->num[0]) < 10 && fabs(y - p->num[1]) < 10)
            notify(e, me(e, self), "tap", NEW(e, PKG "map/ScreenPoint", "(FF)V", x, y));
        else
            notify(e, me(e, self), "dragEnd", BOXZ(1));
    }
}
FN(jboolean, map_MapGestureRecognizer, processTouchEvent)(JNIEnv *e, jobject self, jlong time) { return JNI_TRUE; }

/* ---------------------------------------------------------------- map objects */

FN(void, map_MapObjectManager, _1constructor)(JNIEnv *e, jobject self, jobject map) {
    jlong id = construct(e, self, "objects");
    ref(peers[id].link[0] = me(e, map));
    pset(e, id, "objects", list_new(e));
}
static void objects_remove(JNIEnv *e, jobject l, jlong obj) {
    for (int i = list_size(e, l) - 1; i >= 0; i--) {
        jobject o = list_get(e, l, i);
        if (me(e, o) == obj) {
            (*e)->CallObjectMethod(e, l, (*e)->GetMethodID(e, K(e, "java/util/List"), "remove", "(I)Ljava/lang/Object;"), i);
        }
    }
}
FN(void, map_MapObjectManager, addObject)(JNIEnv *e, jobject self, jobject o) {
    list_add(e, pget(e, me(e, self), "objects"), rewrap(e, o));
}
FN(void, map_MapObjectManager, addObjects)(JNIEnv *e, jobject self, jobject l) {
    jobject objects = pget(e, me(e, self), "objects");
    for (int i = 0; i < list_size(e, l); i++) list_add(e, objects, rewrap(e, list_get(e, l, i)));
}
FN(void, map_MapObjectManager, removeObject)(JNIEnv *e, jobject self, jobject o) {
    objects_remove(e, pget(e, me(e, self), "objects"), me(e, o));
}
FN(void, map_MapObjectManager, removeAll)(JNIEnv *e, jobject self) {
    jobject l = pget(e, me(e, self), "objects");
    while (list_size(e, l)) objects_remove(e, l, me(e, list_get(e, l, 0)));
}

static const char *const MARKER[] = {"position", "getPosition", "icon", "getIcon", "iconMapDirection", "getIconMapDirection",
    "anchor", "getAnchor", "text", "getText", "textStyle", "getTextStyle", "iconOpacity", "getIconOpacity",
    "visible", "getVisible", "draggable", "getDraggable", "iconWidth", "getIconWidth", "userData", "getUserData",
    "zIndex", "getZIndex", "animatedAppearance", "getAnimatedAppearance", NULL};
static const char *const POLYLINE[] = {"points", "getPoints", "width", "getWidth", "color", "getColor", "erasedPart", "getErasedPart",
    "dashedPolylineOptions", "getDashedPolylineOptions", "gradientPolylineOptions", "getGradientPolylineOptions",
    "visible", "getVisible", "userData", "getUserData", "zIndex", "getZIndex", NULL};
static const char *const POLYGON[] = {"contours", "getContours", "color", "getColor", "strokeWidth", "getStrokeWidth",
    "strokeColor", "getStrokeColor", "visible", "getVisible", "userData", "getUserData", "zIndex", "getZIndex", NULL};
static const char *const CIRCLE[] = {"position", "getPosition", "radius", "getRadius", "color", "getColor", "strokeWidth", "getStrokeWidth",
    "strokeColor", "getStrokeColor", "visible", "getVisible", "userData", "getUserData", "zIndex", "getZIndex", NULL};

FN(void, map_Marker, _1constructor)(JNIEnv *e, jobject self, jobject o) { take(e, construct(e, self, "marker"), o, MARKER); }
FN(void, map_Polyline, _1constructor)(JNIEnv *e, jobject self, jobject o) { take(e, construct(e, self, "polyline"), o, POLYLINE); }
FN(void, map_Polygon, _1constructor)(JNIEnv *e, jobject self, jobject o) { take(e, construct(e, self, "polygon"), o, POLYGON); }
FN(void, map_Circle, _1constructor)(JNIEnv *e, jobject self, jobject o) { take(e, construct(e, self, "circle"), o, CIRCLE); }

GET_O(map_MapObject, _1userData, "userData")
PROP_O(map_SimpleMapObject, _1zIndex, _1setZIndex, "zIndex")
GET_Z(map_SimpleMapObject, _1isVisible, "visible")
SET_Z(map_SimpleMapObject, _1setVisible, "visible")
PROP_O(map_Marker, _1position, _1setPosition, "position")
PROP_O(map_Marker, _1icon, _1setIcon, "icon")
PROP_O(map_Marker, _1text, _1setText, "text")
PROP_O(map_Marker, _1textStyle, _1setTextStyle, "textStyle")
PROP_O(map_Marker, _1iconOpacity, _1setIconOpacity, "iconOpacity")
PROP_O(map_Marker, _1iconMapDirection, _1setIconMapDirection, "iconMapDirection")
PROP_O(map_Marker, _1anchor, _1setAnchor, "anchor")
PROP_O(map_Marker, _1iconWidth, _1setIconWidth, "iconWidth")
GET_Z(map_Marker, _1isDraggable, "draggable")
SET_Z(map_Marker, _1setDraggable, "draggable")
GET_Z(map_Marker, _1animatedAppearance, "animatedAppearance")
SET_Z(map_Marker, _1setAnimatedAppearance, "animatedAppearance")
PROP_O(map_Polyline, _1points, _1setPoints, "points")
PROP_O(map_Polyline, _1width, _1setWidth, "width")
PROP_O(map_Polyline, _1color, _1setColor, "color")
GET_D(map_Polyline, _1erasedPart, "erasedPart")
SET_D(map_Polyline, _1setErasedPart, "erasedPart")
PROP_O(map_Polyline, _1dashedPolylineOptions, _1setDashedPolylineOptions, "dashedPolylineOptions")
PROP_O(map_Polyline, _1gradientPolylineOptions, _1setGradientPolylineOptions, "gradientPolylineOptions")
PROP_O(map_Polygon, _1contours, _1setContours, "contours")
PROP_O(map_Polygon, _1color, _1setColor, "color")
PROP_O(map_Polygon, _1strokeWidth, _1setStrokeWidth, "strokeWidth")
PROP_O(map_Polygon, _1strokeColor, _1setStrokeColor, "strokeColor")
PROP_O(map_Circle, _1position, _1setPosition, "position")
PROP_O(map_Circle, _1radius, _1setRadius, "radius")
PROP_O(map_Circle, _1color, _1setColor, "color")
PROP_O(map_Circle, _1strokeWidth, _1setStrokeWidth, "strokeWidth")
PROP_O(map_Circle, _1strokeColor, _1setStrokeColor, "strokeColor")

/* the visible markers of the map's object managers within distance of a screen point (icons are
 * taken as 32 logical pixels wide) */
FN(jobject, map_Map, getRenderedObjects)(JNIEnv *e, jobject self, jobject point, jobject distance) {
    jlong map = me(e, self), cam = peers[map].link[MAP_CAMERA];
    View v = view_of(e, cam);
    jobject dens = pget(e, cam, "deviceDensity");
    double x0 = num(e, getp(e, point, "getX")), y0 = num(e, getp(e, point, "getY"));
    double reach = val(e, distance) + 16 * (dens ? val(e, dens) : 1);
    jobject r = list_new(e);
    for (jlong m = 1; m < MAXP; m++) {
        if (!peers[m].used || strcmp(peers[m].kind, "objects") || peers[m].link[0] != map) continue;
        jobject l = pget(e, m, "objects");
        for (int i = 0; i < list_size(e, l); i++) {
            jobject o = list_get(e, l, i);
            jlong id = me(e, o);
            if (strcmp(peers[id].kind, "marker") || !unz(e, pget(e, id, "visible"))) continue;
            double lat, lon, x, y;
            latlon(e, pget(e, id, "position"), &lat, &lon);
            to_screen(v, lat, lon, &x, &y);
            if (hypot(x - x0, y - y0) > reach) continue;
            jobject item = NEW(e, PKG "map/RenderedObject", "(L" PKG "map/MapObject;L" PKG "map/Source;)V",
                               rewrap(e, o), wrap(e, PKG "map/Source", m));
            list_add(e, r, NEW(e, PKG "map/RenderedObjectInfo",
                               "(L" PKG "map/ScreenPoint;L" PKG "geometry/GeoPointWithElevation;L" PKG "map/RenderedObject;)V",
                               NEW(e, PKG "map/ScreenPoint", "(FF)V", (jfloat)x, (jfloat)y), geo_el(e, lat, lon), item));
        }
    }
    return future(e, r);
}

/* ---------------------------------------------------------------- directory */

static jobject directory_object(JNIEnv *e, const Obj *o) {
    jlong id = peer_new("dirobject");
    pset(e, id, "title", (*e)->NewStringUTF(e, o->title));
    pset(e, id, "subtitle", (*e)->NewStringUTF(e, o->subtitle));
    pset(e, id, "address", (*e)->NewStringUTF(e, o->address));
    pset(e, id, "markerPosition", geo_el(e, o->lat, o->lon));
    pset(e, id, "id", NEW(e, PKG "directory/DirectoryObjectId", "(J)V", (jlong)o->id));
    jobject types = list_new(e);
    list_add(e, types, ENUM(e, PKG "directory/ObjectType", o->type));
    pset(e, id, "types", types);
    pset(e, id, "suggestedType", ENUM(e, PKG "directory/SuggestedType", o->type));
    return wrap(e, PKG "directory/DirectoryObject", id);
}
GET_O(directory_DirectoryObject, _1title, "title")
GET_O(directory_DirectoryObject, _1subtitle, "subtitle")
GET_O(directory_DirectoryObject, _1markerPosition, "markerPosition")
GET_O(directory_DirectoryObject, _1id, "id")
GET_O(directory_DirectoryObject, _1types, "types")
FN(jobject, directory_DirectoryObject, formattedAddress)(JNIEnv *e, jobject self, jobject type) {
    return NEW(e, PKG "directory/FormattedAddress", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
               NULL, pget(e, me(e, self), "address"), NULL, NULL);
}

/* case-insensitive (ASCII and Cyrillic UTF-8 by lower-casing through Java) substring position */
static int find_ci(JNIEnv *e, const char *hay, jstring needle) {
    jclass s = K(e, "java/lang/String");
    jmethodID lower = (*e)->GetMethodID(e, s, "toLowerCase", "()Ljava/lang/String;");
    jstring h = (*e)->NewStringUTF(e, hay);
    jstring hl = (*e)->CallObjectMethod(e, h, lower), nl = (*e)->CallObjectMethod(e, needle, lower);
    jint at = (*e)->CallIntMethod(e, hl, (*e)->GetMethodID(e, s, "indexOf", "(Ljava/lang/String;)I"), nl);
    (*e)->DeleteLocalRef(e, h); (*e)->DeleteLocalRef(e, hl); (*e)->DeleteLocalRef(e, nl);
    return at;
}
static int matches(JNIEnv *e, const Obj *o, jstring text) {
    return find_ci(e, o->title, text) >= 0 || find_ci(e, o->subtitle, text) >= 0 || find_ci(e, o->address, text) >= 0;
}

FN(jobject, directory_SearchManager, createOnlineManager)(JNIEnv *e, jclass k, jobject ctx) {
    return wrap(e, PKG "directory/SearchManager", peer_new("search"));
}
FN(jobject, directory_SearchQueryBuilder, fromQueryText)(JNIEnv *e, jclass k, jstring text) {
    jlong id = peer_new("searchquery");
    pset(e, id, "text", text);
    pset(e, id, "pageSize", BOXI(10));
    return wrap(e, PKG "directory/SearchQueryBuilder", id);
}
FN(jobject, directory_SearchQueryBuilder, setPageSize)(JNIEnv *e, jobject self, jint n) { pset(e, me(e, self), "pageSize", BOXI(n)); return self; }
FN(jobject, directory_SearchQueryBuilder, setAreaOfInterest)(JNIEnv *e, jobject self, jobject r) { pset(e, me(e, self), "area", r); return self; }
FN(jobject, directory_SearchQueryBuilder, build)(JNIEnv *e, jobject self) {
    jlong b = me(e, self), q = peer_new("searchquery");
    pset(e, q, "text", pget(e, b, "text"));
    pset(e, q, "pageSize", pget(e, b, "pageSize"));
    pset(e, q, "area", pget(e, b, "area"));
    return wrap(e, PKG "directory/SearchQuery", q);
}

/* a page of the matches, from offset */
static jobject page(JNIEnv *e, jlong query, int offset) {
    jstring text = pget(e, query, "text");
    int size = (int)num(e, pget(e, query, "pageSize")), seen = 0;
    jobject area = pget(e, query, "area");
    double s = -90, w = -180, n = 90, east = 180;
    if (area) { latlon(e, getp(e, area, "getSouthWestPoint"), &s, &w); latlon(e, getp(e, area, "getNorthEastPoint"), &n, &east); }
    jobject items = list_new(e);
    int more = 0;
    for (int i = 0; i < nobjs; i++) {
        if (!matches(e, &objs[i], text) || objs[i].lat < s || objs[i].lat > n || objs[i].lon < w || objs[i].lon > east) continue;
        if (seen++ < offset) continue;
        if (list_size(e, items) == size) { more = 1; break; }
        list_add(e, items, directory_object(e, &objs[i]));
    }
    jlong id = peer_new("page");
    peers[id].link[0] = query; ref(query);
    peers[id].num[0] = offset;
    peers[id].flag = more;
    pset(e, id, "items", items);
    return wrap(e, PKG "directory/Page", id);
}
FN(jobject, directory_SearchManager, search)(JNIEnv *e, jobject self, jobject query) {
    jlong id = peer_new("searchresult");
    pset(e, id, "firstPage", page(e, me(e, query), 0));
    return future(e, wrap(e, PKG "directory/SearchResult", id));
}
GET_O(directory_SearchResult, _1firstPage, "firstPage")
GET_O(directory_Page, _1items, "items")
FN(jobject, directory_Page, fetchNextPage)(JNIEnv *e, jobject self) {
    Peer *p = &peers[me(e, self)];
    return future(e, p->flag ? page(e, p->link[0], (int)p->num[0] + list_size(e, pget(e, me(e, self), "items"))) : NULL);
}

FN(jobject, directory_SuggestQueryBuilder, fromQueryText)(JNIEnv *e, jclass k, jstring text) {
    jlong id = peer_new("suggestquery");
    pset(e, id, "text", text);
    pset(e, id, "limit", BOXI(5));
    return wrap(e, PKG "directory/SuggestQueryBuilder", id);
}
FN(jobject, directory_SuggestQueryBuilder, setLimit)(JNIEnv *e, jobject self, jint n) { pset(e, me(e, self), "limit", BOXI(n)); return self; }
FN(jobject, directory_SuggestQueryBuilder, build)(JNIEnv *e, jobject self) {
    jlong b = me(e, self), q = peer_new("suggestquery");
    pset(e, q, "text", pget(e, b, "text"));
    pset(e, q, "limit", pget(e, b, "limit"));
    return wrap(e, PKG "directory/SuggestQuery", q);
}
static jobject marked(JNIEnv *e, const char *text, int offset, int length) {
    jobject spans = list_new(e);
    if (offset >= 0) list_add(e, spans, NEW(e, PKG "directory/MarkedUpTextSpan", "(JJ)V", (jlong)offset, (jlong)length));
    return NEW(e, PKG "directory/MarkedUpText", "(Ljava/lang/String;Ljava/util/List;)V", (*e)->NewStringUTF(e, text), spans);
}
/* objects whose title contains the text, the matched part marked */
FN(jobject, directory_SearchManager, suggest)(JNIEnv *e, jobject self, jobject query) {
    jlong q = me(e, query);
    jstring text = pget(e, q, "text");
    int limit = (int)num(e, pget(e, q, "limit")), len = (*e)->GetStringLength(e, text);
    jobject suggests = list_new(e);
    for (int i = 0; i < nobjs && list_size(e, suggests) < limit; i++) {
        int at = find_ci(e, objs[i].title, text);
        if (at < 0) continue;
        jlong h = peer_new("suggesthandler"), s = peer_new("suggest");
        pset(e, h, "item", directory_object(e, &objs[i]));
        pset(e, s, "title", marked(e, objs[i].title, at, len));
        pset(e, s, "subtitle", marked(e, objs[i].subtitle, -1, 0));
        pset(e, s, "suggestedType", ENUM(e, PKG "directory/SuggestedType", objs[i].type));
        pset(e, s, "handler", NEW(e, PKG "directory/SuggestHandler", "(L" PKG "directory/SuggestObjectHandler;)V",
                                  wrap(e, PKG "directory/SuggestObjectHandler", h)));
        list_add(e, suggests, wrap(e, PKG "directory/Suggest", s));
    }
    jlong r = peer_new("suggestresult");
    pset(e, r, "suggests", suggests);
    return future(e, wrap(e, PKG "directory/SuggestResult", r));
}
GET_O(directory_SuggestResult, _1suggests, "suggests")
GET_O(directory_Suggest, _1title, "title")
GET_O(directory_Suggest, _1subtitle, "subtitle")
GET_O(directory_Suggest, _1suggestedType, "suggestedType")
GET_O(directory_Suggest, _1handler, "handler")
GET_O(directory_SuggestObjectHandler, _1item, "item")

/* ---------------------------------------------------------------- routes */

/* speed of each routing type (CAR, PEDESTRIAN, PUBLIC), m/s */
static const double SPEED[] = {40 / 3.6, 5 / 3.6, 20 / 3.6};

FN(void, routing_TrafficRouter, _1constructor)(JNIEnv *e, jobject self, jobject ctx) { construct(e, self, "router"); }

static double leg(const Peer *r, int i) { return haversine(r->pts[2 * i], r->pts[2 * i + 1], r->pts[2 * i + 2], r->pts[2 * i + 3]); }
static double route_length(const Peer *r) { double s = 0; for (int i = 0; i + 1 < r->npts; i++) s += leg(r, i); return s; }

/* one route through the points, in straight legs */
FN(jobject, routing_TrafficRouter, findRoute)(JNIEnv *e, jobject self, jobject from, jobject to, jobject options, jobject via) {
    int n = list_size(e, via) + 2;
    jlong id = peer_new("route");
    Peer *r = &peers[id];
    r->pts = calloc(2 * n, sizeof(double));
    r->npts = n;
    latlon(e, getp(e, from, "getCoordinates"), &r->pts[0], &r->pts[1]);
    for (int i = 1; i < n - 1; i++) latlon(e, getp(e, list_get(e, via, i - 1), "getCoordinates"), &r->pts[2 * i], &r->pts[2 * i + 1]);
    latlon(e, getp(e, to, "getCoordinates"), &r->pts[2 * n - 2], &r->pts[2 * n - 1]);
    int type = ordinal(e, getp(e, options, "getRoutingType"));
    r->num[0] = SPEED[type < 0 || type > 2 ? 0 : type];
    jobject routes = list_new(e);
    list_add(e, routes, wrap(e, PKG "routing/TrafficRoute", id));
    return future(e, routes);
}
FN(jobject, routing_TrafficRoute, _1length)(JNIEnv *e, jobject self) { return distance_mm(e, route_length(&peers[me(e, self)])); }
FN(jobject, routing_TrafficRoute, _1intermediatePoints)(JNIEnv *e, jobject self) {
    Peer *r = &peers[me(e, self)];
    jobject l = list_new(e);
    double s = 0;
    for (int i = 1; i + 1 < r->npts; i++) { s += leg(r, i - 1); list_add(e, l, NEW(e, PKG "routing/RoutePoint", "(L" PKG "routing/RouteDistance;)V", distance_mm(e, s))); }
    return l;
}
static double route_point_m(JNIEnv *e, jobject rp) { return num(e, getp(e, getp(e, rp, "getDistance"), "getMillimeters")) / 1000; }
/* the point at a distance along the route and the bearing of its leg */
static void route_at(const Peer *r, double d, double *lat, double *lon, double *brg) {
    int i = 0;
    while (i + 2 < r->npts && d > leg(r, i)) d -= leg(r, i++);
    double l = leg(r, i), t = l > 0 ? fmin(fmax(d / l, 0), 1) : 0;
    *lat = r->pts[2 * i] + (r->pts[2 * i + 2] - r->pts[2 * i]) * t;
    *lon = r->pts[2 * i + 1] + (r->pts[2 * i + 3] - r->pts[2 * i + 1]) * t;
    *brg = bearing(r->pts[2 * i], r->pts[2 * i + 1], r->pts[2 * i + 2], r->pts[2 * i + 3]);
}
FN(jobject, routing_TrafficRoute, calculateGeoPoint)(JNIEnv *e, jobject self, jobject rp) {
    double lat, lon, b;
    route_at(&peers[me(e, self)], route_point_m(e, rp), &lat, &lon, &b);
    return NEW(e, PKG "routing/SegmentGeoPoint", "(L" PKG "coordinates/GeoPoint;L" PKG "coordinates/Arcdegree;)V",
               geo(e, lat, lon), NEW(e, PKG "coordinates/Arcdegree", "(D)V", b));
}
/* time from the point to the finish */
FN(jobject, routing_TrafficRoute, estimatedRouteDuration)(JNIEnv *e, jobject self, jobject rp) {
    Peer *r = &peers[me(e, self)];
    return duration_ms(e, (jlong)llround(fmax(route_length(r) - route_point_m(e, rp), 0) / r->num[0] * 1000));
}

FN(void, map_RouteMapObjectSource, _1constructor)(JNIEnv *e, jobject self, jobject ctx, jobject type) {
    jlong id = construct(e, self, "routesource");
    pset(e, id, "objects", list_new(e));
    pset(e, id, "type", type);
}
FN(void, map_RouteMapObjectSource, addObject)(JNIEnv *e, jobject self, jobject o) { list_add(e, pget(e, me(e, self), "objects"), rewrap(e, o)); }
FN(void, map_RouteMapObjectSource, removeObject)(JNIEnv *e, jobject self, jobject o) { objects_remove(e, pget(e, me(e, self), "objects"), me(e, o)); }
FN(void, map_RouteMapObjectSource, clear)(JNIEnv *e, jobject self) {
    jobject l = pget(e, me(e, self), "objects");
    while (list_size(e, l)) objects_remove(e, l, me(e, list_get(e, l, 0)));
}
FN(jobject, map_RouteMapObjectSource, _1objects)(JNIEnv *e, jobject self) {
    jobject l = pget(e, me(e, self), "objects"), r = list_new(e);
    for (int i = 0; i < list_size(e, l); i++) list_add(e, r, rewrap(e, list_get(e, l, i)));
    return r;
}
FN(void, map_RouteMapObject, _1constructor)(JNIEnv *e, jobject self, jobject route, jboolean active, jobject index) {
    jlong id = construct(e, self, "routeobject");
    pset(e, id, "route", rewrap(e, route));
    pset(e, id, "active", BOXZ(active));
    pset(e, id, "routeIndex", index);
    pset(e, id, "passedDistance", distance_mm(e, 0));
}
FN(jobject, map_RouteMapObject, _1route)(JNIEnv *e, jobject self) { return rewrap(e, pget(e, me(e, self), "route")); }
GET_O(map_RouteMapObject, _1routeIndex, "routeIndex")
GET_Z(map_RouteMapObject, _1isActive, "active")
SET_Z(map_RouteMapObject, _1setActive, "active")
CHAN(map_RouteMapObject, _1isActiveChannel, "active")
PROP_O(map_RouteMapObject, _1passedDistance, _1setPassedDistance, "passedDistance")
CHAN(map_RouteMapObject, _1passedDistanceChannel, "passedDistance")

/* ---------------------------------------------------------------- navigation */

enum { NM_MODEL, NM_SIM, NM_MAPS, NM_ROUTE };

FN(void, navigation_NavigationManager, _1constructor)(JNIEnv *e, jobject self, jobject ctx, jobject maps, jobject options) {
    jlong id = construct(e, self, "navigation"), model = peer_new("model"), sim = peer_new("simulation"), mm = peer_new("mapmanager");
    peers[id].link[NM_MODEL] = model; peers[model].refs = 1;
    peers[id].link[NM_SIM] = sim; peers[sim].refs = 1;
    peers[id].link[NM_MAPS] = mm; peers[mm].refs = 1;
    pset(e, sim, "speed", BOXD(SPEED[0]));
    jobject l = list_new(e);
    for (int i = 0; i < list_size(e, maps); i++) list_add(e, l, rewrap(e, list_get(e, maps, i)));
    pset(e, mm, "maps", l);
    pset(e, model, "state", ENUM(e, PKG "navigation/State", "DISABLED"));
}
FN(jobject, navigation_NavigationManager, _1uiModel)(JNIEnv *e, jobject self) { return wrap(e, PKG "navigation/Model", peers[me(e, self)].link[NM_MODEL]); }
FN(jobject, navigation_NavigationManager, _1simulationSettings)(JNIEnv *e, jobject self) {
    return wrap(e, PKG "navigation/SimulationSettings", peers[me(e, self)].link[NM_SIM]);
}
FN(jobject, navigation_NavigationManager, _1mapManager)(JNIEnv *e, jobject self) { return wrap(e, PKG "navigation/MapManager", peers[me(e, self)].link[NM_MAPS]); }
FN(void, navigation_MapManager, addMap)(JNIEnv *e, jobject self, jobject map) { list_add(e, pget(e, me(e, self), "maps"), rewrap(e, map)); }
FN(void, navigation_MapManager, removeMap)(JNIEnv *e, jobject self, jobject map) { objects_remove(e, pget(e, me(e, self), "maps"), me(e, map)); }
GET_D(navigation_SimulationSettings, _1speed, "speed")
SET_D(navigation_SimulationSettings, _1setSpeed, "speed")

/* manoeuvre type from the turn at a vertex (degrees, positive to the right) */
static const char *turn(double d) {
    double a = fabs(d);
    if (a < 20) return "CROSSROAD_STRAIGHT";
    if (a > 170) return "CROSSROAD_UTURN";
    if (a < 60) return d > 0 ? "CROSSROAD_SLIGHTLY_RIGHT" : "CROSSROAD_SLIGHTLY_LEFT";
    if (a < 120) return d > 0 ? "CROSSROAD_RIGHT" : "CROSSROAD_LEFT";
    return d > 0 ? "CROSSROAD_SHARPLY_RIGHT" : "CROSSROAD_SHARPLY_LEFT";
}

/* start, one manoeuvre per vertex, finish */
static jobject route_info(JNIEnv *e, const Peer *r) {
    jobject l = list_new(e);
    for (int i = 0; i < r->npts; i++) {
        const char *type = i == 0 ? "START" : i == r->npts - 1 ? "FINISH" : NULL;
        if (!type) {
            double in = bearing(r->pts[2 * i - 2], r->pts[2 * i - 1], r->pts[2 * i], r->pts[2 * i + 1]);
            double out = bearing(r->pts[2 * i], r->pts[2 * i + 1], r->pts[2 * i + 2], r->pts[2 * i + 3]);
            type = turn(fmod(out - in + 540, 360) - 180);
        }
        list_add(e, l, NEW(e, PKG "navigation/ManeuverInstruction",
            "(L" PKG "navigation/ManeuverInstructionType;Ljava/lang/String;Ljava/lang/String;L" PKG "navigation/Landmark;L" PKG
            "routing/RouteDistance;L" PKG "coordinates/GeoPoint;Ljava/lang/Long;L" PKG "navigation/RoadRule;)V",
            ENUM(e, PKG "navigation/ManeuverInstructionType", type), (*e)->NewStringUTF(e, ""), (*e)->NewStringUTF(e, ""),
            ENUM(e, PKG "navigation/Landmark", "NONE"), distance_mm(e, i + 1 < r->npts ? leg(r, i) : 0),
            geo(e, r->pts[2 * i], r->pts[2 * i + 1]), NULL, ENUM(e, PKG "navigation/RoadRule", "UNKNOWN")));
    }
    return NEW(e, PKG "navigation/RouteInfo", "(L" PKG "routing/RouteDistance;Ljava/util/List;Ljava/util/List;)V",
               distance_mm(e, route_length(r)), list_new(e), l);
}

/* the model at progress num[0] metres along the route; the maps' cameras follow */
static void nav_update(JNIEnv *e, jlong nm) {
    jlong model = peers[nm].link[NM_MODEL], route = peers[nm].link[NM_ROUTE];
    const Peer *r = &peers[route];
    double length = route_length(r), p = fmin(peers[nm].num[0], length), rest = length - p, to = 0;
    int next = 0;
    while (next < r->npts - 1 && to <= p) to += leg(r, next++);
    if (p >= length) next = r->npts - 1;
    double lat, lon, b;
    route_at(r, p, &lat, &lon, &b);
    jobject maps = pget(e, peers[nm].link[NM_MAPS], "maps");
    for (int i = 0; i < list_size(e, maps); i++) {
        jlong cam = peers[me(e, list_get(e, maps, i))].link[MAP_CAMERA];
        jobject pos = pget(e, cam, "position");
        camera_set(e, cam, NEW(e, PKG "map/CameraPosition", "(L" PKG "coordinates/GeoPoint;L" PKG "map/Zoom;L" PKG "map/Tilt;L" PKG "coordinates/Arcdegree;)V",
                               geo(e, lat, lon), getp(e, pos, "getZoom"), getp(e, pos, "getTilt"), NEW(e, PKG "coordinates/Arcdegree", "(D)V", b)));
    }
    pset(e, model, "maneuverInstructionIndex", BOXJ(next));
    pset(e, model, "distanceCounters", NEW(e, PKG "navigation/DistanceCounters", "(Ljava/lang/Integer;I)V",
                                           BOXI((jint)fmax(to - p, 0)), (jint)rest));
    pset(e, model, "duration", duration_ms(e, (jlong)llround(rest / r->num[0] * 1000)));
    pset(e, model, "currentSpeed", BOXD(peers[nm].flag ? num(e, pget(e, peers[nm].link[NM_SIM], "speed")) : 0));
    pset(e, model, "state", ENUM(e, PKG "navigation/State", p >= length ? "FINISHED" : "NAVIGATION"));
}

/* guidance along the given route (a route from the first map's camera point to the finish when
 * none is given), from its start */
static void nav_start(JNIEnv *e, jobject self, jobject finish, jobject options, jobject route, int simulate) {
    jlong nm = me(e, self), model = peers[nm].link[NM_MODEL];
    if (!route) {
        jobject maps = pget(e, peers[nm].link[NM_MAPS], "maps");
        jobject here = getp(e, pget(e, peers[me(e, list_get(e, maps, 0))].link[MAP_CAMERA], "position"), "getPoint");
        jobject from = NEW(e, PKG "routing/RouteSearchPoint", "(L" PKG "coordinates/GeoPoint;L" PKG "coordinates/Arcdegree;L" PKG "directory/DirectoryObjectId;)V",
                           here, NULL, NEW(e, PKG "directory/DirectoryObjectId", "(J)V", (jlong)0));
        jobject f = Java_ru_alneria_sdk_routing_TrafficRouter_findRoute(e, NULL, from, finish, options, list_new(e));
        route = list_get(e, pget(e, me(e, f), "result"), 0);
    }
    jlong rid = me(e, route);
    ref(rid);
    peers[nm].link[NM_ROUTE] = rid;
    peers[nm].num[0] = 0;
    peers[nm].flag = simulate;
    pset(e, model, "state", ENUM(e, PKG "navigation/State", "ROUTE_SEARCH"));
    pset(e, model, "routeInfo", route_info(e, &peers[rid]));
    pset(e, model, "routeDuration", duration_ms(e, (jlong)llround(route_length(&peers[rid]) / peers[rid].num[0] * 1000)));
    nav_update(e, nm);
}

/* simulation: every 100 ms each simulating manager moves on by speed x time */
static jlong simulating[64];
static pthread_t ticker;
static int ticking;

static void *tick(void *unused) {
    JNIEnv *e;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&e, NULL);
    for (;;) {
        usleep(100000);
        for (int i = 0; i < 64; i++) {
            jlong nm = simulating[i];
            if (!nm || !P(nm) || !peers[nm].flag) continue;
            (*e)->PushLocalFrame(e, 256);
            peers[nm].num[0] += num(e, pget(e, peers[nm].link[NM_SIM], "speed")) * 0.1;
            nav_update(e, nm);
            if (peers[nm].num[0] >= route_length(&peers[peers[nm].link[NM_ROUTE]])) { peers[nm].flag = 0; simulating[i] = 0; }
            if ((*e)->ExceptionCheck(e)) (*e)->ExceptionDescribe(e);   /* printed and cleared: the next tick goes on */
            (*e)->PopLocalFrame(e, NULL);
        }
    }
    return NULL;
}

FN(void, navigation_NavigationManager, start__Lru_alneria_sdk_routing_RouteSearchPoint_2Lru_alneria_sdk_routing_RouteOptions_2Lru_alneria_sdk_routing_TrafficRoute_2)
    (JNIEnv *e, jobject self, jobject finish, jobject options, jobject route) { nav_start(e, self, finish, options, route, 0); }
FN(void, navigation_NavigationManager, startSimulation)(JNIEnv *e, jobject self, jobject finish, jobject options, jobject route) {
    nav_start(e, self, finish, options, route, 1);
    jlong nm = me(e, self);
    ref(nm);
    for (int i = 0; i < 64; i++) if (!simulating[i]) { simulating[i] = nm; break; }
    if (!ticking) { ticking = 1; pthread_create(&ticker, NULL, tick, NULL); }
}
FN(void, navigation_NavigationManager, start__)(JNIEnv *e, jobject self) {
    pset(e, peers[me(e, self)].link[NM_MODEL], "state", ENUM(e, PKG "navigation/State", "FREE_ROAM"));
}
FN(void, navigation_NavigationManager, stop)(JNIEnv *e, jobject self) {
    jlong nm = me(e, self);
    peers[nm].flag = 0;
    pset(e, peers[nm].link[NM_MODEL], "state", ENUM(e, PKG "navigation/State", "DISABLED"));
}

GET_O(navigation_Model, _1state, "state")
CHAN(navigation_Model, _1stateChannel, "state")
GET_O(navigation_Model, _1routeInfo, "routeInfo")
CHAN(navigation_Model, _1routeInfoChannel, "routeInfo")
GET_O(navigation_Model, _1maneuverInstructionIndex, "maneuverInstructionIndex")
CHAN(navigation_Model, _1maneuverInstructionIndexChannel, "maneuverInstructionIndex")
GET_O(navigation_Model, _1distanceCounters, "distanceCounters")
CHAN(navigation_Model, _1distanceCountersChannel, "distanceCounters")
GET_O(navigation_Model, _1duration, "duration")
CHAN(navigation_Model, _1durationChannel, "duration")
GET_O(navigation_Model, _1routeDuration, "routeDuration")
CHAN(navigation_Model, _1routeDurationChannel, "routeDuration")
GET_O(navigation_Model, _1currentSpeed, "currentSpeed")
CHAN(navigation_Model, _1currentSpeedChannel, "currentSpeed")
GET_O(navigation_Model, _1maxSpeedLimit, "maxSpeedLimit")
CHAN(navigation_Model, _1maxSpeedLimitChannel, "maxSpeedLimit")
GET_O(navigation_Model, _1laneSignIndex, "laneSignIndex")
CHAN(navigation_Model, _1laneSignIndexChannel, "laneSignIndex")
GET_O(navigation_Model, _1betterRoute, "betterRoute")
CHAN(navigation_Model, _1betterRouteChannel, "betterRoute")
FN(void, navigation_Model, applyBetterRoute)(JNIEnv *e, jobject self, jboolean apply) {}

FN(jobject, map_MapGlobal, createSmoothMyLocationController)(JNIEnv *e, jclass k) {
    return wrap(e, PKG "map/MyLocationController", peer_new("locationcontroller"));
}
FN(void, map_MyLocationMapObjectSource, _1constructor__Lru_alneria_sdk_Context_2Lru_alneria_sdk_map_MyLocationDirectionBehaviour_2Lru_alneria_sdk_map_MyLocationController_2)
    (JNIEnv *e, jobject self, jobject ctx, jobject behaviour, jobject controller) {
    pset(e, construct(e, self, "mylocationsource"), "directionBehaviour", behaviour);
}

/* ---------------------------------------------------------------- traffic */

static jobject score_box(JNIEnv *e, int s) { return s < 0 ? NULL : BOXI(s); }

/* the score at the map's camera point, for a TrafficScore or the traffic control of the map */
static void traffic_set(JNIEnv *e, jlong id, int s) {
    if (!strcmp(peers[id].kind, "trafficscore"))
        pset(e, id, "value", NEW(e, PKG "traffic/TrafficScoreValue", "(L" PKG "traffic/TrafficScoreState;Ljava/lang/Integer;)V",
                                 ENUM(e, PKG "traffic/TrafficScoreState", "VALID"), score_box(e, s)));
    else
        pset(e, id, "state", NEW(e, PKG "traffic/TrafficControlState", "(L" PKG "traffic/TrafficControlStatus;Ljava/lang/Integer;)V",
                                 ENUM(e, PKG "traffic/TrafficControlStatus", peers[id].flag ? "ENABLED" : "DISABLED"), score_box(e, s)));
}
static int map_score(JNIEnv *e, jlong map) {
    double lat, lon;
    latlon(e, getp(e, pget(e, peers[map].link[MAP_CAMERA], "position"), "getPoint"), &lat, &lon);
    return score_at(lat, lon);
}
static void traffic_refresh(JNIEnv *e, jlong map) {
    for (jlong id = 1; id < MAXP; id++)
        if (peers[id].used && peers[id].link[0] == map && map &&
            (!strcmp(peers[id].kind, "trafficscore") || !strcmp(peers[id].kind, "trafficmodel")))
            traffic_set(e, id, map_score(e, map));
}

FN(void, traffic_TrafficManager, _1constructor)(JNIEnv *e, jobject self, jobject ctx) { construct(e, self, "traffic"); }
FN(jobject, traffic_TrafficManager, getScore__Lru_alneria_sdk_coordinates_GeoPoint_2)(JNIEnv *e, jobject self, jobject p) {
    double lat, lon;
    latlon(e, p, &lat, &lon);
    jlong id = peer_new("trafficscore");
    traffic_set(e, id, score_at(lat, lon));
    return wrap(e, PKG "traffic/TrafficScore", id);
}
FN(jobject, traffic_TrafficManager, getScore__Lru_alneria_sdk_map_Map_2)(JNIEnv *e, jobject self, jobject map) {
    jlong id = peer_new("trafficscore");
    ref(peers[id].link[0] = me(e, map));
    traffic_set(e, id, map_score(e, me(e, map)));
    return wrap(e, PKG "traffic/TrafficScore", id);
}
GET_O(traffic_TrafficScore, _1value, "value")
CHAN(traffic_TrafficScore, _1valueChannel, "value")

FN(void, traffic_TrafficControlModel, _1constructor)(JNIEnv *e, jobject self, jobject map) {
    jlong id = construct(e, self, "trafficmodel");
    ref(peers[id].link[0] = me(e, map));
    peers[id].flag = 1;
    traffic_set(e, id, map_score(e, me(e, map)));
}
GET_O(traffic_TrafficControlModel, _1state, "state")
CHAN(traffic_TrafficControlModel, _1stateChannel, "state")
/* the traffic layer on or off */
FN(void, traffic_TrafficControlModel, onClicked)(JNIEnv *e, jobject self) {
    jlong id = me(e, self);
    peers[id].flag = !peers[id].flag;
    traffic_set(e, id, map_score(e, peers[id].link[0]));
}

/* ---------------------------------------------------------------- my location */

/* the platform's last known location (gps, then network), or NULL */
static jobject last_location(JNIEnv *e) {
    jclass g = K(e, PKG "DefaultExecutorKt");
    jobject ctx = (*e)->CallStaticObjectMethod(e, g, (*e)->GetStaticMethodID(e, g, "getGlobalApplicationContext", "()Landroid/content/Context;"));
    jobject lm = (*e)->CallObjectMethod(e, ctx, (*e)->GetMethodID(e, K(e, "android/content/Context"), "getSystemService",
                                        "(Ljava/lang/String;)Ljava/lang/Object;"), (*e)->NewStringUTF(e, "location"));
    jmethodID last = (*e)->GetMethodID(e, K(e, "android/location/LocationManager"), "getLastKnownLocation", "(Ljava/lang/String;)Landroid/location/Location;");
    const char *providers[] = {"gps", "network"};
    for (int i = 0; i < 2; i++) {
        jobject l = (*e)->CallObjectMethod(e, lm, last, (*e)->NewStringUTF(e, providers[i]));
        if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); return NULL; }   /* no location permission */
        if (l) return l;
    }
    return NULL;
}

FN(void, map_MyLocationControlModel, _1constructor)(JNIEnv *e, jobject self, jobject map) {
    jlong id = construct(e, self, "mylocationmodel");
    ref(peers[id].link[0] = me(e, map));
    pset(e, id, "enabled", BOXZ(last_location(e) != NULL));
}
GET_Z(map_MyLocationControlModel, _1isEnabled, "enabled")
CHAN(map_MyLocationControlModel, _1isEnabledChannel, "enabled")
/* moves the camera to the last known location, zoomed in to at least 16 */
FN(void, map_MyLocationControlModel, onClicked)(JNIEnv *e, jobject self) {
    jlong id = me(e, self), cam = peers[peers[id].link[0]].link[MAP_CAMERA];
    jobject l = last_location(e);
    pset(e, id, "enabled", BOXZ(l != NULL));
    if (!l) return;
    jclass lc = K(e, "android/location/Location");
    double lat = (*e)->CallDoubleMethod(e, l, (*e)->GetMethodID(e, lc, "getLatitude", "()D"));
    double lon = (*e)->CallDoubleMethod(e, l, (*e)->GetMethodID(e, lc, "getLongitude", "()D"));
    jobject pos = pget(e, cam, "position");
    camera_set(e, cam, NEW(e, PKG "map/CameraPosition", "(L" PKG "coordinates/GeoPoint;L" PKG "map/Zoom;L" PKG "map/Tilt;L" PKG "coordinates/Arcdegree;)V",
                           geo(e, lat, lon), NEW(e, PKG "map/Zoom", "(F)V", (jfloat)fmax(val(e, getp(e, pos, "getZoom")), 16)),
                           getp(e, pos, "getTilt"), getp(e, pos, "getBearing")));
}
