/*
 * Stand-in for the native game engine "ofc" (the game itself is not part of this code): one JNI
 * function per native method of com.ralnorel.pokerlt.OFCLib. Each reports its call and arguments
 * as one line, "name(arg, arg)", on stderr and appended to the file named by OFC_LOG when set.
 * step and render report only their first call after each init.
 */
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "com_ralnorel_pokerlt_OFCLib.h"

static void report(const char *format, ...)
{
    char line[8192];
    va_list args;
    va_start(args, format);
    int length = vsnprintf(line, sizeof line - 1, format, args);
    va_end(args);
    if (length < 0)
        return;
    if (length > (int) sizeof line - 2)
        length = sizeof line - 2;
    line[length++] = '\n';
    if (write(2, line, length) < 0)
        return;
    const char *path = getenv("OFC_LOG");
    if (path == NULL)
        return;
    int fd = open(path, O_WRONLY | O_APPEND | O_CREAT, 0644);
    if (fd < 0)
        return;
    if (write(fd, line, length) < 0) {
        /* nothing more to do */
    }
    close(fd);
}

/* A Java string as UTF-8, "null" for null; release with text_free. */
static const char *text(JNIEnv *env, jstring s)
{
    return s == NULL ? "null" : (*env)->GetStringUTFChars(env, s, NULL);
}

static void text_free(JNIEnv *env, jstring s, const char *chars)
{
    if (s != NULL)
        (*env)->ReleaseStringUTFChars(env, s, chars);
}

#define NO_ARGS(name) \
    JNIEXPORT void JNICALL Java_com_ralnorel_pokerlt_OFCLib_##name(JNIEnv *env, jclass cls) \
    { report(#name "()"); }

static volatile int step_reported, render_reported;

#define FIRST_CALL_ONLY(name) \
    JNIEXPORT void JNICALL Java_com_ralnorel_pokerlt_OFCLib_##name(JNIEnv *env, jclass cls) \
    { if (!name##_reported) { name##_reported = 1; report(#name "()"); } }

#define TOUCH(name) \
    JNIEXPORT void JNICALL Java_com_ralnorel_pokerlt_OFCLib_##name(JNIEnv *env, jclass cls, \
            jint id, jint x, jint y, jfloat pressure) \
    { report(#name "(%d, %d, %d, %.2f)", id, x, y, pressure); }

#define ONE_STRING(name) \
    JNIEXPORT void JNICALL Java_com_ralnorel_pokerlt_OFCLib_##name(JNIEnv *env, jclass cls, jstring a) \
    { const char *ca = text(env, a); report(#name "(%s)", ca); text_free(env, a, ca); }

#define TWO_STRINGS(name) \
    JNIEXPORT void JNICALL Java_com_ralnorel_pokerlt_OFCLib_##name(JNIEnv *env, jclass cls, \
            jstring a, jstring b) \
    { \
        const char *ca = text(env, a), *cb = text(env, b); \
        report(#name "(%s, %s)", ca, cb); \
        text_free(env, a, ca); text_free(env, b, cb); \
    }

TOUCH(touchdown)
TOUCH(touchup)
TOUCH(touchmove)

FIRST_CALL_ONLY(step)
FIRST_CALL_ONLY(render)

NO_ARGS(pause)
NO_ARGS(pauseSound)
NO_ARGS(resume)
NO_ARGS(resumeSound)
NO_ARGS(backpressed)
NO_ARGS(reload)
NO_ARGS(free)
NO_ARGS(savepushnotification)
NO_ARGS(inituserdefaults)

ONE_STRING(postnotification)
ONE_STRING(ontextfieldinput)

TWO_STRINGS(notificationstring)
TWO_STRINGS(webviewcallback)

JNIEXPORT void JNICALL Java_com_ralnorel_pokerlt_OFCLib_init(JNIEnv *env, jclass cls,
        jstring taskName, jstring apkFilePath)
{
    const char *a = text(env, taskName), *b = text(env, apkFilePath);
    report("init(%s, %s)", a, b);
    text_free(env, taskName, a); text_free(env, apkFilePath, b);
    step_reported = render_reported = 0;
}

JNIEXPORT void JNICALL Java_com_ralnorel_pokerlt_OFCLib_addpushnotification(JNIEnv *env, jclass cls,
        jstring messageId, jboolean open)
{
    const char *c = text(env, messageId);
    report("addpushnotification(%s, %s)", c, open ? "true" : "false");
    text_free(env, messageId, c);
}

JNIEXPORT void JNICALL Java_com_ralnorel_pokerlt_OFCLib_postnotificationwithint(JNIEnv *env, jclass cls,
        jstring notification, jint message)
{
    const char *c = text(env, notification);
    report("postnotificationwithint(%s, %d)", c, message);
    text_free(env, notification, c);
}

JNIEXPORT void JNICALL Java_com_ralnorel_pokerlt_OFCLib_changelanguage(JNIEnv *env, jclass cls, jint lang)
{
    report("changelanguage(%d)", lang);
}

JNIEXPORT void JNICALL Java_com_ralnorel_pokerlt_OFCLib_resize(JNIEnv *env, jclass cls,
        jint width, jint height, jint scale)
{
    report("resize(%d, %d, %d)", width, height, scale);
}
