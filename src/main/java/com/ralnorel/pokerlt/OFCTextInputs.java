/*
 * Manages text fields laid over a RelativeLayout, keyed by integer ids handed out in creation
 * order. CreateTextInput builds and styles an EditText that starts off-screen and hidden, and
 * stores it together with its font factor, corner factor and background shape. AddTextInput and
 * RemoveTextInput attach and detach the field, and UpdateTextInputPos and UpdateTextInputSize
 * place and size it. Changes run as runnables posted to mHandler or to the activity's UI thread,
 * while GetText reads on the caller's thread. Return-key and focus events reach native code
 * through OFCLib.postnotificationwithint.
 */
package com.ralnorel.pokerlt;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

public class OFCTextInputs
{
	
	  private Context mContext;
	  private RelativeLayout mOpenGLView;
	 
	  /**
	   * Bound to the looper of the thread that constructs this object; runnables posted to it run
	   * there in posting order.
	   */
	  private Handler mHandler = new Handler();
	  
	  private HashMap<Integer, EditText> mTextInputs = new HashMap<Integer, EditText>();
	  /**
	   * Per-id extras live under id*100+1 (font factor), id*100+2 (corner) and id*100+3
	   * (background shape); e.g. id 4 uses keys 401, 402 and 403.
	   */
	  private HashMap<Integer, Object> mTextInputsData = new HashMap<Integer, Object>();
	 
	  
	  /**
	   * Reassigned by each posting method and never read back, so it only holds the latest
	   * runnable.
	   */
	  private Runnable myRunnable;
	  /**
	   * Incremented inside the creation runnable, so an id is taken only when that runnable runs;
	   * ids go 0, 1, 2 in that order.
	   */
	  private int mTextInputId = 0;
		
	
	  
