package com.elretor.destinations.chrome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elretor.destinations.R;
import com.elretor.destinations.utils.FontUtils;

/**
 * Chrome styled version of the android.app.AlertDialog.  Will style things like background and font
 * color for each of the pieces of the dialog.  Defaults to Android's stock style when no
 * style descriptor is present.
 *
 */
public class ChromeAlertDialog extends android.app.AlertDialog.Builder implements ChromeView {

    /**
     * With a null descriptor nothing is inflated, and every setter falls back to the stock
     * builder.
     */
    public ChromeAlertDialog(Context context, 
    						 ChromeStyleDescriptor styleDescriptor,
    						 FontUtils fontUtils){
        super(context);
        
        _styleDescriptor = styleDescriptor;
        _fontUtils = fontUtils; 
        init(context);
    }
    
    /**
     * init -- inflates the current view and finds all respective children
     * @param context
     */
    private void init(Context context) {
    	
    	// The styled child views are looked up only here. They stay null whenever the dialog was
    	// built without a descriptor, even if setCustomStyle supplies one later.
    	if(_styleDescriptor != null){
    		
    	    _dialogView = View.inflate(context, R.layout.chrome_alert_dialog, null);     	
    	    // Calls the builder's setView directly, because the override below would add the view
    	    // into _contentPanel instead of installing the whole layout.
    	    super.setView(_dialogView);    	
        	
        	if(_styleDescriptor.backgroundColor != null){
        		_dialogView.setBackgroundColor(_styleDescriptor.backgroundColor);
        	}
        	if(_styleDescriptor.backgroundOpacity != null){
        		// View alpha fades the whole dialog layout, text included, not just its
        		// background.
        		_dialogView.setAlpha(_styleDescriptor.backgroundOpacity);
        	}
        	
        	_title = (TextView) _dialogView.findViewById(R.id.alertTitle);
        	_message = (TextView) _dialogView.findViewById(R.id.message);
        	_divider = _dialogView.findViewById(R.id.titleDivider);
        	
        	_dialogView.bringToFront();
        	_dialogView.setVisibility(View.VISIBLE);
        	
        	if(_styleDescriptor.secondaryColor != null){
        		_divider.setBackgroundColor(_styleDescriptor.secondaryColor); 
        	}
        	if(_styleDescriptor.secondaryOpacity != null){        		
        		_divider.setAlpha(_styleDescriptor.secondaryOpacity);
        	}
        	
        	_topPanel = (LinearLayout) _dialogView.findViewById(R.id.topPanel);
        	_contentPanel = (LinearLayout) _dialogView.findViewById(R.id.contentPanel);
        	
    	}    	

    }
    
    /** sets the title of the alert dialog */
    @Override
    public ChromeAlertDialog setTitle(CharSequence title) {
    	 
    	// The styled path writes only into the inflated title view, and the builder's own title
    	// stays unset.
    	if(_styleDescriptor != null){    		
            _title.setText(title);
            
            if(_styleDescriptor.fontColor != null){
            	_title.setTextColor(_styleDescriptor.fontColor.intValue());
            }
            
            if(_styleDescriptor.backgroundColor != null){
            	_title.setBackgroundColor(_styleDescriptor.backgroundColor);
            }
            
            if(_styleDescriptor.backgroundOpacity != null){
            	_title.setAlpha(_styleDescriptor.backgroundOpacity);
            }
            
    	}else{
    		super.setTitle(title);
    	}
    	
    	return this;
    }
    
    @Override
    public ChromeAlertDialog setTitle(int resourceId) {
    	
    	if(_styleDescriptor != null){
    		_title.setText(resourceId);
    		
    		if(_styleDescriptor.fontColor != null){
    			_title.setTextColor(_styleDescriptor.fontColor.intValue());
    		}
    		
    		if(_styleDescriptor.backgroundColor != null){
    			_title.setBackgroundColor(_styleDescriptor.backgroundColor);
    		}
    		
    		if (_styleDescriptor.fontFace != null) {
                Typeface typeface = _fontUtils.getFontFace(_styleDescriptor.fontFace);
                _title.setTypeface(typeface);
            }
    		
    		if(_styleDescriptor.fontSize != null) {
    			_title.setTextSize(_styleDescriptor.fontSize.intValue());
                
            }			
    	}else{
    		super.setTitle(resourceId);
    	}
    	
    	return this;
    }
    
    @Override
    public ChromeAlertDialog setCustomTitle(View customTitleView) {
    	
    	// Appends after the panel's existing children instead of replacing the builder's title.
    	if(_styleDescriptor != null && _topPanel != null){    		
    		_topPanel.addView(customTitleView);    				
    	}else{    	
    		super.setCustomTitle(customTitleView);
    	}
    	    	
    	return this;
    	
    }
    
    /** 
     * sets the message for the alert dialog, applies styling according
     * to the chrome style descriptor object
     */
    @Override
    public ChromeAlertDialog setMessage(int messageId){
    	
    	// Without the inflated message view the stock builder message is used, so a descriptor
    	// alone is not enough.
    	if(_styleDescriptor != null && _message != null){
    		
    		_message.setText(messageId);
    		
    		if(_styleDescriptor.fontColor != null){
    			_message.setTextColor(_styleDescriptor.fontColor.intValue());
    		}
    		
    		if(_styleDescriptor.backgroundColor != null){
    			_message.setBackgroundColor(_styleDescriptor.backgroundColor);
    		}
    		
    		if(_styleDescriptor.backgroundOpacity != null){
    			_message.setAlpha(_styleDescriptor.backgroundOpacity);
    		}
    		
    		if (_styleDescriptor.fontFace != null) {
                Typeface typeface = _fontUtils.getFontFace(_styleDescriptor.fontFace);
                _message.setTypeface(typeface);
            }
    		
    		if(_styleDescriptor.fontSize != null) {
            	_message.setTextSize(_styleDescriptor.fontSize.intValue());
            }
    		
    		
    	}else{
    		super.setMessage(messageId);
    	}
    	
    	return this;
    }
    
