/*
 * valrovik.c - stand-in for the app's native core libvalrovik (dataset engine and map renderer).
 *
 * The real native core is not rebuilt in this project. This plain C file, written against JNI,
 * implements only the natives of de.valrovik.lib.JNIGlue that the app's jobs reach; the others stay
 * unbound (calling one throws UnsatisfiedLinkError). Every answer is computed from the loaded
 * dataset and the call's arguments. All global state is guarded by one mutex; Java classes and
 * method ids are looked up per call. Track callbacks are invoked after the mutex is released.
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            stubs/valrovik/valrovik.c -o libvalrovik.so
 *
 * DATASET FORMAT
 * A dataset is a folder holding "dataset.txt" (UTF-8 text) and the files that it names by paths
 * relative to the folder (images: PNG, JPEG, BMP or SVG by file extension). Other files (such as
 * fonts/) are ignored.
 * - The first line is exactly "valrovik-dataset 1". Empty lines and lines starting with '#' are
 *   ignored. Every other line is "[section]" or "key: value" (the key ends at the first ':', blanks
 *   after it are skipped, trailing blanks are dropped). Unknown keys or sections make it invalid.
 * - Header (before the first section), both required: "name: <text>", "version: <text>".
 * - [category]  id: <int>, icon: <file> (the icon poiBitmapFiles reports).
 * - [poi]       id: <int>, info: <int info index>, category: <declared category id>,
 *               name: <text>, pos: <lat> <lon> (decimal degrees) - these are required;
 *               desc: <short description>, prop: <key>[=<value>] (repeatable; e.g. elmi_poi,
 *               tourist_info, child_stamp, nfc_tag=P-AB12, track_tag=<track id>),
 *               audio: <url> (repeatable), audio-only: yes|no, geofence: <radius m>,
 *               image: <file>, special: <one-line HTML> ("$UNIT" in it becomes the distance unit
 *               that specialPOIInfo is given). POI ids and info indexes are unique.
 * - [folder]    id: <text>, name: <text>, folder: <parent folder id>, desc: <HTML>,
 *               desc-<lang>: <HTML for that language>.
 * - [track]     as a folder, plus length: <km>, gain: <height gain m>, image: <file>,
 *               point: <lat> <lon> (repeatable; at least two).
 *   Entry ids are unique and not "root", the id of the root folder (named after the dataset).
 *   "folder" defaults to the root and must name a folder declared earlier.
 * A folder holds a valid dataset when dataset.txt follows these rules and every named file is
 * readable. Recorded tags persist one per line in <app data path>/recorded_tags.txt.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

#define DATASET_FILE "dataset.txt"
#define DATASET_MAGIC "valrovik-dataset 1"
#define TAGS_FILE "recorded_tags.txt"
#define ROOT_ID "root"
#define EARTH_RADIUS_M 6371000.0

/* Plotter colours (ARGB); drawn in this order: POIs, loaded track, jump, home, GPS position. */
#define COLOUR_BACKGROUND 0xFFF2EFE6u /* pale paper */
#define COLOUR_POI        0xFF1E5AC8u /* blue square per POI */
#define COLOUR_TRACK      0xFFD02020u /* red polyline of the loaded track */
#define COLOUR_JUMP       0xFFF08C00u /* orange disc */
#define COLOUR_HOME       0xFF1E9E3Cu /* green disc */
#define COLOUR_GPS        0xFFC800C8u /* magenta disc */
/* Plotter scale: metres per pixel = ZOOM0_METRES_PER_PIXEL / 2^zoom, zoom clamped to MIN..MAX.
 * The default zoom 10 gives 8 m per pixel: a 480 x 800 view shows 3.8 x 6.4 km. North is up;
 * the plot position (default: centre of the POIs' bounding box) is at pixel (width/2, height/2).
 * Marker sizes scale with dpi/160 (default 1): POI square 5 px, discs 11 px, track 3 px wide. */
#define ZOOM0_METRES_PER_PIXEL 8192.0
#define MIN_ZOOM 4
#define MAX_ZOOM 18
#define DEFAULT_ZOOM 10

#define JNI(type, name) JNIEXPORT type JNICALL Java_de_valrovik_lib_JNIGlue_##name
#define CLS_COORD "de/valrovik/domain/entity/pos/Coord"
#define CLS_ENTRY "de/valrovik/domain/entity/track/TrackEntry"
#define CLS_BUILDER "de/valrovik/domain/entity/track/MetaData$Builder"
#define CLS_IMAGE "de/valrovik/lib/info/Image"
#define CLS_IMAGE_TYPE "de/valrovik/lib/info/Image$Type"
#define CLS_AREA "de/valrovik/lib/geofence/Area"
#define CLS_STATUS "de/valrovik/lib/geofence/Status"
#define CLS_LOCATION "de/valrovik/lib/geofence/Status$Location"
#define CLS_RESULT "de/valrovik/lib/search/SearchResult"
#define SIG_ENTRY "L" CLS_ENTRY ";"
#define SIG_BUILDER "L" CLS_BUILDER ";"
#define SIG_STRING "Ljava/lang/String;"

/* Appends a zeroed element to a growing array and yields a pointer to it. */
#define PUSH(arr, n) ((arr) = realloc((arr), ((n) + 1) * sizeof *(arr)), \
                      memset(&(arr)[(n)], 0, sizeof *(arr)), &(arr)[(n)++])

typedef struct { double lat, lon; } Point;
typedef struct { char *key, *value; } Pair;
typedef struct { int id; char *icon; } Category;

typedef struct {
    int id, info, category, geofence, audio_only;
    char *name, *desc, *image, *special;
    Point pos;
    Pair *props; int nprops;
    char **audio; int naudio;
} Poi;

typedef struct {
    char *id, *name, *folder, *image;
    int parent, leaf, has_length, has_gain;   /* parent: entry index, -1 for the root */
    double length, gain;
    Pair *descs; int ndescs;                  /* key: language, "" for the default */
    Point *points; int npoints;
} Entry;

typedef struct {
    char *folder, *name, *version;
    Category *cats; int ncats;
    Poi *pois; int npois;
    Entry *entries; int nentries;             /* entries[0] is the root folder */
    Point centre;                             /* centre of the POIs' bounding box */
} Dataset;

typedef struct { int info, radius, inside; Point centre; char *name; } Fence;

enum { SEC_HEADER, SEC_CATEGORY, SEC_POI, SEC_FOLDER, SEC_TRACK };
enum { FENCE_NONE = -1, FENCE_ENTERING, FENCE_INSIDE, FENCE_LEAVING };

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static Dataset *dataset;
static int loaded_track = -1;
static char *app_data_path;
static char **tags;
static int ntags;
static Fence *fences;
static int nfences;
static struct {
    int dpi, zoom, has_centre, has_gps, has_home, has_jump;
    Point centre, gps, home, jump;
} plot = { .zoom = DEFAULT_ZOOM };

