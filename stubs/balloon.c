/*
 * Stand-in for the hypervisor's native balloon library, libballoon.so (see README, "Stand-ins").
 *
 * The hypervisor's side is the text file named by the environment variable BALLOON_STATE_FILE,
 * lines key=value, read again on every call that needs a value (a missing file or key gives the
 * default): target (0), session (1), support (0), granted (physical memory), overflowBlocked (0).
 * Locking and hinting are bookkeeping over the whole pages inside each array; the per-array record
 * lives in the byte[] the agent hands over with each array.
 *
 * Loaded with -agentpath it is also a JVMTI agent: a JVMTI agent thread forwards each finished
 * garbage collection to the instance given to AgentMain.registerNativeInterface.
 */
#include <jni.h>
#include <jvmti.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define NSI(method) Java_com_velrerix_balloon_sysinfo_NativeSystemInterfaceImpl_##method

typedef struct {
    jlong address;  /* address of the array's data when recorded, 0 when never initialised */
    jlong session;  /* guest session when recorded */
    jint lockable;  /* bytes of the whole pages inside the array */
    jint locked;
    jint hinted;
} EbaRecord;

static struct {
    jboolean enabled;
    jint maxBalloonSizePerc, chunkSizeBytes, chunkAllocRateBytesPerSec, chunkFreeRateBytesPerSec;
    jint targetDeltaTriggerThresholdBytes, unresponsiveTriggerThresholdMillis;
} overflow;

/* Each array with locked pages, known by a weak reference. */
typedef struct Tracked {
    jweak array;
    jint locked;
    struct Tracked *next;
} Tracked;

static int log_level = 0;
static jlong max_balloon = INT64_MAX;
static jlong locked_total = 0;
static jlong hinted_total = 0;
static Tracked *tracked = NULL;
static pthread_mutex_t tracked_lock = PTHREAD_MUTEX_INITIALIZER;

static jvmtiEnv *jvmti;
static jrawMonitorID gc_monitor;
static int gc_pending = 0;
static pthread_mutex_t forward_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject forward_instance = NULL;
static jmethodID forward_method;

static long long state_value(const char *key, long long dflt) {
    const char *path = getenv("BALLOON_STATE_FILE");
    FILE *file = path ? fopen(path, "r") : NULL;
    size_t length = strlen(key);
    long long value = dflt;
    char line[256];

    if (file == NULL)
        return dflt;
    while (fgets(line, sizeof line, file))
        if (strncmp(line, key, length) == 0 && line[length] == '=')
            value = strtoll(line + length + 1, NULL, 10);
    fclose(file);
    return value;
}

static jlong page_size(void) {
    return sysconf(_SC_PAGESIZE);
}

static jlong physical_memory(void) {
    return (jlong)sysconf(_SC_PHYS_PAGES) * page_size();
}

static jlong array_address(JNIEnv *env, jbyteArray array) {
    void *data = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
    (*env)->ReleasePrimitiveArrayCritical(env, array, data, JNI_ABORT);
    return (jlong)(intptr_t)data;
}

static jint whole_pages(jlong address, jsize length) {
    jlong page = page_size();
    jlong first = (address + page - 1) / page * page;
    jlong end = (address + length) / page * page;
    return end > first ? (jint)(end - first) : 0;
}

static void get_record(JNIEnv *env, jbyteArray state, EbaRecord *record) {
    (*env)->GetByteArrayRegion(env, state, 0, sizeof *record, (jbyte *)record);
}

static void set_record(JNIEnv *env, jbyteArray state, const EbaRecord *record) {
    (*env)->SetByteArrayRegion(env, state, 0, sizeof *record, (const jbyte *)record);
}

/*
 * Sets the bytes locked in the array, on the balloon too. With array NULL it sets them to 0 for each
 * array that the collector cleared: its pages are the JVM's again, as a moved array's old ones are.
 */
