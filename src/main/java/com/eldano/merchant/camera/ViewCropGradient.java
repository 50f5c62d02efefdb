/*
 * Dims all of this view except a clear window matching another view's bounds. setRelativeView
 * picks that view, and each draw pass lays eight translucent rectangles around its edges.
 */
package com.eldano.merchant.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * While relativeView is null, this draws exactly as a plain View.
 */
public class ViewCropGradient extends View {
	// members
	private View relativeView = null;
	
	
	public ViewCropGradient(Context context) {
		// call parent first
		super(context);
	}

	public ViewCropGradient(Context context, AttributeSet attrs) {
		// call parent first
		super(context, attrs);
	}
	
	public ViewCropGradient(Context context, AttributeSet attrs, int defStyle) {
		// let parent do its thing first
		super(context, attrs, defStyle);
	}
	
	/**
	 * Splits the area outside the window into a 3x3 grid and fills every cell but the middle; e.g.
	 * view 0,0,100,100 with window 20,30,80,70 gives a top band y 0–30, side strips x 0–20 and
	 * 80–100, and a bottom band y 70–100.
	 */
	@Override
	public void draw(Canvas canvas) {
		// call parent first
		super.draw(canvas);
		
		// validate relative
		if(relativeView != null) {
			// store rects
			Rect viewRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
			// Both rects come from getLeft/getTop/getRight/getBottom, positions within each view's
			// parent, and are used directly as canvas coordinates.
			Rect relativeViewRect = new Rect(relativeView.getLeft(), relativeView.getTop(), relativeView.getRight(), relativeView.getBottom());
			
			// create a paint
			Paint p = new Paint();
			// ARGB white with alpha 0x50, about 31% opaque.
			p.setColor(0x50ffffff);
			
			// top left
			canvas.drawRect(viewRect.left, viewRect.top, relativeViewRect.left, relativeViewRect.top, p);
			
			// top center
			canvas.drawRect(relativeViewRect.left, viewRect.top, relativeViewRect.right, relativeViewRect.top, p);
			
			// top right
			canvas.drawRect(relativeViewRect.right, viewRect.top, viewRect.right, relativeViewRect.top, p);
			
			// center left
			canvas.drawRect(viewRect.left, relativeViewRect.top, relativeViewRect.left, relativeViewRect.bottom, p);
			
			// center right
			canvas.drawRect(relativeViewRect.right, relativeViewRect.top, viewRect.right, relativeViewRect.bottom, p);
			
			// bottom left
			canvas.drawRect(viewRect.left, relativeViewRect.bottom, relativeViewRect.left, viewRect.bottom, p);
			
			// bottom center
			canvas.drawRect(relativeViewRect.left, relativeViewRect.bottom, relativeViewRect.right, viewRect.bottom, p);
			
			// bottom right
			canvas.drawRect(relativeViewRect.right, relativeViewRect.bottom, viewRect.right, viewRect.bottom, p);
		}
	}
	
	/**
	 * Only stores the reference; the window shows on the next draw pass.
	 */
	public void setRelativeView(View relativeView) {
		this.relativeView = relativeView;
	}
}