    @Override
    public ChromeAlertDialog setMessage(CharSequence message){
    	
    	if(_styleDescriptor != null && _message != null){
    		
    		_message.setText(message);
    		
    		if(_styleDescriptor.fontColor != null){
    			_message.setTextColor(_styleDescriptor.fontColor.intValue());
    		}
    		
    		if(_styleDescriptor.backgroundColor != null){
    			_message.setBackgroundColor(_styleDescriptor.backgroundColor);
    		}
    		
    		if(_styleDescriptor.backgroundOpacity != null){
    			_message.setAlpha(_styleDescriptor.backgroundOpacity);
    		}
    		
    		if (_styleDescriptor.fontFace != null) {
                Typeface typeface = _fontUtils.getFontFace(_styleDescriptor.fontFace);
                _message.setTypeface(typeface);
            }
    		
    		if(_styleDescriptor.fontSize != null) {
            	_message.setTextSize(_styleDescriptor.fontSize.intValue());
            }
    	
    	}else{
    		super.setMessage(message);
    	}
    	
    	return this;
    }
    
    @Override
    public ChromeAlertDialog setView(View view){
    	
    	if(_styleDescriptor != null && _contentPanel != null && _dialogView != null){
    		
    		// Each call appends another view and hides the layout's scroll view again.
    		_contentPanel.addView(view);
    		    		
    		ScrollView sv = (ScrollView) _dialogView.findViewById(R.id.scrollView);
    		
    		sv.setVisibility(View.GONE);
    		   		
    		
    	}else{
    		super.setView(view);
    	}
    	
    		
    	return this;
    }
    
    @Override
    public android.app.AlertDialog show() {
    		    		
    	// Buttons exist only once the dialog has been created and shown, so styling must come
    	// after show(). getButton returns null for buttons that were never set.
    	android.app.AlertDialog ad = create();    	
		ad.show();
    	
    	if (_styleDescriptor != null) {
    		Button negativeButton = ad.getButton(DialogInterface.BUTTON_NEGATIVE);
    		Button positiveButton = ad.getButton(DialogInterface.BUTTON_POSITIVE);
            Button neutralButton = ad.getButton(DialogInterface.BUTTON_NEUTRAL);

            customizeButton(negativeButton);
            customizeButton(positiveButton);
            customizeButton(neutralButton);
        }
        
        return ad;
    }
    
    /** 
     * attempts to update all buttons added to the dialog
     *
     * @param button - the button selected (can be negative, positive, or neutral)
     */
    private void customizeButton(Button button) {
    	
    	// A null button means that button type was not added to the dialog.
    	if (button != null && _styleDescriptor != null) {

            //button background color
    		if(_styleDescriptor.primaryColor != null){   
    			button.setBackgroundColor(_styleDescriptor.primaryColor);
    		}
    		
    		//font changes
    		if(_styleDescriptor.fontColorHighlighted != null){
    			button.setTextColor(_styleDescriptor.fontColorHighlighted.intValue());
    		}
    		
    		//root element color
    		if(_styleDescriptor.backgroundColor != null){
    			// All buttons share one root view, so this repaints the same background once per
    			// styled button.
    			button.getRootView().setBackgroundColor(_styleDescriptor.backgroundColor);
    		}
    		
    		//button opacity
    		if(_styleDescriptor.primaryOpacity != null){
    			// View alpha dims the button text as well as its background.
    			button.setAlpha(_styleDescriptor.primaryOpacity);
    		}
    		
    		//font-face and size
    		if (_styleDescriptor.fontFace != null) {
                Typeface typeface = _fontUtils.getFontFace(_styleDescriptor.fontFace);
                button.setTypeface(typeface);
            }
    		
    		if(_styleDescriptor.fontSize != null) {
            	button.setTextSize(_styleDescriptor.fontSize.intValue());
            }
    		
        }
    }
    
    @Override
    /**
     * NOTE: updating the style descriptor to customize the AlertDialog will only update the components added after this point
     * @param - the ChromeStyleDescriptor object to adjust the styling
     */
    public void setCustomStyle(ChromeStyleDescriptor styleDescriptor, FontUtils fontUtils) {
        // The descriptor is only stored. Views already styled keep their old look, and no layout
        // is inflated here.
        _styleDescriptor = styleDescriptor;
        _fontUtils = fontUtils;
        
    }
    
    /** the outermost view for the dialog */
    private View _dialogView;
    
    /** title wrapper for the alertDialog */
    private LinearLayout _topPanel;
    
    /** the content panel holding the main part of the Dialog */
    private LinearLayout _contentPanel;
    
    /** the dialog's title */
    private TextView _title;
    
    /** the dialog's message */
    private TextView _message;
    
    /** the line between the title and content of the dialog */
    private View _divider;
    
    /** cached reference to the style descriptor provides color/size info, can be null (app defaults) */
    private ChromeStyleDescriptor _styleDescriptor;
    
    /** provides font faces for styling */
    private FontUtils _fontUtils;

}
