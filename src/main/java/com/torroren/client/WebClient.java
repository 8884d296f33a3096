/*
 * Drives a WebView for the send pages. After a page finishes, it may inject the bundled jQuery and
 * script.js, depending on the shared static MainFragment.status, and it records that page's
 * cookies. Every resource request goes through checkUrl. Requests it rejects never reach the
 * network, and a jQuery request is answered from the local asset instead.
 */
package com.torroren.client;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torroren.MainFragment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class WebClient extends WebViewClient
{
	// Properties
    private String cookies;
    private Context context;
    
    public WebClient(Context c)
    {
    	super();
    	setContext(c);
    }
    @Override
    public void onPageFinished(WebView view, String url) 
    {
        // Status 2 injects once and moves to 6, which no case handles, so later page finishes
        // inject nothing. Status 3 injects on every finish, and other statuses only update the
        // cookies.
        switch(MainFragment.status)
        {
            case 2:
            	loadJQuery(view);
                MainFragment.status = 6; // ya cargado...
                break;

            case 3:
            	loadJQuery(view);
                break;
        }
        // The cookies are replaced with those for the URL that just finished, so getCookies
        // reflects only the last page.
        setCookies(CookieManager.getInstance().getCookie(url));
    }  
    
    public void loadJQuery(WebView view)
    {
    	// jQuery goes in first so that it already exists in the page when script.js runs.
    	loadScriptFromAsset("jquery.min.js", view);
    	loadScriptFromAsset("script.js", view);
    }
    
    public void loadScriptFromAsset(String fileName, WebView view)
    {
    	// A javascript: URL runs the text in the current page instead of navigating away.
    	String script = "javascript:"+getFileContents(fileName);
    	view.loadUrl(script);
    }
    
    /**
     * Reads a text asset as UTF-8 and returns it, or returns null when the asset cannot be opened.
     */
    public String getFileContents(String fileName)
    {
    	String script = null;
    	StringBuilder buf = new StringBuilder();
        InputStream input;
		try 
		{
			input = getContext().getResources().getAssets().open(fileName);
		} 
		catch (IOException e) 
		{
			return script;
		}
        BufferedReader in ;
		try 
		{
			in = new BufferedReader(new InputStreamReader(input, "UTF-8"));
		} 
		catch (UnsupportedEncodingException e1) 
		{
			return script;
		}
        String str;

        try 
        {
			// readLine drops line breaks, so lines are joined with no separator. A read error
			// keeps whatever was read before it.
			while ((str = in.readLine()) != null)
			buf.append(str);
		} 
        catch (IOException e) 
        {
			e.printStackTrace();
		}
        finally
        {
        	try { in.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        
        script = buf.toString();
        return script;
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) 
    {
    	Log.d("URL LOADING", url);
    	// Returning false lets the WebView load every navigation itself; the URL is only logged.
    	return false;
    }
    
    @Override
    public void onLoadResource(WebView view, String url) 
    {
    }
    /**
     * Lets allowed requests through, serves the bundled jQuery for blocked
     * jQuery requests and answers every other blocked request with a placeholder.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
    	WebResourceResponse response;
    	if(checkUrl(url))
    	{
    		Log.w("URL LOADING", url);
    		Log.w("Blocked", "GRANT");
    		// The base class returns null, which tells the WebView to fetch the resource normally.
    		response = super.shouldInterceptRequest(view, url);
    	}
    	else
    	{
    		if(isJQuery(url))
    		{
    			// The page gets the local jQuery copy, so its own jQuery request never leaves the
    			// device.
    			response = new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(getFileContents("jquery.min.js").getBytes()));
    		}
    		else // Blocking the request...
    		{
    			response = new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("[blocked]".getBytes()));
    		}
    		
    	}
    	return response;
    	 
    }
    
    public boolean isJQuery(String url)
    {
    	return url.contains("jquery.min.js");
    }
    
    public boolean checkUrl(String url)
    {
    	boolean check = true;
    	// Only the host is matched, so a domain name that appears in the path or query does not
    	// count.
    	String host = url == null ? null : Uri.parse(url).getHost();
    	boolean fromAfreesms = isHostInDomain(host, "afreesms.com");
    	boolean fromSyndication = isHostInDomain(host, "googlesyndication.com");
    	
    	if(!fromAfreesms && !fromSyndication) // Block everything that is not from afreesms...
    		check = false;
    	else
    	{
    		
    		// Example: a googlesyndication.com URL ending in x.js?v=1 contains .js but does not
    		// end with it, so it is rejected. share.min.js and jquery.min.js are rejected from
    		// either host.
    		if(url.contains(".js"))
    		{
    				if(!fromAfreesms && !fromSyndication)
    					return false;
    				else if(fromSyndication && !url.endsWith(".js"))
    					return false;
    				else if(url.contains("share.min.js"))
    					return false;
    				else if(url.contains("jquery.min.js"))
    					return false;
    				
    		}
    		
    		
    		// These are substring tests on the whole URL, so a listed extension anywhere,
    		// including in the query string, blocks the request.
    		if(url.contains("doubleclick.net/pagead/ads"))
    			check = false; // This is an ad
    		else if(url.contains(".css"))
    			check = false; // Block *.css
    		else if(url.contains(".woff"))
    			check = false; // Block *.woff
    		else if(url.contains(".png"))
    			check = false; // Block *.png
    		else if(url.contains(".gif"))
    			check = false; // Block *.gif
    		else if(url.contains(".jpg"))
    			check = false; // Block *.jpg
    		else if(url.contains(".ico"))
    			check = false; // Block *.ico
    	}
        
    	return check;
    }
    
    /**
     * The host comparison ignores case and needs a dot boundary: sub.afreesms.com matches, but
     * notafreesms.com does not. A null host never matches.
     */
    private static boolean isHostInDomain(String host, String domain)
    {
    	if(host == null)
    		return false;
    	String h = host.toLowerCase(Locale.US);
    	return h.equals(domain) || h.endsWith("." + domain);
    }
    
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public String getCookies() {
		return cookies;
	}
	public void setCookies(String cookies) {
		this.cookies = cookies;
	}
}
