/*
 * Stand-in for linphone's AndroidVideoWindowImpl (org.linphone.mediastream.video), a vendor library
 * that can't be had here. It renders nothing: it tells its listener when the holders of the
 * rendering and preview SurfaceViews are created and destroyed, as the window object that native
 * video code is given.
 */
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AndroidVideoWindowImpl {

    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);
        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);
        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);
        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    public AndroidVideoWindowImpl(final SurfaceView renderingSurface, final SurfaceView previewSurface,
            final VideoWindowListener listener) {
        final AndroidVideoWindowImpl vw = this;
        renderingSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                listener.onVideoRenderingSurfaceReady(vw, renderingSurface);
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                listener.onVideoRenderingSurfaceDestroyed(vw);
            }
        });
        if (previewSurface != null) {
            previewSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
                public void surfaceCreated(SurfaceHolder holder) {
                    listener.onVideoPreviewSurfaceReady(vw, previewSurface);
                }

                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                public void surfaceDestroyed(SurfaceHolder holder) {
                    listener.onVideoPreviewSurfaceDestroyed(vw);
                }
            });
        }
    }
}