static void track_locked(JNIEnv *env, jbyteArray array, jint locked) {
    Tracked **link = &tracked, *entry;
    int found = 0;

    pthread_mutex_lock(&tracked_lock);
    while ((entry = *link) != NULL) {
        if ((*env)->IsSameObject(env, entry->array, array)) {
            locked_total += locked - entry->locked;
            entry->locked = locked;
            found = 1;
        }
        if (entry->locked == 0) {
            *link = entry->next;
            (*env)->DeleteWeakGlobalRef(env, entry->array);
            free(entry);
        } else
            link = &entry->next;
    }
    if (!found && locked > 0) {
        entry = malloc(sizeof *entry);
        entry->array = (*env)->NewWeakGlobalRef(env, array);
        entry->locked = locked;
        entry->next = tracked;
        tracked = entry;
        locked_total += locked;
    }
    pthread_mutex_unlock(&tracked_lock);
}

/* Records the array where it lies now; its locks start again from none. */
static void place_record(JNIEnv *env, jbyteArray array, EbaRecord *record) {
    record->address = array_address(env, array);
    record->session = state_value("session", 1);
    record->lockable = whole_pages(record->address, (*env)->GetArrayLength(env, array));
    record->locked = 0;
}

JNIEXPORT jint JNICALL NSI(nativeGetLibraryVersion)(JNIEnv *env, jobject self, jboolean major) {
    return major ? 1 : 3;
}

JNIEXPORT jint JNICALL NSI(nativeInit)(JNIEnv *env, jobject self, jint debugLevel, jboolean enableOverflow,
        jint maxOverflowBalloonSizePerc, jint chunkSizeBytes, jint chunkAllocRateBytesPerSec,
        jint chunkFreeRateBytesPerSec, jint targetDeltaTriggerThresholdBytes,
        jint unresponsiveTriggerThresholdMillis) {
    log_level = debugLevel;
    overflow.enabled = enableOverflow;
    overflow.maxBalloonSizePerc = maxOverflowBalloonSizePerc;
    overflow.chunkSizeBytes = chunkSizeBytes;
    overflow.chunkAllocRateBytesPerSec = chunkAllocRateBytesPerSec;
    overflow.chunkFreeRateBytesPerSec = chunkFreeRateBytesPerSec;
    overflow.targetDeltaTriggerThresholdBytes = targetDeltaTriggerThresholdBytes;
    overflow.unresponsiveTriggerThresholdMillis = unresponsiveTriggerThresholdMillis;
    if (log_level > 0)
        fprintf(stderr, "balloon: init logLevel=%d enableOverflow=%d maxOverflowBalloonSizePerc=%d "
                "chunkSizeBytes=%d chunkAllocRateBytesPerSec=%d chunkFreeRateBytesPerSec=%d "
                "targetDeltaTriggerThresholdBytes=%d unresponsiveTriggerThresholdMillis=%d\n",
                debugLevel, enableOverflow, maxOverflowBalloonSizePerc, chunkSizeBytes,
                chunkAllocRateBytesPerSec, chunkFreeRateBytesPerSec,
                targetDeltaTriggerThresholdBytes, unresponsiveTriggerThresholdMillis);
    return (jint)state_value("support", 0);
}

JNIEXPORT void JNICALL NSI(nativeSetDebugLevel)(JNIEnv *env, jobject self, jint level) {
    log_level = level;
}

JNIEXPORT void JNICALL NSI(nativeRegisterMaxBalloonSize)(JNIEnv *env, jobject self, jlong max) {
    max_balloon = max;
}

JNIEXPORT jint JNICALL NSI(nativeStat)(JNIEnv *env, jobject self, jlongArray result) {
    jlong stat[2];
    track_locked(env, NULL, 0);
    stat[0] = locked_total;
    stat[1] = state_value("target", 0);
    (*env)->SetLongArrayRegion(env, result, 0, 2, stat);
    return 0;
}

JNIEXPORT jint JNICALL NSI(nativeGetPageSize)(JNIEnv *env, jobject self) {
    return (jint)page_size();
}

JNIEXPORT jint JNICALL NSI(nativeGetEbaStateSize)(JNIEnv *env, jobject self) {
    return sizeof(EbaRecord);
}

