package com.pellevan.xnblackcam;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;

/**
 * Grain: the second texture (setBitmap, grey noise around 0.5) stretched over the image and
 * overlay-blended, mixed in at the opacity (as black-library.c does for the editor's save).
 */
public class MyGPUBlendFilter extends GPUImageTwoInputFilter {
    /**
     * Overlay with noise at 0.5 leaves a channel unchanged (2c*0.5 = c and 1-2(1-c)*0.5 = c), so
     * only the deviation of the noise from mid grey shows as grain.
     */
    public static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "varying highp vec2 textureCoordinate2;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform float opacity;\n"
            + "\n"
            + "void main()\n"
            + "{\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 c = base.rgb;\n"
            + "    vec3 n = texture2D(inputImageTexture2, textureCoordinate2).rgb;\n"
            // overlay: c < 0.5 ? 2cn : 1 - 2(1-c)(1-n), per channel
            + "    vec3 o = mix(2.0 * c * n, 1.0 - 2.0 * (1.0 - c) * (1.0 - n), step(0.5, c));\n"
            + "    gl_FragColor = vec4(mix(c, o, opacity), base.a);\n"
            + "}\n";

    private float mOpacity = 1.0f;
    private int mOpacityLocation;

    public MyGPUBlendFilter() {
        super(FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Looked up once, after super.onInit has linked the program.
        mOpacityLocation = GLES20.glGetUniformLocation(getProgram(), "opacity");
    }

    /**
     * @param opacity 0 (no grain) to 1
     */
    public void setOpacity(float opacity) {
        mOpacity = opacity;
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // Sent before every draw, so a new opacity shows at the next frame without the caller
        // touching GL.
        GLES20.glUniform1f(mOpacityLocation, mOpacity);
    }
}
