/*
 * black-library: the native side of MainBaseActivity's saves. It reads a JPEG (a file, or with src ""
 * the bytes last given to invokeSetData), crops the centre square when asked, runs the pixel pipeline
 * of the preview filters (MyGPUImageFilter, MyGPULookupFilter, MyGPUBlendFilter) and writes a JPEG
 * that carries the source's APP1 (EXIF) block over.
 */
#include <jni.h>
#include <math.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <jpeglib.h>

#define ERR_SRC 1    /* source unreadable or not a JPEG */
#define ERR_DST 2    /* destination not writable */
#define ERR_NODATA 3 /* src "" but no bytes were given to invokeSetData */

static unsigned char *data; /* copy of the bytes of the last invokeSetData */
static unsigned long dataSize;

/* libjpeg's error exit ends the process: jump back with this side's failure code instead */
struct err { struct jpeg_error_mgr mgr; jmp_buf *jump; int code; volatile int *result; };

static void onError(j_common_ptr info)
{
    struct err *e = (struct err *) info->err;
    *e->result = e->code;
    longjmp(*e->jump, 1);
}

/* settings of one run, mapped from the 0..100 ints as the preview maps its sliders */
struct look {
    float b, k, e, t, v, g;   /* brightness, contrast, exposure factor, lookup mix, vignette, grain */
    const jint *lut, *grain;  /* ARGB pixels, NULL when not given */
    int lw, lh, gw, gh, w, h; /* their sizes and the output size */
};

/* ARGB pixels of a Bitmap through its Java methods (the host has no libjnigraphics); NULL for null */
static jint *pixels(JNIEnv *env, jobject bmp, int *w, int *h)
{
    jclass cls;
    jintArray arr;
    jint *p;

    if (bmp == NULL)
        return NULL;
    cls = (*env)->GetObjectClass(env, bmp);
    *w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    arr = (*env)->NewIntArray(env, *w * *h);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
                           arr, 0, *w, 0, 0, *w, *h);
    p = malloc(sizeof(jint) * *w * *h);
    (*env)->GetIntArrayRegion(env, arr, 0, *w * *h, p);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cls);
    return p;
}

/* channel i (0 red, 1 green, 2 blue) of an ARGB pixel, 0..1 */
static float channel(jint p, int i)
{
    return ((p >> (16 - 8 * i)) & 0xff) / 255.0f;
}

static float smoothstep(float a, float b, float x)
{
    float t = (x - a) / (b - a);
    t = t < 0 ? 0 : t > 1 ? 1 : t;
    return t * t * (3 - 2 * t);
}

/* nearest pixel of tile q of the 512x512 lookup table (8x8 tiles of 64x64) for red r and green g */
static jint lookup(const struct look *s, int q, float r, float g)
{
    int row = q / 8, col = q - row * 8;
    int x = (int) ((col * 0.125f + 0.5f / 512 + (0.125f - 1.0f / 512) * r) * s->lw);
    int y = (int) ((row * 0.125f + 0.5f / 512 + (0.125f - 1.0f / 512) * g) * s->lh);
    return s->lut[(y < s->lh ? y : s->lh - 1) * s->lw + (x < s->lw ? x : s->lw - 1)];
}

/* the pipeline on output row y (RGB samples), in the preview shader's order; no fade (preview only) */
static void filter(const struct look *s, JSAMPLE *p, int y)
{
    float vy = (y + 0.5f) / s->h - 0.5f;
    int x, i;

    for (x = 0; x < s->w; x++, p += 3) {
        float c[3], ux = (x + 0.5f) / s->w - 0.5f;
        float dark = 1 - s->v * smoothstep(0.4f, 1.0f, sqrtf(ux * ux + vy * vy) / 0.7071f);

        for (i = 0; i < 3; i++)
            c[i] = p[i] / 255.0f;
        if (s->lut) { /* 1. lookup, the two tiles around blue mixed, then mixed in at t */
            float blue = c[2] * 63, f = blue - floorf(blue);
            int q2 = (int) ceilf(blue);
            jint a = lookup(s, (int) floorf(blue), c[0], c[1]), b = lookup(s, q2 > 63 ? 63 : q2, c[0], c[1]);
            for (i = 0; i < 3; i++)
                c[i] += (channel(a, i) * (1 - f) + channel(b, i) * f - c[i]) * s->t;
        }
        for (i = 0; i < 3; i++) {
            /* 2. exposure, 3. contrast, 4. brightness, 6. vignette, 7. clamp */
            float v = ((c[i] * s->e - 0.5f) * s->k + 0.5f + s->b) * dark;
            v = v < 0 ? 0 : v > 1 ? 1 : v;
            if (s->grain) { /* 8. grain texture stretched over the image, overlay blend mixed in at g */
                float n = channel(s->grain[(y * s->gh / s->h) * s->gw + x * s->gw / s->w], i);
                float o = v < 0.5f ? 2 * v * n : 1 - 2 * (1 - v) * (1 - n);
                v += (o - v) * s->g;
            }
            p[i] = (JSAMPLE) (v * 255 + 0.5f);
        }
    }
}