JNIEXPORT jint JNICALL NSI(nativeInitializeNewArray)(JNIEnv *env, jobject self, jint id,
        jbyteArray array, jbyteArray state) {
    EbaRecord record;
    place_record(env, array, &record);
    record.hinted = 0;
    set_record(env, state, &record);
    return record.lockable;
}

JNIEXPORT jint JNICALL NSI(nativeLockByteArray)(JNIEnv *env, jobject self, jbyteArray array,
        jbyteArray state, jint bytes) {
    EbaRecord record;
    jlong amount = bytes;
    get_record(env, state, &record);
    if (amount > record.lockable - record.locked)
        amount = record.lockable - record.locked;
    if (amount > max_balloon - locked_total)
        amount = max_balloon - locked_total;
    amount = amount > 0 ? amount / page_size() * page_size() : 0;
    record.locked += amount;
    track_locked(env, array, record.locked);
    set_record(env, state, &record);
    if (log_level > 0)
        fprintf(stderr, "balloon: lock %d bytes -> locked %lld, balloon %lld\n", bytes,
                (long long)amount, (long long)locked_total);
    return (jint)amount;
}

JNIEXPORT jint JNICALL NSI(nativeUnlockByteArray)(JNIEnv *env, jobject self, jbyteArray array,
        jbyteArray state, jint bytes) {
    EbaRecord record;
    jlong amount = bytes < 0 ? 0 : bytes;
    get_record(env, state, &record);
    if (amount > record.locked)
        amount = record.locked;
    amount = amount / page_size() * page_size();
    record.locked -= amount;
    track_locked(env, array, record.locked);
    set_record(env, state, &record);
    if (log_level > 0)
        fprintf(stderr, "balloon: unlock %d bytes -> unlocked %lld, balloon %lld\n", bytes,
                (long long)amount, (long long)locked_total);
    return (jint)amount;
}

/* An array has moved when it lies elsewhere, or when the session changed since it was recorded. */
JNIEXPORT jint JNICALL NSI(nativeCheckForByteArrayMove)(JNIEnv *env, jobject self, jbyteArray array,
        jbyteArray state) {
    EbaRecord record;
    get_record(env, state, &record);
    if (record.address == array_address(env, array) && record.session == state_value("session", 1))
        return 0;
    track_locked(env, array, 0);
    place_record(env, array, &record);
    set_record(env, state, &record);
    return record.lockable;
}

JNIEXPORT jint JNICALL NSI(nativePshareHintForArray)(JNIEnv *env, jobject self, jbyteArray array,
        jbyteArray state, jint bytes) {
    EbaRecord record;
    jint amount;
    get_record(env, state, &record);
    if (record.address == 0) {
        place_record(env, array, &record);
        record.hinted = 0;
    }
    amount = record.lockable - record.hinted < bytes ? record.lockable - record.hinted : bytes;
    if (log_level > 0)
        fprintf(stderr, "balloon: hint %d bytes -> hinted %d\n", bytes, amount > 0 ? amount : 0);
    if (amount <= 0)
        return 0;
    record.hinted += amount;
    hinted_total += amount;
    set_record(env, state, &record);
    return 1;
}

JNIEXPORT jlong JNICALL NSI(nativeGetGuestSessionId)(JNIEnv *env, jobject self) {
    return state_value("session", 1);
}

JNIEXPORT jint JNICALL NSI(nativeGetIsSupported)(JNIEnv *env, jobject self) {
    return (jint)state_value("support", 0);
}

JNIEXPORT jlong JNICALL NSI(nativeGetGuestTotalMemory)(JNIEnv *env, jobject self) {
    return physical_memory();
}

JNIEXPORT jlong JNICALL NSI(nativeGetGuestGrantedMemory)(JNIEnv *env, jobject self) {
    return state_value("granted", physical_memory());
}

JNIEXPORT jlong JNICALL NSI(nativeGetGuestConsumedMemory)(JNIEnv *env, jobject self) {
    return NSI(nativeGetGuestGrantedMemory)(env, self);
}