	 public OFCTextInputs(Context context, RelativeLayout openGLView) 
	 {	 
		 mContext =  context;
		 mOpenGLView = openGLView;
	
	 }
	    
/**
 * Returns nothing; the new field's id is the value of mTextInputId when the posted runnable runs.
 * Colour arguments are 0 to 1 components scaled by 255, e.g. red 0.5 gives (int)127.5 = 127.
 */
public void CreateTextInput(float red, float green, float blue, float alpha, float bgRed, float bgGreen, float bgBlue, float bgAlpha,
							float borderRed, float borderGreen, float borderBlue, float borderWidth, final float fontSize, float corner,
							int alignment, boolean bSecured,	String fontName, String textString, String placeholdertext, final String returnKeyType, String keyBoardType) 
{
		
		
			myRunnable =  new Runnable()
			{
				public void run() 
				{	
					System.out.println("CreateTextInput");
					// Captured before the increment at the end, so both listeners report this
					// field's own id.
					final int textEditInputId = mTextInputId;
						
					RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		            newParams.leftMargin = 0;
		            newParams.topMargin = 0;
		
		            EditText editText = new EditText(OFCLib.activity);
					editText.setLayoutParams(newParams);
		            
										
					// The password type takes precedence over keyBoardType.
					if(bSecured)// password
					{
						editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
					else
					{
						// Only "Email" changes the keyboard, and any other value gives plain text;
						// a null keyBoardType throws here.
						if( keyBoardType.equals("Email"))
						{	
							editText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS  );
						}
						else
						{	
							editText.setInputType(InputType.TYPE_CLASS_TEXT);
						}
					}
					
					
				
					int textColor = Color.rgb((int)(red*255), (int)(green*255), (int)(blue*255));	  
					editText.setTextColor(textColor);
							
					// Alignment values other than 0, 1 and 2 leave the default gravity.
					switch(alignment)
					{
					case 0:
						editText.setGravity(Gravity.LEFT);
						break;
					case 1:
						editText.setGravity(Gravity.CENTER);
						break;
					case 2:
						editText.setGravity(Gravity.RIGHT);						
						break;
					}
	                
					
					// "Join" maps to the same Done action as "Done"; unmatched values leave the
					// default IME options.
					if( returnKeyType.equals("Next"))
					{
						editText.setImeOptions( EditorInfo.IME_ACTION_NEXT);	
					}
					else if( returnKeyType.equals("Go"))
					{
						editText.setImeOptions( EditorInfo.IME_ACTION_GO);	
					}
					else if( returnKeyType.equals("Send"))
					{
						editText.setImeOptions( EditorInfo.IME_ACTION_SEND);	
					}
					else if( returnKeyType.equals("Search"))
					{
						editText.setImeOptions( EditorInfo.IME_ACTION_SEARCH);	
					}
					else if( returnKeyType.equals("Done"))
					{
						editText.setImeOptions( EditorInfo.IME_ACTION_DONE);		
					}
					else  if( returnKeyType.equals("Join"))
					{
						editText.setImeOptions( EditorInfo.IME_ACTION_DONE);		
					}
					// With "Next" no listener is set, so the keyboard's default handling applies;
					// otherwise Done, Send, Go or Search post NativeTextInputOnReturnKey with this
					// field's id.
					if( returnKeyType.equals("Next") == false)
					{
						
						editText.setOnEditorActionListener(
						    new TextView.OnEditorActionListener() 
						    {
						        @Override
						        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
						        {
						            if ( actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND 
						            		|| actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH ) 
						            {
						                // Enter key pressed	
									    	OFCLib.postnotificationwithint("NativeTextInputOnReturnKey", textEditInputId);              	
						            	
						                // Returning false lets the EditText's default handling for
						                // the action run as well.
						                return false;
						            }
						            return false;
						        }
						    });	
					}
					
									
					
					editText.setOnFocusChangeListener(new View.OnFocusChangeListener() 
					{			
						@Override
						public void onFocusChange(View v, boolean hasFocus) 
						{
							// Only gaining focus is reported; losing focus sends nothing.
							if( hasFocus ) 
							{
					    	OFCLib.postnotificationwithint("NotificationKeyboardWillShow", textEditInputId);
							}
						}
					});
						
					
					editText.setText(textString);
					editText.setHint( placeholdertext );
					editText.setHintTextColor( textColor );
					editText.setTextSize(fontSize);
					
					
					
					// This factor is multiplied by the new height in UpdateTextInputSize; e.g.
					// fontSize 20 gives 6, so a height of 40 sets a text size of 240.
					mTextInputsData.put(mTextInputId*100+1, fontSize*0.3f);
					// Used directly as the radius below, but as a factor of height on resize; e.g.
					// 0.2 with height 50 gives a radius of 10.
					mTextInputsData.put(mTextInputId*100+2, corner);
					
					
					// Typeface.createFromAsset throws if data/fonts/<fontName>.ttf is not among
					// the assets.
					editText.setTypeface(Typeface.createFromAsset(mContext.getAssets(),"data/fonts/"+fontName + ".ttf"));

						
					
					int bgColor = Color.rgb((int)(bgRed*255), (int)(bgGreen*255), (int)(bgBlue*255));	  
					
					
					// The same colour at both ends makes the gradient a solid fill.
					int[] colors =  { bgColor,bgColor }; 
				    GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
				    shape.setCornerRadius(corner);
				    
				    
				    
				    shape.setShape(GradientDrawable.RECTANGLE);
				    shape.setAlpha( (int)(bgAlpha*255));
				   
				    int borderColor = Color.rgb((int)(borderRed*255), (int)(borderGreen*255), (int)(borderBlue*255));	

				    shape.setStroke((int)borderWidth, borderColor);
				    // The shape is kept so that later resizes adjust this same drawable.
				    mTextInputsData.put(mTextInputId*100+3, shape);
					editText.setBackgroundDrawable(shape);
					
					// Kept off-screen and hidden until positioned.
					editText.setX(10000);
					editText.setY(10000);
					editText.setVisibility(View.GONE);
					
					editText.requestLayout();
						
					// The field is stored only after its full setup, so other runnables that run
					// earlier do not find this id.
					mTextInputs.put(mTextInputId, editText);
						
					mTextInputId++;
						
				}
					
			};
				
				mHandler.post(myRunnable);
		}
	    
	    
   /**
    * Forgets the field and its data but leaves the view in the layout; call RemoveTextInput first,
    * because after this the id no longer resolves to the view.
    */
   public void DestroyTextInput(final int id) 
	    {
	    	myRunnable =  new Runnable() {
	    	       public void run() 
	    	       {
	   
	    	    	   EditText editText = mTextInputs.get(id);
	    	    	   if( editText != null )
	    	    	   {
		    	    	   mTextInputs.remove(id);
		    	    	   mTextInputsData.remove(id*100+1);
		    	    	   mTextInputsData.remove(id*100+2);
		    	    	   mTextInputsData.remove(id*100+3);	 
	    	    	   }
	    	    	   
	    	       }
	    	};
	    	
	    	  mHandler.post(myRunnable);
	    	
	    	
	    }

		/**
		 * Creation runs through mHandler while this runs through runOnUiThread; if the creation
		 * runnable has not run yet, the id is not found and nothing is added.
		 */
		public void AddTextInput(final int id) 
		{
	    	
	    	OFCLib.activity.runOnUiThread(new Runnable() {
	    	       public void run() 
	    	       {
	    	    	   EditText editText =  mTextInputs.get(id);
	    	    	  
	    	    	   if( editText != null )
	    	    	   {  
	    	    		   // Adding a view that already has a parent throws, so each field can be
	    	    		   // added only once until it is removed.
	    	    		   mOpenGLView.addView(editText);
	    	    		   editText.requestLayout();
	    	    		   mOpenGLView.requestLayout();
	    	    		   
	    	    	   }
	    	    	   
	    	    	   
	    	       }
	    	});
	    	
	    	
		}
		
