/*
 * Drives pinch-zoom for one target view. During the pinch it plays ScaleAnimations around the
 * view's pivot, and when the pinch ends it applies the final scale by moving the view or resizing
 * it. setTargetView must be called before gestures arrive, and each callback returns early without
 * a target. onScaleBegin resets lastScale and records the pivot that onScale and onScaleEnd then
 * use.
 */
package cynenor.com.cynenor.helper;

import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;

public class ZoomGestureListener implements ScaleGestureDetector.OnScaleGestureListener{
	/**
	 * Scale from the previous onScale call, used as the starting scale of the next animation.
	 */
	private float lastScale;
	private View targetView;
	/**
	 * Layout size recorded on the first onScaleEnd, where 0 means not recorded yet.
	 */
	private int originalHeight = 0;
	private int originalWidth = 0;
	private float pivotX;
	private float pivotY;
	
	public void setTargetView (View target) {
		this.targetView = target;
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		if (hasNoTarget())
	    {
	        return false;
	    }
        
		float scale = detector.getScaleFactor();
		
	    ScaleAnimation scaleAnim = new ScaleAnimation(lastScale, 
	    		scale, lastScale, scale, 
	    		pivotX, pivotY);
	    // Keeps the scaled look after the animation ends, until clearAnimation is called.
	    scaleAnim.setFillAfter(true);
	    targetView.startAnimation(scaleAnim);
		
        lastScale = scale;
	    
        Log.d("ScaleGestureHelper", "onScale "+detector.getFocusY());

        // Returning false leaves the event unhandled, so the detector keeps measuring from the
        // gesture's start and getScaleFactor stays cumulative.
        return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		if (hasNoTarget())
	    {
	        return false;
	    }
		lastScale = 1.0f;
		pivotX = targetView.getPivotX();
		pivotY = targetView.getPivotY();
        Log.d("ScaleGestureHelper", "onScaleBegin "+pivotX+" "+pivotY);

        // Returning true is what makes the detector go on delivering onScale for this gesture.
        return true;
	}

	@Override
	public void onScaleEnd (ScaleGestureDetector detector) {
		if (hasNoTarget())
	    {
	        return;
	    }
		 
		float scale = detector.getScaleFactor();
		//以下是放大时的位置
		int w = (int) (targetView.getWidth()*scale);
		int h = (int) (targetView.getHeight()*scale);
		int l =  (int) (targetView.getLeft() - (w - targetView.getWidth())*(pivotX/targetView.getWidth()));
		int t = targetView.getTop();
		int r = (l + w);
		int b = (t + h);
		
		// Growing past 5000 px only drops the animation and leaves the size as it is.
		if (targetView.getWidth()*scale > 5000 && scale>1) {
        	targetView.clearAnimation();
        } else {
        	ViewGroup.LayoutParams param = targetView.getLayoutParams();
        	
    		if (originalHeight == 0)
    			originalHeight = param.height;
    		if (originalWidth == 0)
    			originalWidth = param.width;
    		

    		// For positive sizes this holds only when scale > 1: growing moves the view with
    		// layout, while shrinking or no change rewrites the LayoutParams.
    		if (targetView.getWidth()<targetView.getWidth()*scale && targetView.getHeight()<targetView.getHeight()*scale) {
	        	targetView.layout(l, t, r, b);
        	} else {
        		param.width = (int) (targetView.getWidth()*scale);
        		param.height = (int) (targetView.getHeight()*scale);
        		targetView.setLayoutParams(param);
        	}
        	targetView.setVisibility(View.VISIBLE);
            targetView.clearAnimation();
        }
	}

	 public boolean hasNoTarget()
	 {
	     return this.targetView == null;
	 }
}