JNIEXPORT jlong JNICALL NSI(nativeGetGuestSharedMemory)(JNIEnv *env, jobject self) {
    return hinted_total;
}

JNIEXPORT jlong JNICALL NSI(nativeGetGuestSwappedMemory)(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jboolean JNICALL NSI(nativeGetOverflowBalloonBlocked)(JNIEnv *env, jobject self) {
    return state_value("overflowBlocked", 0) == 1;
}

JNIEXPORT void JNICALL NSI(nativeCleanUp)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&forward_lock);
    if (forward_instance != NULL)
        (*env)->DeleteGlobalRef(env, forward_instance);
    forward_instance = NULL;
    pthread_mutex_unlock(&forward_lock);
}

JNIEXPORT void JNICALL Java_com_velrerix_em4j_AgentMain_registerNativeInterface(JNIEnv *env,
        jobject self, jobject instance) {
    pthread_mutex_lock(&forward_lock);
    if (forward_instance != NULL)
        (*env)->DeleteGlobalRef(env, forward_instance);
    forward_instance = (*env)->NewGlobalRef(env, instance);
    forward_method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, instance),
            "notifyGcFinishedFromJvmtiThread", "()V");
    pthread_mutex_unlock(&forward_lock);
}

/* Runs inside the collection, where JNI may not be used: it only wakes the forwarding thread. */
static void JNICALL gc_finished(jvmtiEnv *env) {
    (*env)->RawMonitorEnter(env, gc_monitor);
    gc_pending++;
    (*env)->RawMonitorNotify(env, gc_monitor);
    (*env)->RawMonitorExit(env, gc_monitor);
}

static void JNICALL forward_gc_events(jvmtiEnv *env, JNIEnv *jni, void *arg) {
    for (;;) {
        (*env)->RawMonitorEnter(env, gc_monitor);
        while (gc_pending == 0)
            (*env)->RawMonitorWait(env, gc_monitor, 0);
        gc_pending = 0;
        (*env)->RawMonitorExit(env, gc_monitor);

        pthread_mutex_lock(&forward_lock);
        if (forward_instance != NULL) {
            (*jni)->CallVoidMethod(jni, forward_instance, forward_method);
            if ((*jni)->ExceptionCheck(jni)) {
                (*jni)->ExceptionDescribe(jni);
                (*jni)->ExceptionClear(jni);
            }
        }
        pthread_mutex_unlock(&forward_lock);
    }
}

static void JNICALL vm_init(jvmtiEnv *env, JNIEnv *jni, jthread thread) {
    jclass threadClass = (*jni)->FindClass(jni, "java/lang/Thread");
    jmethodID constructor = (*jni)->GetMethodID(jni, threadClass, "<init>", "(Ljava/lang/String;)V");
    jobject forwarder = (*jni)->NewObject(jni, threadClass, constructor,
            (*jni)->NewStringUTF(jni, "balloon-gc-forwarder"));
    (*env)->RunAgentThread(env, forwarder, forward_gc_events, NULL, JVMTI_THREAD_NORM_PRIORITY);
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    jvmtiCapabilities capabilities;
    jvmtiEventCallbacks callbacks;

    if ((*vm)->GetEnv(vm, (void **)&jvmti, JVMTI_VERSION_1_0) != JNI_OK)
        return JNI_ERR;
    memset(&capabilities, 0, sizeof capabilities);
    capabilities.can_generate_garbage_collection_events = 1;
    memset(&callbacks, 0, sizeof callbacks);
    callbacks.VMInit = vm_init;
    callbacks.GarbageCollectionFinish = gc_finished;
    if ((*jvmti)->AddCapabilities(jvmti, &capabilities) != JVMTI_ERROR_NONE
            || (*jvmti)->CreateRawMonitor(jvmti, "balloon-gc", &gc_monitor) != JVMTI_ERROR_NONE
            || (*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof callbacks) != JVMTI_ERROR_NONE)
        return JNI_ERR;
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_GARBAGE_COLLECTION_FINISH, NULL);
    return JNI_OK;
}