static void lock(void) { pthread_mutex_lock(&mutex); }
static void unlock(void) { pthread_mutex_unlock(&mutex); }

/* ---- text and files ---- */

static char *join(const char *dir, const char *name) {
    char *path = malloc(strlen(dir) + strlen(name) + 2);
    sprintf(path, "%s/%s", dir, name);
    return path;
}

/* Reads a whole file, NUL-terminated; NULL when unreadable. */
static char *read_file(const char *path, long *size) {
    FILE *f = fopen(path, "rb");
    char *data = NULL;
    long n = -1;
    if (f && fseek(f, 0, SEEK_END) == 0 && (n = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
        data = malloc(n + 1);
        if (fread(data, 1, n, f) != (size_t) n) {
            free(data);
            data = NULL;
        } else {
            data[n] = 0;
        }
    }
    if (f)
        fclose(f);
    if (size)
        *size = n;
    return data;
}

static char *replace_all(const char *s, const char *from, const char *to) {
    size_t count = 0, lf = strlen(from), lt = strlen(to);
    for (const char *p = s; (p = strstr(p, from)); p += lf)
        count++;
    char *out = malloc(strlen(s) + count * lt + 1), *o = out;
    for (const char *p; (p = strstr(s, from)); s = p + lf) {
        memcpy(o, s, p - s);
        memcpy(o + (p - s), to, lt);
        o += (p - s) + lt;
    }
    strcpy(o, s);
    return out;
}

/* Parses a decimal number independently of the C locale; returns the end, or NULL. */
static const char *parse_number(const char *s, double *out) {
    double mantissa = 0, scale = 1;   /* one division at the end keeps "1.7" exactly 1.7 */
    int sign = 1, digits = 0;
    if (*s == '-' || *s == '+')
        sign = (*s++ == '-') ? -1 : 1;
    for (; isdigit((unsigned char) *s); s++, digits++)
        mantissa = mantissa * 10 + (*s - '0');
    if (*s == '.')
        for (s++; isdigit((unsigned char) *s); s++, digits++, scale *= 10)
            mantissa = mantissa * 10 + (*s - '0');
    if (!digits || digits > 15)
        return NULL;
    *out = sign * mantissa / scale;
    return s;
}

static int parse_real(const char *s, double *out) {
    s = parse_number(s, out);
    return s && !*s;
}

static int parse_int(const char *s, int *out) {
    double v;
    if (!parse_real(s, &v) || v != floor(v) || fabs(v) > 1e9)
        return 0;
    *out = (int) v;
    return 1;
}

static int parse_point(const char *s, Point *p) {
    s = parse_number(s, &p->lat);
    if (!s || *s++ != ' ')
        return 0;
    while (*s == ' ')
        s++;
    s = parse_number(s, &p->lon);
    return s && !*s && fabs(p->lat) <= 90 && fabs(p->lon) <= 180;
}

static double distance(Point a, Point b) {
    double rad = M_PI / 180, dlat = (b.lat - a.lat) * rad, dlon = (b.lon - a.lon) * rad;
    double h = sin(dlat / 2) * sin(dlat / 2)
        + cos(a.lat * rad) * cos(b.lat * rad) * sin(dlon / 2) * sin(dlon / 2);
    return 2 * EARTH_RADIUS_M * asin(fmin(1.0, sqrt(h)));
}

/* ---- dataset ---- */

static void free_pairs(Pair *pairs, int n) {
    for (int i = 0; i < n; i++) {
        free(pairs[i].key);
        free(pairs[i].value);
    }
    free(pairs);
}

static void free_dataset(Dataset *d) {
    if (!d)
        return;
    for (int i = 0; i < d->ncats; i++)
        free(d->cats[i].icon);
    for (int i = 0; i < d->npois; i++) {
        Poi *p = &d->pois[i];
        free(p->name); free(p->desc); free(p->image); free(p->special);
        free_pairs(p->props, p->nprops);
        for (int j = 0; j < p->naudio; j++)
            free(p->audio[j]);
        free(p->audio);
    }
    for (int i = 0; i < d->nentries; i++) {
        Entry *e = &d->entries[i];
        free(e->id); free(e->name); free(e->folder); free(e->image); free(e->points);
        free_pairs(e->descs, e->ndescs);
    }
    free(d->cats); free(d->pois); free(d->entries);
    free(d->folder); free(d->name); free(d->version);
    free(d);
}

/* Sets a text field named `name` once; 0 when the key differs, is repeated or empty. */
static int set_text(char **field, const char *name, const char *key, const char *value) {
    if (strcmp(key, name) || *field || !*value)
        return 0;
    *field = strdup(value);
    return 1;
}

/* Sets a non-negative int field (initially -1) named `name` once. */
static int set_int(int *field, const char *name, const char *key, const char *value) {
    return !strcmp(key, name) && *field == -1 && parse_int(value, field) && *field >= 0;
}

static int parse_poi_line(Poi *p, const char *key, char *value) {
    if (!strcmp(key, "prop")) {
        Pair *q = PUSH(p->props, p->nprops);
        char *eq = strchr(value, '=');
        if (eq)
            *eq++ = 0;
        q->key = strdup(value);
        q->value = strdup(eq ? eq : "");
        return *q->key != 0;
    }
    if (!strcmp(key, "audio"))
        return (*PUSH(p->audio, p->naudio) = strdup(value)) != NULL;
    if (!strcmp(key, "pos"))
        return isnan(p->pos.lat) && parse_point(value, &p->pos);
    if (!strcmp(key, "audio-only"))
        return (p->audio_only = !strcmp(value, "yes")) || !strcmp(value, "no");
    if (!strcmp(key, "geofence"))
        return !p->geofence && parse_int(value, &p->geofence) && p->geofence > 0;
    return set_int(&p->id, "id", key, value) || set_int(&p->info, "info", key, value)
        || set_int(&p->category, "category", key, value) || set_text(&p->name, "name", key, value)
        || set_text(&p->desc, "desc", key, value) || set_text(&p->image, "image", key, value)
        || set_text(&p->special, "special", key, value);
}

static int parse_entry_line(Entry *e, const char *key, const char *value) {
    if (!strncmp(key, "desc", 4) && (!key[4] || (key[4] == '-' && key[5]))) {
        const char *lang = key[4] ? key + 5 : "";
        for (int i = 0; i < e->ndescs; i++)
            if (!strcmp(e->descs[i].key, lang))
                return 0;
        Pair *q = PUSH(e->descs, e->ndescs);
        q->key = strdup(lang);
        q->value = strdup(value);
        return 1;
    }
    if (e->leaf && !strcmp(key, "point"))
        return parse_point(value, PUSH(e->points, e->npoints));
    if (e->leaf && !strcmp(key, "length"))
        return !e->has_length && (e->has_length = parse_real(value, &e->length));
    if (e->leaf && !strcmp(key, "gain"))
        return !e->has_gain && (e->has_gain = parse_real(value, &e->gain));
    return set_text(&e->id, "id", key, value) || set_text(&e->name, "name", key, value)
        || set_text(&e->folder, "folder", key, value)
        || (e->leaf && set_text(&e->image, "image", key, value));
}

static int parse_line(Dataset *d, int *section, char *line) {
    static const char *const sections[] = { "", "[category]", "[poi]", "[folder]", "[track]" };
    if (*line == '[') {
        for (int s = SEC_CATEGORY; s <= SEC_TRACK; s++) {
            if (strcmp(line, sections[s]))
                continue;
            *section = s;
            if (s == SEC_CATEGORY) {
                PUSH(d->cats, d->ncats)->id = -1;
            } else if (s == SEC_POI) {
                Poi *p = PUSH(d->pois, d->npois);
                p->id = p->info = p->category = -1;
                p->pos.lat = NAN;
            } else {
                PUSH(d->entries, d->nentries)->leaf = (s == SEC_TRACK);
            }
            return 1;
        }
        return 0;
    }
    char *value = strchr(line, ':');
    if (!value)
        return 0;
    *value++ = 0;
    while (*value == ' ' || *value == '\t')
        value++;
    switch (*section) {
    case SEC_HEADER:
        return set_text(&d->name, "name", line, value) || set_text(&d->version, "version", line, value);
    case SEC_CATEGORY: {
        Category *c = &d->cats[d->ncats - 1];
        return set_int(&c->id, "id", line, value) || set_text(&c->icon, "icon", line, value);
    }
    case SEC_POI:
        return parse_poi_line(&d->pois[d->npois - 1], line, value);
    default:
        return parse_entry_line(&d->entries[d->nentries - 1], line, value);
    }
}

static int readable(const Dataset *d, const char *file) {
    if (!file)
        return 1;
    char *path = join(d->folder, file);
    int ok = access(path, R_OK) == 0;
    free(path);
    return ok;
}

static int category_index(const Dataset *d, int id) {
    for (int i = 0; i < d->ncats; i++)
        if (d->cats[i].id == id)
            return i;
    return -1;
}

static int validate(Dataset *d) {
    if (!d->name || !d->version)
        return 0;
    d->entries[0].name = strdup(d->name);
    for (int i = 0; i < d->ncats; i++)
        if (d->cats[i].id < 0 || !d->cats[i].icon || !readable(d, d->cats[i].icon)
            || category_index(d, d->cats[i].id) != i)
            return 0;
    Point min = { 90, 180 }, max = { -90, -180 };
    for (int i = 0; i < d->npois; i++) {
        Poi *p = &d->pois[i];
        if (p->id < 0 || p->info < 0 || !p->name || isnan(p->pos.lat)
            || category_index(d, p->category) < 0 || !readable(d, p->image))
            return 0;
        for (int j = 0; j < i; j++)
            if (d->pois[j].id == p->id || d->pois[j].info == p->info)
                return 0;
        min.lat = fmin(min.lat, p->pos.lat); min.lon = fmin(min.lon, p->pos.lon);
        max.lat = fmax(max.lat, p->pos.lat); max.lon = fmax(max.lon, p->pos.lon);
    }
    if (d->npois)
        d->centre = (Point) { (min.lat + max.lat) / 2, (min.lon + max.lon) / 2 };
    for (int i = 1; i < d->nentries; i++) {
        Entry *e = &d->entries[i];
        if (!e->id || !e->name || !strcmp(e->id, ROOT_ID) || !readable(d, e->image)
            || (e->leaf && e->npoints < 2))
            return 0;
        e->parent = e->folder ? -1 : 0;
        for (int j = 0; j < i; j++) {
            if (!strcmp(d->entries[j].id, e->id))
                return 0;
            if (e->folder && !d->entries[j].leaf && !strcmp(d->entries[j].id, e->folder))
                e->parent = j;
        }
        if (e->parent < 0)
            return 0;
    }
    return 1;
}

/* Loads the dataset of a folder; NULL when the folder holds no valid dataset. */
static Dataset *load_dataset(const char *folder) {
    char *path = join(folder, DATASET_FILE), *text = read_file(path, NULL), *save = NULL;
    free(path);
    if (!text)
        return NULL;
    Dataset *d = calloc(1, sizeof *d);
    d->folder = strdup(folder);
    Entry *root = PUSH(d->entries, d->nentries);
    root->id = strdup(ROOT_ID);
    root->parent = -1;
    int section = SEC_HEADER, ok = 1, lines = 0;
    for (char *line = strtok_r(text, "\n", &save); ok && line; line = strtok_r(NULL, "\n", &save)) {
        char *end = line + strlen(line);
        while (end > line && isspace((unsigned char) end[-1]))
            *--end = 0;
        if (!lines++)
            ok = !strcmp(line, DATASET_MAGIC);
        else if (*line && *line != '#')
            ok = parse_line(d, &section, line);
    }
    free(text);
    if (!ok || !lines || !validate(d)) {
        free_dataset(d);
        return NULL;
    }
    return d;
}

static void unload_dataset(void) {
    free_dataset(dataset);
    dataset = NULL;
    loaded_track = -1;
    for (int i = 0; i < nfences; i++)
        free(fences[i].name);
    free(fences);
    fences = NULL;
    nfences = 0;
}

static Poi *poi_by_info(int info) {
    for (int i = 0; dataset && i < dataset->npois; i++)
        if (dataset->pois[i].info == info)
            return &dataset->pois[i];
    return NULL;
}

static const char *poi_prop(const Poi *p, const char *key) {
    for (int i = 0; i < p->nprops; i++)
        if (!strcmp(p->props[i].key, key))
            return p->props[i].value;
    return NULL;
}

static int entry_by_id(const char *id) {
    for (int i = 0; id && dataset && i < dataset->nentries; i++)
        if (!strcmp(dataset->entries[i].id, id))
            return i;
    return -1;
}

/* ---- JNI helpers ---- */

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return m;
}

