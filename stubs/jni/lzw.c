/*
 * Stand-in for the sensor maker's LZW library (libjnisgcdlzw), which no registry serves: a plain
 * LZW decoder for CompressibleDevice. Codes are 12 bits, packed most significant bit first; codes
 * 0..255 are those bytes; each code after the first adds (previous string + first byte of this
 * one) at the next free code, from 256 up to 4095, then nothing more is added; a code equal to the
 * next free code stands for the previous string plus that string's first byte; trailing bits
 * shorter than a code are ignored.
 */
#include <jni.h>
#include <stdlib.h>

#define CODE_BITS 12
#define MAX_CODES (1 << CODE_BITS)

/*
 * Decodes len1 bytes of inData into outData, at most len bytes. Returns 0 with the produced
 * length in sizeof_decompressed[0]; 1 when the output would pass len or a code is unknown.
 */
JNIEXPORT jlong JNICALL Java_ValdaTor_Driver_CompressibleDevice_jniLZWDecompress(
    JNIEnv *env, jobject obj, jbyteArray inData, jint len1, jbyteArray outData, jint len,
    jintArray sizeof_decompressed)
{
    int prefix[MAX_CODES];
    unsigned char suffix[MAX_CODES];
    int length[MAX_CODES];
    jsize in_len = (*env)->GetArrayLength(env, inData);
    jsize out_cap = (*env)->GetArrayLength(env, outData);
    if (len1 > in_len)
        len1 = in_len;
    if (len > out_cap)
        len = out_cap;
    if (len1 < 0 || len < 0)
        return 1;

    unsigned char *in = malloc(len1 + 1);
    unsigned char *out = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, inData, 0, len1, (jbyte *) in);
    for (int c = 0; c < 256; c++) {
        prefix[c] = -1;
        suffix[c] = (unsigned char) c;
        length[c] = 1;
    }

    long bits = (long) len1 * 8;
    long pos = 0;
    int prev = -1, next = 256;
    jint produced = 0;
    jlong res = 0;
    while (pos + CODE_BITS <= bits) {
        int code = 0;
        for (int i = 0; i < CODE_BITS; i++, pos++)
            code = (code << 1) | ((in[pos >> 3] >> (7 - (pos & 7))) & 1);

        int known = code < next;
        if (!known && !(code == next && prev >= 0)) {
            res = 1;
            break;
        }
        int src = known ? code : prev;
        int slen = length[src] + (known ? 0 : 1);
        if (produced + slen > len) {
            res = 1;
            break;
        }
        int p = src;
        for (int i = length[src] - 1; i >= 0; i--) {
            out[produced + i] = suffix[p];
            p = prefix[p];
        }
        if (!known)
            out[produced + slen - 1] = out[produced];
        if (prev >= 0 && next < MAX_CODES) {
            prefix[next] = prev;
            suffix[next] = out[produced];
            length[next] = length[prev] + 1;
            next++;
        }
        produced += slen;
        prev = code;
    }

    if (res == 0) {
        (*env)->SetByteArrayRegion(env, outData, 0, produced, (jbyte *) out);
        (*env)->SetIntArrayRegion(env, sizeof_decompressed, 0, 1, &produced);
    }
    free(in);
    free(out);
    return res;
}
