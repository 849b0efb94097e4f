/*
 * Stand-in for the native effect library "maxxeffectwrapper" (a device's audio effect in the media
 * server), which can't be had here. It implements MaxxService's Jni* methods over state kept in
 * memory: every answer comes from that state, nothing is canned. It processes no audio.
 *
 * Preset files are this stand-in's own plain text, one item per line ('#' starts a comment):
 *   outputmode <om> <name>                       an output mode the preset supports, with its name
 *   soundmode <sm>                               a sound mode the preset supports
 *   active <om> <sm>                             the modes active after loading
 *   tag <om> <sm> <mask>                         the tag mask set for that mode pair
 *   value <om> <sm> <tag> <param> <value>        a parameter value
 * A user preset holds tag and value lines that are applied over the preset it is loaded with.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>
#include <unistd.h>

#define MODE_CURRENT (-1)
#define MODE_ALL (-3)
#define MAX_EFFECTS 256
#define MAX_MODES 16
#define MAX_NAMES 16
#define NAME_LEN 64

typedef struct { int om, sm, tag, param; double value; } Value;
typedef struct { Value *items; int count, capacity; } Values;
typedef struct { int om, sm, mask; } Tag;

typedef struct {
    int handle;
    Values base, loaded, current;
    int om[MAX_MODES]; char om_name[MAX_MODES][NAME_LEN]; int om_count;
    int sm[MAX_MODES]; int sm_count;
    int custom_from[MAX_MODES], custom_to[MAX_MODES]; int custom_count;
    Tag tags[MAX_MODES * MAX_MODES]; int tag_count;
    int active_om, active_sm;
    int enabled;
    char alg_name[MAX_NAMES][NAME_LEN]; int alg_enabled[MAX_NAMES]; int alg_count;
    int maxxsense, detection, tcpip, orientation, smoothing, sensor_fusion, tracking_rate, force_bypass;
    int sessions[MAX_NAMES]; int session_count;
    int pipe_fd;
    int socket_fd; char socket_path[108]; int socket_abstract;
    char shared_memory[MAX_NAMES][NAME_LEN]; int shared_memory_count;
} Effect;

static Effect effects[MAX_EFFECTS];
static int next_handle = 1;

static Effect *find(jint handle)
{
    for (int i = 0; i < MAX_EFFECTS; i++)
        if (handle != 0 && effects[i].handle == handle) return &effects[i];
    return NULL;
}

/* ---- values ---- */

static Value *lookup(Values *values, int om, int sm, int tag, int param)
{
    for (int i = 0; i < values->count; i++) {
        Value *v = &values->items[i];
        if (v->om == om && v->sm == sm && v->tag == tag && v->param == param) return v;
    }
    return NULL;
}

static void put(Values *values, int om, int sm, int tag, int param, double value)
{
    Value *v = lookup(values, om, sm, tag, param);
    if (v == NULL) {
        if (values->count == values->capacity) {
            values->capacity = values->capacity ? values->capacity * 2 : 64;
            values->items = realloc(values->items, values->capacity * sizeof(Value));
        }
        v = &values->items[values->count++];
        v->om = om; v->sm = sm; v->tag = tag; v->param = param;
    }
    v->value = value;
}

static void remove_value(Values *values, Value *v)
{
    *v = values->items[--values->count];
}

static void copy_values(Values *to, const Values *from)
{
    to->count = 0;
    for (int i = 0; i < from->count; i++) {
        const Value *v = &from->items[i];
        put(to, v->om, v->sm, v->tag, v->param, v->value);
    }
}

/* ---- modes ---- */

static int active_output_mode(Effect *e)
{
    for (int i = 0; i < e->custom_count; i++)
        if (e->custom_from[i] == e->active_om) return e->custom_to[i];
    return e->active_om;
}

/* Fills modes with what a mode argument stands for: the active mode, every mode, or itself. */
static int expand(int mode, int active, const int *all, int all_count, int *modes)
{
    if (mode == MODE_ALL) {
        memcpy(modes, all, all_count * sizeof(int));
        return all_count;
    }
    modes[0] = mode == MODE_CURRENT ? active : mode;
    return 1;
}