static jobject new_object(JNIEnv *env, const char *cls, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m = c ? (*env)->GetMethodID(env, c, "<init>", sig) : NULL;
    jobject o = NULL;
    if (m) {
        va_list ap;
        va_start(ap, sig);
        o = (*env)->NewObjectV(env, c, m, ap);
        va_end(ap);
    }
    (*env)->DeleteLocalRef(env, c);
    return o;
}

static jobjectArray new_array(JNIEnv *env, const char *cls, int n) {
    jclass c = (*env)->FindClass(env, cls);
    jobjectArray a = c ? (*env)->NewObjectArray(env, n, c, NULL) : NULL;
    (*env)->DeleteLocalRef(env, c);
    return a;
}

static void set_element(JNIEnv *env, jobjectArray a, int i, jobject o) {
    (*env)->SetObjectArrayElement(env, a, i, o);
    (*env)->DeleteLocalRef(env, o);
}

static jobject enum_value(JNIEnv *env, const char *cls, const char *name) {
    char sig[128];
    snprintf(sig, sizeof sig, "L%s;", cls);
    jclass c = (*env)->FindClass(env, cls);
    jfieldID f = c ? (*env)->GetStaticFieldID(env, c, name, sig) : NULL;
    jobject v = f ? (*env)->GetStaticObjectField(env, c, f) : NULL;
    (*env)->DeleteLocalRef(env, c);
    return v;
}