static int effect(JNIEnv *env, jstring src, int ratio, int brightness, int contrast, int exposure,
                  int cluttransp, int vignette, jstring dst, int quality, jobject lut, int grain, jobject grainBmp)
{
    struct jpeg_decompress_struct in;
    struct jpeg_compress_struct out;
    struct err inErr, outErr;
    struct look s;
    jmp_buf jump;
    jpeg_saved_marker_ptr m;
    if (src == NULL) /* the editor's save with no picture loaded */
        return ERR_SRC;
    const char *srcPath = (*env)->GetStringUTFChars(env, src, NULL);
    const char *dstPath = (*env)->GetStringUTFChars(env, dst, NULL);
    FILE *volatile fin = NULL, *volatile fout = NULL;
    JSAMPLE *volatile line = NULL;
    volatile int code = 0;
    int x0, y0, y;

    s.b = (brightness - 50) / 100.0f;
    s.k = 1 + (contrast - 50) / 50.0f;
    s.e = powf(2, (exposure - 50) / 50.0f);
    s.t = cluttransp / 100.0f;
    s.v = vignette / 100.0f;
    s.g = grain / 100.0f;
    s.lut = pixels(env, lut, &s.lw, &s.lh);
    s.grain = pixels(env, grainBmp, &s.gw, &s.gh);

    in.err = jpeg_std_error(&inErr.mgr);
    out.err = jpeg_std_error(&outErr.mgr);
    inErr.mgr.error_exit = outErr.mgr.error_exit = onError;
    inErr.jump = outErr.jump = &jump;
    inErr.result = outErr.result = &code;
    inErr.code = ERR_SRC;
    outErr.code = ERR_DST;
    jpeg_create_decompress(&in);
    jpeg_create_compress(&out);
    if (setjmp(jump))
        goto done;

    /* read the header, keeping the APP1 markers */
    if (*srcPath == 0) {
        if (data == NULL) { code = ERR_NODATA; goto done; }
        jpeg_mem_src(&in, data, dataSize);
    } else if ((fin = fopen(srcPath, "rb")) != NULL)
        jpeg_stdio_src(&in, fin);
    else { code = ERR_SRC; goto done; }
    jpeg_save_markers(&in, JPEG_APP0 + 1, 0xFFFF);
    jpeg_read_header(&in, TRUE);
    in.out_color_space = JCS_RGB;
    jpeg_start_decompress(&in);

    /* output size: ratio 1 = the centre square of the shorter side */
    s.w = in.output_width;
    s.h = in.output_height;
    if (ratio == 1)
        s.w = s.h = s.w < s.h ? s.w : s.h;
    x0 = (in.output_width - s.w) / 2;
    y0 = (in.output_height - s.h) / 2;

    /* start the output and copy the EXIF block over */
    if ((fout = fopen(dstPath, "wb")) == NULL) { code = ERR_DST; goto done; }
    jpeg_stdio_dest(&out, fout);
    out.image_width = s.w;
    out.image_height = s.h;
    out.input_components = 3;
    out.in_color_space = JCS_RGB;
    jpeg_set_defaults(&out);
    jpeg_set_quality(&out, quality, TRUE);
    jpeg_start_compress(&out, TRUE);
    for (m = in.marker_list; m != NULL; m = m->next)
        jpeg_write_marker(&out, m->marker, m->data, m->data_length);

    /* row by row: decode, skip the rows above the crop, filter and encode the rest */
    line = malloc(in.output_width * 3);
    for (y = 0; y < y0 + s.h; y++) {
        JSAMPROW row = line;
        jpeg_read_scanlines(&in, &row, 1);
        if (y >= y0) {
            row += x0 * 3;
            filter(&s, row, y - y0);
            jpeg_write_scanlines(&out, &row, 1);
        }
    }
    jpeg_finish_compress(&out);

done:
    jpeg_destroy_decompress(&in);
    jpeg_destroy_compress(&out);
    if (fin) fclose(fin);
    if (fout) fclose(fout);
    free(line);
    free((void *) s.lut);
    free((void *) s.grain);
    (*env)->ReleaseStringUTFChars(env, src, srcPath);
    (*env)->ReleaseStringUTFChars(env, dst, dstPath);
    return code;
}

/* the camera's save; clutindex names the effect whose lookup table lut already is */
JNIEXPORT jint JNICALL Java_com_pellevan_xnblackcam_MainBaseActivity_invokeEffect(JNIEnv *env, jclass cls,
        jstring src, jint ratio, jint brightness, jint contrast, jint exposure, jint clutindex, jint cluttransp,
        jint vignette, jstring dst, jint quality, jobject lut)
{
    return effect(env, src, ratio, brightness, contrast, exposure, cluttransp, vignette, dst, quality, lut, 0, NULL);
}

/* the editor's save (PhotoBaseActivity): vignette slider at position 7, grain slider and texture at 11 and 12;
 * the lookup applies in full */
JNIEXPORT jint JNICALL Java_com_pellevan_xnblackcam_MainBaseActivity_invokeEffect2(JNIEnv *env, jclass cls,
        jstring src, jint ratio, jint brightness, jint contrast, jint exposure, jint clutindex, jint vignette,
        jstring dst, jint quality, jobject lut, jint grain, jobject grainBmp)
{
    return effect(env, src, ratio, brightness, contrast, exposure, 100, vignette, dst, quality, lut, grain, grainBmp);
}

/* keeps a copy of the JPEG bytes for the next call with src "" */
JNIEXPORT jint JNICALL Java_com_pellevan_xnblackcam_MainBaseActivity_invokeSetData(JNIEnv *env, jclass cls,
        jbyteArray jpeg)
{
    dataSize = (*env)->GetArrayLength(env, jpeg);
    free(data);
    data = malloc(dataSize);
    (*env)->GetByteArrayRegion(env, jpeg, 0, dataSize, (jbyte *) data);
    return 0;
}
