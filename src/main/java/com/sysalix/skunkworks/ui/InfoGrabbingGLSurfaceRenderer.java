/*
 * Reads the renderer, vendor, version and extension strings from the GL context when the surface
 * is created, joins them into a one-line JSON object and hands it to the delegate; resize and
 * frame callbacks do nothing.
 */
package com.sysalix.skunkworks.ui;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class InfoGrabbingGLSurfaceRenderer implements GLSurfaceView.Renderer {

    public static interface Delegate {
        public void onObtainedGLInformation(String glinfo);
    }

    private Delegate mDelegate;

    /**
     * Needs to be called before the surface is created, because onSurfaceCreated calls the
     * delegate without checking it.
     */
    public void setDelegate(final Delegate d) {
        mDelegate = d;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Collect the actual info
        final StringBuilder b = new StringBuilder(50);
        b.append("{\"Renderer\":\"").append(gl.glGetString(GL10.GL_RENDERER)); //$NON-NLS-1$
        b.append("\",\"Vendor\":\"").append(gl.glGetString(GL10.GL_VENDOR)); //$NON-NLS-1$
        b.append("\",\"Version\":\"").append(gl.glGetString(GL10.GL_VERSION)); //$NON-NLS-1$
        b.append("\",\"Extensions\":\"").append(gl.glGetString(GL10.GL_EXTENSIONS)); //$NON-NLS-1$
        b.append("\"}"); //$NON-NLS-1$
        // Each value is appended as returned, giving e.g.
        // {"Renderer":"R","Vendor":"V","Version":"X","Extensions":"E"}.
        final String jsonString = b.toString();

        // Notify delegate
        mDelegate.onObtainedGLInformation(jsonString);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Ignore
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Ignore
    }

}