		public void RemoveTextInput(final int id) 
		{
	    	
	    	OFCLib.activity.runOnUiThread(new Runnable() {
	    	       public void run() 
	    	       {
	    	    	   EditText editText = mTextInputs.get(id);
	    	    	   if( editText != null )
	    	    	   {
		    	    	   mOpenGLView.removeView(editText);
	    	    	   }
	    	    	  
	    	       }
	    	});
		}
		
	    
	    /**
	     * Unlike the other methods, this reads on the calling thread, and it returns an empty
	     * string for an unknown id.
	     */
	    public String GetText(final int id)
	    {
	    	
	        EditText edittext = mTextInputs.get(id);
	        
	        if( edittext != null )
	        {
    	        return edittext.getText().toString();
	        }
	        return "";
	    }

	    public void SetText(final int id, final String string) 
	    {

	    	myRunnable =  new Runnable() {
	    	       public void run() 
	    	       {
	    	    	   EditText edittext = mTextInputs.get(id);
	    	    	   
	    	    	   if( edittext != null )
	    	    	   {
	    	    		   edittext.setText(string);
	    	    	   }
	    	    	   
	    	       }
	    	};
	    	
	    	  mHandler.post(myRunnable);
	    	
	    	
	    }
	    
	    public void SetPlaceHolder(final int id, final String string) 
	    {

	    	myRunnable =  new Runnable() {
	    	       public void run() 
	    	       {
	    	    	   EditText edittext = mTextInputs.get(id);
	    	    	   
	    	    	   if( edittext != null )
	    	    	   {
	    	    		   edittext.setHint(string);
	    	    	   }
	    	    	   
	    	       }
	    	};
	    	
	    	  mHandler.post(myRunnable);
	    	
	    	
	    }
	    
        boolean bSizeToChange = false;
		public void UpdateTextInputPos(final int id, int x, int y) 
		{
		    	
			// Updates are dropped unless the device is a tablet or the app is loaded; the first
			// accepted update also makes the field visible.
			if(OFCLib.is_tablet || OFCLib.app_loaded )
			{
		    	
		    	OFCLib.activity.runOnUiThread(new Runnable() {
		    	       public void run() 
		    	       {
		    	       EditText edittext = mTextInputs.get(id);
		    	        
		    	        if( edittext != null )
		    	        {
		    	        	 edittext.setVisibility( View.VISIBLE );
		    	        	 
		    	        	 // Replaces the off-screen 10000 placement given at creation.
		    	        	 edittext.setX(x);
			    	    	 edittext.setY(y);
			    	    	 
			    	    	 edittext.requestLayout();
		    	        }
		    	    	
		    	       }
		    	});
				
			}
		}
	
		/**
		 * Replaces the layout params with width by height, keeping the old margins. It then
		 * rescales the corner and the text size by height, using the factors stored at creation.
		 */
		public void UpdateTextInputSize(final int id, int width, int height) 
		{
			
			myRunnable =  new Runnable() {
		    	       public void run() 
		    	       {
		       
		    	    	   EditText edittext = mTextInputs.get(id);
		    	    	   
		    	    	   if( edittext != null )
		    	    	   {
		    	    	
		    	    		RelativeLayout.LayoutParams oldparams = (RelativeLayout.LayoutParams)edittext.getLayoutParams();
		    	    		
		    	    		RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(width, height );

		    	    		newParams.leftMargin = oldparams.leftMargin;
		    	    		newParams.topMargin = oldparams.topMargin;
		                
		    	    		edittext.setLayoutParams(newParams);
		    	    		
		    	    		// Data for an id is stored and removed together with its EditText, so
		    	    		// these lookups find values whenever the field exists.
		    	    		float fontSize = (float)(mTextInputsData.get(id*100+1));
		    	    		float corner = (float)(mTextInputsData.get(id*100+2));
		    	    		GradientDrawable shape = (GradientDrawable)(mTextInputsData.get(id*100+3));
		    	    		
		    	    		shape.setCornerRadius(height*corner);
		    	    		   
		    	    		edittext.setBackgroundDrawable(shape);
		    	    		
		    	    		// setTextSize takes scaled pixels, so the size is the height times the
		    	    		// stored factor.
		    	    		edittext.setTextSize(height*fontSize);
		    	    		
		    	    		 mOpenGLView.requestLayout();
		    	    	   }
		    	    	   
		    	       }
		    	};
		    	
		    	  mHandler.post(myRunnable);
			
		}

		public void ChangeTextInputAlpha(final int id, float alpha) 
		{
			
			// alpha from 0 to 1 becomes 0 to 255; e.g. 0.5 gives 127.
			final int   a  =  (int) (255.0f * alpha);
			myRunnable =  new Runnable() {
					    	       public void run() 
					    	       {
					       
					    	    	   EditText edittext = mTextInputs.get(id);
					    	    	   
					    	    	   if( edittext != null )
					    	    	   {
					    				   // This replaces the rounded, bordered shape with a flat
					    				   // near-black fill at that alpha, until
					    				   // UpdateTextInputSize sets the shape again.
					    				   edittext.setBackgroundColor(Color.argb(a, 1, 1, 1));

					    	    	   }
					    	    	   
					    	       }
					    	};
					    	
					    	  mHandler.post(myRunnable);
			
		
		}
	 

    
}
