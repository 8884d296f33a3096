/*
 * Bridges calls from page JavaScript to the app. Captcha and error calls go to the MainFragment
 * stored with setFragment, and sent or fail results go to the OnMessageSent listener stored with
 * setMessageListener. Both must be set before the script calls in, because the getters return
 * whatever was last stored, which is null at first.
 */
package com.torroren.client;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.abelardo.torroren.R;
import com.torroren.MainFragment;

public class JavaScriptInterface {
   
    private OnMessageSent messageListener;
    private MainFragment fragment;
    Context context;
    public JavaScriptInterface(Context c) {
        context = c;
    }
    
    @JavascriptInterface
    public void showCaptcha(String data)
    {
    	Log.w("captcha", data);
    	// While the static MainFragment.captchaLoaded flag is true, captcha data is only logged
    	// and not passed to the fragment.
    	if(!MainFragment.captchaLoaded)getFragment().showCaptcha(data);
    }
    
    @JavascriptInterface
    public void throwError(String message)
    {
    	// Lowercasing makes the phrase match below ignore case. Any message without that phrase
    	// maps to the generic alert_error text.
    	message = message.toLowerCase();
    	String errorMessage = "";
    	
    	if(message.contains("wrong verification vode")){
    		errorMessage = context.getString(R.string.alert_wrong_captcha);
    	}
    	else{
    		errorMessage = context.getString(R.string.alert_error);
    	}
    	
    	getFragment().throwError(errorMessage);
    }
    
    @JavascriptInterface
    public void sent(String carrier)
    {
    	getMessageListener().onSent(carrier);
    }
    
    @JavascriptInterface
    public void fail()
    {
        getMessageListener().onFail();
    }

	public OnMessageSent getMessageListener() {
		return messageListener;
	}

	public void setMessageListener(OnMessageSent messageListener) {
		this.messageListener = messageListener;
	}

	public MainFragment getFragment() {
		return fragment;
	}

	public void setFragment(MainFragment fragment) {
		this.fragment = fragment;
	}
}
