package com.pellevan.xnblackcam;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * MyGPUImageFilter with a 512x512 lookup table applied first, mixed in at the intensity. Without
 * a table the image passes as with MyGPUImageFilter.
 */
public class MyGPULookupFilter extends MyGPUImageFilter {
    private Bitmap mBitmap;
    private float mIntensity = 1.0f;
    /**
     * NO_TEXTURE until the GL thread has loaded the table. While it is NO_TEXTURE, the intensity
     * sent to the shader is 0, so the lookup has no effect.
     */
    private int mLookupTexture = OpenGlUtils.NO_TEXTURE;
    private int mLookupTextureLocation;
    private int mIntensityLocation;

    public MyGPULookupFilter() {
        super("#define LOOKUP\n");
    }

    @Override
    public void onInit() {
        super.onInit();
        mLookupTextureLocation = GLES20.glGetUniformLocation(getProgram(), "lookupTexture");
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // after a re-init the texture has to be loaded again
        setBitmap(mBitmap);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The id is reset so onInitialized loads a new texture; setBitmap only loads while the id
        // is NO_TEXTURE.
        GLES20.glDeleteTextures(1, new int[] {mLookupTexture}, 0);
        mLookupTexture = OpenGlUtils.NO_TEXTURE;
    }

    /**
     * The lookup table; may be null (no lookup). The texture is made on the GL thread.
     */
    public void setBitmap(final Bitmap bitmap) {
        mBitmap = bitmap;
        if (bitmap == null)
            return;
        runOnDraw(() -> {
            // Loads only once, so a second bitmap is ignored while a texture exists. A bitmap
            // recycled before the GL thread gets to it is skipped.
            if (mLookupTexture == OpenGlUtils.NO_TEXTURE && !bitmap.isRecycled()) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                mLookupTexture = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
            }
        });
    }

    /**
     * @param intensity 0 (source) to 1 (full lookup)
     */
    public void setIntensity(float intensity) {
        mIntensity = intensity;
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLookupTexture);
        // Unit 3 must match the glActiveTexture unit used when the texture is loaded.
        GLES20.glUniform1i(mLookupTextureLocation, 3);
        GLES20.glUniform1f(mIntensityLocation, mLookupTexture == OpenGlUtils.NO_TEXTURE ? 0.0f : mIntensity);
    }
}