static void callback(JNIEnv *env, jobject cb, const char *name, const char *sig, ...) {
    jmethodID m = cb ? method(env, cb, name, sig) : NULL;
    if (!m)
        return;
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, cb, m, ap);
    va_end(ap);
}

static jstring jstr(JNIEnv *env, const char *s) {
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static char *cstr(JNIEnv *env, jstring s) {
    const char *utf = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *copy = utf ? strdup(utf) : NULL;
    if (utf)
        (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

/* Reads a Coord into *p; 0 for null. */
static int get_point(JNIEnv *env, jobject coord, Point *p) {
    if (!coord)
        return 0;
    p->lat = (*env)->CallDoubleMethod(env, coord, method(env, coord, "getLatitude", "()D"));
    p->lon = (*env)->CallDoubleMethod(env, coord, method(env, coord, "getLongitude", "()D"));
    return 1;
}

static jobject new_entry(JNIEnv *env, int i) {
    const Entry *e = &dataset->entries[i];
    jstring id = jstr(env, e->id), name = jstr(env, e->name);
    jobject o = new_object(env, CLS_ENTRY, "(" SIG_STRING SIG_STRING "ZZ)V",
                           id, name, (jboolean) e->leaf, (jboolean) (i == 0));
    (*env)->DeleteLocalRef(env, id);
    (*env)->DeleteLocalRef(env, name);
    return o;
}

/* Index of the dataset entry with the TrackEntry's id; -1 when none. */
static int find_entry(JNIEnv *env, jobject entry) {
    if (!entry || !dataset)
        return -1;
    jstring jid = (*env)->CallObjectMethod(env, entry, method(env, entry, "getId", "()" SIG_STRING));
    char *id = cstr(env, jid);
    int i = entry_by_id(id);
    free(id);
    (*env)->DeleteLocalRef(env, jid);
    return i;
}

/* Image of a dataset file, typed by its extension; NULL when missing or of unknown type. */
static jobject new_image(JNIEnv *env, const char *file) {
    static const char *const types[][2] = {
        { ".png", "PNG" }, { ".jpg", "JPEG" }, { ".jpeg", "JPEG" }, { ".bmp", "BMP" }, { ".svg", "SVG" },
    };
    const char *ext = file ? strrchr(file, '.') : NULL, *type = NULL;
    for (size_t i = 0; ext && i < sizeof types / sizeof *types; i++)
        if (!strcasecmp(ext, types[i][0]))
            type = types[i][1];
    if (!type)
        return NULL;
    char *path = join(dataset->folder, file);
    long size;
    char *data = read_file(path, &size);
    free(path);
    if (!data)
        return NULL;
    jbyteArray bytes = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, bytes, 0, size, (const jbyte *) data);
    free(data);
    jobject kind = enum_value(env, CLS_IMAGE_TYPE, type);
    return new_object(env, CLS_IMAGE, "(L" CLS_IMAGE_TYPE ";[B)V", kind, bytes);
}

/* ---- init, dataset, version ---- */

JNI(void, init)(JNIEnv *env, jobject self) {
    /* All state is statically initialised; nothing to do. */
}

JNI(void, setAppDataPath)(JNIEnv *env, jobject self, jstring jpath) {
    char *path = cstr(env, jpath);
    lock();
    for (int i = 0; i < ntags; i++)
        free(tags[i]);
    free(tags);
    tags = NULL;
    ntags = 0;
    free(app_data_path);
    app_data_path = path;
    char *file = path ? join(path, TAGS_FILE) : NULL, *text = file ? read_file(file, NULL) : NULL;
    char *save = NULL;
    for (char *t = text ? strtok_r(text, "\r\n", &save) : NULL; t; t = strtok_r(NULL, "\r\n", &save))
        *PUSH(tags, ntags) = strdup(t);
    free(text);
    free(file);
    unlock();
}

JNI(jboolean, checkDataset)(JNIEnv *env, jobject self, jstring jfolder) {
    char *folder = cstr(env, jfolder);
    Dataset *d = folder ? load_dataset(folder) : NULL;
    jboolean ok = d != NULL;
    free_dataset(d);
    free(folder);
    return ok;
}

JNI(jboolean, setDataset)(JNIEnv *env, jobject self, jstring jfolder) {
    char *folder = cstr(env, jfolder);
    Dataset *d = folder ? load_dataset(folder) : NULL;
    free(folder);
    lock();
    unload_dataset();
    dataset = d;
    unlock();
    return d != NULL;
}

JNI(jboolean, hasDataset)(JNIEnv *env, jobject self) {
    lock();
    jboolean has = dataset != NULL;
    unlock();
    return has;
}

JNI(jstring, datasetPath)(JNIEnv *env, jobject self) {
    lock();
    jstring s = dataset ? jstr(env, dataset->folder) : NULL;
    unlock();
    return s;
}

JNI(jstring, datasetVersion)(JNIEnv *env, jobject self) {
    lock();
    jstring s = dataset ? jstr(env, dataset->version) : NULL;
    unlock();
    return s;
}

JNI(void, clearDataset)(JNIEnv *env, jobject self) {
    lock();
    unload_dataset();
    unlock();
}

JNI(void, releaseDataset)(JNIEnv *env, jobject self) {
    lock();
    unload_dataset();
    unlock();
}

/*
 * Build version rule. A name of dot-separated numbers ("1.2") is a release; its release name is
 * "r" with the numbers joined by '-' ("r1-2"), dev name null. "<numbers>-<suffix>" ("1.2-beta3")
 * is a dev build with that release name and dev name <suffix> ("beta3"). Any other name is a dev
 * build without release name whose dev name is the whole name; null or "" gives dev name
 * "unknown". In dev names every character other than [A-Za-z0-9._] becomes '-'.
 */
JNI(jobject, buildVersion)(JNIEnv *env, jobject self, jstring jname) {
    char *name = cstr(env, jname), *release = NULL, *dev = NULL;
    const char *s = name ? name : "";
    size_t n = strspn(s, "0123456789.");
    int numeric = n > 0 && isdigit((unsigned char) s[0]) && isdigit((unsigned char) s[n - 1]);
    for (size_t i = 1; numeric && i < n; i++)
        numeric = !(s[i] == '.' && s[i - 1] == '.');
    if (numeric && (!s[n] || (s[n] == '-' && s[n + 1]))) {
        release = malloc(n + 2);
        sprintf(release, "r%.*s", (int) n, s);
        for (char *p = release; *p; p++)
            if (*p == '.')
                *p = '-';
        if (s[n])
            dev = strdup(s + n + 1);
    } else {
        dev = strdup(*s ? s : "unknown");
    }
    for (char *p = dev; p && *p; p++)
        if (!isalnum((unsigned char) *p) && *p != '.' && *p != '_')
            *p = '-';
    jstring jrelease = jstr(env, release), jdev = jstr(env, dev);
    jobject v = new_object(env, "de/valrovik/lib/version/BuildVersion", "(Z" SIG_STRING SIG_STRING ")V",
                           (jboolean) (release && !dev), jrelease, jdev);
    free(name);
    free(release);
    free(dev);
    return v;
}

/* ---- search ---- */

typedef struct { double dist; int index; } Hit;

static int by_distance(const void *a, const void *b) {
    const Hit *x = a, *y = b;
    return x->dist < y->dist ? -1 : x->dist > y->dist ? 1 : x->index - y->index;
}

/* SearchResult[] of the hits, nearest first; type 6 for tourist infos, else 1. */
static jobjectArray search_results(JNIEnv *env, Hit *hits, int n) {
    qsort(hits, n, sizeof *hits, by_distance);
    jobjectArray a = new_array(env, CLS_RESULT, n);
    for (int i = 0; a && i < n; i++) {
        const Poi *p = &dataset->pois[hits[i].index];
        jstring name = jstr(env, p->name);
        set_element(env, a, i, new_object(env, CLS_RESULT, "(DD" SIG_STRING "IIIIZ)V",
                                          p->pos.lat, p->pos.lon, name, p->id, p->category, p->info,
                                          poi_prop(p, "tourist_info") ? 6 : 1, (jboolean) (p->naudio > 0)));
        (*env)->DeleteLocalRef(env, name);
    }
    return a;
}

JNI(jobjectArray, findByProperty)(JNIEnv *env, jobject self, jobject jpos, jstring jkey) {
    Point pos = { 0, 0 };
    int has_pos = get_point(env, jpos, &pos);
    char *key = cstr(env, jkey);
    lock();
    int count = dataset ? dataset->npois : 0, n = 0;
    Hit *hits = malloc((count + 1) * sizeof *hits);
    for (int i = 0; key && i < count; i++)
        if (poi_prop(&dataset->pois[i], key))
            hits[n++] = (Hit) { has_pos ? distance(pos, dataset->pois[i].pos) : 0, i };
    jobjectArray a = search_results(env, hits, n);
    unlock();
    free(hits);
    free(key);
    return a;
}

/* POIs within maxDist metres, nearest first; a cancelled search finds nothing. */
JNI(jobjectArray, findNearBy)(JNIEnv *env, jobject self, jobject jpos, jint maxDist, jobject tester) {
    Point pos;
    int has_pos = get_point(env, jpos, &pos);
    lock();
    int count = dataset && has_pos ? dataset->npois : 0, n = 0;
    jmethodID cancelled = tester ? method(env, tester, "isCancelled", "()Z") : NULL;
    Hit *hits = malloc((count + 1) * sizeof *hits);
    for (int i = 0; i < count; i++) {
        if (cancelled && ((*env)->CallBooleanMethod(env, tester, cancelled) || (*env)->ExceptionCheck(env))) {
            n = 0;
            break;
        }
        double d = distance(pos, dataset->pois[i].pos);
        if (d <= maxDist)
            hits[n++] = (Hit) { d, i };
    }
    jobjectArray a = search_results(env, hits, n);
    unlock();
    free(hits);
    return a;
}

/* ---- POI content (by info index) ---- */

JNI(jstring, poiShortDescription)(JNIEnv *env, jobject self, jint info) {
    lock();
    Poi *p = poi_by_info(info);
    jstring s = p ? jstr(env, p->desc) : NULL;
    unlock();
    return s;
}

/* The POI's properties (empty for an unknown POI). */
JNI(jobject, poiProperties)(JNIEnv *env, jobject self, jint info) {
    jobject map = new_object(env, "java/util/HashMap", "()V");
    jmethodID put = map ? method(env, map, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;") : NULL;
    lock();
    Poi *p = put ? poi_by_info(info) : NULL;
    for (int i = 0; p && i < p->nprops && !(*env)->ExceptionCheck(env); i++) {
        jstring k = jstr(env, p->props[i].key), v = jstr(env, p->props[i].value);
        (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, put, k, v));
        (*env)->DeleteLocalRef(env, k);
        (*env)->DeleteLocalRef(env, v);
    }
    unlock();
    return map;
}

JNI(jboolean, isAudioOnlyPOI)(JNIEnv *env, jobject self, jint info) {
    lock();
    Poi *p = poi_by_info(info);
    jboolean only = p && p->audio_only;
    unlock();
    return only;
}

/* The audio URLs; empty when the POI has none. */
JNI(jobjectArray, poiAudioLinks)(JNIEnv *env, jobject self, jint info) {
    lock();
    Poi *p = poi_by_info(info);
    int n = p ? p->naudio : 0;
    jobjectArray a = new_array(env, "java/lang/String", n);
    for (int i = 0; a && i < n; i++)
        set_element(env, a, i, jstr(env, p->audio[i]));
    unlock();
    return a;
}

JNI(jobject, poiPrimaryImage)(JNIEnv *env, jobject self, jint info) {
    lock();
    Poi *p = poi_by_info(info);
    jobject image = p ? new_image(env, p->image) : NULL;
    unlock();
    return image;
}

/* SparseArray: category id -> absolute path of the category's icon. */
JNI(jobject, poiBitmapFiles)(JNIEnv *env, jobject self) {
    jobject files = new_object(env, "android/util/SparseArray", "()V");
    jmethodID put = files ? method(env, files, "put", "(ILjava/lang/Object;)V") : NULL;
    lock();
    for (int i = 0; put && dataset && i < dataset->ncats && !(*env)->ExceptionCheck(env); i++) {
        char *path = join(dataset->folder, dataset->cats[i].icon), *abs = realpath(path, NULL);
        jstring s = jstr(env, abs ? abs : path);
        (*env)->CallVoidMethod(env, files, put, dataset->cats[i].id, s);
        (*env)->DeleteLocalRef(env, s);
        free(abs);
        free(path);
    }
    unlock();
    return files;
}

/* The special POI's HTML with $UNIT replaced by the unit given; null for other POIs. */
JNI(jstring, specialPOIInfo)(JNIEnv *env, jobject self, jint info, jstring junit) {
    char *unit = cstr(env, junit);
    lock();
    Poi *p = poi_by_info(info);
    char *html = p && p->special ? replace_all(p->special, "$UNIT", unit ? unit : "") : NULL;
    unlock();
    jstring s = jstr(env, html);
    free(html);
    free(unit);
    return s;
}

/* ---- recorded tags ---- */

static int tag_recorded(const char *tag) {
    for (int i = 0; tag && i < ntags; i++)
        if (!strcmp(tags[i], tag))
            return 1;
    return 0;
}

JNI(jboolean, isTagRecorded)(JNIEnv *env, jobject self, jstring jtag) {
    char *tag = cstr(env, jtag);
    lock();
    jboolean recorded = tag_recorded(tag);
    unlock();
    free(tag);
    return recorded;
}

/* Records a tag (non-empty, one line); true when it was not recorded before. */
JNI(jboolean, markRecordedTag)(JNIEnv *env, jobject self, jstring jtag) {
    char *tag = cstr(env, jtag);
    lock();
    int added = tag && *tag && !strpbrk(tag, "\r\n") && !tag_recorded(tag);
    if (added) {
        *PUSH(tags, ntags) = strdup(tag);
        char *file = app_data_path ? join(app_data_path, TAGS_FILE) : NULL;
        FILE *f = file ? fopen(file, "a") : NULL;
        if (f) {
            fprintf(f, "%s\n", tag);
            fclose(f);
        }
        free(file);
    }
    unlock();
    free(tag);
    return added;
}

/* ---- tracks (callbacks are called after the lock is released) ---- */

JNI(void, browserRoot)(JNIEnv *env, jobject self, jobject cb) {
    lock();
    jobject root = dataset ? new_entry(env, 0) : NULL;
    unlock();
    if (root)
        callback(env, cb, "onEntry", "(" SIG_ENTRY ")V", root);
    else
        callback(env, cb, "onErrorNotFound", "(" SIG_ENTRY ")V", NULL);
}

JNI(void, contents)(JNIEnv *env, jobject self, jobject entry, jobject cb) {
    lock();
    int folder = find_entry(env, entry), n = 0;
    jobjectArray list = NULL;
    if (folder >= 0 && !dataset->entries[folder].leaf) {
        for (int i = 1; i < dataset->nentries; i++)
            n += dataset->entries[i].parent == folder;
        list = new_array(env, CLS_ENTRY, n);
        for (int i = 1, k = 0; list && i < dataset->nentries; i++)
            if (dataset->entries[i].parent == folder)
                set_element(env, list, k++, new_entry(env, i));
    }
    unlock();
    if (list)
        callback(env, cb, "onEntries", "(" SIG_ENTRY "[" SIG_ENTRY ")V", entry, list);
    else
        callback(env, cb, "onErrorNotFound", "(" SIG_ENTRY ")V", entry);
}

JNI(void, parentEntry)(JNIEnv *env, jobject self, jobject entry, jobject cb) {
    lock();
    int i = find_entry(env, entry);
    jobject parent = i > 0 ? new_entry(env, dataset->entries[i].parent) : NULL;
    unlock();
    if (parent)
        callback(env, cb, "onEntry", "(" SIG_ENTRY ")V", parent);
    else
        callback(env, cb, "onErrorNotFound", "(" SIG_ENTRY ")V", entry);
}

JNI(void, lookupTrack)(JNIEnv *env, jobject self, jstring jid, jobject cb) {
    char *id = cstr(env, jid);
    lock();
    int i = entry_by_id(id);
    jobject entry = i >= 0 && dataset->entries[i].leaf ? new_entry(env, i) : NULL;
    unlock();
    free(id);
    if (entry)
        callback(env, cb, "onTrackEntry", "(" SIG_STRING SIG_ENTRY ")V", jid, entry);
    else
        callback(env, cb, "onErrorNotFound", "(" SIG_STRING ")V", jid);
}

/* Description in the language asked for ("en", "en_GB", "en-GB" match desc-en), else the default. */
JNI(void, trackDescription)(JNIEnv *env, jobject self, jobject entry, jstring jlang, jobject cb) {
    char *lang = cstr(env, jlang);
    if (lang)
        lang[strcspn(lang, "_-")] = 0;
    lock();
    int i = find_entry(env, entry);
    const char *html = NULL;
    for (int k = 0; i >= 0 && k < dataset->entries[i].ndescs; k++) {
        const Pair *d = &dataset->entries[i].descs[k];
        if ((lang && !strcmp(d->key, lang)) || (!html && !*d->key))
            html = d->value;
    }
    jstring s = jstr(env, html);
    unlock();
    free(lang);
    if (s)
        callback(env, cb, "onTrackDescription", "(" SIG_ENTRY SIG_STRING ")V", entry, s);
    else
        callback(env, cb, "onErrorNotFound", "(" SIG_ENTRY ")V", entry);
}

/* MetaData of a track; a folder (or an unknown entry) is the wrong kind. */
JNI(void, trackMetaData)(JNIEnv *env, jobject self, jobject entry, jobject cb) {
    lock();
    int i = find_entry(env, entry);
    jobject data = NULL;
    if (i >= 0 && dataset->entries[i].leaf) {
        const Entry *e = &dataset->entries[i];
        jobject b = new_object(env, CLS_BUILDER, "()V");
        jobject image = new_image(env, e->image);
        if (e->has_length)
            (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, b, method(env, b, "setLength", "(D)" SIG_BUILDER), e->length));
        if (e->has_gain)
            (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, b, method(env, b, "setAltGain", "(D)" SIG_BUILDER), e->gain));
        if (image)
            (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, b, method(env, b, "setImage", "(L" CLS_IMAGE ";)" SIG_BUILDER), image));
        data = (*env)->CallObjectMethod(env, b, method(env, b, "build", "()Lde/valrovik/domain/entity/track/MetaData;"));
    }
    unlock();
    if (data)
        callback(env, cb, "onTrackMetaData", "(" SIG_ENTRY "Lde/valrovik/domain/entity/track/MetaData;)V", entry, data);
    else
        callback(env, cb, "onErrorWrongKind", "(" SIG_ENTRY ")V", entry);
}

