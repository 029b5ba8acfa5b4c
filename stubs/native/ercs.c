/*
 * Stand-in for the device's native framebuffer library "ercs-2.3" that NativeFrameSource loads; the
 * real one is part of the device and can't be had here. It simulates a 320x240 panel whose 32-bit
 * RGBA pixel at (x, y) is (x % 256, y % 256, 0x80, 0xFF), so a captured frame can be told from an
 * empty buffer. Only the six native methods of NativeFrameSource are here.
 */
#include <jni.h>
#include <stdlib.h>

#define PANEL_WIDTH 320
#define PANEL_HEIGHT 240
#define PANEL_SIZE (PANEL_WIDTH * PANEL_HEIGHT * 4)

static unsigned char *framebuffer;

/* int b(int reserved): sets the framebuffer up; 0 on success. */
JNIEXPORT jint JNICALL Java_com_lantarex_display_NativeFrameSource_b__I(JNIEnv *env, jobject self, jint reserved)
{
    if (!framebuffer && !(framebuffer = malloc(PANEL_SIZE)))
        return -1;
    for (int y = 0; y < PANEL_HEIGHT; y++) {
        for (int x = 0; x < PANEL_WIDTH; x++) {
            unsigned char *p = framebuffer + (y * PANEL_WIDTH + x) * 4;
            p[0] = x % 256;
            p[1] = y % 256;
            p[2] = 0x80;
            p[3] = 0xFF;
        }
    }
    return 0;
}

/* void b(): frees the framebuffer. */
JNIEXPORT void JNICALL Java_com_lantarex_display_NativeFrameSource_b__(JNIEnv *env, jobject self)
{
    free(framebuffer);
    framebuffer = NULL;
}

/* int a(MemoryFile buffer, int w, int h): writes a w x h frame, nearest pixel, through writeBytes. */
JNIEXPORT jint JNICALL Java_com_lantarex_display_NativeFrameSource_a(JNIEnv *env, jobject self, jobject buffer, jint w, jint h)
{
    if (!framebuffer || buffer == NULL || w <= 0 || h <= 0)
        return -1;
    jclass memoryFile = (*env)->GetObjectClass(env, buffer);
    jint length = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, memoryFile, "length", "()I"));
    jint size = w * h * 4;
    if (size > length)
        return 1;

    jbyteArray frame = (*env)->NewByteArray(env, size);
    if (frame == NULL)
        return -1;
    jbyte *out = (*env)->GetByteArrayElements(env, frame, NULL);
    for (int y = 0; y < h; y++) {
        const unsigned char *row = framebuffer + (y * PANEL_HEIGHT / h) * PANEL_WIDTH * 4;
        for (int x = 0; x < w; x++) {
            const unsigned char *p = row + (x * PANEL_WIDTH / w) * 4;
            for (int i = 0; i < 4; i++)
                out[(y * w + x) * 4 + i] = p[i];
        }
    }
    (*env)->ReleaseByteArrayElements(env, frame, out, 0);

    (*env)->CallVoidMethod(env, buffer, (*env)->GetMethodID(env, memoryFile, "writeBytes", "([BIII)V"),
                           frame, 0, 0, size);
    (*env)->DeleteLocalRef(env, frame);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return 0;
}

/* boolean c(int w, int h): whether the panel can give a frame of that size. */
JNIEXPORT jboolean JNICALL Java_com_lantarex_display_NativeFrameSource_c__II(JNIEnv *env, jobject self, jint w, jint h)
{
    return w >= 1 && w <= PANEL_WIDTH && h >= 1 && h <= PANEL_HEIGHT;
}

/* int c(): the bytes of one full frame. */
JNIEXPORT jint JNICALL Java_com_lantarex_display_NativeFrameSource_c__(JNIEnv *env, jobject self)
{
    return PANEL_SIZE;
}

static void setInt(JNIEnv *env, jobject info, jclass type, const char *name, jint value)
{
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, type, name, "I"), value);
}

/* void b(RemoteControl.DeviceInfo info, int displayWidth, int displayHeight): describes the panel. */
JNIEXPORT void JNICALL Java_com_lantarex_display_NativeFrameSource_b__Landroid_os_RemoteControl_00024DeviceInfo_2II(
    JNIEnv *env, jobject self, jobject info, jint displayWidth, jint displayHeight)
{
    jclass type = (*env)->GetObjectClass(env, info);
    setInt(env, info, type, "frameBufferWidth", PANEL_WIDTH);
    setInt(env, info, type, "frameBufferHeight", PANEL_HEIGHT);
    setInt(env, info, type, "frameBufferFormat", 1);
    setInt(env, info, type, "frameBufferStride", PANEL_WIDTH);
    setInt(env, info, type, "frameBufferSize", PANEL_SIZE);
    setInt(env, info, type, "frameBufferRotation", 0);
}
