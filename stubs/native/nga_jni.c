/*
 * Stand-in for the maker's native library libnga_jni.so, not the real thing.
 *
 * A thin JNI shim: every `native` method of the hub code (NativeChipComm, BoundClient, Request,
 * Response, ErrorLogger, RecoverableAppendFile) forwards to a static method of the Java class
 * stub.NgaJni (stubs/java/stub/NgaJni.java), which does the work. Objects that hold a
 * `native_pointer` carry a handle into NgaJni's table: the shim reads the field and passes the
 * handle. Request and Response objects are made here through their private (J)V constructors.
 * An exception thrown on the Java side stays pending and reaches the Java caller.
 */
#include <jni.h>

#define LOGGER "Lcom/dormerex/nga/misc/BoundLogger;"
#define PACKET "Lcom/dormerex/nga/hardware/ChipPacket;"
#define HANDLER "Lcom/dormerex/nga/hardware/ChipEventHandler;"
#define STR "Ljava/lang/String;"

/* The static methods of stub.NgaJni: name and signature */
#define NGA_METHODS(X) \
	X(chipInit, "(" LOGGER ")V") \
	X(chipShutdown, "()V") \
	X(chipSendPacket, "(" PACKET "I)" PACKET) \
	X(chipSetDiagnosticLogging, "(Z)V") \
	X(chipStartEventListener, "(" HANDLER ")V") \
	X(system, "(" STR ")I") \
	X(signalUsr1, "(I)Z") \
	X(writePidFile, "(" STR ")I") \
	X(diskFreeBytes, "(" STR ")I") \
	X(diskTotalSize, "(" STR ")I") \
	X(clientIPv4Address, "()" STR) \
	X(clientInit, "(" STR "I)J") \
	X(clientCreateRequest, "(J)J") \
	X(clientSend, "(JJ)J") \
	X(clientDisconnect, "(J)V") \
	X(free, "(J)V") \
	X(reqSetPath, "(J" STR ")V") \
	X(reqGetURL, "(J)" STR) \
	X(reqSetMethod, "(JI)V") \
	X(reqAddTextParam, "(J" STR STR ")V") \
	X(reqAddBinaryParam, "(J" STR "[B)V") \
	X(reqSetBody, "(J[B)V") \
	X(reqSetUserAgent, "(J" STR ")V") \
	X(reqSetHeader, "(J" STR STR ")V") \
	X(reqSetDownloadPath, "(J" STR ")V") \
	X(respStatusCode, "(J)I") \
	X(respStatusOK, "(J)Z") \
	X(respStatusStr, "(J)" STR) \
	X(respBodyAsString, "(J)" STR) \
	X(respBodyBytes, "(J)[B") \
	X(respHeader, "(J" STR ")" STR) \
	X(logInit, "()Z") \
	X(logEnd, "()Z") \
	X(logWrite, "(I" STR STR STR "I)V") \
	X(fileOpen, "(" STR "[B)J") \
	X(fileResetItr, "(J)V") \
	X(fileNext, "(J)[B") \
	X(fileAdd, "(J[B)V") \
	X(fileClear, "(J)V") \
	X(fileIsEmpty, "(J)Z")

#define ENUM(name, sig) M_##name,
enum { NGA_METHODS(ENUM) M_COUNT };
#define SPEC(name, sig) { #name, sig },
static const struct { const char *name, *sig; } specs[] = { NGA_METHODS(SPEC) };

static jclass nga, requestCls, responseCls;
static jmethodID mid[M_COUNT], requestCtor, responseCtor;

#define E (*env)
#define VOID(m, ...) E->CallStaticVoidMethod(env, nga, mid[M_##m], ##__VA_ARGS__)
#define INT(m, ...) E->CallStaticIntMethod(env, nga, mid[M_##m], ##__VA_ARGS__)
#define LONG(m, ...) E->CallStaticLongMethod(env, nga, mid[M_##m], ##__VA_ARGS__)
#define BOOL(m, ...) E->CallStaticBooleanMethod(env, nga, mid[M_##m], ##__VA_ARGS__)
#define OBJ(m, ...) E->CallStaticObjectMethod(env, nga, mid[M_##m], ##__VA_ARGS__)
#define H(obj) handle(env, obj)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	int i;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK)
		return JNI_ERR;
	/* GetStaticMethodID initialises stub.NgaJni */
	if (!(nga = E->NewGlobalRef(env, E->FindClass(env, "stub/NgaJni"))))
		return JNI_ERR;
	for (i = 0; i < M_COUNT; i++)
		if (!(mid[i] = E->GetStaticMethodID(env, nga, specs[i].name, specs[i].sig)))
			return JNI_ERR;
	if (!(requestCls = E->NewGlobalRef(env, E->FindClass(env, "com/dormerex/nga/http/Request")))
			|| !(requestCtor = E->GetMethodID(env, requestCls, "<init>", "(J)V"))
			|| !(responseCls = E->NewGlobalRef(env, E->FindClass(env, "com/dormerex/nga/http/Response")))
			|| !(responseCtor = E->GetMethodID(env, responseCls, "<init>", "(J)V")))
		return JNI_ERR;
	return JNI_VERSION_1_8;
}