JNI(void, primaryTrackImage)(JNIEnv *env, jobject self, jobject entry, jobject cb) {
    lock();
    int i = find_entry(env, entry), folder = i >= 0 && !dataset->entries[i].leaf;
    jobject image = i >= 0 && !folder ? new_image(env, dataset->entries[i].image) : NULL;
    unlock();
    if (image)
        callback(env, cb, "onTrackImage", "(" SIG_ENTRY "L" CLS_IMAGE ";)V", entry, image);
    else
        callback(env, cb, folder ? "onErrorWrongKind" : "onErrorNotFound", "(" SIG_ENTRY ")V", entry);
}

JNI(void, loadTrack)(JNIEnv *env, jobject self, jobject entry, jobject cb) {
    lock();
    int i = find_entry(env, entry), ok = i >= 0 && dataset->entries[i].leaf;
    if (ok)
        loaded_track = i;
    unlock();
    callback(env, cb, ok ? "onTrackLoaded" : "onErrorNotFound", "(" SIG_ENTRY ")V", entry);
}

JNI(void, unloadTrack)(JNIEnv *env, jobject self, jobject entry, jobject cb) {
    lock();
    if (loaded_track >= 0 && find_entry(env, entry) == loaded_track)
        loaded_track = -1;
    unlock();
    callback(env, cb, "onTrackUnloaded", "(" SIG_ENTRY ")V", entry);
}

