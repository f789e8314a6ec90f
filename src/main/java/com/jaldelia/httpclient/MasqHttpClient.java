/*
 * Sends HTTP requests on Android background threads and passes each parsed JSON reply to a
 * caller's callback. A single shared instance builds the URL from the caller's parameters, creates
 * an AsyncTask and starts it. sendNonSecureNonBaseUrlRequest appends a plain query to the given
 * URL, while sendRequest and sendPostImageRequest join a path from RequestHelper to one of two
 * base URLs. Plain requests go through HttpURLConnection and sit in a pool under the caller's id
 * until their onPostExecute removes them. Image uploads go through the Apache client as multipart
 * bodies and are not pooled. Callbacks are held weakly, so a callback that has been
 * garbage-collected receives nothing.
 */
package com.jaldelia.httpclient;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Pair;

import com.jaldelia.interfaces.IMasqHttpCallback;
import com.jaldelia.utils.RequestHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MasqHttpClient {

	/**
	 * API base URL, used by the sendRequest() method. The system property masq.base_url
	 * points it at another server.
	 */
	public static final String BASE_URL = System.getProperty("masq.base_url", "http://api.example/");
	/**
	 * API base URL, which is used to send a photo using sendPostImageRequest() method. The
	 * system property masq.upload_url points it at another server.
	 */
	public static final String BASE_URL_PHOTO_UPLOAD = System.getProperty("masq.upload_url", "http://upload.api.example/");

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final MasqHttpClient INSTANCE = new MasqHttpClient();

	/**
	 * Maps a caller id to its running plain requests; several requests may share one id. Each send
	 * adds one entry, and each finished task removes itself.
	 */
	private HashMap<String, List<MasqHttpRequest>> requestPool = new HashMap<String, List<MasqHttpRequest>>();

	public static MasqHttpClient getInstance() {
		return INSTANCE;
	}

	/**
	 * The query from RequestHelper is appended to the URL for every method. For POST, doPost also
	 * writes the same pairs as the request body.
	 */
	public void sendNonSecureNonBaseUrlRequest(String id, String method, String url, List<NameValuePair> nameValuePairs, IMasqHttpCallback callback) {

		if( nameValuePairs == null ) {
			nameValuePairs = new ArrayList<NameValuePair>();
		}

		// Make a query parameters part for a URL
		url = url + RequestHelper.getQuery(nameValuePairs);

		MasqHttpRequest request = new MasqHttpRequest();
		request.callback = new WeakReference<IMasqHttpCallback>(callback);
		request.parameters = nameValuePairs;

		// Executes a request on all possible Api version
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, plain execute() runs tasks one at a time, so the thread-pool
			// executor is used to let them run in parallel. The argument order (method, url) must
			// match params[0] and params[1] in doInBackground.
			request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, method, url);
		} else {
			request.execute(method, url);
		}

		// Keep a reference to the task in the pool under the given id
		addTaskToPool( id, request );
	}

	public void sendRequest(String id, String method, String url, List<NameValuePair> nameValuePairs, IMasqHttpCallback callback) {

		if( nameValuePairs == null ) {
			nameValuePairs = new ArrayList<NameValuePair>();
		}

		// Create a secure request and bond it to a base URL
		url = RequestHelper.transformToSecureUrl(url, method, nameValuePairs);
		// The result of transformToSecureUrl is appended after BASE_URL, so it must be a path
		// relative to that base. The capacity of 50 is only a starting size.
		url = new StringBuilder(50).append(MasqHttpClient.BASE_URL).append(url).toString();

		MasqHttpRequest request = new MasqHttpRequest();
		request.callback = new WeakReference<IMasqHttpCallback>(callback);
		request.parameters = nameValuePairs;

		// Executes a request on all possible Api version
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, method, url);
		} else {
			request.execute(method, url);
		}

		// Keep a reference to the task in the pool under the given id
		addTaskToPool( id, request );
	}

	/**
	 * Values that are Bitmaps become the uploaded image, and if there are several the last one
	 * wins. Every other value becomes a form field through toString, so a null value throws
	 * NullPointerException here.
	 */
	public void sendPostImageRequest(String id, String url, List<Pair<String, Object>> data, IMasqHttpCallback callback) {

		if( data == null ) {
			data = new ArrayList<Pair<String, Object>>();
		}

		Bitmap image = null;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for( Pair<String, Object> pair : data ) {
			if( pair.second instanceof Bitmap ) {
				image = (Bitmap)pair.second;
			} else {
				nameValuePairs.add( new BasicNameValuePair(pair.first, pair.second.toString()) );
			}
		}

		// Create a secure request and bond it to the upload base URL
		url = RequestHelper.transformToSecureUrl(url, "POST", nameValuePairs);
		url = new StringBuilder(50).append(MasqHttpClient.BASE_URL_PHOTO_UPLOAD).append(url).toString();

		MasqPostImageHttpRequest request = new MasqPostImageHttpRequest();
		request.callback = new WeakReference<IMasqHttpCallback>(callback);
		request.parameters = nameValuePairs;
		// With no Bitmap in data, this reference holds null. image.get().compress then throws
		// inside doInBackground's try, and the callback gets onFail.
		request.image = new WeakReference<Bitmap>(image);

		// Executes a request on all possible Api version
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		} else {
			request.execute(url);
		}
	}

	/**
	 * Gets the id's list, creating it on first use, appends the task, and stores the list back.
	 */
	private void addTaskToPool(String id, MasqHttpRequest task) {

		List<MasqHttpRequest> list = requestPool.get( id );
		if( list == null ) {
			list = new ArrayList<MasqHttpRequest>();
		}

		list.add( task );
		requestPool.put( id, list );
	}

	/**
	 * Scans ids until the task is found and removes that single match. An id whose list becomes
	 * empty stays in the map. AsyncTask does not override equals, so matching is by identity.
	 */
	public void terminateRequest(MasqHttpRequest task) {

		// Loop till it is terminated
		boolean isTerminated = false;
		Iterator<String> keys = requestPool.keySet().iterator();
		while ( !isTerminated && keys.hasNext() ) {

			// Locate a task
			List<MasqHttpRequest> list = requestPool.get( keys.next() );
			for(int i = 0; i < list.size(); i++) {
				MasqHttpRequest pooledTask = list.get( i );
				if( pooledTask.equals(task) ) {

					// Remove an ended task
					list.remove(task);
					isTerminated = true;
					break;
				}
			}
		}
	}

	/**
	 * Non-static so it can call the outer terminateRequest and parseResponse.
	 */
	private class MasqHttpRequest extends AsyncTask<String, Void, JSONObject> {

		// Connection attributte
		private static final int CONNECTION_TIMEOUT = 10000;
		private static final int READ_TIMEOUT = 10000;

		private WeakReference<IMasqHttpCallback> callback;
		private List<NameValuePair> parameters = null;

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = null;

			// Transfer a metod and URL
			String method;
			String url;
			try {
				method = params[0];
				url = params[1];
			} catch (Exception e) {
				throw new IllegalArgumentException("Missing argument in "+
						getClass().getSimpleName());
			}

			HttpURLConnection con = null;

			try {
				con = (HttpURLConnection)new URL(url).openConnection();
				con.setRequestMethod(method);
				con.setDoInput(true);
				con.setReadTimeout(READ_TIMEOUT);
				con.setConnectTimeout(CONNECTION_TIMEOUT);

				// setDoOutput must be set before doPost opens the output stream. The body must be
				// written before getInputStream, which sends the request.
				if( method.equals("POST") && params != null ) {
					con.setDoOutput(true);
					doPost(con, parameters);
				}

				// HttpURLConnection throws IOException here for error statuses (400 and up). Those
				// cases end with a null result and onFail.
				InputStream inputStream = con.getInputStream(); 

				if( con != null ) {

					String jsonString = parseResponse(inputStream);
					// A body that is not a JSON object throws JSONException, which is caught below
					// and leaves result null.
					result = new JSONObject(jsonString);
				}
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
			}
			finally {
				if( con != null ) {
					con.disconnect();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			// Returned to our on JSON response object
			IMasqHttpCallback cb = callback.get();
			if( cb != null ) {
				if( result != null ) {
					cb.onSuccess(result);
				} else {
					cb.onFail();
				}
			}

			// Tried to remove finised task
			terminateRequest(this);
		}

		/**
		 * The body is form-encoded in UTF-8. An IOException is only printed, so doInBackground
		 * goes on to read the response.
		 */
		private void doPost(HttpURLConnection connection, List<NameValuePair> nameValuePairs) {

			try {
				OutputStream os = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write( getQuery(nameValuePairs) );

				writer.flush();
				writer.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Builds a form-encoded string. For example, [("a","1"), ("b","x y")] gives "a=1&b=x+y",
		 * because URLEncoder turns a space into "+". An empty list gives "".
		 */
		private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
		{
			StringBuilder result = new StringBuilder();
			boolean first = true;

			for (NameValuePair pair : params)
			{
				if (first)
					first = false;
				else
					result.append("&");

				result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}

			return result.toString();
		}
	}

	/**
	 * Sends the fields and a JPEG image as one multipart POST through the Apache HttpClient.
	 */
	private class MasqPostImageHttpRequest extends AsyncTask<String, Void, JSONObject> {

		private WeakReference<IMasqHttpCallback> callback;
		private List<NameValuePair> parameters = null;
		private WeakReference<Bitmap> image = null;

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = null;

			// Transfer an URL
			String url;
			try {
				url = params[0];
			} catch (Exception e) {
				throw new IllegalArgumentException("Missing argument in "+
						getClass().getSimpleName());
			}

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost =  new HttpPost(url);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			try
			{
				// The bitmap is compressed in memory at quality 99, and the whole byte array is
				// held before sending.
				image.get().compress(Bitmap.CompressFormat.JPEG, 99, stream); 
				ByteArrayBody body = new ByteArrayBody(stream.toByteArray(), "temporaryname.jpg");
				MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				for( NameValuePair pair : parameters ) {
					mpEntity.addPart(pair.getName(), new StringBody(pair.getValue()));
				}
				// The image always goes under the part name "image" with the fixed file name given
				// to ByteArrayBody.
				mpEntity.addPart("image", body);

				// Tried to send a HTTP POST
				httpPost.setEntity(mpEntity);
				HttpResponse response = httpClient.execute(httpPost);
				String out = readResponse(response.getEntity().getContent());
				result = new JSONObject(out);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally {
				try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Clears the bitmap reference and shuts down the connection manager, whether the
				// upload succeeded or failed.
				image = null;
				httpClient.getConnectionManager().shutdown();
			}

			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			// Returned to our on JSON response object
			IMasqHttpCallback cb = callback.get();
			if( cb != null ) {
				if( result != null ) {
					cb.onSuccess(result);
				} else {
					cb.onFail();
				}
			}
		}

		/**
		 * Joins all lines with their line breaks dropped and decodes with the platform default
		 * charset. A read error returns whatever text was read so far.
		 */
		private String readResponse(InputStream stream) {

			BufferedReader reader = null;
			StringBuilder output = new StringBuilder("");

			try {
				reader = new BufferedReader(new InputStreamReader(stream));
				String line = null;
				while ((line = reader.readLine()) != null) {
					output.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return output.toString();
		}
	}

	/**
	 * Behaves the same way as readResponse and is used by MasqHttpRequest. Dropping line breaks
	 * does not affect JSON parsing, since newlines between tokens are only whitespace.
	 */
	private String parseResponse(InputStream stream) {

		BufferedReader reader = null;
		StringBuilder output = new StringBuilder("");

		try {
			reader = new BufferedReader(new InputStreamReader(stream));
			String line = null;
			while ((line = reader.readLine()) != null) {
				output.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return output.toString();
	}
}
