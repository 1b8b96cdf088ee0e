package com.pelveto.pelveto.browserInteraction;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.pelveto.pelveto.PelvetoApplication;

/**
 * Logs page loads and replaces the page with about:blank on the page's own load or HTTP errors (a
 * failed image or script leaves it); external links are handled by the superclass.
 */
public class PelvetoWebViewClient extends ExternalURLWebViewClient
{
	public static final String TAG = "WebViewClient";
	
	public PelvetoWebViewClient(Activity inActivity)
	{
		super(inActivity);
	}
	
	@Override
	public void onPageStarted(WebView inView, String inURL, Bitmap inIcon)
	{
		PelvetoApplication.DebugLog(TAG, "onPageStarted " + inURL);
	}

	@Override
	public void onPageFinished(WebView inView, String inURL)
	{
		PelvetoApplication.DebugLog(TAG, "onPageFinished " + inURL);
		
		super.onPageFinished(inView, inURL);
	}

	// From Android API 23 and up
	@Override
	public void onReceivedError(WebView inView, WebResourceRequest inRequest, WebResourceError inError)
	{
		// Acts from API 23 on, and only on errors of the page itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && inRequest.isForMainFrame())
			handleError(inView, inError.getDescription().toString());
	}

	// From everywhere up to Android API 22
	@Override
	public void onReceivedError(WebView inView, int errorCode, String description, String failingUrl)
	{
		super.onReceivedError(inView, errorCode, description, failingUrl);
		// The older callback always blanks the view, whatever the error code.
		handleError(inView, description);
	}

	// 404 and similar errors
	@Override
	public void onReceivedHttpError(WebView inView, WebResourceRequest inRequest, WebResourceResponse inResponse)
	{
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && inRequest.isForMainFrame())
		{
			handleError(inView, inResponse.getReasonPhrase());
		}

		super.onReceivedHttpError(inView, inRequest, inResponse);
	}

	protected void handleError(WebView inView, String description)
	{
		PelvetoApplication.DebugLog(TAG, description);
		// Loads an empty page in place of whatever the WebView would show for the failed load.
		inView.loadUrl("about:blank");
	}
}