/* Tracks whose nearest point lies within maxDist metres, nearest first; limit <= 0: no limit. */
JNI(void, findTracksNearBy)(JNIEnv *env, jobject self, jint limit, jobject jpos, jint maxDist, jobject cb) {
    Point pos;
    int has_pos = get_point(env, jpos, &pos);
    lock();
    int count = dataset && has_pos ? dataset->nentries : 0, n = 0;
    Hit *hits = malloc((count + 1) * sizeof *hits);
    for (int i = 0; i < count; i++) {
        const Entry *e = &dataset->entries[i];
        double best = INFINITY;
        for (int k = 0; e->leaf && k < e->npoints; k++)
            best = fmin(best, distance(pos, e->points[k]));
        if (best <= maxDist)
            hits[n++] = (Hit) { best, i };
    }
    qsort(hits, n, sizeof *hits, by_distance);
    if (limit > 0 && n > limit)
        n = limit;
    jobjectArray tracks = new_array(env, CLS_ENTRY, n);
    for (int i = 0; tracks && i < n; i++)
        set_element(env, tracks, i, new_entry(env, hits[i].index));
    unlock();
    free(hits);
    callback(env, cb, "onTracksFound", "([" SIG_ENTRY ")V", tracks);
}

/* ---- geofences ---- */

