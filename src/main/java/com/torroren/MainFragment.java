/*
 * Runs the send flow between native fields and the page in the WebView. loadPage() resets the
 * captcha state and loads the form, and the static status decides which finished pages get the
 * scripts. The page calls back through the bridge object, which reaches showCaptcha, throwError or
 * the OnMessageSent listener. A send click passes the fields to the page's torrorenSend function
 * and sets status to 3. A sent report saves the message, clears the fields and reloads, while any
 * failure alerts and reloads for a new captcha. status and captchaLoaded are static, so they are
 * shared beyond one fragment instance.
 */
package com.torroren;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.abelardo.torroren.R;
import com.torroren.client.JavaScriptInterface;
import com.torroren.client.OnMessageSent;
import com.torroren.client.WebClient;
import com.torroren.database.DataHelper;
import com.torroren.network.ImageDownloader;
import com.torroren.network.OnImageDownload;
import com.torroren.utils.Device;

import org.json.JSONObject;

/**
 * The send screen: a native form over the sending site's page, which runs in the WebView. WebClient
 * injects script.js into the page, and the page answers through JavaScriptInterface.
 */
public class MainFragment extends Fragment implements View.OnClickListener {
	
	public static final String ARG_PHONE_NUMBER = "phonenumber";
	public static final String PAGE_URL = "https://www.afreesms.com/";
	
	// 2: inject the scripts into the next finished page only; 3: into every finished page (after a send).
	public static int status;
	/**
	 * True once a captcha image is on screen; loadPage() clears it for each new form.
	 */
	public static boolean captchaLoaded;
	
	EditText etNumber;
	EditText etMessage;
	EditText etCaptcha;
	ImageView ivCaptcha;
	WebView webView;
	WebClient webClient;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		etNumber = (EditText) view.findViewById(R.id.etNumber);
		etMessage = (EditText) view.findViewById(R.id.etMessage);
		etCaptcha = (EditText) view.findViewById(R.id.etCaptcha);
		ivCaptcha = (ImageView) view.findViewById(R.id.ivCaptcha);
		view.findViewById(R.id.btSend).setOnClickListener(this);
		// The number comes from the launching intent's extra; a null extra leaves the field empty.
		etNumber.setText(getArguments().getString(ARG_PHONE_NUMBER));
		
		webClient = new WebClient(getActivity());
		JavaScriptInterface javaScriptInterface = new JavaScriptInterface(getActivity());
		// The bridge gets this fragment so the page's calls can reach showCaptcha and throwError.
		javaScriptInterface.setFragment(this);
		javaScriptInterface.setMessageListener(new OnMessageSent() {
			@Override
			public void onSent(final String carrier) {
				// Bridge calls arrive off the UI thread, so the view work is posted to it.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Must run before the fields are cleared, because saveMessage() reads the
						// number and text from them.
						saveMessage();
						Toast.makeText(getActivity(), getString(R.string.alert_sent, carrier), Toast.LENGTH_LONG).show();
						etNumber.setText("");
						etMessage.setText("");
						loadPage();
					}
				});
			}
			
			@Override
			public void onFail() {
				// Goes through throwError, so a failed send also reloads the page for a fresh
				// captcha.
				throwError(getString(R.string.alert_error));
			}
		});
		webView = (WebView) view.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(webClient);
		// The page's scripts reach javaScriptInterface as the global object Android.
		webView.addJavascriptInterface(javaScriptInterface, "Android");
		// Needs the WebView client and the bridge registered first, or the first finished page
		// would get no scripts.
		loadPage();
		return view;
	}
	
	/**
	 * Loads the site's form page; its finished page gets the scripts once, and they report its captcha.
	 */
	void loadPage() {
		// Dropping back from 3 to 2 stops injection into every page after a send.
		status = 2;
		captchaLoaded = false;
		etCaptcha.setText("");
		ivCaptcha.setImageDrawable(null);
		webView.loadUrl(PAGE_URL);
	}
	
	void saveMessage() {
		Message message = new Message();
		message.setPhoneNumber(etNumber.getText().toString());
		message.setText(etMessage.getText().toString());
		// Country from the SIM, such as "ES" for an "es" SIM, as SendTest checks.
		message.setCountry(new Device(getActivity()).getCountryID());
		new DataHelper(getActivity()).addMessage(message);
	}
	
	public void showCaptcha(final String url) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Sends the WebView's cookies for the site, so the image is fetched in the page's
				// session.
				new ImageDownloader(url, webClient.getCookies(), new OnImageDownload() {
					@Override
					public void onSuccess(Bitmap bitmap) {
						ivCaptcha.setImageBitmap(bitmap);
						captchaLoaded = true;
					}
					
					@Override
					public void onError() {
						// Unlike throwError, a failed download only alerts and does not reload the
						// page.
						showAlert(getString(R.string.alert_error));
					}
				}).execute();
			}
		});
	}
	
	/**
	 * Shows the error and reloads the page for a new captcha.
	 */
	public void throwError(final String message) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAlert(message);
				loadPage();
			}
		});
	}
	
	void showAlert(String message) {
		// A null listener makes the OK button simply dismiss the dialog.
		new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}
	
	@Override
	public void onClick(View v) {
		String number = etNumber.getText().toString().trim();
		String text = etMessage.getText().toString();
		String captcha = etCaptcha.getText().toString().trim();
		// The number and captcha are trimmed, but the text is only checked after trimming and is
		// sent as typed; a message of spaces is rejected.
		if (number.isEmpty() || text.trim().isEmpty() || captcha.isEmpty()) {
			Toast.makeText(getActivity(), R.string.alert_fields, Toast.LENGTH_SHORT).show();
			return;
		}
		status = 3;
		// JSONObject.quote escapes quotes and backslashes so each value is a valid JavaScript
		// string literal; Hi "there" becomes "Hi \"there\"".
		webView.loadUrl("javascript:torrorenSend(" + JSONObject.quote(number) + ","
				+ JSONObject.quote(text) + "," + JSONObject.quote(captcha) + ");");
	}
}
