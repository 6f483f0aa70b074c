/*
 * Passes a callback name and data string from WebView JavaScript to native code on the activity's
 * UI thread.
 */
package com.ralnorel.pokerlt;

import android.webkit.JavascriptInterface;

class LoadListener
{

      @JavascriptInterface
      public void processHTML(final String callback, final String data) 
      {
    	 
    	  OFCLib.activity.runOnUiThread(new Runnable() {

    	        @Override
    	        public void run() 
    	        {
    	        	OFCLib.notificationstring(callback, data);
    	                
    	        }
    	    });
      } 
}
