/*
 * Turns one backend script into a reusable HTTP POST request whose JSON reply the caller then
 * reads. Callers fill parameters and an optional upload into an editing call. execute() adds the
 * session token and profile ids, then either starts the call on an AsyncTask or queues it
 * according to the QueueMode. The background task sends a multipart POST with retries, going
 * through an upload URL first when a bitmap or file is attached, and caches each successful reply
 * on disk. Back on the main thread, onPostExecute notifies the Handler or the static ErrorListener
 * and then starts the next queued call. editingCall, pendingCalls and executingCall are shared by
 * execute() and onPostExecute without any locking.
 */
package com.eldano.backend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eldano.merchant.EldanoConfig;
import com.eldano.merchant.R;
import com.eldano.merchant.Session;
import com.eldano.model.Profile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one script and can be executed many times. The accessors and load helpers
 * always read the reply of executingCall, so they give the finished reply only while that call is
 * still current.
 */
public class PHPRequest implements Request
{
	private static final String TAG = "PHPRequest";

	/**
	 * Shared by every instance. doInBackground makes no network attempt while it is true, and
	 * sendRequest sets it back to false after each successful reply.
	 */
	public static boolean isOffline = false;

	// The URLs
	private URL requestURL;

	/**
	 * Supplies the cache directory and the label for the default service group. When it is null,
	 * responses are neither cached nor looked up.
	 */
	private Context context;

	// Used for authentication
	private Session session;

	/**
	 * Holds the task started by the latest executeAsyncCall. A new task is created for every call.
	 */
	private AsyncRequestCall asyncRequest;

	/**
	 * Appended after a slash to the backend URL each time execute() runs.
	 */
	private String requestScriptName;

	// Message notification
	private Handler reponseHandler;
	/**
	 * Copied into msg.what when a successful reply is passed to the Handler.
	 */
	private int messageId;

	/**
	 * There could be multiple requests queued.
	 */
	public enum QueueMode
	{
		/**
		 * IgnoreRequest drops a call made while another is running. KeepLatestRequest keeps only
		 * the newest waiting call. KeepAllRequests queues every call and runs them first in, first
		 * out.
		 */
		IgnoreRequest, KeepLatestRequest, KeepAllRequests
	}

	/**
	 * One request as it moves from being edited, to waiting, to executing. The background thread
	 * fills in response and the error fields.
	 */
	private static class RequestCall
	{
		public List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		/**
		 * Taken from the session in setFinalCallSettings, when execute() runs rather than when the
		 * call is sent.
		 */
		public String currentSessionToken = "";
		public Bitmap uploadImage = null;
		public File uploadFile = null;
		public Object tag;
		public String response = "";
		/**
		 * 0 means no error, and every failure path sets -1. toLogData adds the error text only
		 * when this is not 0.
		 */
		public int lastErrorCode = 0;
		public String lastErrorText = "";
		/**
		 * doInBackground overwrites this with requestRetryCount. sendRequest sets it to 0 for
		 * errors that are not worth retrying, and a final value of 0 or less makes the task report
		 * -1.
		 */
		public int retriesLeft = 1;
	};

	/**
	 * Collects parameters and uploads for the next execute(). execute() replaces it with a fresh
	 * call whenever it consumes or drops it.
	 */
	private RequestCall editingCall;
	/**
	 * Calls waiting for the running call to finish. onPostExecute polls them one at a time.
	 */
	private Queue<RequestCall> pendingCalls;
	/**
	 * The call being sent, or the one that has just finished while listeners are being notified.
	 * It becomes null when nothing is queued after completion.
	 */
	private RequestCall executingCall;

	// Policy to apply if request.execute() is called while already executing
	private QueueMode queueMode;

	// Time out in ms
	public static int timeoutConnection = 7500;
	/**
	 * The connect timeout and the read timeout, in milliseconds. They are static, so every request
	 * uses them, including the upload URL request.
	 */
	public static int timeoutSocket = 7500;
	/**
	 * Maximum number of sendRequest attempts per call. With 2, two transfer failures in a row end
	 * the call with result -1.
	 */
	public static int requestRetryCount = 2;

	/**
	 * Uses QueueMode.IgnoreRequest, so an execute() made while a call is running is dropped.
	 */
	public PHPRequest(Context c, Session s, Handler h, int id, String scriptName)
	{
		this(c, s, h, id, scriptName, QueueMode.IgnoreRequest);
	}