/* The tag mask of a mode pair, added with no tags when create is set. */
static int *tag_mask(Effect *e, int om, int sm, int create)
{
    for (int i = 0; i < e->tag_count; i++)
        if (e->tags[i].om == om && e->tags[i].sm == sm) return &e->tags[i].mask;
    if (!create || e->tag_count == MAX_MODES * MAX_MODES) return NULL;
    Tag *t = &e->tags[e->tag_count++];
    t->om = om; t->sm = sm; t->mask = 0;
    return &t->mask;
}

/* ---- preset files ---- */

static int parse(Effect *e, const char *path, int user)
{
    FILE *f = fopen(path, "r");
    if (f == NULL) return 0;
    char line[512], word[32];
    int om, sm, tag, param, n;
    double value;
    while (fgets(line, sizeof line, f)) {
        if (sscanf(line, "%31s", word) != 1 || word[0] == '#') continue;
        if (!strcmp(word, "value") && sscanf(line, "%*s %d %d %d %d %lf", &om, &sm, &tag, &param, &value) == 5) {
            if (!user) put(&e->base, om, sm, tag, param, value);
            put(&e->loaded, om, sm, tag, param, value);
        } else if (!strcmp(word, "tag") && sscanf(line, "%*s %d %d %d", &om, &sm, &tag) == 3) {
            int *mask = tag_mask(e, om, sm, 1);
            if (mask) *mask = tag;
        } else if (user) {
            continue;
        } else if (!strcmp(word, "outputmode") && e->om_count < MAX_MODES && sscanf(line, "%*s %d %n", &om, &n) == 1) {
            e->om[e->om_count] = om;
            snprintf(e->om_name[e->om_count], NAME_LEN, "%s", line + n);
            e->om_name[e->om_count][strcspn(e->om_name[e->om_count], "\r\n")] = 0;
            e->om_count++;
        } else if (!strcmp(word, "soundmode") && e->sm_count < MAX_MODES && sscanf(line, "%*s %d", &sm) == 1) {
            e->sm[e->sm_count++] = sm;
        } else if (!strcmp(word, "active") && sscanf(line, "%*s %d %d", &om, &sm) == 2) {
            e->active_om = om;
            e->active_sm = sm;
        }
    }
    fclose(f);
    return 1;
}

static int load(Effect *e, const char *path, const char *user_path)
{
    if (access(path, R_OK)) return 0;
    e->base.count = e->loaded.count = 0;
    e->om_count = e->sm_count = e->tag_count = e->custom_count = 0;
    e->active_om = e->active_sm = 0;
    parse(e, path, 0);
    if (user_path[0]) parse(e, user_path, 1);
    copy_values(&e->current, &e->loaded);
    return 1;
}

static int save(Effect *e, const char *path, int user)
{
    FILE *f = fopen(path, "w");
    if (f == NULL) return 0;
    fprintf(f, "# maxxeffectwrapper stand-in %spreset\n", user ? "user " : "");
    if (!user) {
        for (int i = 0; i < e->om_count; i++) fprintf(f, "outputmode %d %s\n", e->om[i], e->om_name[i]);
        for (int i = 0; i < e->sm_count; i++) fprintf(f, "soundmode %d\n", e->sm[i]);
        fprintf(f, "active %d %d\n", e->active_om, e->active_sm);
    }
    for (int i = 0; i < e->tag_count; i++)
        fprintf(f, "tag %d %d %d\n", e->tags[i].om, e->tags[i].sm, e->tags[i].mask);
    for (int i = 0; i < e->current.count; i++) {
        Value *v = &e->current.items[i];
        Value *b = lookup(&e->base, v->om, v->sm, v->tag, v->param);
        if (!user || b == NULL || b->value != v->value)
            fprintf(f, "value %d %d %d %d %.17g\n", v->om, v->sm, v->tag, v->param, v->value);
    }
    return fclose(f) == 0;
}

/* ---- JNI helpers ---- */

#define JNI(name) Java_com_priteza_maxxservicebase_MaxxService_##name
#define EFFECT_OR_FALSE(h) Effect *e = find(h); if (e == NULL) return JNI_FALSE