/* The handle kept in obj's native_pointer field */
static jlong handle(JNIEnv *env, jobject obj)
{
	return E->GetLongField(env, obj,
			E->GetFieldID(env, E->GetObjectClass(env, obj), "native_pointer", "J"));
}

/* new Request(h) / new Response(h), unless the Java side threw */
static jobject wrap(JNIEnv *env, jclass cls, jmethodID ctor, jlong h)
{
	return E->ExceptionCheck(env) ? NULL : E->NewObject(env, cls, ctor, h);
}

/* hardware.NativeChipComm */

JNIEXPORT void JNICALL Java_com_dormerex_nga_hardware_NativeChipComm_init(JNIEnv *env, jobject self, jobject log)
{ VOID(chipInit, log); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_hardware_NativeChipComm_shutdown(JNIEnv *env, jobject self)
{ VOID(chipShutdown); }

JNIEXPORT jobject JNICALL Java_com_dormerex_nga_hardware_NativeChipComm__1sendPacket(JNIEnv *env, jobject self, jobject cmd, jint responseTO)
{ return OBJ(chipSendPacket, cmd, responseTO); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_hardware_NativeChipComm_setDiagnosticLoggingEnabled(JNIEnv *env, jobject self, jboolean on)
{ VOID(chipSetDiagnosticLogging, on); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_hardware_NativeChipComm_startEventListener(JNIEnv *env, jobject self, jobject ceh)
{ VOID(chipStartEventListener, ceh); }

JNIEXPORT jint JNICALL Java_com_dormerex_nga_hardware_NativeChipComm_cstdlib_1system(JNIEnv *env, jobject self, jstring cmd)
{ return INT(system, cmd); }

JNIEXPORT jboolean JNICALL Java_com_dormerex_nga_hardware_NativeChipComm_c_1signal_1process_1SIGUSR1(JNIEnv *env, jobject self, jint pid)
{ return BOOL(signalUsr1, pid); }

JNIEXPORT jint JNICALL Java_com_dormerex_nga_hardware_NativeChipComm_write_1pid_1file(JNIEnv *env, jclass cls, jstring path)
{ return INT(writePidFile, path); }

JNIEXPORT jint JNICALL Java_com_dormerex_nga_hardware_NativeChipComm_getDiskFreeBytes(JNIEnv *env, jobject self, jstring path)
{ return INT(diskFreeBytes, path); }

JNIEXPORT jint JNICALL Java_com_dormerex_nga_hardware_NativeChipComm_getDiskTotalSize(JNIEnv *env, jobject self, jstring path)
{ return INT(diskTotalSize, path); }

JNIEXPORT jstring JNICALL Java_com_dormerex_nga_hardware_NativeChipComm_getClientIPv4Address(JNIEnv *env, jobject self)
{ return OBJ(clientIPv4Address); }

/* http.BoundClient */

JNIEXPORT jlong JNICALL Java_com_dormerex_nga_http_BoundClient_init_1native(JNIEnv *env, jobject self, jstring confStr, jint type)
{ return LONG(clientInit, confStr, type); }

JNIEXPORT jobject JNICALL Java_com_dormerex_nga_http_BoundClient_createRequest(JNIEnv *env, jobject self)
{ jlong h = LONG(clientCreateRequest, H(self)); return wrap(env, requestCls, requestCtor, h); }

JNIEXPORT jobject JNICALL Java_com_dormerex_nga_http_BoundClient_sendRequest(JNIEnv *env, jobject self, jobject req)
{ jlong h = LONG(clientSend, H(self), H(req)); return wrap(env, responseCls, responseCtor, h); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_http_BoundClient_disconnect(JNIEnv *env, jobject self)
{ VOID(clientDisconnect, H(self)); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_http_BoundClient_native_1finalize(JNIEnv *env, jobject self)
{ VOID(free, H(self)); }

/* http.Request */

JNIEXPORT void JNICALL Java_com_dormerex_nga_http_Request_setPath(JNIEnv *env, jobject self, jstring path)
{ VOID(reqSetPath, H(self), path); }

JNIEXPORT jstring JNICALL Java_com_dormerex_nga_http_Request_getURL(JNIEnv *env, jobject self)
{ return OBJ(reqGetURL, H(self)); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_http_Request_setMethod(JNIEnv *env, jobject self, jint method)
{ VOID(reqSetMethod, H(self), method); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_http_Request_addTextParam(JNIEnv *env, jobject self, jstring name, jstring value)
{ VOID(reqAddTextParam, H(self), name, value); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_http_Request_addBinaryParam(JNIEnv *env, jobject self, jstring name, jbyteArray data)
{ VOID(reqAddBinaryParam, H(self), name, data); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_http_Request_setBody(JNIEnv *env, jobject self, jbyteArray data)
{ VOID(reqSetBody, H(self), data); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_http_Request_setUserAgent(JNIEnv *env, jobject self, jstring userAgent)
{ VOID(reqSetUserAgent, H(self), userAgent); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_http_Request_setHeader(JNIEnv *env, jobject self, jstring key, jstring value)
{ VOID(reqSetHeader, H(self), key, value); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_http_Request_setDownloadPath(JNIEnv *env, jobject self, jstring path)
{ VOID(reqSetDownloadPath, H(self), path); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_http_Request_native_1finalize(JNIEnv *env, jobject self)
{ VOID(free, H(self)); }

/* http.Response */

JNIEXPORT jint JNICALL Java_com_dormerex_nga_http_Response_getStatusCode(JNIEnv *env, jobject self)
{ return INT(respStatusCode, H(self)); }

JNIEXPORT jboolean JNICALL Java_com_dormerex_nga_http_Response_isStatusOK(JNIEnv *env, jobject self)
{ return BOOL(respStatusOK, H(self)); }

JNIEXPORT jstring JNICALL Java_com_dormerex_nga_http_Response_getStatusStr(JNIEnv *env, jobject self)
{ return OBJ(respStatusStr, H(self)); }

JNIEXPORT jstring JNICALL Java_com_dormerex_nga_http_Response_getBodyAsString(JNIEnv *env, jobject self)
{ return OBJ(respBodyAsString, H(self)); }

JNIEXPORT jbyteArray JNICALL Java_com_dormerex_nga_http_Response_getBodyBytes(JNIEnv *env, jobject self)
{ return OBJ(respBodyBytes, H(self)); }

JNIEXPORT jstring JNICALL Java_com_dormerex_nga_http_Response_getHeader(JNIEnv *env, jobject self, jstring key)
{ return OBJ(respHeader, H(self), key); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_http_Response_native_1finalize(JNIEnv *env, jobject self)
{ VOID(free, H(self)); }

/* ErrorLogger */

JNIEXPORT jboolean JNICALL Java_com_dormerex_nga_ErrorLogger_initLogging(JNIEnv *env, jobject self)
{ return BOOL(logInit); }

JNIEXPORT jboolean JNICALL Java_com_dormerex_nga_ErrorLogger_endLogging(JNIEnv *env, jobject self)
{ return BOOL(logEnd); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_ErrorLogger_write_1rolling_1log_1msg(JNIEnv *env, jobject self, jint level, jstring msg, jstring detail, jstring file, jint line)
{ VOID(logWrite, level, msg, detail, file, line); }

/* RecoverableAppendFile */

JNIEXPORT jlong JNICALL Java_com_dormerex_nga_RecoverableAppendFile_init_1native(JNIEnv *env, jobject self, jstring path, jbyteArray migration)
{ return LONG(fileOpen, path, migration); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_RecoverableAppendFile_resetItr(JNIEnv *env, jobject self)
{ VOID(fileResetItr, H(self)); }

JNIEXPORT jbyteArray JNICALL Java_com_dormerex_nga_RecoverableAppendFile_next(JNIEnv *env, jobject self)
{ return OBJ(fileNext, H(self)); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_RecoverableAppendFile_addRecord(JNIEnv *env, jobject self, jbyteArray data)
{ VOID(fileAdd, H(self), data); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_RecoverableAppendFile_clear(JNIEnv *env, jobject self)
{ VOID(fileClear, H(self)); }

JNIEXPORT jboolean JNICALL Java_com_dormerex_nga_RecoverableAppendFile_isEmpty(JNIEnv *env, jobject self)
{ return BOOL(fileIsEmpty, H(self)); }

JNIEXPORT void JNICALL Java_com_dormerex_nga_RecoverableAppendFile_native_1finalize(JNIEnv *env, jobject self)
{ VOID(free, H(self)); }
