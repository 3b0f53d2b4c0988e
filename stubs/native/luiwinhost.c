/*
 * STAND-IN for the native side of the Windows launcher that starts LUI Bundle, which this machine
 * lacks. It implements the native methods of ru.vellabex.tlc.lui.bundle.LUIBundleService by
 * calling the stand-in host class luiwinhost.WindowsHost, which does the work. A Java exception
 * thrown there is left pending, so it reaches the caller of the native method.
 *
 * Built by `mvn compile` into target/libluiwinhost.so.
 */
#include <jni.h>

#define HOST "luiwinhost/WindowsHost"
#define NATIVE(name) JNICALL Java_ru_vellabex_tlc_lui_bundle_LUIBundleService_##name

static jclass host(JNIEnv *env, const char *name, const char *sig, jmethodID *method) {
    jclass cls = (*env)->FindClass(env, HOST);
    *method = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
    return *method ? cls : NULL;
}

JNIEXPORT void NATIVE(setServiceStatus)(JNIEnv *env, jclass self, jint status) {
    jmethodID m;
    jclass cls = host(env, "setServiceStatus", "(I)V", &m);
    if (cls) (*env)->CallStaticVoidMethod(env, cls, m, status);
}

JNIEXPORT void NATIVE(setServiceAccepts)(JNIEnv *env, jclass self, jint accepts) {
    jmethodID m;
    jclass cls = host(env, "setServiceAccepts", "(I)V", &m);
    if (cls) (*env)->CallStaticVoidMethod(env, cls, m, accepts);
}

static jobject callObject(JNIEnv *env, const char *name, const char *sig) {
    jmethodID m;
    jclass cls = host(env, name, sig, &m);
    return cls ? (*env)->CallStaticObjectMethod(env, cls, m) : NULL;
}

JNIEXPORT jstring NATIVE(getExecutablePath)(JNIEnv *env, jclass self) {
    return callObject(env, "getExecutablePath", "()Ljava/lang/String;");
}

JNIEXPORT jstring NATIVE(getWinUserName)(JNIEnv *env, jclass self) {
    return callObject(env, "getWinUserName", "()Ljava/lang/String;");
}

JNIEXPORT jstring NATIVE(getJarPath)(JNIEnv *env, jclass self) {
    return callObject(env, "getJarPath", "()Ljava/lang/String;");
}

JNIEXPORT jobjectArray NATIVE(getJVMParams)(JNIEnv *env, jclass self) {
    return callObject(env, "getJVMParams", "()[Ljava/lang/String;");
}

JNIEXPORT void NATIVE(createService)(JNIEnv *env, jclass self, jstring name, jstring displayName, jint startType,
        jstring binaryPath, jobjectArray dependencies, jstring userName, jstring password, jstring description) {
    jmethodID m;
    jclass cls = host(env, "createService", "(Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;[Ljava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", &m);
    if (cls) (*env)->CallStaticVoidMethod(env, cls, m, name, displayName, startType, binaryPath, dependencies,
            userName, password, description);
}

JNIEXPORT void NATIVE(deleteService)(JNIEnv *env, jclass self, jstring name) {
    jmethodID m;
    jclass cls = host(env, "deleteService", "(Ljava/lang/String;)V", &m);
    if (cls) (*env)->CallStaticVoidMethod(env, cls, m, name);
}
