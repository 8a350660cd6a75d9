/* Stand-in for the Windows library i3sc_trace.dll, which Updates loads: getUAC tells whether
 * User Account Control is on. This OS has none, so the environment variable ENABLE_LUA stands in
 * for Windows' EnableLUA setting: 1 gives 1, anything else 0. */
#include <stdlib.h>
#include <string.h>
#include <jni.h>

JNIEXPORT jint JNICALL Java_Updates_getUAC(JNIEnv *env, jobject obj)
{
	const char *lua = getenv("ENABLE_LUA");
	return lua != NULL && strcmp(lua, "1") == 0 ? 1 : 0;
}
