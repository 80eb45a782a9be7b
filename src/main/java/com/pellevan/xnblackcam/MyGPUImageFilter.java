package com.pellevan.xnblackcam;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * The black-and-white pipeline in GLSL ES 2.0, the same as black-library.c runs for saves:
 * exposure, contrast, brightness, fade, vignette, clamp; with LOOKUP defined (MyGPULookupFilter) a
 * lookup table comes first. The square framing paints black outside the centre square of the
 * output.
 * Setters only store values; they reach the shader before each draw.
 */
public class MyGPUImageFilter extends GPUImageFilter {
    /**
     * The image is always sampled at textureCoordinate. In square mode uv only decides the black
     * frame and the vignette centre.
     */
    public static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "#ifdef LOOKUP\n"
            + "uniform sampler2D lookupTexture;\n"
            + "uniform float intensity;\n"
            + "#endif\n"
            + "uniform float brightness;\n"
            + "uniform float contrast;\n"
            + "uniform float exposure;\n"
            + "uniform float lift;\n"
            + "uniform float vignette;\n"
            + "uniform float square;\n"
            + "uniform highp vec2 outputSize;\n"
            + "\n"
            + "void main()\n"
            + "{\n"
            + "    highp vec2 uv = textureCoordinate;\n"
            + "    if (square > 0.5) {\n"
            // position in the centre square of the output, 0..1 inside it
            + "        uv = (gl_FragCoord.xy - 0.5 * outputSize) / min(outputSize.x, outputSize.y) + 0.5;\n"
            + "        if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) {\n"
            + "            gl_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n"
            + "            return;\n"
            + "        }\n"
            + "    }\n"
            + "    vec4 source = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 c = source.rgb;\n"
            + "#ifdef LOOKUP\n"
            // 512x512 table of 8x8 tiles of 64x64: blue picks the tile, red and green the cell
            + "    highp float blue = c.b * 63.0;\n"
            + "    highp float quad1 = floor(blue);\n"
            + "    highp float quad2 = min(ceil(blue), 63.0);\n"
            + "    highp vec2 tile1 = vec2(quad1 - floor(quad1 / 8.0) * 8.0, floor(quad1 / 8.0));\n"
            + "    highp vec2 tile2 = vec2(quad2 - floor(quad2 / 8.0) * 8.0, floor(quad2 / 8.0));\n"
            + "    highp vec2 cell = 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * c.rg;\n"
            + "    vec3 lut1 = texture2D(lookupTexture, tile1 * 0.125 + cell).rgb;\n"
            + "    vec3 lut2 = texture2D(lookupTexture, tile2 * 0.125 + cell).rgb;\n"
            + "    c = mix(c, mix(lut1, lut2, fract(blue)), intensity);\n"
            + "#endif\n"
            + "    c = c * pow(2.0, exposure);\n"
            + "    c = (c - 0.5) * contrast + 0.5;\n"
            + "    c = c + brightness;\n"
            + "    c = c * (1.0 - lift) + lift;\n"
            + "    float d = distance(uv, vec2(0.5, 0.5)) / 0.7071;\n"
            + "    c = c * (1.0 - vignette * smoothstep(0.4, 1.0, d));\n"
            + "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), source.a);\n"
            + "}\n";

    private float mBrightness = 0.0f;
    private float mContrast = 1.0f;
    private float mExposure = 0.0f;
    private float mLift = 0.0f;
    private float mVignette = 0.0f;
    private boolean mSquare = false;
    /**
     * Not zero before onOutputSizeChanged, since the shader divides by the smaller side.
     */
    private float mOutputWidth = 1.0f;
    private float mOutputHeight = 1.0f;

    private int mBrightnessLocation;
    private int mContrastLocation;
    private int mExposureLocation;
    private int mLiftLocation;
    private int mVignetteLocation;
    private int mSquareLocation;
    private int mOutputSizeLocation;

    public MyGPUImageFilter() {
        this("");
    }

    /**
     * @param defines preprocessor lines put before the shader, e.g. "#define LOOKUP\n"
     */
    protected MyGPUImageFilter(String defines) {
        // The defines come before the shader text, so #ifdef LOOKUP sees them.
        super(NO_FILTER_VERTEX_SHADER, defines + FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // A uniform missing from this variant gets location -1, and glUniform calls with -1 are
        // ignored.
        mBrightnessLocation = GLES20.glGetUniformLocation(getProgram(), "brightness");
        mContrastLocation = GLES20.glGetUniformLocation(getProgram(), "contrast");
        mExposureLocation = GLES20.glGetUniformLocation(getProgram(), "exposure");
        mLiftLocation = GLES20.glGetUniformLocation(getProgram(), "lift");
        mVignetteLocation = GLES20.glGetUniformLocation(getProgram(), "vignette");
        mSquareLocation = GLES20.glGetUniformLocation(getProgram(), "square");
        mOutputSizeLocation = GLES20.glGetUniformLocation(getProgram(), "outputSize");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Pixels, the same units as gl_FragCoord in the shader.
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /**
     * Runs on the GL thread with the program in use, just before each draw.
     */
    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform1f(mBrightnessLocation, mBrightness);
        GLES20.glUniform1f(mContrastLocation, mContrast);
        GLES20.glUniform1f(mExposureLocation, mExposure);
        GLES20.glUniform1f(mLiftLocation, mLift);
        GLES20.glUniform1f(mVignetteLocation, mVignette);
        // Passed as a float; the shader tests square > 0.5.
        GLES20.glUniform1f(mSquareLocation, mSquare ? 1.0f : 0.0f);
        GLES20.glUniform2f(mOutputSizeLocation, mOutputWidth, mOutputHeight);
    }

    /**
     * @param brightness added to each channel, 0 neutral (-0.5..0.5)
     * @param contrast factor around mid grey, 1 neutral
     * @param exposure stops, 0 neutral (-1..1)
     */
    public void setAdjust(float brightness, float contrast, float exposure) {
        mBrightness = brightness;
        mContrast = contrast;
        mExposure = exposure;
    }

    /**
     * The vignette strength is the product of both, 0 (none) to 1 (black corners).
     */
    public void setVignette(float enabled, float strength) {
        // enabled works as a switch: 0 turns the vignette off whatever the strength.
        mVignette = enabled * strength;
    }

    public void setSquare(boolean square) {
        mSquare = square;
    }

    /**
     * @param fading 0 (off) or 4: the blacks are lifted to fading * 0.05 grey
     */
    public void setFade(int fading) {
        // Example: 4 gives 0.2, so black shows as 20% grey.
        mLift = fading * 0.05f;
    }
}
