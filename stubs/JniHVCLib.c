/*
 * JniHVCLib.c - a small stand-in for the native cartoon-effect library
 * "libJniHVCLib", which can't be had. Written for this project so that the
 * JniHVCLib class has a library to load.
 *
 * transformVideoData turns an NV21 preview frame into RGB, rotated a quarter
 * turn clockwise (and mirrored for the front camera, rotate == 104).
 * HVCTransformEffect works on ARGB pixels (mirrored when rotate == 104).
 * Both then apply a simple cartoon effect: contrast, posterised colours
 * (plain, sepia or grey, depending on the effect value) and dark outlines
 * where the luminance changes sharply.
 */
#include <jni.h>
#include <stdlib.h>

#define MIRROR 104

static int clamp255(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

static int luma(int r, int g, int b) { return (77 * r + 150 * g + 29 * b) >> 8; }

static int lum(jint p) { return luma((p >> 16) & 255, (p >> 8) & 255, p & 255); }

/* Scale around mid-grey; factor is in 1/256 units. */
static int contrast(int v, int factor) { return clamp255(128 + (v - 128) * factor / 256); }

static int posterise(int v, int levels) { return (v * levels / 256) * 255 / (levels - 1); }

/* Cartoon effect from src to dst, both w x h ARGB; src is read mirrored if asked. */
static void cartoon(const jint *src, jint *dst, int w, int h, int mirror,
                    int effect, int contrast_value)
{
    static const int factors[5] = { 160, 256, 336, 416, 512 };
    int k = effect % 15;
    if (k < 0)
        k += 15;
    int levels = 3 + k % 5;       /* 3..7 levels per channel */
    int mode = k / 5;             /* 0 colour, 1 sepia, 2 grey */
    int threshold = 30 + 5 * k;   /* edge threshold */
    if (contrast_value < 1)
        contrast_value = 1;
    if (contrast_value > 5)
        contrast_value = 5;
    int f = factors[contrast_value - 1];

    for (int y = 0; y < h; y++) {
        const jint *row = src + (size_t)y * w;
        const jint *below = y + 1 < h ? row + w : row;
        for (int x = 0; x < w; x++) {
            int sx = mirror ? w - 1 - x : x;
            int nx = x + 1 < w ? (mirror ? sx - 1 : sx + 1) : sx;
            jint p = row[sx];
            int l = lum(p);
            jint *out = dst + (size_t)y * w + x;
            if (abs(l - lum(row[nx])) + abs(l - lum(below[sx])) > threshold) {
                *out = (jint)0xFF000000u;
                continue;
            }
            int r = contrast((p >> 16) & 255, f);
            int g = contrast((p >> 8) & 255, f);
            int b = contrast(p & 255, f);
            if (mode == 0) {
                r = posterise(r, levels);
                g = posterise(g, levels);
                b = posterise(b, levels);
            } else {
                r = g = b = posterise(luma(r, g, b), levels);
                if (mode == 1) {
                    g = r * 85 / 100;
                    b = r * 62 / 100;
                }
            }
            *out = (jint)(0xFF000000u | (unsigned)r << 16 | (unsigned)g << 8 | (unsigned)b);
        }
    }
}

JNIEXPORT void JNICALL Java_com_melnozo_tooncam_jni_JniHVCLib_transformVideoData(
    JNIEnv *env, jobject self, jbyteArray src, jintArray dest, jint width, jint height,
    jint rotate, jint effect, jint brightness, jint contrast_value)
{
    (void)self;
    (void)brightness;
    if (src == NULL || dest == NULL || width <= 0 || height <= 0)
        return;
    size_t n = (size_t)width * height;
    int cstride = 2 * ((width + 1) / 2);   /* bytes per row of the V,U plane */
    size_t need = n + (size_t)cstride * ((height + 1) / 2);
    if ((size_t)(*env)->GetArrayLength(env, src) < need
        || (size_t)(*env)->GetArrayLength(env, dest) < n)
        return;

    jint *rot = malloc(n * sizeof(jint));
    if (rot == NULL)
        return;
    jbyte *yuv = (*env)->GetByteArrayElements(env, src, NULL);
    if (yuv == NULL) {
        free(rot);
        return;
    }
    const unsigned char *yp = (const unsigned char *)yuv;
    const unsigned char *vu = yp + n;
    for (int y = 0; y < height; y++) {
        /* quarter turn clockwise: the output is height wide and width high */
        int ox = rotate == MIRROR ? y : height - 1 - y;
        for (int x = 0; x < width; x++) {
            int c = 298 * (yp[(size_t)y * width + x] - 16);
            const unsigned char *q = vu + (size_t)(y / 2) * cstride + (x / 2) * 2;
            int e = q[0] - 128, d = q[1] - 128;   /* V, U */
            int r = clamp255((c + 409 * e + 128) >> 8);
            int g = clamp255((c - 100 * d - 208 * e + 128) >> 8);
            int b = clamp255((c + 516 * d + 128) >> 8);
            rot[(size_t)x * height + ox] =
                (jint)(0xFF000000u | (unsigned)r << 16 | (unsigned)g << 8 | (unsigned)b);
        }
    }
    (*env)->ReleaseByteArrayElements(env, src, yuv, JNI_ABORT);

    jint *out = (*env)->GetIntArrayElements(env, dest, NULL);
    if (out != NULL) {
        cartoon(rot, out, height, width, 0, effect, contrast_value);
        (*env)->ReleaseIntArrayElements(env, dest, out, 0);
    }
    free(rot);
}

JNIEXPORT void JNICALL Java_com_melnozo_tooncam_jni_JniHVCLib_HVCTransformEffect(
    JNIEnv *env, jobject self, jintArray src, jintArray dest, jint width, jint height,
    jint rotate, jint effect, jint contrast_value)
{
    (void)self;
    if (src == NULL || dest == NULL || width <= 0 || height <= 0)
        return;
    size_t n = (size_t)width * height;
    if ((size_t)(*env)->GetArrayLength(env, src) < n
        || (size_t)(*env)->GetArrayLength(env, dest) < n)
        return;

    jint *in = (*env)->GetIntArrayElements(env, src, NULL);
    if (in == NULL)
        return;
    jint *out = (*env)->GetIntArrayElements(env, dest, NULL);
    if (out != NULL) {
        cartoon(in, out, width, height, rotate == MIRROR, effect, contrast_value);
        (*env)->ReleaseIntArrayElements(env, dest, out, 0);
    }
    (*env)->ReleaseIntArrayElements(env, src, in, JNI_ABORT);
}