static jobject new_area(JNIEnv *env, const Poi *p) {
    jobject centre = new_object(env, CLS_COORD, "(DD)V", p->pos.lat, p->pos.lon);
    jobject area = new_object(env, CLS_AREA, "(IL" CLS_COORD ";I)V", p->info, centre, p->geofence);
    (*env)->DeleteLocalRef(env, centre);
    return area;
}

/* Areas of the POIs with a geofence whose track_tag is trackId (any POI for NULL). */
static jobjectArray areas(JNIEnv *env, const char *track_id) {
    int n = 0, count = dataset ? dataset->npois : 0;
    for (int pass = 0; pass < 2; pass++) {
        jobjectArray a = pass ? new_array(env, CLS_AREA, n) : NULL;
        for (int i = 0, k = 0; i < count; i++) {
            const Poi *p = &dataset->pois[i];
            const char *tag = poi_prop(p, "track_tag");
            if (!p->geofence || (track_id && (!tag || strcmp(tag, track_id))))
                continue;
            if (pass)
                set_element(env, a, k++, new_area(env, p));
            else
                n++;
        }
        if (pass)
            return a;
    }
    return NULL;
}

JNI(jobjectArray, getAllGeofences)(JNIEnv *env, jobject self) {
    lock();
    jobjectArray a = areas(env, NULL);
    unlock();
    return a;
}

JNI(jobjectArray, getGeofencesForTrack)(JNIEnv *env, jobject self, jobject entry) {
    lock();
    int i = find_entry(env, entry);
    jobjectArray a = i >= 0 && dataset->entries[i].leaf
        ? areas(env, dataset->entries[i].id) : new_array(env, CLS_AREA, 0);
    unlock();
    return a;
}

/* Makes the areas the active set; every area starts outside. */
JNI(void, setGeofences)(JNIEnv *env, jobject self, jobjectArray list) {
    int n = list ? (*env)->GetArrayLength(env, list) : 0;
    lock();
    for (int i = 0; i < nfences; i++)
        free(fences[i].name);
    free(fences);
    fences = NULL;
    nfences = 0;
    for (int i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
        jobject area = (*env)->GetObjectArrayElement(env, list, i);
        if (!area)
            continue;
        jobject centre = (*env)->CallObjectMethod(env, area, method(env, area, "getCentre", "()L" CLS_COORD ";"));
        Point at;
        if (get_point(env, centre, &at)) {
            Fence *f = PUSH(fences, nfences);
            f->centre = at;
            f->info = (*env)->CallIntMethod(env, area, method(env, area, "getInfo", "()I"));
            f->radius = (*env)->CallIntMethod(env, area, method(env, area, "getRadius", "()I"));
            const Poi *p = poi_by_info(f->info);
            f->name = strdup(p ? p->name : "");
        }
        (*env)->DeleteLocalRef(env, centre);
        (*env)->DeleteLocalRef(env, area);
    }
    unlock();
}

/* Status per active area inside now or at the previous check; third argument = POI info index.
 * A null position gives no statuses and leaves the inside-states as they are. */
JNI(jobjectArray, checkGeofences)(JNIEnv *env, jobject self, jobject jpos) {
    static const char *const names[] = { "Entering", "Inside", "Leaving" };
    Point pos;
    int has_pos = get_point(env, jpos, &pos), n = 0;
    lock();
    int count = has_pos ? nfences : 0, *kind = malloc((count + 1) * sizeof *kind);
    for (int i = 0; i < count; i++) {
        int inside = distance(pos, fences[i].centre) <= fences[i].radius;
        kind[i] = inside ? (fences[i].inside ? FENCE_INSIDE : FENCE_ENTERING)
                         : (fences[i].inside ? FENCE_LEAVING : FENCE_NONE);
        n += kind[i] != FENCE_NONE;
        fences[i].inside = inside;
    }
    jobjectArray a = new_array(env, CLS_STATUS, n);
    for (int i = 0, k = 0; a && i < count; i++) {
        if (kind[i] == FENCE_NONE)
            continue;
        jobject location = enum_value(env, CLS_LOCATION, names[kind[i]]);
        jstring name = jstr(env, fences[i].name);
        set_element(env, a, k++, new_object(env, CLS_STATUS, "(L" CLS_LOCATION ";" SIG_STRING "I)V",
                                             location, name, fences[i].info));
        (*env)->DeleteLocalRef(env, location);
        (*env)->DeleteLocalRef(env, name);
    }
    unlock();
    free(kind);
    return a;
}

