/*
 * Lets any number of listeners hear when a video window's rendering or preview surface becomes
 * ready or is destroyed. Every instance hands the same static VideoWindowListener to the
 * superclass. That adapter forwards each of the four events, in list order, to a static list
 * shared by all instances. Listeners therefore receive events from every window, and the window
 * that raised an event is passed along as the first argument.
 */
package us.talnevel.mediastream.video;

import android.view.SurfaceView;

import java.util.ArrayList;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;

/**
 * Extends AndroidVideoWindowImpl to add listener management
 *
 */
public final class ListenableVideoWindow extends AndroidVideoWindowImpl {

    /**
     * Each method receives the window that raised the event, and the two ready methods also
     * receive the SurfaceView involved.
     */
    public interface SurfaceListener {
        void onRenderingSurfaceReady(ListenableVideoWindow vw, SurfaceView surface);
        void onRenderingSurfaceDestroyed(ListenableVideoWindow vw);
        void onPreviewSurfaceReady(ListenableVideoWindow vw, SurfaceView surface);
        void onPreviewSurfaceDestroyed(ListenableVideoWindow vw);
    }
    
    /**
     * Because the list is static, one list serves all windows, and a listener added through any
     * window stays registered until removeListener drops it.
     */
    private static ArrayList<SurfaceListener> listeners = new ArrayList<SurfaceListener>();
    
    /**
     * The isEmpty checks only skip the loops. Each method casts the reporting window to
     * ListenableVideoWindow, so the window it is given must be of that type.
     */
    private static AndroidVideoWindowImpl.VideoWindowListener surfaceListener = new AndroidVideoWindowImpl.VideoWindowListener() {
        public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
            if (!listeners.isEmpty()) {
                for (int i = 0; i < listeners.size(); i++) {                
                    listeners.get(i).onRenderingSurfaceReady((ListenableVideoWindow)vw, surface);
                }
            }
        }

        public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
            if (!listeners.isEmpty()) {
                for (int i = 0; i < listeners.size(); i++) {                
                    listeners.get(i).onRenderingSurfaceDestroyed((ListenableVideoWindow)vw);
                }
            }
        }

        public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
            if (!listeners.isEmpty()) {
                for (int i = 0; i < listeners.size(); i++) {                
                    listeners.get(i).onPreviewSurfaceReady((ListenableVideoWindow)vw, surface);
                }
            }
        }

        public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
            if (!listeners.isEmpty()) {
                for (int i = 0; i < listeners.size(); i++) {                
                    listeners.get(i).onPreviewSurfaceDestroyed((ListenableVideoWindow)vw);
                }
            }
        }
    };
    
    /**
     * The shared adapter goes to the superclass first, and then the given listener joins the
     * shared list.
     */
    public ListenableVideoWindow(SurfaceView renderingSurface, SurfaceView previewSurface, SurfaceListener listener) {
        super(renderingSurface, previewSurface, surfaceListener);
        listeners.add(listener);
    }
    
    /**
     * Null is ignored, and a listener added twice receives each event twice.
     */
    public void addListener(SurfaceListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }
    
    /**
     * Only the first occurrence is removed, so a listener added twice needs two calls.
     */
    public void removeListener(SurfaceListener listener) {
        if (!listeners.isEmpty()) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

}
