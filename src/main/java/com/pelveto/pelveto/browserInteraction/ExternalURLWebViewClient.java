package com.pelveto.pelveto.browserInteraction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.tools.MessageBroadcastReceiver;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

public class ExternalURLWebViewClient extends WebViewClient
{
	private static final Pattern PELVETO_HOST_PATTERN =
			Pattern.compile("(^|\\.)pelveto(\\.com?)?\\.[a-z]+$", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Used for the dialog, for starting intents, for the package query on PDF links and as the
	 * target of failure messages.
	 */
	private final Activity activity;
	
	public ExternalURLWebViewClient(Activity inActivity)
	{
		activity = inActivity;
	}
	
	public Activity getActivity()
	{
		return activity;
	}
	
	public PackageManager getPackageManager()
	{
		return getActivity().getPackageManager();
	}
	
	/**
	 * True only for a host that is neither a Pelveto host nor local; URIs without a host are left
	 * to the WebView.
	 */
	protected boolean isExternalURI(Uri inURI)
	{
		String theHost = inURI.getHost();
		
		// if theHost was not found, then this is a local call
		return theHost != null
		       && !PELVETO_HOST_PATTERN.matcher(theHost).find()
		       && !"localhost".equalsIgnoreCase(theHost)
		       && !"127.0.0.1".equals(theHost);
	}
	
	protected @NonNull
	String getPositiveButtonText()
	{
		return PelvetoApplication.getAppContext().getString(R.string.string_open);
	}

	private boolean exists(String inURL)
	{
		boolean theResult = false;
		// This is a static setting, so it covers every HttpURLConnection in the process; with
		// redirects off, a 301 or 302 reply is not HTTP_OK, so the URL counts as missing.
		HttpURLConnection.setFollowRedirects(false);
			// note : you may also need
			//        HttpURLConnection.setInstanceFollowRedirects(false)
		
		try
		{
			URL theURL = new URL(inURL);
			HttpURLConnection theConnection = (HttpURLConnection) theURL.openConnection();
			// HEAD asks only for the status line and headers, so the body is never downloaded.
			theConnection.setRequestMethod("HEAD");
			
			if (theConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				theResult = true;
			}
		}
		catch (Exception anException)
		{
			// we ignore this Exception, we return false then
			Log.d("WebViewClient", "url = " + inURL, anException);
		}
		
		return theResult;
	}

	private void openUrlIfExistsAsync(final String inURL)
	{
		AsyncTask<String, Void, Boolean> theTask = new AsyncTask<String, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(String... inParameters)
			{
				String theURL = inParameters[0];
				
				try
				{
					Uri theURI = Uri.parse(inParameters[0]);
					Intent theIntent = createIntentForURI(theURI);
					// The intent must exist and the URL must answer 200; either failure, or any
					// exception, shows the failure message instead.
					if (exists(theURL) && theIntent != null)
					{
						getActivity().startActivity(theIntent);
					}
					else
					{
						openFailedForURL(theURL);
					}
				}
				catch (Exception anException)
				{
					Log.d("WebViewClient", "url = " + theURL, anException);
					openFailedForURL(theURL);
				}
				
				return null;
			}
		};
		
		theTask.execute(inURL);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView inView, final String inURL)
	{
		try
		{
			Uri theURI = Uri.parse(inURL);
			// Returning false lets the WebView load internal and hostless URLs itself.
			if(!isExternalURI(theURI))
				return false;
			
			final Intent theIntent = createIntentForURI(theURI);
			if (theIntent == null)
			{
				// A null intent here means a PDF link with no app that can show it.
				openFailedForURL(inURL);
			}
			else
			{
				AlertDialog.Builder theBuilder = new AlertDialog.Builder(getActivity());
				theBuilder.setTitle(getDialogTitle(theURI));
				theBuilder.setPositiveButton(getPositiveButtonText(),new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface inDialog, int inWhich)
					{
						try
						{
							// Non-PDF intents are never checked against installed apps, so
							// starting one can throw, and that case also ends in the failure
							// message.
							getActivity().startActivity(theIntent);
						}
						catch (Exception anException)
						{
							openFailedForURL(inURL);
						}
					}
				});
				theBuilder.setNegativeButton(getNegativeButtonText(),new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface inDialog, int inWhich)
					{
						// do nothing, but close dialog
					}
				});
				theBuilder.show();
			}
		}
		catch (Exception anException)
		{
			Log.d("WebViewClient", "url = " + inURL, anException);
			openFailedForURL(inURL);
		}
		// True in every external case, chosen, cancelled or failed, so the WebView never loads an
		// external link itself.
		return true;
	}
	
	protected void openFailedForURL(String inURL)
	{
		String theText = PelvetoApplication.getWildcardString(R.string.cant_open_url, inURL);
		MessageBroadcastReceiver.showMessage(getActivity(), theText);
	}
	
	protected String getDialogTitle(Uri inURI)
	{
		return PelvetoApplication.getWildcardString(R.string.string_open_external_link, inURI.getHost());
	}
	
	protected @NonNull String getNegativeButtonText()
	{
		return PelvetoApplication.getAppContext().getString(R.string.string_no);
	}
	
	protected Intent createIntentForURI(Uri inURI)
	{
		String thePath = inURI.getPath();
		Intent theIntent = new Intent(Intent.ACTION_VIEW, inURI);
		// The path is lowercased, so "/Doc.PDF" counts; the query is not part of the path, so
		// "/a.pdf?x=1" matches but "/get?f=a.pdf" does not.
		if (thePath != null && thePath.toLowerCase().endsWith(".pdf"))
		{
			// setDataAndType keeps the URI; calling setType alone would clear the data set by the
			// constructor.
			theIntent.setDataAndType(inURI, "application/pdf");
			PackageManager theManager = getPackageManager();
			// MATCH_DEFAULT_ONLY limits the query to activities with CATEGORY_DEFAULT, the ones
			// startActivity can resolve this intent to.
			List<ResolveInfo> theList = theManager.queryIntentActivities(theIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (theList.isEmpty())
			{
				theIntent = null;
			}
		}
		return theIntent;
	}
}
