/*
 * Extends WebView so that its measured width is a value set from outside, and so that its drawing
 * can be clipped to a left-hand strip. SetLockedWidth sets the width that onMeasure reports.
 * SetMask turns clipping on at a given width and SetDisableMask turns it off. Both draw hooks clip
 * to that width over the full view height.
 */
package com.ralnorel.pokerlt;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CustomWebView extends WebView
{
public CustomWebView(Context context)
	{
		super(context);	
	}

	 
     int customWidth = 0;	
     
     int lockedWidth = 0;	
     
     boolean bNeedClip = false;
     
     public void SetMask( int width)
     {
    	 customWidth = width;
    	
    	 bNeedClip = true;
     }
     
     public void SetDisableMask()
     {
    	 bNeedClip = false;
     }
     
     public void SetLockedWidth( int width)
     {
    	 lockedWidth = width;   	 
    
     }
 
    

     @Override
     protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
     {
    
    	 int height = MeasureSpec.getSize(heightMeasureSpec);
    	 // The width spec is ignored, so the measured width is 0 until SetLockedWidth is called;
    	 // the height follows the parent's spec size.
    	 int width = lockedWidth;

    	 // super.onMeasure must run, and setMeasuredDimension then replaces its result.
    	 super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	 setMeasuredDimension(width, height);
    	
     }
     
     @Override
     public boolean onTouchEvent(MotionEvent event) 
     {
    	    	
       if(event.getAction() == MotionEvent.ACTION_DOWN)
       {
      	 // On touch down, reports a scroll change with unchanged offsets.
      	 this.onScrollChanged(this.getScrollX(), this.getScrollY(), this.getScrollX(), this.getScrollY());
       }
    	    
       return super.onTouchEvent(event);
     }

    
     @Override
     protected void dispatchDraw(Canvas canvas) 
     {
   	  if (bNeedClip) 
   	  {
   		  // Only columns 0 to customWidth are drawn; e.g. a mask of 300 on a 1080-wide view shows
   		  // just the left 300 pixels.
   		  canvas.clipRect( 0, 0, customWidth, this.getHeight());
   	  }
   	 super.dispatchDraw(canvas);   	
     }
     
     
     @Override
     protected void onDraw(Canvas canvas) 
     {
   	  if (bNeedClip) 
   	  {
   		  canvas.clipRect( 0, 0, customWidth, this.getHeight());
   	  }
   	 super.onDraw(canvas);   	
     }
}
