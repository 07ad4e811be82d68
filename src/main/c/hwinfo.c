/*
 * hwinfo: the natives of com.sydalor.og.util.hw.CPUInfo, read from /proc/cpuinfo so that they
 * answer on x86 and on Arm. A figure that /proc/cpuinfo does not give is answered as 0 (false,
 * or "unknown" for the type).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Copies the value of the first "key : value" line of /proc/cpuinfo into value; 0 if absent. */
static int cpuinfo(const char *key, char *value, size_t size)
{
    char line[512];
    size_t keylen = strlen(key);
    int found = 0;
    FILE *f = fopen("/proc/cpuinfo", "r");
    if (f == NULL)
        return 0;
    while (!found && fgets(line, sizeof line, f) != NULL) {
        char *colon = strchr(line, ':');
        size_t end = colon != NULL ? (size_t)(colon - line) : 0;
        while (end > 0 && (line[end - 1] == ' ' || line[end - 1] == '\t'))
            end--;
        if (colon != NULL && end == keylen && strncmp(line, key, keylen) == 0) {
            char *v = colon + 1;
            while (*v == ' ' || *v == '\t')
                v++;
            v[strcspn(v, "\n")] = '\0';
            snprintf(value, size, "%s", v);
            found = 1;
        }
    }
    fclose(f);
    return found;
}

static jint cpuinfo_int(const char *key)
{
    char value[256];
    return cpuinfo(key, value, sizeof value) ? (jint)atof(value) : 0;
}

JNIEXPORT jint JNICALL Java_com_sydalor_og_util_hw_CPUInfo_getCPUSpeed(JNIEnv *env, jclass cls)
{
    return cpuinfo_int("cpu MHz");
}

JNIEXPORT jboolean JNICALL Java_com_sydalor_og_util_hw_CPUInfo_isSupportedCPUId(JNIEnv *env, jclass cls)
{
    char value[256];
    return cpuinfo("vendor_id", value, sizeof value) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_sydalor_og_util_hw_CPUInfo_getCPUType(JNIEnv *env, jclass cls)
{
    char value[256];
    if (!cpuinfo("model name", value, sizeof value))
        snprintf(value, sizeof value, "unknown");
    return (*env)->NewStringUTF(env, value);
}

JNIEXPORT jint JNICALL Java_com_sydalor_og_util_hw_CPUInfo_getCpuFamily(JNIEnv *env, jclass cls)
{
    return cpuinfo_int("cpu family");
}

JNIEXPORT jint JNICALL Java_com_sydalor_og_util_hw_CPUInfo_getCpuModal(JNIEnv *env, jclass cls)
{
    return cpuinfo_int("model");
}

JNIEXPORT jint JNICALL Java_com_sydalor_og_util_hw_CPUInfo_getCPUStepping(JNIEnv *env, jclass cls)
{
    return cpuinfo_int("stepping");
}