	public PHPRequest(Context c, Session s, Handler h, int id, String scriptName, QueueMode mode)
	{
		context = c;
		session = s;
		reponseHandler = h;
		messageId = id;
		asyncRequest = null;
		queueMode = mode;
		requestScriptName = scriptName;

		editingCall = new RequestCall();
		pendingCalls = new LinkedList<PHPRequest.RequestCall>();
		executingCall = null;

		// Parses the older string form of the SDK level. Below 11 it turns off HTTP keep-alive for
		// the whole process, not just for this instance.
		if (Integer.parseInt(Build.VERSION.SDK) < 11)
		{
			// On versions less than 11, disable the HTTP connection pool
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * Affects only the call being edited; queued and executing calls keep their parameters.
	 */
	public void clearParams()
	{
		editingCall.parameters.clear();
	}

	/**
	 * Takes names and values alternately. An odd count throws before anything is added. A null in
	 * a later pair throws after the earlier pairs were already added, so ("a","1","b",null) leaves
	 * a=1 in the call.
	 */
	public void addParams(String... parameters)
	{
		if (parameters.length % 2 == 1)
		{
			throw new IllegalArgumentException("Parameter must be given as name, value pairs");
		}

		for (int i = 0; i < parameters.length; i += 2)
		{
			final String name = parameters[i];
			final String value = parameters[i + 1];
			if (name == null || value == null)
			{
				throw new IllegalArgumentException("Parameter name and value cannot be null");
			}
			// Logs every value at debug level, including tokens or other values passed as
			// parameters.
			Log.d(TAG, "setParam: " + name + "=" + value);
			BasicNameValuePair pair = new BasicNameValuePair(name, value);
			editingCall.parameters.add(pair);
		}
	}

	/**
	 * Replaces the parameter list, but keeps any upload or tag already set on the editing call.
	 */
	public void setParams(String... parameters)
	{
		clearParams();
		addParams(parameters);
	}

	/**
	 * At most one of image and file may be set. Having both is only rejected when the call is
	 * sent, in getProxyURL.
	 */
	public void setUploadImage(Bitmap image)
	{
		editingCall.uploadImage = image;
	}

	public void setUploadFile(File file)
	{
		editingCall.uploadFile = file;
	}

	public void setTag(Object tag)
	{
		editingCall.tag = tag;
	}

	/**
	 * Runs once per execute(). Any caller_id, merch_id or user_id given by the caller are removed
	 * and replaced from the current profile. The iterator's remove avoids a
	 * ConcurrentModificationException. With no profile, those ids end up absent.
	 */
	private void setFinalCallSettings(RequestCall call)
	{
		call.currentSessionToken = session.getToken();

		Iterator<NameValuePair> it = call.parameters.iterator();
		while (it.hasNext())
		{
			final NameValuePair pair = it.next();
			// Clear previously set specific parameters
			if (pair.getName().equals("caller_id") || pair.getName().equals("merch_id") || pair.getName().equals("user_id"))
			{
				it.remove();
			}
		}

		final Profile p = session.getProfile();
		if (p != null)
		{
			call.parameters.add(new BasicNameValuePair("caller_id", String.valueOf(p.staffId)));
			call.parameters.add(new BasicNameValuePair("merch_id", String.valueOf(p.merchId)));
			call.parameters.add(new BasicNameValuePair("user_id", String.valueOf(p.userId)));
		}
	}

	/**
	 * A new AsyncTask is created each time, since a task instance can run only once. From
	 * Honeycomb on, the default executor runs tasks one after another, so the thread pool is
	 * chosen to let different PHPRequest instances run at the same time.
	 */
	@SuppressLint("NewApi")
	private void executeAsyncCall()
	{
		// Asynchronous call (one at a time)
		asyncRequest = new AsyncRequestCall();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			asyncRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}
		else
		{
			asyncRequest.execute(this);
		}
	}

	/**
	 * Gathers the current buffered request to send it to the server.
	 */
	public void execute()
	{
		// The URL is rebuilt on every execute(), so a change to the configured backend URL applies
		// to the next call.
		final EldanoConfig cfg = session.getApplication().getConfig();
		final String serverURL = cfg.getBackendUrl();

		String requestStringURL = serverURL + "/" + requestScriptName;
		try
		{
			// Malformed URL is very easy to accidentally type, this
			// frees from execution exception during execute
			requestURL = new URL(requestStringURL);
		}
		catch (MalformedURLException e)
		{
			Log.e(TAG, "Malformed URL in PHPRequest : " + requestStringURL, e);
			requestURL = null;
		}

		// Returns before the editing call is consumed or stamped. Its parameters stay in place for
		// the next execute().
		if (requestURL == null)
		{
			Log.e(TAG, "Cannot execute request with malformed URL. See previous error logs for details");
			return;
		}

		// Stamped before queuing, so a queued call keeps the token and ids from the moment
		// execute() ran, even if the session changes before it is sent.
		setFinalCallSettings(editingCall);

		// A call is still in progress: apply the queue policy
		if (executingCall != null)
		{
			// Every branch replaces editingCall, so parameters added after this execute() never
			// reach the queued call.
			switch (queueMode)
			{
			case IgnoreRequest:
				editingCall = new RequestCall();
				Log.w(TAG, "Ignoring request.execute() because it's still executing : " + requestURL.toExternalForm());
				break;
			case KeepLatestRequest:
				// Clearing first keeps at most one waiting call. A second execute() during one run
				// replaces the first waiting call.
				pendingCalls.clear();
				pendingCalls.offer(editingCall);
				editingCall = new RequestCall();
				break;
			case KeepAllRequests:
				pendingCalls.offer(editingCall);
				editingCall = new RequestCall();
				break;
			}
		}
		else
		{
			// Idle path: the editing call becomes the executing call and is sent right away.
			executingCall = editingCall;
			editingCall = new RequestCall();
			executeAsyncCall();
		}
	}

	/**
	 * Builds a browser-compatible multipart body. Each parameter becomes a UTF-8 text part, then
	 * an optional "image" part and an optional "file" part are added.
	 */
	private HttpEntity createPostEntity(RequestCall call) throws UnsupportedEncodingException, IOException
	{
		// Add the parameters to the multipart entity
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		if (call.parameters != null)
		{
			for (NameValuePair nameValue : call.parameters)
			{
				StringBody body = new StringBody(nameValue.getValue(), Charset.forName("UTF-8"));
				multipartEntity.addPart(nameValue.getName(), body);
			}
		}

		// Uploaded image, sent as a JPEG byte array
		if (call.uploadImage != null)
		{
			ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
			// Encodes the bitmap as JPEG at quality 100 in memory, and sends it under the fixed
			// file name image.jpg.
			call.uploadImage.compress(Bitmap.CompressFormat.JPEG, 100, imageBytes);
			ByteArrayBody imageBodyContent = new ByteArrayBody(imageBytes.toByteArray(), "image/jpeg", "image.jpg");
			multipartEntity.addPart("image", imageBodyContent);
		}

		// Uploaded file, copied into a byte array body
		if (call.uploadFile != null)
		{
			FileBody body = new FileBody(call.uploadFile);
			ByteArrayOutputStream fileOutput = new ByteArrayOutputStream();
			// Copies the whole file into memory before sending, so the request body holds its full
			// size.
			body.writeTo(fileOutput);

			ByteArrayBody fileBodyContent = new ByteArrayBody(fileOutput.toByteArray(), "file");
			multipartEntity.addPart("file", fileBodyContent);
		}

		return multipartEntity;
	}

	/**
	 * The "\\A" delimiter makes the Scanner return all of the input as one token, which is then
	 * trimmed. A null stream, or one with no content, gives null. Closing the Scanner also closes
	 * the stream.
	 */
	private String readStreamAsString(InputStream input)
	{
		String s = null;
		if (input == null)
		{
			// Return null explicitly if no input
			s = null;
		}
		else
		{
			// Read the response from the body response
			try
			{
				BufferedInputStream bufferInput = new BufferedInputStream(input);
				Scanner s1 = new Scanner(bufferInput, "UTF-8");
				String strReponse = s1.useDelimiter("\\A").next();
				s = strReponse.trim();
				s1.close();
			}
			catch (NoSuchElementException e)
			{
				// Happens if there is no response
				e.printStackTrace();
				s = null;
			}
		}

		return s;
	}

	private void debugLogPostEntity(HttpEntity entity)
	{
		// Debug helper: logs the whole post content
		try
		{
			// getContentLength is -1 when the length is unknown, so the buffer then starts at 1023
			// bytes. It grows as needed in any case.
			ByteArrayOutputStream outStream = new ByteArrayOutputStream((int) entity.getContentLength() + 1024);
			entity.writeTo(outStream);
			byte[] content = outStream.toByteArray();

			// Decodes as ASCII, so non-ASCII parameter text and binary upload parts come out
			// garbled in the log.
			String str = new String(content, "ASCII");
			Log.d(TAG, "PostContent\n" + str);
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Without an upload, returns url unchanged. With one, it first POSTs a form to
	 * createUploadUrl.php and returns the upload_url from the JSON reply, and the multipart body
	 * is then sent there. An IOException from here lets sendRequest retry. Any other exception
	 * stops the retries.
	 */
	private URL getProxyURL(RequestCall call, URL url) throws Exception
	{
		// Check if the request was invoked with a file that will need a
		// callback
		if (call.uploadFile != null || call.uploadImage != null)
		{
			// Only one kind of upload per call is supported
			if (call.uploadFile != null && call.uploadImage != null)
			{
				// A plain Exception, so sendRequest handles it as unexpected and sets retriesLeft
				// to 0.
				throw new Exception("Uploading file and images at the same time is not supported");
			}

			String uploadContentType = "file";
			if (call.uploadImage != null)
			{
				uploadContentType = "picture";
			}

			Log.d(TAG, url.toExternalForm() + " will use an upload proxy");

			final EldanoConfig cfg = session.getApplication().getConfig();
			final String serverURL = cfg.getBackendUrl();

			String requestUploadStringURL = serverURL + "/createUploadUrl.php";

			String callbackHandler = url.getFile();

			URL uploadRequestURL = new URL(requestUploadStringURL);
			HttpURLConnection httpConnection = null;

			try
			{
				httpConnection = (HttpURLConnection) uploadRequestURL.openConnection();
				httpConnection.setConnectTimeout(timeoutConnection);
				httpConnection.setReadTimeout(timeoutSocket);
				httpConnection.setDoInput(true);
				httpConnection.setDoOutput(true);
				httpConnection.setUseCaches(false);

				httpConnection.addRequestProperty("Accept-Charset", "UTF-8");
				// The same token header as the main request, so the server can check the session
				// before it issues an upload URL.
				httpConnection.addRequestProperty("Eldano-Session-Token", call.currentSessionToken);

				List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>(1);
				postData.add(new BasicNameValuePair("callback_handler", callbackHandler));
				postData.add(new BasicNameValuePair("content_type", uploadContentType));

				HttpEntity postEntity = new UrlEncodedFormEntity(postData, "UTF-8");
				httpConnection.addRequestProperty("Content-length", "" + postEntity.getContentLength());
				httpConnection.addRequestProperty(postEntity.getContentType().getName(), postEntity.getContentType().getValue());

				BufferedOutputStream postStream = new BufferedOutputStream(httpConnection.getOutputStream());
				postEntity.writeTo(postStream);
				postStream.close();

				InputStream responseStream = httpConnection.getInputStream();
				// A null result means the body was empty. It is turned into an Exception, so it is
				// not retried.
				String strReponse = readStreamAsString(httpConnection.getInputStream());
				responseStream.close();

				if (strReponse == null)
				{
					throw new Exception("Missing response in upload proxy " + uploadRequestURL.toExternalForm());
				}

				// Parse the json response
				JSONObject jo = new JSONObject(strReponse);
				// A missing or non-integer result throws a JSONException, which is also handled as
				// unexpected and not retried.
				int result = jo.getInt("result");
				if (result != RESULT_OK)
				{
					// Server error
					throw new IOException("Upload URL creation failed with server error " + result);
				}
				String uploadStringURL = jo.getString("upload_url");
				url = new URL(uploadStringURL);
			}
			catch (IOException e)
			{
				Log.w(TAG, "Upload proxy tranfer error " + uploadRequestURL.toExternalForm());
				throw e;
			}
			catch (Exception e)
			{
				Log.w(TAG, "Upload proxy unexpected error " + uploadRequestURL.toExternalForm());
				throw e;
			}
			finally
			{
				if (httpConnection != null)
				{
					httpConnection.disconnect();
				}
			}
		}

		return url;
	}

	/**
	 * Sends the executing call to the server. Returns true on success.
	 */
	private boolean sendRequest()
	{
		HttpURLConnection httpConnection = null;

		try
		{
			// Either the script URL or, for uploads, the URL returned by getProxyURL.
			final URL proxyURL = getProxyURL(executingCall, requestURL);
			httpConnection = (HttpURLConnection) proxyURL.openConnection();
			httpConnection.setConnectTimeout(timeoutConnection);
			httpConnection.setReadTimeout(timeoutSocket);
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
			httpConnection.setUseCaches(false);

			// Let know the server we send and receive UTF-8 text
			httpConnection.addRequestProperty("Accept-Charset", "UTF-8");
			httpConnection.addRequestProperty("Eldano-Session-Token", executingCall.currentSessionToken);

			// Create content to post
			HttpEntity postEntity = createPostEntity(executingCall);
			// The multipart entity reports its length. Content-Type carries the multipart
			// boundary, which the server needs to split the parts.
			httpConnection.addRequestProperty("Content-length", "" + postEntity.getContentLength());
			httpConnection.addRequestProperty(postEntity.getContentType().getName(), postEntity.getContentType().getValue());

			BufferedOutputStream postStream = new BufferedOutputStream(httpConnection.getOutputStream());
			postEntity.writeTo(postStream);
			postStream.close();

			String strReponse;

			// Reading the status code sends the request and waits for the status line, within
			// timeoutSocket.
			final int errorCode = httpConnection.getResponseCode();
			if (errorCode != 200)
			{
				Log.w(TAG, String.format("%s failed. Received http code %d.", requestURL.toExternalForm(), httpConnection.getResponseCode()));
				executingCall.lastErrorCode = -1;
				executingCall.lastErrorText = httpConnection.getResponseMessage();
				// Unlike the other failure paths, response is null here, so getResponse can return
				// null after such a failure. getJSONResult then yields -1.
				executingCall.response = null;
				return false;
			}

			// Normal response
			InputStream responseStream = httpConnection.getInputStream();
			strReponse = readStreamAsString(httpConnection.getInputStream());
			responseStream.close();

			// A 200 reply with an empty body. The headers are logged and the attempt counts as a
			// failure, with an empty response.
			if (strReponse == null)
			{
				// There was an error, could be there is still an error
				// stream
				strReponse = readStreamAsString(httpConnection.getErrorStream());
				if (strReponse != null)
				{
					// No idea how to handle this case
					strReponse = "";
				}

				Log.w(TAG, "Unexpected http response code: " + httpConnection.getResponseCode());
				Log.w(TAG, "Unexpected http response message: " + httpConnection.getResponseMessage());
				Log.w(TAG, "Unexpected content: " + strReponse);
				for (Map.Entry<String, List<String>> entry : httpConnection.getHeaderFields().entrySet())
				{
					Log.w(TAG, entry.toString());
				}

				executingCall.lastErrorCode = -1;
				executingCall.lastErrorText = httpConnection.getResponseMessage();
				executingCall.response = "";
				httpConnection.disconnect();
				return false;
			}

			Log.d(TAG, "AsyncRequestCall: PARAMS:" + executingCall.parameters.toString() + "RESULT:" + strReponse);

			executingCall.response = strReponse;

			// Only successful replies reach the cache. Each one is appended as a new parameters
			// and response pair.
			cacheResponse();
			
			// A successful transfer clears the shared offline flag for every instance.
			isOffline = false;

		}
		catch (ClassCastException e)
		{
			// This occurs if http is not used in the URL
			Log.w(TAG, "Non http url in php request " + requestURL.toExternalForm(), e);
			executingCall.lastErrorCode = -1;
			executingCall.lastErrorText = e.getMessage();
			executingCall.response = "";
			// openConnection returned a non-HTTP connection, so retrying cannot help.
			executingCall.retriesLeft = 0;
			return false;

		}
		catch (IOException e)
		{
			// Possible errors are uploads, transfers, connects, resolve
			Log.w(TAG, "Transfer error in php request " + requestURL.toExternalForm(), e);
			// Covers connect, resolve, timeout and upload transfer errors. retriesLeft is left
			// alone, so the loop in doInBackground tries again.
			executingCall.lastErrorCode = -1;
			executingCall.lastErrorText = e.getMessage();
			executingCall.response = "";
			return false;
		}
		catch (Exception e)
		{
			Log.w(TAG, "Unexpected error in php request " + requestURL.toExternalForm(), e);
			executingCall.lastErrorCode = -1;
			executingCall.lastErrorText = e.getMessage();
			executingCall.response = "";
			executingCall.retriesLeft = 0;
			return false;

		}
		finally
		{
			if (httpConnection != null)
			{
				httpConnection.disconnect();
			}
		}

		return true;
	}

	public Object getTag()
	{
		// Gives the tag of the current call, which is the finished one while the Handler is being
		// notified. It is null once no call is current.
		return executingCall == null ? null : executingCall.tag;
	}

	public String getResponse()
	{
		// An empty string when no call is current. It can be null after a non-200 reply.
		return executingCall == null ? "" : executingCall.response;
	}

	/**
	 * The output looks like url=...;params[...];result...; and adds error(-1):text; when the call
	 * failed.
	 */
	public String toLogData()
	{
		StringBuilder log = new StringBuilder(64);
		log.append("url=");
		log.append(requestURL.toExternalForm());
		log.append(";");
		if (executingCall != null)
		{
			if (executingCall.parameters != null)
			{
				log.append("params");
				log.append(executingCall.parameters.toString());
				log.append(";");
			}
			log.append("result");
			log.append(executingCall.response);
			log.append(";");
			if (executingCall.lastErrorCode != 0)
			{
				log.append("error(");
				log.append(executingCall.lastErrorCode);
				log.append("):");
				log.append(executingCall.lastErrorText);
				log.append(";");
			}
		}
		return log.toString();
	}

	/**
	 * True only when the reply parses as JSON and its integer result field equals RESULT_OK.
	 */
	public boolean hasSucceeded()
	{
		return (getJSONResult() == RESULT_OK);
	}

	/**
	 * Every parse failure, missing result field or non-integer value gives -1.
	 */
	public int getJSONResult()
	{
		int result = -1;
		try
		{
			JSONObject jo = new JSONObject(getResponse());
			result = jo.getInt("result");
		}
		catch (Exception ex)
		{
		}
		return result;
	}

	/**
	 * An empty section reads the field at the top level. Otherwise the section is first read as an
	 * object, and on failure as an array whose first element is used. For {"data":[{"name":"x"}]},
	 * ("data","name") fails the first way and gives "x" the second way. If both fail, it returns
	 * "".
	 */
	public String getJSONValue(String sSection, String sFieldName)
	{
		String sValue = "";
		try
		{

			JSONObject jo = new JSONObject(getResponse());
			if (!sSection.equals(""))
			{
				JSONObject jsection = jo.getJSONObject(sSection);
				sValue = jsection.getString(sFieldName);
			}
			else
			{
				sValue = jo.getString(sFieldName);
			}
		}
		catch (Exception e)
		{
			// The section may be an array: read its first element instead
			try
			{
				JSONObject jo = new JSONObject(getResponse());
				if (!sSection.equals(""))
				{
					jo = jo.getJSONArray(sSection).getJSONObject(0);
				}
				sValue = jo.getString(sFieldName);

			}
			catch (Exception e2)
			{
				e2.printStackTrace();
			}
			e.printStackTrace();
		}
		return sValue;
	}

	/**
	 * When sJSON is not a JSON array, list is left untouched. Otherwise list is cleared and gets
	 * one map per element, with every value as a string. An element that throws still adds a map
	 * holding only the keys copied before the error.
	 */
	public static void jsonString2HashMapList(String sJSON, ArrayList<HashMap<String, String>> list)
	{

		JSONArray ja = null;
		try
		{
			ja = new JSONArray(sJSON);
		}
		catch (Exception ex)
		{
		}
		if (ja != null)
		{
			if (!list.isEmpty())
				list.clear();
			for (int i = 0; i <= ja.length() - 1; i++)
			{
				HashMap<String, String> rec = new HashMap<String, String>();
				try
				{
					JSONObject jObj = ja.getJSONObject(i);
					Iterator<?> keys = jObj.keys();

					while (keys.hasNext())
					{
						String key = (String) keys.next();
						rec.put(key, jObj.getString(key));
					}
				}
				catch (Exception e)
				{
				}
				// Save that string
				list.add(rec);
			}
		}
	}

	/**
	 * When sJSON is not a JSON object, map is left untouched. The outer loop repeats the key copy
	 * once per key; each pass writes the same values, so the map ends with each top-level key
	 * exactly once.
	 */
	public static void jsonString2HashMap(String sJSON, HashMap<String, String> map)
	{

		JSONObject jObj = null;
		try
		{
			jObj = new JSONObject(sJSON);
		}
		catch (Exception ex)
		{
		}
		if (jObj != null)
		{
			if (!map.isEmpty())
				map.clear();

			for (int i = 0; i <= jObj.length() - 1; i++)
			{
				try
				{
					Iterator<?> keys = jObj.keys();

					while (keys.hasNext())
					{
						String key = (String) keys.next();
						map.put(key, jObj.getString(key));
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Reads the top-level "staff" array. Entries missing any of the five required fields are
	 * skipped, and staff_id is stored under "id". With no such array, staffList is left untouched.
	 */
	protected void loadStaffList(ArrayList<HashMap<String, String>> staffList)
	{
		Log.d(TAG, "loadStaffList");
		JSONArray ja = null;
		try
		{
			JSONObject jo = new JSONObject(getResponse());
			ja = jo.getJSONArray("staff");
		}
		catch (Exception e)
		{
		}
		Log.d(TAG, "in load list");
		if (ja != null)
		{
			if (!staffList.isEmpty())
				staffList.clear();
			for (int i = 0; i <= ja.length() - 1; i++)
			{
				try
				{
					JSONObject jObj = ja.getJSONObject(i);
					if (jObj != null && jObj.has("staff_id") && jObj.has("firstname") && jObj.has("lastname") && jObj.has("position") && jObj.has("phone"))
					{
						HashMap<String, String> staff = new HashMap<String, String>();
						staff.put("id", jObj.getString("staff_id"));
						staff.put("firstname", jObj.getString("firstname"));
						staff.put("lastname", jObj.getString("lastname"));
						staff.put("position", jObj.getString("position"));
						staff.put("phone", jObj.getString("phone"));
						staffList.add(staff);
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Reads data.profiles. Only six fields are checked before the entry is copied. invite_status,
	 * account_type, admin_id and merch_id are read unchecked, so a profile missing any of them
	 * throws inside the try and is skipped.
	 */
	public void loadProfilesList(ArrayList<HashMap<String, String>> profilesList)
	{
		Log.d(TAG, "loadProfilesList");
		JSONObject data = null;
		JSONArray profiles = null;
		try
		{
			JSONObject jo = new JSONObject(getResponse());
			data = jo.getJSONObject("data");
			profiles = data.getJSONArray("profiles");
		}
		catch (Exception e)
		{
		}

		if (data != null && profiles != null)
		{
			if (!profilesList.isEmpty())
				profilesList.clear();
			for (int i = 0; i <= profiles.length() - 1; i++)
			{
				try
				{
					JSONObject jObj = profiles.getJSONObject(i);
					if (jObj != null && jObj.has("staff_id") && jObj.has("user_id") && jObj.has("firstname") && jObj.has("lastname") && jObj.has("position")
							&& jObj.has("biz_name"))						
					{
						HashMap<String, String> profile = new HashMap<String, String>();
						profile.put("staff_id", jObj.getString("staff_id"));
						profile.put("firstname", jObj.getString("firstname"));
						profile.put("lastname", jObj.getString("lastname"));
						profile.put("position", jObj.getString("position"));
						profile.put("biz_name", jObj.getString("biz_name"));
						profile.put("invite_status", jObj.getString("invite_status"));
						profile.put("account_type", jObj.getString("account_type"));
						profile.put("admin_id", jObj.getString("admin_id"));
						profile.put("merch_id", jObj.getString("merch_id"));
						profile.put("user_id", jObj.getString("user_id"));
						profilesList.add(profile);
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * A linear search that returns the first index whose value for key equals value, or -1. Every
	 * map must contain key, or get(key).toString() throws a NullPointerException.
	 */
	public static int indexOfValue(ArrayList<HashMap<String, String>> list, String key, String value)
	{
		int i = 0;
		for (i = 0; i <= list.size() - 1; i++)
		{
			String id = list.get(i).get(key).toString();
			if (id.equals(value))
				return i;
		}
		return -1;
	}

	/**
	 * Fills groupList from "groups" through loadList, then rebuilds serviceList with one empty
	 * list per group, so that serviceList.get(g) matches groupList.get(g). Each service goes into
	 * the list of its group. An unknown group is appended to both lists. With no "services" array,
	 * serviceList is left untouched, though groupList may have been refreshed.
	 */
	public void loadServiceList(ArrayList<HashMap<String, String>> groupList, ArrayList<ArrayList<HashMap<String, String>>> serviceList)
	{
		Log.d(TAG, "loadServiceList");
		JSONArray ja = null;
		loadList(groupList, "groups");

		try
		{
			JSONObject jo = new JSONObject(getResponse());
			ja = jo.getJSONArray("services");
		}
		catch (Exception e)
		{
		}
		if (ja != null)
		{
			serviceList.clear();
			for (int i = 0; i < groupList.size(); i++)
			{
				serviceList.add(new ArrayList<HashMap<String, String>>());
			}

			for (int i = 0; i <= ja.length() - 1; i++)
			{
				try
				{
					JSONObject jObj = ja.getJSONObject(i);
					if (jObj != null && jObj.has("service_id") && jObj.has("name") && jObj.has("group_name"))
					{
						String group_id;
						// A group_id read as the string "null" counts as group "0". It is labelled
						// with the localized main service group string when it is first added.
						if (jObj.getString("group_id").equals("null"))
						{
							group_id = "0";
						}
						else
						{
							group_id = jObj.getString("group_id");
						}
						int g = indexOfValue(groupList, "group_id", group_id);
						if (g == -1)
						{
							// add the group
							HashMap<String, String> group = new HashMap<String, String>();
							group.put("group_id", group_id);
							if (group_id.equals("0"))
							{
								group.put("group_name", context.getString(R.string.lbl_main_service_group));
							}
							else
								group.put("group_name", jObj.getString("group_name"));

							groupList.add(group);
							serviceList.add(new ArrayList<HashMap<String, String>>());
							// For example, with one known group at index 0, a service in an
							// unknown group creates index 1 in both lists and is stored in
							// serviceList.get(1).
							g = groupList.size() - 1;
							Log.d(TAG, "new group:" + jObj.getString("group_name"));
						}
						HashMap<String, String> service = new HashMap<String, String>();
						service.put("service_id", jObj.getString("service_id"));
						service.put("name", jObj.getString("name"));
						service.put("price", jObj.getString("price"));
						service.put("duration", jObj.getString("duration"));
						// Only "1" maps to ON. Any other status, such as "0" or "2", maps to OFF.
						// A service missing group_id, price, duration or status throws and is
						// skipped.
						service.put("status", (jObj.getString("status").equals("1") ? "ON" : "OFF"));
						serviceList.get(g).add(service);
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		Log.d(TAG, "nb groups:" + Integer.toString(groupList.size()));
		Log.d(TAG, "nb services:" + Integer.toString(serviceList.size()));
	}

	/**
	 * Keeps only services whose status is "1". price gets a "$" prefix and duration a "min"
	 * suffix, so "30" becomes "30min". Services with a "null" group_id get an empty groupname.
	 */
	protected void loadSimpleServiceList(ArrayList<HashMap<String, String>> serviceList)
	{
		Log.d(TAG, "loadSimpleServiceList");
		JSONArray ja = null;
		try
		{
			JSONObject jo = new JSONObject(getResponse());
			ja = jo.getJSONArray("services");
		}
		catch (Exception e)
		{
		}
		Log.d(TAG, "in load list");
		if (ja != null)
		{
			if (!serviceList.isEmpty())
				serviceList.clear();
			for (int i = 0; i <= ja.length() - 1; i++)
			{
				try
				{
					JSONObject jObj = ja.getJSONObject(i);
					if (jObj != null && jObj.has("service_id") && jObj.has("name") && jObj.has("group_name") && jObj.getString("status").equals("1"))
					{
						HashMap<String, String> service = new HashMap<String, String>();
						service.put("id", jObj.getString("service_id"));
						service.put("name", jObj.getString("name"));
						service.put("price", "$" + jObj.getString("price"));
						service.put("duration", jObj.getString("duration") + "min");
						if (!jObj.getString("group_id").equals("null"))
						{
							service.put("groupname", "from : " + jObj.getString("group_name"));
						}
						else
						{
							service.put("groupname", "");
						}
						serviceList.add(service);
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Clears rec first, so a parse failure returns 0. If the section is an array, its first
	 * element is used; if it is an object, that object is used. If the section is missing or has a
	 * plain value, jObj stays the whole reply, and the root is flattened instead.
	 */
	public int loadRecord(HashMap<String, String> rec, String strSection)
	{
		Log.d(TAG, "loadRecord");
		JSONArray array = null;
		JSONObject jObj = null;
		rec.clear();
		try
		{
			jObj = new JSONObject(getResponse());
			if (jObj.get(strSection) instanceof JSONArray)
			{
				array = new JSONArray();
				array = jObj.getJSONArray(strSection);
				jObj = array.getJSONObject(0);
			}
			else if (jObj.get(strSection) instanceof JSONObject)
			{
				jObj = jObj.getJSONObject(strSection);
			}
		}
		catch (Exception e)
		{
		}
		Log.d(TAG, "in load record");
		if (jObj != null)
		{
			try
			{
				Iterator<?> keys = jObj.keys();
				while (keys.hasNext())
				{
					String key = (String) keys.next();
					// Flattens one level of nesting with dotted keys, so {"a":{"b":1}} stores
					// "a.b"="1". Deeper objects are stored as their JSON text.
					if (jObj.get(key) instanceof JSONObject)
					{
						JSONObject jObj2 = jObj.getJSONObject(key);
						Iterator<?> keys2 = jObj2.keys();
						while (keys2.hasNext())
						{
							String key2 = (String) keys2.next();
							rec.put(key + "." + key2, jObj2.getString(key2));
						}
					}
					else
					{
						rec.put(key, jObj.getString(key));
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		return rec.size();
	}

	/**
	 * Works only when the section is a JSON array; otherwise list is not cleared. Each element
	 * becomes one map, and an element that throws adds an empty or partial map.
	 */
	public void loadList(ArrayList<HashMap<String, String>> list, String strSection)
	{
		Log.d(TAG, "loadList");

		JSONArray ja = null;
		try
		{
			JSONObject jObj = new JSONObject(getResponse());
			if (jObj.get(strSection) instanceof JSONArray)
			{
				ja = new JSONArray();
				ja = jObj.getJSONArray(strSection);
			}
		}
		catch (Exception e)
		{
		}
		Log.d(TAG, "in load record");
		if (ja != null)
		{
			if (!list.isEmpty())
				list.clear();
			for (int i = 0; i <= ja.length() - 1; i++)
			{
				HashMap<String, String> rec = new HashMap<String, String>();
				try
				{
					JSONObject jObj = ja.getJSONObject(i);
					Iterator<?> keys = jObj.keys();

					while (keys.hasNext())
					{
						String key = (String) keys.next();
						rec.put(key, jObj.getString(key));
					}

				}
				catch (Exception e)
				{
				}
				list.add(rec);
			}
		}
	}

	/**
	 * Clears list, then scans the section array for the first element whose strLookupKey equals
	 * strLookupValue and whose strSubSection is an array. It appends that element's strIdKey value
	 * to strId and flattens the sub-array into list. If nothing matches, list stays empty and
	 * strId is unchanged.
	 */
	public void loadSubList(ArrayList<HashMap<String, String>> list, StringBuilder strId, String strSection, String strLookupKey, String strLookupValue, String strSubSection,
			String strIdKey)
	{
		Log.d(TAG, "loadSubList");
		JSONArray ja = null;
		JSONObject jObj = null;
		if (!list.isEmpty())
			list.clear();
		try
		{
			jObj = new JSONObject(getResponse());
			if (jObj.get(strSection) instanceof JSONArray)
			{
				ja = new JSONArray();
				ja = jObj.getJSONArray(strSection);
			}
		}
		catch (Exception e)
		{
		}
		if (ja != null)
		{
			jObj = null;
			JSONArray ja2 = null;

			for (int i = 0; i <= ja.length() - 1; i++)
			{
				try
				{
					jObj = ja.getJSONObject(i);
					String sVal = jObj.getString(strLookupKey);
					if (sVal.equals(strLookupValue) && jObj.get(strSubSection) instanceof JSONArray)
					{
						ja2 = new JSONArray();
						// ja2 is assigned before the id is read. A match that lacks strIdKey
						// throws and does not break, yet still supplies its sub-array unless a
						// later match replaces it.
						ja2 = jObj.getJSONArray(strSubSection);
						strId.append(jObj.getString(strIdKey));
						break;
					}
				}
				catch (Exception e)
				{
				}
			}

			if (ja2 != null)
			{
				jObj = null;
				for (int i = 0; i <= ja2.length() - 1; i++)
				{
					HashMap<String, String> rec = new HashMap<String, String>();
					try
					{
						jObj = ja2.getJSONObject(i);
						Iterator<?> keys = jObj.keys();
						while (keys.hasNext())
						{
							String key = (String) keys.next();
							rec.put(key, jObj.getString(key));
						}
					}
					catch (Exception e)
					{
					}
					list.add(rec);
				}
			}
		}
	}

	/**
	 * Only the last path segment is kept, so /api/list.php becomes list.php. Scripts with the same
	 * name on different paths or hosts share one cache file.
	 */
	private String getCacheFilename()
	{
		String filename = requestURL.getPath();
		int endIndex = filename.lastIndexOf('/');
		if (endIndex != -1)
		{
			filename = filename.substring(endIndex + 1, filename.length());
		}
		return filename;
	}

	/**
	 * Caches the response if it succeeded
	 */
	private void cacheResponse()
	{
		// Writes modified UTF-8 records to the app cache directory. The file is opened in append
		// mode, so it grows with every successful call, and a repeated parameter set adds another
		// pair after the earlier one.
		if (context != null)
		{
			String filename = getCacheFilename();

			File cacheDir = context.getCacheDir();
			File f = new File(cacheDir, filename);
			try
			{
				if (!f.exists())
				{
					f.createNewFile();
				}
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				return;
			}

			FileOutputStream fos;
			try
			{
				fos = new FileOutputStream(f, true);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				return;
			}

			// The key is the toString of the parameter list, so order matters. The same values
			// added in a different order produce a different key.
			String params = executingCall.parameters.toString();
			DataOutputStream dout = new DataOutputStream(fos);
			try
			{
				// writeUTF cannot encode strings longer than 65535 bytes. A larger response fails
				// with an IOException and is logged.
				dout.writeUTF(params);
				dout.writeUTF(executingCall.response);
				dout.flush();
				dout.close();
				fos.close();
			}
			catch (IOException e)
			{
				Log.w(TAG, "Failed to cache request call of" + requestURL.toExternalForm(), e);
				try
				{
					fos.close();
				}
				catch (IOException e2)
				{
				}
			}

		}
	}

	/**
	 * Retrieves the cached response if it exists on disk. Response is stored in
	 * the executingCall if there is any found.
	 */
	private boolean getCachedResponse()
	{
		boolean result = false;
		if (context != null)
		{
			String filename = getCacheFilename();

			File cacheDir = context.getCacheDir();
			File f = new File(cacheDir, filename);

			if (!f.exists())
			{
				// No cached request yet
				return result;
			}
			FileInputStream fis;
			try
			{
				fis = new FileInputStream(f);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				return result;
			}
			DataInputStream din = new DataInputStream(fis);
			String response = "";
			boolean match_found = false;
			try
			{
				// available() serves as the end-of-file test. A read error ends the scan, and the
				// result stays false unless a match was already found.
				while (din.available() > 0 && !match_found)
				{
					String params = din.readUTF();
					response = din.readUTF();
					if (params.equals(executingCall.parameters.toString()))
					{
						match_found = true;
					}
				}
				din.close();
			}
			catch (IOException e)
			{
			}
			if (match_found)
			{
				executingCall.response = response;
				result = true;
			}
		}
		return result;
	}

	/**
	 * The asynchronous executor task. This should handle roughly everything
	 * (the things sendRequest does not handles). Error handling is done here.
	 * 
	 */
	private class AsyncRequestCall extends AsyncTask<PHPRequest, Void, Integer>
	{
		/**
		 * Executes in a thread.
		 */
		@Override
		protected Integer doInBackground(PHPRequest... reqs)
		{
			// 0 reports success to onPostExecute and -1 reports failure. reqs[0] is always this
			// request, passed by executeAsyncCall.
			int result = 0;
			PHPRequest request = reqs[0];
			// Makes the getters see an empty, error-free call while it is in flight.
			request.executingCall.lastErrorCode = 0;
			request.executingCall.response = "";

			Log.d(TAG, "AsyncRequestCall: URL:" + request.requestURL.toExternalForm());
			// Try to contact the real server
			if (!isOffline)
			{
				// Retry X times if the request fails because of data transfer
				executingCall.retriesLeft = requestRetryCount;
				// Each failed attempt lowers retriesLeft by one. With requestRetryCount 2, two
				// transfer errors go 2 to 1 to 0, and the result is -1. A non-retryable error sets
				// it to 0, which the decrement takes to -1. Success breaks out with the count
				// above 0. If isOffline is true on entry, no attempt is made, and the initial 1
				// makes the result 0 with an empty response.
				while (executingCall.retriesLeft > 0)
				{
					// Send request might lower the retriesLeft to 0 or might
					// succeed.
					if (request.sendRequest())
						break;
					executingCall.retriesLeft--;
				}
			}

			isOffline = false;
			if (isOffline)
			{
				// Get the previously cached response when available
				if (request.getCachedResponse())
				{
					Log.d(TAG, "Using cached response for " + request.requestURL.toExternalForm());
					return 0;
				}
				Log.d(TAG, "No cached response for " + request.requestURL.toExternalForm());
			}
			// Zero or less means every allowed attempt failed, or a non-retryable error stopped
			// the loop.
			if (executingCall.retriesLeft <= 0)
			{
				result = -1;
			}
			return result;
		}

		/**
		 * Executed in the UI thread. Executing is about to be done, the result
		 * here is either success, error or badsession and should be notified
		 * accordingly. Queuing is handled here for the next .execute() of this
		 * php request to happen (if any).
		 */
		@Override
		protected void onPostExecute(Integer result)
		{
			// Runs on the main thread. A call made to execute() from any listener here still sees
			// executingCall set, so it is queued or dropped by queueMode. Under IgnoreRequest it
			// is lost. Under the other modes it is started by the poll at the end.
			Log.d(TAG, "onPostExecute:Done " + result);
			if (result == -1)
			{
				pendingCalls.clear(); // Dont execute other calls, errorlistener might launch
				// some other call using this request instance
				if (errorListener != null)
				{
					errorListener.onPHPRequestServiceUnavailable();
				}
			}
			else
			{
				// Session expired maybe. Notify the listener whether it's an
				// HandleMessage from the constructor or explicit session expiry
				final int rpcResult = getJSONResult();
				// RESULT_ERR_BAD_AUTHENTICATION comes from the Request interface. Queued calls are
				// dropped before the listener runs, so calls the listener makes survive and are
				// started below.
				if (rpcResult == RESULT_ERR_BAD_AUTHENTICATION)
				{
					// Abort
					pendingCalls.clear();
					if (errorListener != null)
					{
						errorListener.onPHPRequestSessionExpired();
					}
				}
				else
				{
					if (reponseHandler != null)
					{
						Message msg = Message.obtain();
						msg.what = messageId;
						// Called directly instead of sent, so the Handler runs now, on this
						// thread. It can still read getResponse and getTag for the finished call
						// before executingCall moves on.
						reponseHandler.handleMessage(msg);
					}
				}
			}

			// Moves to the next waiting call, or to null. Each call finishes its notification
			// before the next one starts.
			executingCall = pendingCalls.poll();
			if (executingCall != null)
			{
				Log.d(TAG, "Executing pending request call for " + requestURL.toExternalForm());
				executeAsyncCall();
			}
		}
	}

	/**
	 * Implemented by the application and set on the static errorListener field, so every
	 * PHPRequest reports to the same listener.
	 */
	public interface ErrorListener
	{
		/**
		 * Called when a call finishes with a bad-authentication result. Waiting calls have already
		 * been dropped.
		 */
		void onPHPRequestSessionExpired();

		/**
		 * Called when every allowed attempt failed. Waiting calls have already been dropped.
		 */
		void onPHPRequestServiceUnavailable();
	}

	// Application specific handler
	public static ErrorListener errorListener;
}