static char *string_of(JNIEnv *env, jbyteArray bytes)
{
    jsize length = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
    char *s = calloc(length + 1, 1);
    if (length) (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *)s);
    return s;
}

/* ---- create, release, init ---- */

JNIEXPORT jboolean JNICALL JNI(JniEffectCreate)(JNIEnv *env, jclass c, jintArray result, jbyteArray type)
{
    char *name = string_of(env, type);
    int known = !strcmp(name, "MaxxAudio3") || !strcmp(name, "MaxxMobile2") || !strcmp(name, "MaxxVoice3Proxy");
    free(name);
    Effect *e = NULL;
    for (int i = 0; known && e == NULL && i < MAX_EFFECTS; i++)
        if (effects[i].handle == 0) e = &effects[i];
    if (e == NULL) return JNI_FALSE;
    memset(e, 0, sizeof *e);
    e->handle = next_handle++;
    e->enabled = 1;
    e->pipe_fd = e->socket_fd = -1;
    jint handle = e->handle;
    (*env)->SetIntArrayRegion(env, result, 0, 1, &handle);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(JniEffectRelease)(JNIEnv *env, jclass c, jint h)
{
    EFFECT_OR_FALSE(h);
    if (e->pipe_fd >= 0) close(e->pipe_fd);
    if (e->socket_fd >= 0) close(e->socket_fd);
    free(e->base.items); free(e->loaded.items); free(e->current.items);
    memset(e, 0, sizeof *e);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(JniEffectInit)(JNIEnv *env, jclass c, jint h, jint priority, jint session)
{
    return find(h) != NULL;
}

/* ---- presets ---- */

JNIEXPORT jboolean JNICALL JNI(JniEffectLoadPreset)(JNIEnv *env, jclass c, jint h, jbyteArray file, jbyteArray user_file)
{
    EFFECT_OR_FALSE(h);
    char *path = string_of(env, file), *user_path = string_of(env, user_file);
    int ok = load(e, path, user_path);
    free(path); free(user_path);
    return ok;
}

static jboolean save_jni(JNIEnv *env, jint h, jbyteArray file, int user)
{
    EFFECT_OR_FALSE(h);
    char *path = string_of(env, file);
    int ok = save(e, path, user);
    free(path);
    return ok;
}

JNIEXPORT jboolean JNICALL JNI(JniEffectSavePreset)(JNIEnv *env, jclass c, jint h, jbyteArray file)
{
    return save_jni(env, h, file, 0);
}

JNIEXPORT jboolean JNICALL JNI(JniEffectSaveUserPreset)(JNIEnv *env, jclass c, jint h, jbyteArray file)
{
    return save_jni(env, h, file, 1);
}

JNIEXPORT jboolean JNICALL JNI(JniEffectPresetGetActive)(JNIEnv *env, jclass c, jint h, jobject mode)
{
    EFFECT_OR_FALSE(h);
    jclass mode_class = (*env)->GetObjectClass(env, mode);
    (*env)->CallVoidMethod(env, mode, (*env)->GetMethodID(env, mode_class, "setOutputMode", "(I)V"), e->active_om);
    (*env)->CallVoidMethod(env, mode, (*env)->GetMethodID(env, mode_class, "setSoundMode", "(I)V"), e->active_sm);
    return JNI_TRUE;
}

/* ---- parameters ---- */

JNIEXPORT jboolean JNICALL JNI(JniEffectPresetGetParameterArray)(JNIEnv *env, jclass c, jint h, jint count,
        jintArray parameters, jdoubleArray values, jint om, jint sm, jint tag, jboolean ignore_subtype,
        jboolean return_if_not_all_found)
{
    EFFECT_OR_FALSE(h);
    jint *p = (*env)->GetIntArrayElements(env, parameters, NULL);
    jdouble *v = (*env)->GetDoubleArrayElements(env, values, NULL);
    int missing = 0;
    om = om == MODE_CURRENT ? active_output_mode(e) : om;
    sm = sm == MODE_CURRENT ? e->active_sm : sm;
    for (int i = 0; i < count; i++) {
        Value *found = lookup(&e->current, om, sm, tag, p[i]);
        if (found) v[i] = found->value;
        else missing++;
    }
    (*env)->ReleaseIntArrayElements(env, parameters, p, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, values, v, 0);
    return !(return_if_not_all_found && missing);
}

JNIEXPORT jboolean JNICALL JNI(JniEffectPresetSetParameterArray)(JNIEnv *env, jclass c, jint h, jint count,
        jintArray parameters, jdoubleArray values, jint om, jint sm, jint tag)
{
    EFFECT_OR_FALSE(h);
    int oms[MAX_MODES], sms[MAX_MODES];
    int om_count = expand(om, active_output_mode(e), e->om, e->om_count, oms);
    int sm_count = expand(sm, e->active_sm, e->sm, e->sm_count, sms);
    jint *p = (*env)->GetIntArrayElements(env, parameters, NULL);
    jdouble *v = (*env)->GetDoubleArrayElements(env, values, NULL);
    for (int o = 0; o < om_count; o++)
        for (int s = 0; s < sm_count; s++)
            for (int i = 0; i < count; i++) put(&e->current, oms[o], sms[s], tag, p[i], v[i]);
    (*env)->ReleaseIntArrayElements(env, parameters, p, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, values, v, JNI_ABORT);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(JniEffectPresetResetParameterArray)(JNIEnv *env, jclass c, jint h, jint count,
        jintArray parameters, jint om, jint sm, jint tag, jboolean reset_all)
{
    EFFECT_OR_FALSE(h);
    int oms[MAX_MODES], sms[MAX_MODES];
    int om_count = expand(om, active_output_mode(e), e->om, e->om_count, oms);
    int sm_count = expand(sm, e->active_sm, e->sm, e->sm_count, sms);
    jint *p = (*env)->GetIntArrayElements(env, parameters, NULL);
    for (int o = 0; o < om_count; o++)
        for (int s = 0; s < sm_count; s++)
            for (int i = 0; i < count; i++) {
                Value *loaded = lookup(&e->loaded, oms[o], sms[s], tag, p[i]);
                Value *current = lookup(&e->current, oms[o], sms[s], tag, p[i]);
                if (loaded) put(&e->current, oms[o], sms[s], tag, p[i], loaded->value);
                else if (current) remove_value(&e->current, current);
            }
    (*env)->ReleaseIntArrayElements(env, parameters, p, JNI_ABORT);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(JniEffectResetAllParameters)(JNIEnv *env, jclass c, jint h)
{
    EFFECT_OR_FALSE(h);
    copy_values(&e->current, &e->loaded);
    return JNI_TRUE;
}

/* ---- modes ---- */

JNIEXPORT jboolean JNICALL JNI(JniEffectSetSoundMode)(JNIEnv *env, jclass c, jint h, jint sm)
{
    EFFECT_OR_FALSE(h);
    if (sm < 0) return JNI_FALSE;
    e->active_sm = sm;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(JniEffectSetOutputMode)(JNIEnv *env, jclass c, jint h, jint om)
{
    EFFECT_OR_FALSE(h);
    if (om < 0) return JNI_FALSE;
    e->active_om = om;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(JniEffectSetCustomOutputMode)(JNIEnv *env, jclass c, jint h, jint om, jint custom)
{
    EFFECT_OR_FALSE(h);
    int i = 0;
    while (i < e->custom_count && e->custom_from[i] != om) i++;
    if (i == MAX_MODES) return JNI_FALSE;
    e->custom_from[i] = om;
    e->custom_to[i] = custom;
    if (i == e->custom_count) e->custom_count++;
    return JNI_TRUE;
}

/* ---- tags ---- */

/* The bits of clear are cleared first, then the bits of set are set. */
JNIEXPORT jboolean JNICALL JNI(JniEffectSetTagEx)(JNIEnv *env, jclass c, jint h, jint clear, jint set, jint om, jint sm)
{
    EFFECT_OR_FALSE(h);
    int oms[MAX_MODES], sms[MAX_MODES];
    int om_count = expand(om, active_output_mode(e), e->om, e->om_count, oms);
    int sm_count = expand(sm, e->active_sm, e->sm, e->sm_count, sms);
    for (int o = 0; o < om_count; o++)
        for (int s = 0; s < sm_count; s++) {
            int *mask = tag_mask(e, oms[o], sms[s], 1);
            if (mask == NULL) return JNI_FALSE;
            *mask = (*mask & ~clear) | set;
        }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(JniEffectGetTag)(JNIEnv *env, jclass c, jint h, jint om, jint sm, jintArray result)
{
    EFFECT_OR_FALSE(h);
    int *mask = tag_mask(e, om == MODE_CURRENT ? active_output_mode(e) : om, sm == MODE_CURRENT ? e->active_sm : sm, 0);
    jint tag = mask ? *mask : 0;
    (*env)->SetIntArrayRegion(env, result, 0, 1, &tag);
    return JNI_TRUE;
}

/* The tags that the values for the mode pair are given for. */
JNIEXPORT jboolean JNICALL JNI(JniEffectGetSupportedTag)(JNIEnv *env, jclass c, jint h, jint om, jint sm, jintArray result)
{
    EFFECT_OR_FALSE(h);
    om = om == MODE_CURRENT ? active_output_mode(e) : om;
    sm = sm == MODE_CURRENT ? e->active_sm : sm;
    jint tags = 0;
    for (int i = 0; i < e->current.count; i++)
        if (e->current.items[i].om == om && e->current.items[i].sm == sm) tags |= e->current.items[i].tag;
    (*env)->SetIntArrayRegion(env, result, 0, 1, &tags);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(JniEffectGetSupportedOutputModeCount)(JNIEnv *env, jclass c, jint h, jintArray result)
{
    EFFECT_OR_FALSE(h);
    jint count = e->om_count;
    (*env)->SetIntArrayRegion(env, result, 0, 1, &count);
    return JNI_TRUE;
}

JNIEXPORT jobjectArray JNICALL JNI(JniEffectGetSupportedOutputModeNames)(JNIEnv *env, jclass c, jint h, jint count, jintArray modes)
{
    Effect *e = find(h);
    if (e == NULL) return NULL;
    if (count > e->om_count) count = e->om_count;
    jobjectArray names = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, e->om_name[i]));
        (*env)->SetIntArrayRegion(env, modes, i, 1, &e->om[i]);
    }
    return names;
}

/* ---- switches ---- */

JNIEXPORT jboolean JNICALL JNI(JniEffectSetEnabled)(JNIEnv *env, jclass c, jint h, jstring alg_name, jboolean enable)
{
    EFFECT_OR_FALSE(h);
    const char *name = alg_name ? (*env)->GetStringUTFChars(env, alg_name, NULL) : NULL;
    int ok = 1;
    if (name == NULL || name[0] == 0) {
        e->enabled = enable;
    } else {
        int i = 0;
        while (i < e->alg_count && strcmp(e->alg_name[i], name)) i++;
        if (i == MAX_NAMES) ok = 0;
        else {
            snprintf(e->alg_name[i], NAME_LEN, "%s", name);
            e->alg_enabled[i] = enable;
            if (i == e->alg_count) e->alg_count++;
        }
    }
    if (name) (*env)->ReleaseStringUTFChars(env, alg_name, name);
    return ok;
}

#define SWITCH(name, field) \
    JNIEXPORT jboolean JNICALL JNI(name)(JNIEnv *env, jclass c, jint h, jboolean enable) \
    { EFFECT_OR_FALSE(h); e->field = enable; return JNI_TRUE; }

SWITCH(JniEffectSetMaxxSenseEnabled, maxxsense)
SWITCH(JniEffectSetOutputDeviceDetectionEnabled, detection)
SWITCH(JniEffectSetTcpIpEnable, tcpip)
SWITCH(JniEffectSetOrientationEnable, orientation)
SWITCH(JniEffectSetSmoothingEnable, smoothing)
SWITCH(JniEffectSetSensorFusionEnabled, sensor_fusion)

JNIEXPORT jboolean JNICALL JNI(JniEffectSetTrackingDataRate)(JNIEnv *env, jclass c, jint h, jint rate)
{
    EFFECT_OR_FALSE(h);
    e->tracking_rate = rate;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(JniEffectSetForceBypass)(JNIEnv *env, jclass c, jint h, jint io, jint session,
        jbyteArray effect, jint use_case, jboolean bypass)
{
    EFFECT_OR_FALSE(h);
    e->force_bypass = bypass;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(JniEffectAddRemoveSession)(JNIEnv *env, jclass c, jint h, jint session, jboolean added)
{
    EFFECT_OR_FALSE(h);
    int i = 0;
    while (i < e->session_count && e->sessions[i] != session) i++;
    if (added && i == e->session_count) {
        if (i == MAX_NAMES) return JNI_FALSE;
        e->sessions[e->session_count++] = session;
    } else if (!added && i < e->session_count) {
        e->sessions[i] = e->sessions[--e->session_count];
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(JniEffectGetSessionData)(JNIEnv *env, jclass c, jint h)
{
    return find(h) != NULL;
}

JNIEXPORT jboolean JNICALL JNI(JniEffectCalibrateNx)(JNIEnv *env, jclass c, jint h)
{
    return find(h) != NULL;
}

/* ---- the client pipe that MaxxFXIPC reads ---- */

JNIEXPORT jboolean JNICALL JNI(JniEffectCreateClientPipe)(JNIEnv *env, jclass c, jint h, jbyteArray file)
{
    EFFECT_OR_FALSE(h);
    char *path = string_of(env, file);
    struct stat st;
    int ok = mkfifo(path, 0666) == 0 || (errno == EEXIST && stat(path, &st) == 0 && S_ISFIFO(st.st_mode));
    free(path);
    return ok;
}

/* Opened read-write, so the open neither blocks nor needs the reader to be there yet. */
JNIEXPORT jboolean JNICALL JNI(JniEffectOpenClientPipe)(JNIEnv *env, jclass c, jint h, jbyteArray file)
{
    EFFECT_OR_FALSE(h);
    char *path = string_of(env, file);
    if (e->pipe_fd < 0) e->pipe_fd = open(path, O_RDWR | O_NONBLOCK);
    free(path);
    return e->pipe_fd >= 0;
}

JNIEXPORT jboolean JNICALL JNI(JniEffectCloseClientPipe)(JNIEnv *env, jclass c, jint h)
{
    EFFECT_OR_FALSE(h);
    if (e->pipe_fd < 0) return JNI_FALSE;
    close(e->pipe_fd);
    e->pipe_fd = -1;
    return JNI_TRUE;
}

/* ---- the local socket that hands shared memory over ---- */

static socklen_t socket_address(struct sockaddr_un *address, const char *path, int abstract)
{
    memset(address, 0, sizeof *address);
    address->sun_family = AF_UNIX;
    strncpy(address->sun_path + (abstract ? 1 : 0), path, sizeof address->sun_path - 2);
    return offsetof(struct sockaddr_un, sun_path) + strlen(path) + 1;
}

JNIEXPORT jboolean JNICALL JNI(JniEffectCreateListenUnixSocket)(JNIEnv *env, jclass c, jint h, jboolean abstract, jbyteArray file)
{
    EFFECT_OR_FALSE(h);
    if (e->socket_fd >= 0) return JNI_FALSE;
    char *path = string_of(env, file);
    struct sockaddr_un address;
    socklen_t length = socket_address(&address, path, abstract);
    if (!abstract) unlink(path);
    int fd = socket(AF_UNIX, SOCK_STREAM, 0);
    if (fd >= 0 && (bind(fd, (struct sockaddr *)&address, length) || listen(fd, 8))) {
        close(fd);
        fd = -1;
    }
    if (fd >= 0) {
        e->socket_fd = fd;
        e->socket_abstract = abstract;
        snprintf(e->socket_path, sizeof e->socket_path, "%s", path);
    }
    free(path);
    return fd >= 0;
}

static int read_int(const unsigned char *p)
{
    return p[0] | p[1] << 8 | p[2] << 16 | p[3] << 24;
}

/* A "SMSM" frame (length, name length, name, with the memory's descriptor) connects the shared
 * memory of that name; a command frame with command 0x11 (close) disconnects it. */
static void read_frame(Effect *e, int fd)
{
    unsigned char frame[16 + NAME_LEN];
    char control[CMSG_SPACE(sizeof(int))];
    struct iovec iov = { frame, sizeof frame };
    struct msghdr message = { 0 };
    message.msg_iov = &iov;
    message.msg_iovlen = 1;
    message.msg_control = control;
    message.msg_controllen = sizeof control;
    ssize_t length = recvmsg(fd, &message, 0);
    for (struct cmsghdr *cmsg = CMSG_FIRSTHDR(&message); cmsg; cmsg = CMSG_NXTHDR(&message, cmsg))
        if (cmsg->cmsg_type == SCM_RIGHTS) close(*(int *)CMSG_DATA(cmsg));
    int offset = !memcmp(frame, "SMSM", 4) ? 8 : read_int(frame + 8) == 0x11 ? 12 : -1;
    if (length < 12 || offset < 0 || read_int(frame + offset) >= NAME_LEN || offset + 4 + read_int(frame + offset) > length) return;
    char name[NAME_LEN] = { 0 };
    memcpy(name, frame + offset + 4, read_int(frame + offset));
    int i = 0;
    while (i < e->shared_memory_count && strcmp(e->shared_memory[i], name)) i++;
    if (offset == 8 && i == e->shared_memory_count && i < MAX_NAMES)
        snprintf(e->shared_memory[e->shared_memory_count++], NAME_LEN, "%s", name);
    else if (offset == 12 && i < e->shared_memory_count)
        memcpy(e->shared_memory[i], e->shared_memory[--e->shared_memory_count], NAME_LEN);
}

/* Accepts and reads the connections waiting on the socket, then closes it. */
JNIEXPORT jboolean JNICALL JNI(JniEffectCloseDestroyUnixSocket)(JNIEnv *env, jclass c, jint h, jbyteArray file)
{
    EFFECT_OR_FALSE(h);
    if (e->socket_fd < 0) return JNI_FALSE;
    fcntl(e->socket_fd, F_SETFL, O_NONBLOCK);
    int fd;
    while ((fd = accept(e->socket_fd, NULL, NULL)) >= 0) {
        read_frame(e, fd);
        close(fd);
    }
    close(e->socket_fd);
    e->socket_fd = -1;
    if (!e->socket_abstract) unlink(e->socket_path);
    return JNI_TRUE;
}

/* ---- recording ---- */

static void write_wav(const char *path)
{
    static const short samples[64];
    int data = sizeof samples, rate = 48000;
    FILE *f = fopen(path, "wb");
    if (f == NULL) return;
    unsigned char header[44] = "RIFF....WAVEfmt \x10\0\0\0\1\0\1\0........\2\0\x10\0data....";
    int fields[][2] = { { 4, 36 + data }, { 24, rate }, { 28, rate * 2 }, { 40, data } };
    for (int i = 0; i < 4; i++)
        for (int b = 0; b < 4; b++) header[fields[i][0] + b] = fields[i][1] >> (8 * b);
    fwrite(header, 1, sizeof header, f);
    fwrite(samples, 1, data, f);
    fclose(f);
}

/* The service made the files <prefix><n>_in.wav and <prefix><n>_out.wav; the first pair is used. */
JNIEXPORT jboolean JNICALL JNI(JniEffectSetRecordingEnable)(JNIEnv *env, jclass c, jint h, jbyteArray prefix)
{
    EFFECT_OR_FALSE(h);
    char *start = string_of(env, prefix);
    char path[1024];
    snprintf(path, sizeof path, "%s1_in.wav", start);
    write_wav(path);
    snprintf(path, sizeof path, "%s1_out.wav", start);
    write_wav(path);
    free(start);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(JniEffectSetRecordingDisable)(JNIEnv *env, jclass c, jint h)
{
    return find(h) != NULL;
}
