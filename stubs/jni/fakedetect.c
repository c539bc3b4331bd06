/*
 * Stand-in for the sensor maker's fake-detection libraries (libjnisgfdetectfdu07, ...fdu08a,
 * ...fdu09a, ...fdu10a), which no registry serves. One source, compiled once per FakeDetect class
 * with FAKE_DETECT_CLASS (the class name) and DEVICE_ID given at compile time. Its answers are
 * plain computations from the inputs, not the maker's algorithms.
 */
#include <jni.h>

#define CAT(a, b) a##b
#define XCAT(a, b) CAT(a, b)
#define FN(name) XCAT(XCAT(Java_ValdaTor_Driver_, FAKE_DETECT_CLASS), XCAT(_, name))

#define FAKE_BRIGHTNESS 30
#define LINE_DIFF_THRESHOLD 20

/* Number of pixels of a w x h frame that the array really holds. */
static jsize pixel_count(JNIEnv *env, jint w, jint h, jbyteArray image)
{
    jsize n = (w > 0 && h > 0) ? w * h : 0;
    jsize len = (*env)->GetArrayLength(env, image);
    return n < len ? n : len;
}

/* Whether the largest difference between the means of neighbouring rows is above threshold. */
static jboolean is_lined(JNIEnv *env, jint w, jint h, jbyteArray image, jint threshold, jintArray diff_out)
{
    jint max_diff = 0;
    jsize n = pixel_count(env, w, h, image);
    jbyte *pixels = (*env)->GetByteArrayElements(env, image, NULL);
    long prev_mean = -1;
    for (jint y = 0; w > 0 && (y + 1) * w <= n; y++) {
        long sum = 0;
        for (jint x = 0; x < w; x++)
            sum += (unsigned char) pixels[y * w + x];
        long mean = sum / w;
        if (prev_mean >= 0) {
            long d = mean > prev_mean ? mean - prev_mean : prev_mean - mean;
            if (d > max_diff)
                max_diff = (jint) d;
        }
        prev_mean = mean;
    }
    (*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
    if (diff_out != NULL)
        (*env)->SetIntArrayRegion(env, diff_out, 0, 1, &max_diff);
    return max_diff > threshold;
}

JNIEXPORT void JNICALL FN(jniFakeDetect_1Create)(JNIEnv *env, jobject obj)
{
}

JNIEXPORT void JNICALL FN(jniFakeDetect_1Terminate)(JNIEnv *env, jobject obj)
{
}

JNIEXPORT jlong JNICALL FN(Initialize)(JNIEnv *env, jobject obj, jint level, jint decode, jint encode,
                                       jint ratio, jint time_limit, jbyteArray background, jboolean no_brightness)
{
    return 0;
}

/* The mean of the w x h pixels scaled to 0..100, zero pixels skipped when asked. */
JNIEXPORT jint JNICALL FN(GetGrayQuality)(JNIEnv *env, jobject obj, jint w, jint h, jbyteArray image,
                                          jboolean remove_black)
{
    jsize n = pixel_count(env, w, h, image);
    jbyte *pixels = (*env)->GetByteArrayElements(env, image, NULL);
    long sum = 0, count = 0;
    for (jsize i = 0; i < n; i++) {
        unsigned char p = (unsigned char) pixels[i];
        if (remove_black && p == 0)
            continue;
        sum += p;
        count++;
    }
    (*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
    if (count == 0)
        return 0;
    return (jint) ((sum * 100 + count * 255 / 2) / (count * 255));
}

JNIEXPORT jboolean JNICALL FN(IsLinedImage__II_3B)(JNIEnv *env, jobject obj, jint w, jint h, jbyteArray image)
{
    return is_lined(env, w, h, image, LINE_DIFF_THRESHOLD, NULL);
}

JNIEXPORT jboolean JNICALL FN(IsLinedImage__II_3BI_3I)(JNIEnv *env, jobject obj, jint w, jint h,
                                                      jbyteArray image, jint threshold, jintArray line_diff)
{
    return is_lined(env, w, h, image, threshold, line_diff);
}

/* -1 (keep the frame) when the quality is 40 to 60, else the last brightness scaled toward 50. */
JNIEXPORT jint JNICALL FN(GetSmartBrightness)(JNIEnv *env, jobject obj, jint quality, jint last,
                                              jint init, jboolean ir_on)
{
    if (quality >= 40 && quality <= 60)
        return -1;
    long b = (long) last * 50 / (quality > 1 ? quality : 1);
    return (jint) (b < 0 ? 0 : b > 100 ? 100 : b);
}

JNIEXPORT jint JNICALL FN(GetDeviceId)(JNIEnv *env, jobject obj)
{
    return DEVICE_ID;
}

JNIEXPORT jint JNICALL FN(FakeAlgoGetFakeBrightness)(JNIEnv *env, jobject obj)
{
    return FAKE_BRIGHTNESS;
}

JNIEXPORT jboolean JNICALL FN(FakeAlgoIsFakeDetected)(JNIEnv *env, jobject obj, jbyteArray frame,
                                                      jintArray quality, jintArray count, jintArray brightness)
{
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(GetFakeBrightness)(JNIEnv *env, jobject obj)
{
    return FAKE_BRIGHTNESS;
}
