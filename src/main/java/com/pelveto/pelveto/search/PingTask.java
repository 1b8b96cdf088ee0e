package com.pelveto.pelveto.search;

import android.os.AsyncTask;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

/**
 * This performs an HTTP ping test on a given url and reports whether the server answered with HTTP 200
 * to the given IPingTaskResponse.
 */
@Deprecated
public class PingTask extends AsyncTask<Void, Void, Boolean> {
    public IPingTaskResponse delegate = null;
    private String urlToTest;


    /**
     * Constructor for ping task
     *
     * @param delegate  : The class implementing IPingTaskResponse, which will be called upon completion of this task
     * @param urlToTest : The URL to test HTTP 200
     */
    public PingTask(IPingTaskResponse delegate, String urlToTest) {
        this.urlToTest = urlToTest;
        this.delegate = delegate;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            // The given URL is formatted into the url_ping_request template and the result
            // replaces the field.
            urlToTest = PelvetoApplication.getAppContext().getString(R.string.url_ping_request, urlToTest);
            ProxySelector proxySelector = ProxySelector.getDefault();
            Proxy proxy = null;
            List<Proxy> proxyList = proxySelector.select(new URI(urlToTest));
            // With several proxies the second is used, with one the first.
            if (proxyList.size() > 0) proxy = proxyList.get(0);
            if (proxyList.size() > 1) proxy = proxyList.get(1);

            HttpURLConnection con = (HttpURLConnection) new URL(urlToTest)
                    .openConnection(proxy);
            con.setRequestMethod("GET");
            // A connect over 2 s or a read over 4 s throws SocketTimeoutException, which reports
            // false.
            con.setConnectTimeout(2000);
            con.setReadTimeout(4000);
            // Disconnecting releases the socket and the response stream after every answer.
            try {
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
            } finally {
                con.disconnect();
            }

            return true;
        } catch (MalformedURLException e) {
            PelvetoApplication.printStackTrace(e);
        } catch (SocketTimeoutException e) {
            PelvetoApplication.printStackTrace(e);
        } // IOException includes UnknownHostException
        catch (IOException e) {
            PelvetoApplication.printStackTrace(e);
        } catch (URISyntaxException e) {
            PelvetoApplication.printStackTrace(e);
        }
        // Every caught failure reports false, the same as a non-200 answer.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread after doInBackground; delegate must be set by then.
        delegate.receivePingResults(result);
        super.onPostExecute(result);
    }
}