/* ---- plotter ---- */

typedef struct { jint *px; int w, h; Point centre; double px_per_deg_lat, px_per_deg_lon; } Canvas;

static int to_pixel(double v) {
    return v < -1e6 ? -1000000 : v > 1e6 ? 1000000 : (int) floor(v + 0.5);
}

static void project(const Canvas *c, Point p, int *x, int *y) {
    *x = c->w / 2 + to_pixel((p.lon - c->centre.lon) * c->px_per_deg_lon);
    *y = c->h / 2 - to_pixel((p.lat - c->centre.lat) * c->px_per_deg_lat);
}

static void fill_rect(Canvas *c, int x0, int y0, int x1, int y1, unsigned colour) {
    for (int y = y0 < 0 ? 0 : y0; y <= y1 && y < c->h; y++)
        for (int x = x0 < 0 ? 0 : x0; x <= x1 && x < c->w; x++)
            c->px[y * c->w + x] = (jint) colour;
}

static void disc(Canvas *c, Point p, int r, unsigned colour) {
    int cx, cy;
    project(c, p, &cx, &cy);
    for (int dy = -r; dy <= r; dy++)
        for (int dx = -r; dx <= r; dx++)
            if (dx * dx + dy * dy <= r * r + r)
                fill_rect(c, cx + dx, cy + dy, cx + dx, cy + dy, colour);
}

/* Bresenham line drawn with a square pen of half-width `pen`. */
static void line(Canvas *c, Point a, Point b, int pen, unsigned colour) {
    int x0, y0, x1, y1;
    project(c, a, &x0, &y0);
    project(c, b, &x1, &y1);
    if ((x0 < -pen && x1 < -pen) || (y0 < -pen && y1 < -pen)
        || (x0 > c->w + pen && x1 > c->w + pen) || (y0 > c->h + pen && y1 > c->h + pen))
        return;
    int dx = abs(x1 - x0), dy = -abs(y1 - y0), sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
    for (int err = dx + dy;;) {
        fill_rect(c, x0 - pen, y0 - pen, x0 + pen, y0 + pen, colour);
        if (x0 == x1 && y0 == y1)
            break;
        int e2 = 2 * err;
        if (e2 >= dy) { err += dy; x0 += sx; }
        if (e2 <= dx) { err += dx; y0 += sy; }
    }
}

/* Stores the dpi (marker sizes scale with it); the picture size comes from each PlotResult. */
JNI(void, setMetrics)(JNIEnv *env, jobject self, jint width, jint height, jint dpi) {
    lock();
    plot.dpi = dpi;
    unlock();
}

JNI(jint, setPlotZoom)(JNIEnv *env, jobject self, jint zoom) {
    lock();
    plot.zoom = zoom < MIN_ZOOM ? MIN_ZOOM : zoom > MAX_ZOOM ? MAX_ZOOM : zoom;
    jint z = plot.zoom;
    unlock();
    return z;
}

/* Sets a plotter position from a Coord; null clears it. */
static void set_position(JNIEnv *env, jobject pos, int *has, Point *p) {
    Point at = { 0, 0 };
    int valid = get_point(env, pos, &at);
    lock();
    *has = valid;
    *p = at;
    unlock();
}

/* The map centre; its bearing is ignored (north is up). Null: the POIs' centre. */
JNI(void, setPlotPosition)(JNIEnv *env, jobject self, jobject pos) {
    set_position(env, pos, &plot.has_centre, &plot.centre);
}

JNI(void, setPlotGPSPosition)(JNIEnv *env, jobject self, jobject pos) {
    set_position(env, pos, &plot.has_gps, &plot.gps);
}

JNI(void, setPlotHomePosition)(JNIEnv *env, jobject self, jobject pos) {
    set_position(env, pos, &plot.has_home, &plot.home);
}

JNI(void, setPlotJumpPosition)(JNIEnv *env, jobject self, jobject pos) {
    set_position(env, pos, &plot.has_jump, &plot.jump);
}

/* Paints the map into the result's pixels; false (nothing painted) without a dataset. */
JNI(jboolean, plotMap)(JNIEnv *env, jobject self, jobject result) {
    if (!result)
        return JNI_FALSE;
    int w = (*env)->CallIntMethod(env, result, method(env, result, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, result, method(env, result, "getHeight", "()I"));
    jintArray pixels = (*env)->CallObjectMethod(env, result, method(env, result, "getPixels", "()[I"));
    if (w <= 0 || h <= 0 || !pixels || (*env)->GetArrayLength(env, pixels) < (jsize) w * h)
        return JNI_FALSE;
    lock();
    if (!dataset) {
        unlock();
        return JNI_FALSE;
    }
    double unit = plot.dpi > 0 ? plot.dpi / 160.0 : 1.0;
    int square = fmax(2, floor(2 * unit + 0.5)), radius = fmax(3, floor(5 * unit + 0.5));
    int pen = fmax(1, floor(unit + 0.5));
    Canvas c = { malloc((size_t) w * h * sizeof(jint)), w, h, plot.has_centre ? plot.centre : dataset->centre };
    c.px_per_deg_lat = EARTH_RADIUS_M * M_PI / 180 / ldexp(ZOOM0_METRES_PER_PIXEL, -plot.zoom);
    c.px_per_deg_lon = c.px_per_deg_lat * cos(c.centre.lat * M_PI / 180);
    fill_rect(&c, 0, 0, w - 1, h - 1, COLOUR_BACKGROUND);
    for (int i = 0; i < dataset->npois; i++) {
        int x, y;
        project(&c, dataset->pois[i].pos, &x, &y);
        fill_rect(&c, x - square, y - square, x + square, y + square, COLOUR_POI);
    }
    const Entry *track = loaded_track >= 0 ? &dataset->entries[loaded_track] : NULL;
    for (int k = 1; track && k < track->npoints; k++)
        line(&c, track->points[k - 1], track->points[k], pen, COLOUR_TRACK);
    if (plot.has_jump)
        disc(&c, plot.jump, radius, COLOUR_JUMP);
    if (plot.has_home)
        disc(&c, plot.home, radius, COLOUR_HOME);
    if (plot.has_gps)
        disc(&c, plot.gps, radius, COLOUR_GPS);
    unlock();
    (*env)->SetIntArrayRegion(env, pixels, 0, w * h, c.px);
    free(c.px);
    return JNI_TRUE;
}
