/*
 * Creates and manages Android WebViews layered over the app's main RelativeLayout, each stored
 * under an integer id in a map. Every public operation posts its work to one Handler, so creation,
 * attachment, sizing, loading and destruction run on the Handler's thread in the order they were
 * posted, and a view from CreateWebView exists only once that posted task has run. The clients
 * installed at creation watch navigation. They turn "js-frame:" links into native callbacks,
 * report page loads and logout through OFCLib notifications, fill saved values into login and
 * deposit forms, and hand JSON responses to a JavaScript bridge. The m_bLogout flag is shared by
 * LoadWebViewURL and the clients and ties a logout navigation to cookie clearing on the next
 * finished page.
 */
package com.ralnorel.pokerlt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class OFCWebViews {
	  /**
	   * Built with no Looper argument, so it binds to the thread that constructs this object;
	   * every posted task runs there, which keeps all reads and writes of mWebViews on that one
	   * thread.
	   */
	  private Handler mHandler = new Handler();
	  private Context mContext;
	  private RelativeLayout mOpenGLView;
	  /**
	   * Keyed by ids from mWebViewId; DestroyWebView removes an entry, while RemoveWebView only
	   * detaches the view and leaves it here for AddWebView.
	   */
	  private HashMap<Integer, CustomWebView> mWebViews = new HashMap<Integer, CustomWebView>();
	  /**
	   * Next id to assign; it only increments, so ids are never reused, and the nth CreateWebView
	   * task to run gets id n-1 (first 0, second 1).
	   */
	  private int mWebViewId = 0;
	  
	  /**
	   * Shared by all web views rather than kept per view: a zero-width UpdateWebViewSize on one
	   * id sets it, and the next nonzero-width call on any id takes the branch that clears it.
	   */
	  boolean bWebSizeToChange = false;
		/**
		 * Set when a navigation or a LoadWebViewURL request contains "logout". The next
		 * onPageFinished clears cookies, posts the logout notifications and resets it, and while
		 * it is set shouldOverrideUrlLoading does not intercept js-frame links.
		 */
		private boolean m_bLogout = false;
		private Runnable myRunnable;
		private boolean m_bSavingForLogin = false;
	  
	  public void OnResume()
	  {	  		
	  }

	  /**
	   * Percent-decodes a UTF-8 form value, so "a%40b+c" becomes "a@b c"; a malformed percent
	   * sequence makes URLDecoder throw IllegalArgumentException, which is not caught here.
	   */
	  public String getDecodedValue(String _value) {
			try {
				return URLDecoder.decode(_value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return _value;
		}

	  // Escapes a value for use inside a single-quoted JavaScript string
	  private static String escapeJsString(String _value) {
			if (_value == null)
				return null;
			// Backslashes are doubled first so the backslashes added for quotes and line breaks
			// are not doubled again; "O'Neil" becomes "O\'Neil".
			return _value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		}
	  
	  /**
	   * Builds the app's user-agent suffix from the form factor, OFCLib.app_version, a build
	   * number fixed at "1" and "LT", separated by spaces; with app_version 3 on a tablet it
	   * yields "OFCPtablet android 3 1 LT".
	   */
	  private String getAppUserAgent()
		{
			
			String UserAgent = "";
			if (OFCActivity.m_IsTablet)
				UserAgent += "OFCPtablet android ";
			else
				UserAgent += "OFCPmobile android ";
			
			String app_version = String.valueOf(OFCLib.app_version);
			UserAgent += app_version;
			UserAgent += " ";
			String app_build = "1";
			UserAgent += app_build;
			UserAgent += " ";
			
			UserAgent += "LT";
						
			return UserAgent;
		}
		
	  public OFCWebViews(Context _context, RelativeLayout _openglview)
	  {
		  mContext = _context;
		  mOpenGLView = _openglview;
	  }
	  
	  /**
	   * Builds one WebView with its settings and clients inside a posted task and stores it under
	   * the next id without attaching it; AddWebView attaches it. With _bHasClient false no chrome
	   * client is set, so that view has neither the file choosers nor the console-message login
	   * capture.
	   */
	  public void CreateWebView(final boolean _bHasClient)
	  {
		  mHandler.post(new Runnable() {
			  @Override
			  public void run() {
				  	// Full-size parameters with zero margins; UpdateWebViewPos and
				  	// UpdateWebViewSize replace them later.
				  	RelativeLayout.LayoutParams vLayParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					vLayParams.leftMargin = 0;
					vLayParams.topMargin = 0;
					
					CustomWebView mWebView = new CustomWebView(OFCLib.activity);
					WebSettings settings = mWebView.getSettings();
			        settings.setJavaScriptEnabled(true);
					mWebView.setLayoutParams(vLayParams);
					  
					// Alpha 0 from Lollipop on and alpha 1 out of 255 before it, so in both cases
					// the layer beneath shows through the page background until ChangeWebViewAlpha
					// sets another color.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						mWebView.setBackgroundColor(Color.argb(0, 255, 255, 255));
					}else{
						mWebView.setBackgroundColor(Color.argb(1, 255, 255, 255));
					}
					
					// The app suffix is appended directly to the system agent string with no
					// separator between them.
					settings.setUserAgentString(System.getProperty("http.agent") + getAppUserAgent());
									
					settings.setDatabaseEnabled(true);
					settings.setAllowFileAccess(true);
					settings.setJavaScriptEnabled(true);
					settings.setJavaScriptCanOpenWindowsAutomatically(true);
					settings.setAllowContentAccess(true);
					settings.setAppCacheEnabled(true);
					settings.setDatabaseEnabled(true);
					settings.setDomStorageEnabled(true);
					settings.setJavaScriptCanOpenWindowsAutomatically(true);
					settings.setPluginState(WebSettings.PluginState.ON);	
					settings.setDefaultTextEncodingName("utf-8");
					
					// Tablets lay the page out at its declared viewport width and zoom out to fit;
					// phones use the view's own width. shouldOverrideUrlLoading reapplies the same
					// choice on each navigation.
					if(((OFCActivity)OFCLib.activity).isTablet())
					{
						settings.setLoadWithOverviewMode(true);
						settings.setUseWideViewPort(true);
					}
					else
					{
						settings.setLoadWithOverviewMode(false);
						settings.setUseWideViewPort(false);
					}
					
					    // Taking focus on each press and release lets text fields in the page get
					    // keyboard input after the view has been added over other views; returning
					    // false leaves the event for the WebView to handle as usual.
					    mWebView.setOnTouchListener(new View.OnTouchListener() {
					        @Override
					        public boolean onTouch(View v, MotionEvent event) {
					            switch (event.getAction()) {
					                case MotionEvent.ACTION_DOWN:                       
					                case MotionEvent.ACTION_UP:
					                	 
					                	 // Requesting focus settings
					                	 v.setFocusable(true);
					                	 v.setFocusableInTouchMode(true);
					                	 v.requestFocus(View.FOCUS_DOWN);
					                        break;
					            }
					            return false;
					        }
					    });

					if (_bHasClient)
					{
						mWebView.setWebChromeClient(new WebChromeClient() {
								
							// File-chooser hook for older platforms, not an override; it goes
							// through the two-argument form to the one-argument form.
							public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

						         openFileChooser(uploadMsg, acceptType);
						    }


							// Any callback still pending in OFCActivity is first answered with
							// null, then the new one is stored for the activity to complete when
							// the FILECHOOSER_RESULTCODE result arrives. Returning true tells the
							// WebView that the app will deliver the result.
							@Override
							public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
								if(OFCActivity.mFilePathCallback != null) {
							        OFCActivity.mFilePathCallback.onReceiveValue(null);
							    }
								OFCActivity.mFilePathCallback = filePathCallback;

							    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							    // The camera entry is offered only when some app can handle image
							    // capture and the target file could be named; otherwise the
							    // chooser lists only the content picker.
							    if (takePictureIntent.resolveActivity(OFCLib.activity.getPackageManager()) != null) {
							        // Create the File where the photo should go
							        File photoFile = null;
							        try {
							            photoFile = createImageFile();
							            takePictureIntent.putExtra("PhotoPath", OFCActivity.mCameraPhotoPath);
							        } catch (IOException ex) {
							            // Error occurred while creating the File
							            
							        }

							        // Continue only if the File was successfully created
							        if (photoFile != null) {
							            // Kept with a "file:" prefix so the result handler can use
							            // it as a URI string.
							            OFCActivity.mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
							            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
							        } else {
							            takePictureIntent = null;
							        }
							    }

							    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
							    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
							    contentSelectionIntent.setType("image/*");

							    Intent[] intentArray;
							    if(takePictureIntent != null) {
							        intentArray = new Intent[]{takePictureIntent};
							    } else {
							        intentArray = new Intent[0];
							    }

							    // The content picker is the main intent; the camera intent, when
							    // present, is added as an extra entry through
							    // EXTRA_INITIAL_INTENTS.
							    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
							    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
							    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
							    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

							    OFCLib.activity.startActivityForResult(chooserIntent, OFCActivity.FILECHOOSER_RESULTCODE);

							    return true;
							}
							
							// Names a JPEG in a subfolder of the public Pictures directory after
							// the current time in milliseconds. It creates the folder if needed
							// but not the file, which the camera app writes, and two calls in the
							// same millisecond get the same name.
							private File createImageFile() throws IOException {
							        // Create an image file name
							        File storageDir = new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES), "DirectoryNameHere");

							        if (!storageDir.exists() ) {
							            storageDir.mkdirs();
							        }

							        File file = new File( storageDir + File.separator + "IMG_"
							                + String.valueOf(System.currentTimeMillis())
							                + ".jpg");
							        return file;
							    }
							
						    // Stores the single-Uri callback in OFCActivity and opens a chooser
						    // with the content picker plus a camera entry that writes to the URI
						    // kept in mCapturedImageURI. Any exception is swallowed, leaving the
						    // callback stored with no chooser shown.
						    public void openFileChooser( ValueCallback<Uri> uploadMsg )
						    {
						    	OFCActivity.mUploadMessage = uploadMsg;
						        try
						        {
						            File imageStorageDir = new File(
						            Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES), "AndroidExampleFolder" );

						            if ( !imageStorageDir.exists() ) {
						                imageStorageDir.mkdirs();
						            }

						            File file = new File(imageStorageDir + File.separator + "IMG_"
						                                + String.valueOf( System.currentTimeMillis() )
						                                + ".jpg");
						            OFCActivity.mCapturedImageURI = Uri.fromFile( file );

						            final Intent captureIntent = new Intent(
						                    MediaStore.ACTION_IMAGE_CAPTURE);
						            captureIntent.putExtra( MediaStore.EXTRA_OUTPUT, OFCActivity.mCapturedImageURI );

						            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
								    i.addCategory(Intent.CATEGORY_OPENABLE);
								    i.setType("image/*");

						            Intent chooserIntent = Intent.createChooser( i, "Image Chooser" );
						            chooserIntent.putExtra( Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent } );

						            OFCLib.activity.startActivityForResult( chooserIntent,  OFCActivity.FILECHOOSER_RESULTCODE);
						        }
						        catch ( Exception e ) {
						        }

						    }
						    
						    public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
						        openFileChooser(uploadMsg);
						    }
							
							// Picks up the console.log issued by onProgressChanged. Only non-empty
							// messages whose source id is null or empty pass, and those containing
							// "Uncaught TypeError" or "CLIENT" are dropped. The rest go to OFCLib
							// as "LoginForSaving". Returning true keeps every message out of the
							// default console log.
							@Override 
					         public boolean onConsoleMessage(ConsoleMessage cm) { 
								if (cm.message() != null && cm.message().length() > 0 && (cm.sourceId() != null && cm.sourceId().length() == 0 || cm.sourceId() == null))
								{
									if (cm.message().indexOf("Uncaught TypeError") == -1)
									{
										if (cm.message().indexOf("CLIENT") == -1)
										{
											OFCLib.webviewcallback("LoginForSaving", cm.message());
											
											m_bSavingForLogin = true;
										}										
									}
				            	} 

								return true;
							} 
							
							// Logs the login field value to the console while a login page loads
							public void onProgressChanged(WebView view, int progress) {

							  if (view != null && view.getUrl() != null && view.getUrl().length() > 0)
							  {
								  // URLs containing "value" are skipped. Progress fires several
								  // times during one load, so the login value may be logged and
								  // forwarded more than once per page.
								  if( view.getUrl().indexOf("login") != -1 && view.getUrl().indexOf("value") == -1)
							      {						  
									   view.loadUrl("javascript:console.log(document.getElementsByName('login')[0].value);");
							      }
							  }
					         } 
					        								
						  });

					}
					// Exposes LoadListener to page JavaScript as window.HTMLOUT; the scripts
					// injected in onPageFinished call its processHTML with a response name and the
					// page text.
					mWebView.addJavascriptInterface(new LoadListener(), "HTMLOUT");
					mWebView.setWebViewClient(new WebViewClient() {

						// Answers HTTP authentication with fixed credentials. The suffix check
						// includes the leading dot, so only the site itself and its subdomains
						// match, not a longer host name that merely ends in the same letters.
						@Override  
						       public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,String realm)
						       {
						            //Get the user and pw that we want to use to authenticate with   
						            String pw = "PLACEHOLDER_PASSWORD";   
						            String user = "PLACEHOLDER_USER";
						              
						            // Only the app's own site gets them; any other host is refused.
						            if (host.equals("pokerapp.example") || host.endsWith(".pokerapp.example"))
						            	handler.proceed(user, pw);
						            else
						            	handler.cancel();
						        }   
						   
					// Runs after each page load. It reports the view's id, completes a pending
					// logout, forwards JSON responses, prefills saved form values and refocuses
					// the view.
					@Override
					  public void onPageFinished( final WebView webview, final String url ) {
					    super.onPageFinished( webview, url );
					    
					    OFCLib.activity.runOnUiThread(new Runnable() {
							public void run() {
								
								 // The id is found by matching the view object against the map; a
								 // view no longer in the map, for instance after DestroyWebView,
								 // reports 0, the same as the first view.
								 int webviewid = 0;
								 for (Map.Entry<Integer, CustomWebView> entry : mWebViews.entrySet())
										{
											if (webview == entry.getValue())
												webviewid = entry.getKey();
										}
								OFCLib.postnotificationwithint("WebViewLoaded", webviewid);
								}
						});
					    // Because the flag is checked here, cookies are cleared only once some
					    // page finishes loading after the logout request, and every cookie in the
					    // app's CookieManager is removed, not only this site's.
					    if (m_bLogout)
						{
							m_bSavingForLogin = false;
							
							CookieSyncManager.createInstance(mContext);
							CookieManager cookieManager = CookieManager.getInstance();
							cookieManager.removeAllCookie();
							
							OFCLib.activity.runOnUiThread(new Runnable() {
								public void run() {
							      	 OFCLib.postnotification("OnLogOutSuccess");
							      	 OFCLib.postnotification("HomeClearAndRefreshWebView");
								 }
							});
							
							m_bLogout = false;
							
						}
					    
					    // JSON endpoints show their body inside a pre element, which the injected
					    // script reads and passes to HTMLOUT.processHTML. A URL containing
					    // "livedealer.json" is tested first and reports OnLiveCasinoResponse;
					    // "/livedealer/play/" URLs and any other "/livedealer/" URL with ".json"
					    // report OnLiveCasinoGameResponse; URLs with "betgamestv.json" are
					    // skipped.
					    if (url.indexOf("betgamestv.json") == -1)
					    {
					    	if (url.indexOf("livedealer.json") != -1)
					    	{
					    		webview.loadUrl("javascript:window.HTMLOUT.processHTML('OnLiveCasinoResponse', document.getElementsByTagName('pre')[0].innerHTML);");

					    	}
					    	else if (url.indexOf("/livedealer/play/") != -1)
					    	{
					    		webview.loadUrl("javascript:window.HTMLOUT.processHTML('OnLiveCasinoGameResponse', document.getElementsByTagName('pre')[0].innerHTML);");
					    	}
					    	else if (url.indexOf("/livedealer/") != -1 && url.indexOf(".json") != -1)
					    	{
					    		webview.loadUrl("javascript:window.HTMLOUT.processHTML('OnLiveCasinoGameResponse', document.getElementsByTagName('pre')[0].innerHTML);");
					    	}
					    }
					    
					    // LOGIN PART
					    if( url.indexOf("login") != -1)
					     {
					    	// Any URL containing "login" gets the saved email written into the
					    	// first field named login, escaped so that quotes in it cannot end the
					    	// script's string.
					    	if (OFCLib.preferences.contains("LoginEmail"))
					        {
					    		webview.loadUrl("javascript:document.getElementsByName('login')[0].value='"+escapeJsString(OFCLib.preferences.getString("LoginEmail", ""))+"'");
					        }						    	
						    m_bSavingForLogin = false;
					     }
					    // DEPOSIT PARTS
				    	if( url.indexOf("deposit") != -1)
				        {				    		
				    		// Saved amount and bonus code are written into the fields with ids
				    		// amount and bonus_code only when they are non-empty.
				    		if (OFCLib.preferences.contains("DepositAmount"))
					        {
					    		String _deposit_amount = OFCLib.preferences.getString("DepositAmount", "");
					    		if (_deposit_amount != null && _deposit_amount.length() > 0)
					    			mWebView.loadUrl("javascript: (function(){document.getElementById('amount').value ='"+escapeJsString(_deposit_amount)+"';})();");
					        }
				    		
				    		if (OFCLib.preferences.contains("BonusCode"))
					        {
					    		String _bonus_code = OFCLib.preferences.getString("BonusCode", "");
					    		if (_bonus_code != null && _bonus_code.length() > 0)
					    			mWebView.loadUrl("javascript: (function(){document.getElementById('bonus_code').value ='"+escapeJsString(_bonus_code)+"';})();");
					        }
				    	}		
				    	
				    	// Requesting focus settings
				    	webview.setFocusable(true);
				    	webview.setFocusableInTouchMode(true);
				    	webview.requestFocus(View.FOCUS_DOWN);
					  }
					
					// Replaces the failed page with about:blank, so the view shows an empty page
					// instead of the WebView's own error page.
					@Override
				    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				      super.onReceivedError(view, errorCode, description, failingUrl);
				      view.loadUrl("about:blank");
				    }
					  
					  // Reapplies the form-factor viewport settings, then routes the navigation:
					  // js-frame links become native commands, and other links are handled
					  // natively, loaded here, or left to the WebView by returning false.
					  @SuppressWarnings("deprecation")
					  public boolean shouldOverrideUrlLoading(WebView view, String url) {
						  if(((OFCActivity)OFCLib.activity).isTablet())
						  {
							view.getSettings().setLoadWithOverviewMode(true);
							view.getSettings().setUseWideViewPort(true);
						  }
						  else
						  {  
							view.getSettings().setLoadWithOverviewMode(false);
							view.getSettings().setUseWideViewPort(false);
						  }
						  
						  // js-frame links have the form js-frame:command:parameters:value and are
						  // split on colons, so the value must be percent-encoded to hold a colon:
						  // "js-frame:OnLogin:0:a%3Ab" gives command OnLogin, parameters 0 and
						  // value "a:b". Links with fewer than four parts are consumed with no
						  // action, and parts after the fourth are ignored.
						  if (url != null && url.startsWith("js-frame:") && m_bLogout == false)
					        {	
					          String[] parts = url.split(":");
					          //parts[0] You can ignore this
					          String command = parts.length > 1 ? parts[1].trim() : "";
					         
					          String parameters = parts.length > 2 ? parts[2].trim() : "";
					          
					          if (parts != null && parts.length >= 4)
					          {
					        	  String product = parts[3].trim();
					        	  
					        	  String value = getDecodedValue(product);
					        	  
					        	  // Hides the soft keyboard when a login command arrives, using
					        	  // the window of the activity's currently focused view.
					        	  if (command != null && command.indexOf("OnLogin") != -1)
					        	  {
					        		  // Hides keyboard
									  Activity activity = OFCLib.activity;
								      InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE); 
								      inputManager.hideSoftInputFromWindow(
								         activity.getCurrentFocus().getWindowToken(), 0);
					        	  }
					        	  
					        	  // Every command, OpenURL included, goes to OFCLib with its
					        	  // decoded value before any local handling.
					        	  OFCLib.webviewcallback(command, value);					        	  
					          
					    	 
					          if (command != null && command.indexOf("OpenURL") != -1)
					          {					          
					        	  // Double quotes are stripped first, so a value wrapped in quotes
					        	  // still works as a URL.
					        	  String openurl_value = value.replace("\"", "");
					        	  
					        	  int index = value.indexOf(".apk");
					        	  // Packages are downloaded only from the update server; other links open
					        	  // only in an app that takes links from a browser.
					        	  if (index >= 0)
					        	  {
					        		  // An .apk link outside the update server prefix is dropped
					        		  // and nothing is reported.
					        		  if (openurl_value.startsWith("https://updates.example/"))
					        			  ((OFCActivity)OFCLib.activity).downloadWithUrl(openurl_value);  
					        	  }
					        	  else
					        	  {
					        		  
									// Uri.parse accepts any string, so a value that is not a URL
									// still reaches startActivity, which throws
									// ActivityNotFoundException when no app handles it.
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openurl_value));
									browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
									OFCLib.activity.startActivity(browserIntent);
								  }					        	  
								}					          
					          }
					          
					        	 return true;						         
					        }
							else
							{
						  
							  // The back link from a casino game posts OnCasinoGameClose and then
							  // continues through the checks below, so it is still loaded.
							  if (url != null && url.indexOf("/livedealerback") != -1)
							  {
								  OFCLib.postnotification("OnCasinoGameClose");
							  }
							  
							  
							  // A logout link only sets the flag and returns false, leaving the
							  // WebView to load it; onPageFinished then completes the logout.
							  if (url != null && url.indexOf("logout") != -1)
							  {
								  m_bLogout = true;
							  }
							  else if (view.getUrl() != null && view.getUrl().indexOf("home") != -1)
							  {
								  // While the current page is the home page, login and register
								  // links become native notifications and are not loaded; any
								  // other link there is left to the WebView.
								  if (url != null && url.indexOf("login") != -1)
								  {
									  
									  OFCLib.postnotification("HomeOnLoginButton");
									  return true;
								  }
								  else if (url != null && url.indexOf("register") != -1)
								  {
									  OFCLib.postnotification("HomeOnRegisterButton");
									  return true;
								  }
							  }
							  else
							  {
								  if (url != null && url.indexOf("register") != -1)
								  {
									  // The referrer id is added only when the link has no trc
									  // parameter yet: with ReferrerId 42, ".../register" becomes
									  // ".../register?trc=42" and ".../register?lang=en" becomes
									  // ".../register?lang=en&trc=42".
									  if (url.indexOf("?trc=") == -1)
									  {
										  String referrerid = OFCLib.preferences.getString("ReferrerId", null);
										  if (referrerid != null)
										  {
											  url += url.indexOf('?') == -1 ? "?trc=" : "&trc=";
											  url += referrerid;											  
										  }
									  }
								  }

								  view.loadUrl(url);
								// Requesting focus settings
									view.setFocusable(true);
									view.setFocusableInTouchMode(true);
									view.requestFocus(View.FOCUS_DOWN);
									// Loaded here alone, so the referrer id added above is kept.
									return true;
							  }

								return false;  

							}
												  }		  
					});
					
					// Stored only after the clients are set, so an id becomes usable by the other
					// methods once this task has run; calls posted before CreateWebView for that
					// id find nothing and do nothing.
					mWebViews.put(mWebViewId, mWebView);
					mWebViewId++;
			  }
		  });
	  }

	  /**
	   * Removes the entry before detaching and destroying the view, so later calls with this id do
	   * nothing; the id is not reused.
	   */
	  public void DestroyWebView(final int id)
	  {
		  mHandler.post(new Runnable() {
			  @Override
			  public void run() {
			   CustomWebView mWebView = mWebViews.remove(id);
			   if (mWebView != null)
			   {
				  	mOpenGLView.removeView(mWebView);
				  	mWebView.destroy();
			   }
			  }
		  });
	  }
	  
	  /**
	   * Attaches a stored view and focuses it. The view must not already be attached, because
	   * ViewGroup.addView throws IllegalStateException for a child that already has a parent, so
	   * call RemoveWebView before adding it again.
	   */
	  public void AddWebView(final int id)
	  {
		  mHandler.post(new Runnable() {
			  @Override
			  public void run() {
			   CustomWebView mWebView = mWebViews.get(id);
			   if (mWebView != null)
			   {		
				   mOpenGLView.addView(mWebView);
				   mWebView.setFocusable(true);
				   mWebView.setFocusableInTouchMode(true);
				   mWebView.requestFocus(View.FOCUS_DOWN);
			   }
			  }
		  });
	  }
	  
	  /**
	   * Detaches the view but keeps it and its loaded page in the map, so AddWebView can show it
	   * again.
	   */
	  public void RemoveWebView(final int id)
	  {
		  mHandler.post(new Runnable() {
			  @Override
			  public void run() {
			   CustomWebView mWebView   = mWebViews.get(id);
			   if (mWebView != null)
				  	mOpenGLView.removeView(mWebView);
			  }
		  });
	  }
	  
	  /**
	   * Copies the current parameters to keep width and height, then sets only the left and top
	   * margins, measured from the layout's top-left corner.
	   */
	  public void UpdateWebViewPos(final int id, final int x, final int y)
	  {
		  mHandler.post(new Runnable() {
			  @Override
			  public void run() {
			   CustomWebView mWebView   = mWebViews.get(id);
			   if (mWebView != null)
			   {
				   RelativeLayout.LayoutParams vLayParams = new RelativeLayout.LayoutParams(mWebView.getLayoutParams());
				   vLayParams.leftMargin = x;
				   vLayParams.topMargin = y;
				   mWebView.setLayoutParams(vLayParams);					
			   }
			  }
		  });
	  }
	  
	  /**
	   * Sizes the view to the container width, or to width when own_width is 1, and sets the mask
	   * from width. A zero width moves the view one container width off-screen to the left and
	   * raises bWebSizeToChange. The next nonzero call keeps it there and lowers the flag, and
	   * later calls keep the current margins. In a 1080-pixel container, (0,500,0) gives 1080x500
	   * at left -1080, (1080,500,0) keeps that and disables the mask, and (800,500,1) gives
	   * 800x500 still at -1080.
	   */
	  public void UpdateWebViewSize(final int id, final int width, final int height, final int own_width)
	  {
		  mHandler.post(new Runnable() {
			  @Override
			  public void run() {
			   CustomWebView mWebView   = mWebViews.get(id);
			   if (mWebView != null)
			   {
				   // The locked width is set to width here and replaced by the container width in
				   // each branch unless own_width is 1.
				   mWebView.SetLockedWidth(width);
				   
				   if (width == 0)
				   {
					   int real_width = mOpenGLView.getWidth();
					   if (own_width == 1)
						   real_width = width;
					   else
						   mWebView.SetLockedWidth(real_width);
					   RelativeLayout.LayoutParams vLayParams = new RelativeLayout.LayoutParams(real_width, height);
					   vLayParams.leftMargin = -mOpenGLView.getWidth();
					   vLayParams.topMargin = 0;
					   mWebView.SetMask(width);
					   if (width == mOpenGLView.getWidth())
						   mWebView.SetDisableMask();
					   mWebView.setLayoutParams(vLayParams);
					   bWebSizeToChange = true;
				   }
				   else if (bWebSizeToChange == true)
				   {
					   int real_width = mOpenGLView.getWidth();
					   if (own_width == 1)
						   real_width = width;
					   else
						   mWebView.SetLockedWidth(real_width);
					   RelativeLayout.LayoutParams vLayParams = new RelativeLayout.LayoutParams(real_width, height);
					   vLayParams.leftMargin = -mOpenGLView.getWidth();
					   vLayParams.topMargin = 0;
					   mWebView.SetMask(width);
					   if (width == mOpenGLView.getWidth())
						   mWebView.SetDisableMask();
					   mWebView.setLayoutParams(vLayParams);
					   bWebSizeToChange = false;
				   }
				   else
				   {
					   RelativeLayout.LayoutParams oldLayParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
					   int real_width = mOpenGLView.getWidth();
					   if (own_width == 1)
						   real_width = width;
					   else
						   mWebView.SetLockedWidth(real_width);
					   RelativeLayout.LayoutParams vLayParams = new RelativeLayout.LayoutParams(real_width, height);
					   vLayParams.leftMargin = oldLayParams.leftMargin;
					   vLayParams.topMargin = oldLayParams.topMargin;
					   mWebView.SetMask(width);
					   if (width == mOpenGLView.getWidth())
						   mWebView.SetDisableMask();
					   mWebView.setLayoutParams(vLayParams);					
				   }
				   
			   }
			  }
		  });
	  }
	  
	  /**
	   * Forwards the pause to the WebView, which pauses what it can such as animations; this call
	   * does not pause JavaScript.
	   */
	  public void OnPause(final int id)
	  {
		  mHandler.post(new Runnable() {
			  @Override
			  public void run() {
			   CustomWebView mWebView = mWebViews.get(id);
			   if (mWebView != null)
				   mWebView.onPause();
			  }
		  });
	  }
	  
	  public void OnResume(final int id)
	  {
		  mHandler.post(new Runnable() {
			  @Override
			  public void run() {
			   CustomWebView mWebView   = mWebViews.get(id);
			   if (mWebView != null)
				   mWebView.onResume();
			  }
		  });
	  }
	  
	  /**
	   * Splits cookies of the form "name=value,name=value" and sets each on the host taken from
	   * domain. Each item splits only at its first "=", so "sid=ab=c,lang=en" sets sid to "ab=c"
	   * and lang to "en"; a repeated name keeps its last value.
	   */
	  public void SyncWebViewCookies(final int id, final String domain, final String cookies)
	  {
		  
		  // A null or empty domain does nothing; a domain that is not a valid URL leaves site
		  // null, and the cookies are still passed to setCookie with it.
		  if (domain == null || domain.length() == 0)
		  {
			  return;
		  }
		  
		  String host = null;
		  try {
	            URL url = new URL(domain);

	            host = url.getHost();
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	        }
		  
		  final String site = host;
		  
		  mHandler.post(new Runnable() {
			  @Override
			  public void run() {
			   CustomWebView mWebView = mWebViews.get(id);
			   if (mWebView != null)
			   {
				   HashMap<String, String> cookie_map = new HashMap<String, String>();
				   
				   String[] items = cookies.split(",");
					
					for (int i=0;i<items.length;i++)
					{
						String[] keyvalue = items[i].split("=", 2);
						// An item without an equals sign, such as part of a value with a comma, is skipped.
						if (keyvalue.length == 2)
							cookie_map.put(keyvalue[0], keyvalue[1]);
					}
				   
				   // CookieSyncManager has to be created before getInstance is called; sync() at
				   // the end writes the new cookies to storage so pages loaded afterwards see
				   // them.
				   CookieSyncManager.createInstance(mWebView.getContext());
				   CookieSyncManager.getInstance().startSync();
			       CookieManager cookieManager = CookieManager.getInstance();
			       CookieManager.getInstance().setAcceptCookie(true);	
			       
			       for (Map.Entry<String, String> entry : cookie_map.entrySet())
					{
			    	   cookieManager.setCookie(site, entry.getKey() + "=" + entry.getValue());			    	   
					}
			       
			       CookieSyncManager.getInstance().sync();
			   }
			  }
		  });
	  }
	  
	  /**
	   * The logout and login flags are set from the URL before the load, even when no view has
	   * this id.
	   */
	  public void LoadWebViewURL(final int id, final String url)
	  {
		  mHandler.post(new Runnable() {
			  @Override
			  public void run() {
			   CustomWebView mWebView = mWebViews.get(id);
			   if( url.indexOf("logout") != -1)
			   m_bLogout = true;
			   if( url.indexOf("login") != -1)
				   m_bSavingForLogin = true;
			   
			   if (mWebView != null)
			   {
				   mWebView.loadUrl(url);
				   mWebView.setFocusable(true);
				   mWebView.setFocusableInTouchMode(true);
				   mWebView.requestFocus(View.FOCUS_DOWN);
			   }
			  }
		  });
		  
		  // Pauses the calling thread for 10 ms after posting; the load itself still runs later on
		  // the Handler's thread.
		  try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	  }
	  
	  /**
	   * Reconfigures the view and loads either a URL or HTML. It replaces the chrome client from
	   * CreateWebView with a plain WebChromeClient, so after this call the view loses the file
	   * choosers and the console login capture.
	   */
	  public void LoadWebViewHTML(final int id, final String html, final String url)
	  {
		 mHandler.post(new Runnable() {
			  @Override
			  public void run() {
			   CustomWebView mWebView = mWebViews.get(id);
			   
			   if (mWebView != null)
			   {
				   System.out.println("LoadWebViewHTML: " + id);
					WebSettings settings = mWebView.getSettings();
				    
				   settings.setLoadWithOverviewMode(true);
				   settings.setUseWideViewPort(true);
				    
				    mWebView.getSettings().setDatabaseEnabled(true);
			        mWebView.getSettings().setAllowFileAccess(true);
			        mWebView.getSettings().setJavaScriptEnabled(true);
			        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			        mWebView.getSettings().setAllowContentAccess(true);
			        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
			        // Enable DOM Storage API and Database API for web view internal preferences saving
					mWebView.getSettings().setDatabaseEnabled(true);
					mWebView.getSettings().setDomStorageEnabled(true);
					mWebView.getSettings().setAppCacheEnabled(true);		
					mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
					mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		            
		            mWebView.setWebChromeClient(new WebChromeClient());
			        
			        String _system_user_agent = System.getProperty("http.agent");
			        String _agent = _system_user_agent;
			        
			        boolean bLiveCasino = false;
			        
			        // On phones, live casino content gets a GT-I9300 device model in the user agent
			        if ((html.indexOf("livecasino") != -1  || html.indexOf("netent") != -1) && OFCActivity.m_IsTablet == false)
			        {
			        	_agent = _system_user_agent.replaceAll(";[^;]*Build", "; GT-I9300 Build");
			        }
			        
					// Content counts as live casino when the HTML contains either marker tested
					// here. Only then is the user agent changed to the system agent plus the app
					// suffix and "inWrapper"; otherwise the agent set earlier stays.
					if (html.indexOf("livecasino") != -1 || html.indexOf("netent") != -1)
						bLiveCasino = true;
			        
			        if (bLiveCasino == true)
			        {
				        _agent += " ";
				        _agent += getAppUserAgent ();
				        _agent += " inWrapper";		
				        
				        settings.setUserAgentString(_agent);
				        mWebView.loadUrl("about:blank");
			        }
			        else
			        {
			        	// Non-casino content starts from a cleared view and an emptied cache, disk
			        	// files included; both paths load about:blank first so the previous page
			        	// is gone before the new content arrives.
			        	mWebView.clearView();
			        	mWebView.clearCache(true);	
			        	mWebView.loadUrl("about:blank");
			        }			      		       

			        // A non-empty url takes precedence and the HTML is not used; Html.fromHtml
			        // turns entities back into characters, so "a?x=1&amp;y=2" loads as
			        // "a?x=1&y=2".
			        if (url.length() != 0)
			        {
			        	mWebView.loadUrl(Html.fromHtml(url).toString());
			        }
			        else
			        {
			        	if (bLiveCasino == false)
			        	{
			        		// With a null base URL, relative links in the HTML do not resolve
			        		// against any site.
			        		mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
						}
			        	else
			        	{
			        		// Html.fromHtml(...).toString() decodes entities and drops real tags,
			        		// so casino markup must arrive entity-escaped to come out as text. The
			        		// timer div is then removed and every iframe{...} CSS rule is replaced
			        		// with one sized to the container.
			        		String html_decoded;
			        		// Checking for tablet or for smartphone
							if (OFCActivity.m_IsTablet)
							{	
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
								{
									html_decoded = Html.fromHtml(html).toString().replace("<div id=\"livecasinotimer\">00:00:00</div>","");
									// On KitKat and later, tablets get half the container width
									// and half of 97% of its height: a 2048x1536 container gives
									// 1024.0px by 744.96px (1536 − 46.08 = 1489.92, halved).
									double iframe_width = mOpenGLView.getWidth() * 0.5;				
									double iframe_height = mOpenGLView.getHeight()- mOpenGLView.getHeight()*0.03;
									iframe_height *= 0.5;
									html_decoded = html_decoded.replaceAll("iframe\\{[^\\}]*\\}","iframe{scrolling=\"no\";allowfullscreen; webkitallowfullscreen; width:"+iframe_width+"px;height:"+iframe_height+"px;border:0}");
								}
								else
								{
									html_decoded = Html.fromHtml(html).toString().replace("<div id=\"livecasinotimer\">00:00:00</div>","");									
									// Older tablets use the full width and 97% of the height, so a
									// 2048x1536 container gives 2048px by 1489.92px.
									int iframe_width = mOpenGLView.getWidth();
									double iframe_height = mOpenGLView.getHeight()- mOpenGLView.getHeight()*0.03;
									html_decoded = html_decoded.replaceAll("iframe\\{[^\\}]*\\}","iframe{scrolling=\"no\";allowfullscreen; webkitallowfullscreen; width:"+iframe_width+"px;height:"+iframe_height+"px;border:0}");
								}
							}
							else
							{
								html_decoded = Html.fromHtml(html).toString().replace("<div id=\"livecasinotimer\">00:00:00</div>","");	
								// Phones use the full width and 92% of the height: a 1080x1920
								// container gives 1080px by 1766.4px (1920 − 153.6).
								int iframe_width = mOpenGLView.getWidth();
								double iframe_height = mOpenGLView.getHeight() - mOpenGLView.getHeight()*0.08;
								
								html_decoded = html_decoded.replaceAll("iframe\\{[^\\}]*\\}","iframe{max-width:100%;width:"+iframe_width+"px;max-height:100%;height:"+iframe_height+"px;border:0}");								
							}
				        	
							// Removes every "amp;" in the text, which turns any "&amp;" left after
							// decoding into "&" and also cuts those four characters from anywhere
							// else they appear.
							html_decoded = html_decoded.replace("amp;", "");
				        	System.out.println("************ html_decoded: " + html_decoded);
				        	mWebView.loadDataWithBaseURL(null, html_decoded, "text/html", "UTF-8", null);
				        }
			        }
			        
				   // Requesting focus settings
				   mWebView.setFocusable(true);
				   mWebView.setFocusableInTouchMode(true);
				   mWebView.requestFocus(View.FOCUS_DOWN);
			   }
			  }
		  });
	  }
	  
	  /**
	   * Sets a black page background with the given opacity, replacing the transparent background
	   * from creation. 0.5 gives (int)127.5 = 127 and 1.0 gives 255; the value is not clamped, so
	   * inputs outside 0 to 1 are passed on as they are.
	   */
	  public void ChangeWebViewAlpha(final int id, float alpha)
	  {
		  final int alpha_value = (int)(alpha * 255.0);
		  mHandler.post(new Runnable() {
			  @SuppressWarnings("deprecation")
			@Override
			  public void run() {
			   WebView mWebView   = mWebViews.get(id);
			   if (mWebView != null)
			   {
					mWebView.setBackgroundColor(Color.argb(alpha_value, 0, 0, 0));					
			   }
			  }
		  });
	  }
	  
}
