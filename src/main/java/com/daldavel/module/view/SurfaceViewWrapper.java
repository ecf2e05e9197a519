package com.daldavel.module.view;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

/**
 * The game engine's surface view, as the bridge (InAppV4, PromotionJNI, Mercury) sees it:
 * queueEvent runs an event for the engine on the engine's thread, the GL thread of a
 * GLSurfaceView; a surface without one gets its events on the main thread.
 */
public class SurfaceViewWrapper {
    private final SurfaceView view;

    public SurfaceViewWrapper(SurfaceView view) {
        this.view = view;
    }

    public void queueEvent(Runnable event) {
        // GLSurfaceView.queueEvent runs the event on its GL thread, where the engine draws.
        if (view instanceof GLSurfaceView) {
            ((GLSurfaceView) view).queueEvent(event);
        } else {
            // Posted, not run, so even a call from the main thread runs the event later.
            new Handler(Looper.getMainLooper()).post(event);
        }
    }
}
