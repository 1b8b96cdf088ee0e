/*
 * Fetches the dictionary configuration as JSON with an asynchronous HTTP GET to an address built
 * from the app version. It writes the response, pretty-printed, into a private file in app storage
 * and then has DictionaryConfiguration reload from it. If writing or reloading throws, the
 * response is applied to DictionaryConfiguration directly instead. The callback reaches the
 * context through a static field, and a JSON array response is ignored.
 */
package com.pelveto.pelveto.httpRequests;

import android.content.Context;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.DictionaryConfiguration;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpDictDownload
{
	public final static String TAG = "HttpDictDownload";
	
	/**
	 * Set by every call of loadAvailableDicts and read only when the response arrives, so the
	 * callback uses whichever context was stored last.
	 */
	private static Context _context = null;
	
	public static void loadAvailableDicts(Context context)
	{
		
		String versionname = PelvetoApplication.getAppVersion();
		// The version name is put into the URL resource, so each app version asks for its own
		// configuration.
		String urlpath = context.getString(R.string.url_dict_download, versionname);
		
		_context = context;
		
	    AsyncHttpClient client = new AsyncHttpClient();
	    RequestParams params = new RequestParams();
	    
	    client.get(urlpath, params, new JsonHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		        
		    	// save file to local storage
				try
				{
					
					// openFileOutput below reopens this file by name only, which resolves to the
					// same getFilesDir() directory.
					File file = new File(_context.getFilesDir(), _context.getString(R.string.filename_dict_conf));
					
					if (file != null)
					{
						FileOutputStream outputStream = _context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
						try
						{
							// toString(4) indents nested JSON by four spaces, so the saved file is
							// readable.
							outputStream.write(response.toString(4).getBytes());
						}
						finally
						{
							outputStream.close();
						}
					
						PelvetoApplication.DebugLog(TAG, "Dict Config read from internet and written");
						
						// load new config
						DictionaryConfiguration.loadConfiguration(_context);
					}
				}
				catch (Exception e)
				{
					// The catch also covers exceptions thrown by loadConfiguration, so the parsed
					// response still becomes the active configuration even when the file cannot be
					// written or read back.
					DictionaryConfiguration.setConfiguration(response);
					
					PelvetoApplication.DebugLog(TAG, "Dict config force updated");
				}
				
		    }

		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		    }
		});
	}
	
}
