/*
 * Builds multipart POST calls to one server script and runs them one at a time on an AsyncTask,
 * queueing or dropping calls that arrive while another is running. Callers fill the editing call
 * with the parameter, id and upload setters, then call execute(), which builds the URL from the
 * backend settings, captures the session token and either starts the call or handles it by
 * QueueMode. The background task calls sendRequest up to the configured retry count. When an image
 * or file is attached, sendRequest first gets a separate upload URL from getProxyURL, then posts
 * the entity built by createPostEntity. On completion onPostExecute passes id, status and response
 * to the call's listener and starts the next pending call.
 */
package com.eldano.backend.rest;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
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
import org.json.ex.JSONObjectEx;

public class RESTRequest {
	private static final String TAG = "RESTREquest";
	/**
	 * Decides what execute() does while a call is running: IgnoreRequest drops the new call,
	 * KeepLatestRequest keeps only the newest waiting call, and KeepAllRequests queues every call
	 * in arrival order.
	 */
	public enum QueueMode { IgnoreRequest, KeepLatestRequest, KeepAllRequests }
	
	private RESTBackend model;	
	private QueueMode queueMode;
	private String requestScriptName;
	/**
	 * Rebuilt on every execute() and read by sendRequest for whichever call is running, so a
	 * queued call is sent to the URL computed by the most recent execute().
	 */
	private URL requestURL;
		
	/**
	 * Call being filled by the setters; execute() replaces it with a fresh RequestCall, so
	 * parameters, id and uploads must be set again before the next execute().
	 */
	private RequestCall editingCall;
	private AsyncRequestCall asyncRequest = null;
	/**
	 * Calls waiting for the running one to finish, drained one per completion in onPostExecute.
	 */
	private Queue<RequestCall> pendingCalls;
	/**
	 * Null means no task is running, which is what execute() checks before starting a call
	 * directly; sendRequest and onPostExecute both work on this call.
	 */
	private RequestCall executingCall;
	
	/**
	 * Per-call state: the inputs captured at execute() and the outcome written by sendRequest;
	 * status stays Success and response stays null until an attempt overwrites them.
	 */
	private static class RequestCall {
		
		public RequestCall() {
			requestId = 0;
			parameters = new ArrayList<NameValuePair>();
			currentSessionToken = "";
			uploadImage = null;
			uploadFile  = null;
			response = null;
			listener = null;
			status = RESTRequestStatus.Success;
			retriesLeft = 1;
		}
		
		public int requestId;
		public List<NameValuePair> parameters;
		public String currentSessionToken;
		public RESTRequestListener listener;
		public Bitmap uploadImage;
		public File uploadFile;
		public JSONObjectEx response;
		public RESTRequestStatus status;
		public int retriesLeft;
	}
	
	public RESTRequest(RESTBackend webModel,
			  		   String scriptName,
			  		   QueueMode mode)
	{
		this.queueMode = mode;
		this.model = webModel;
		this.requestScriptName = scriptName;
		this.editingCall = new RequestCall();
		this.pendingCalls = new LinkedList<RequestCall>();
		this.executingCall = null;
	}
	
	public void clearParams() {
		this.editingCall.parameters.clear();
	}
	
	public void addParams(String... parameters) {
		// An odd count leaves a name without a value, e.g. addParams("a","1","b") throws; pairs
		// before a null name or value are already added when that check throws.
		if (parameters.length % 2 == 1) {
			throw new IllegalArgumentException("Parameter must be given as name, value pairs");
		}
		
		for(int i=0; i<parameters.length; i+=2) {
			String name = parameters[i];
			String value = parameters[i+1];
			
			if (name == null || value == null) {
				throw new IllegalArgumentException("Parameter name and value cannot be null");
			}
			
			BasicNameValuePair pair = new BasicNameValuePair(name, value);
			this.editingCall.parameters.add(pair);
		}
	}
	
	public void setRequestId(int requestId) {
		this.editingCall.requestId = requestId;
	}
	
	/**
	 * Replaces all parameters of the editing call rather than appending to them.
	 */
	public void setParams(String... parameters) {
		this.clearParams();
		this.addParams(parameters);
	}
	
	public void setUploadImage(Bitmap image) {
		this.editingCall.uploadImage = image;
	}
	
	public void setUploadFile(File file) {
		this.editingCall.uploadFile = file;
	}
	
	private void setFinalCallSettings(RequestCall call) {
		// Capture application settings
		// These have to be kept constant between REST calls in the event they change between calls
		call.currentSessionToken = this.model.getSessionToken();
	}

	// Asynchronous request calls, to be run in worker threads
	private class AsyncRequestCall extends AsyncTask<RESTRequest, Void, Integer> {
		
		@Override
		protected Integer doInBackground(RESTRequest... reqs) {
			RESTRequest request = reqs[0];
			
			// With the default count of 2, sendRequest is tried at most twice; at 0 or less it
			// never runs, and the listener gets the default Success status with a null response.
			executingCall.retriesLeft = model.getSettings().getRequestRetryCount();
			
			// sendRequest returns false on failure and sets retriesLeft to 0 for errors that
			// repeating cannot fix, which ends the loop early.
			while (executingCall.retriesLeft > 0 && !request.sendRequest()) {
				executingCall.retriesLeft--;
			}
			
			return 0;
		}

		/**
		 * AsyncTask runs this on the UI thread, so listener callbacks and the move to the next
		 * queued call happen there.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			Log.d(TAG, "onPostExecute:Done " + result);
			
			// Send to listener
			executingCall.listener.onCallComplete(executingCall.requestId, executingCall.status, executingCall.response);
			
			// Done. Get next request to work on
			executingCall = pendingCalls.poll();
			// Chaining from here keeps calls strictly one at a time; with an empty queue
			// executingCall becomes null, so the next execute() starts directly.
			if (executingCall != null) {
				Log.d(TAG, "REST request, starting next pending call for " + requestURL.toExternalForm());
				executeAsyncCall();
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void executeAsyncCall() {
		
		// Create task each time a call is executed. AsyncTask can only be called once
		asyncRequest = new AsyncRequestCall();
		// THREAD_POOL_EXECUTOR lets tasks of separate RESTRequest instances run concurrently
		// instead of on the serial default executor; older versions use plain execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		} else {
			asyncRequest.execute(this);
		}
	}
	
	/**
	 * Drops only waiting calls; the running call still completes and notifies its listener.
	 */
	public void clearQueuedRequests() {
		this.pendingCalls.clear();
	}
	
	public void execute(RESTRequestListener listener) {
		
		String requestStringURL = model.getSettings().getServerHostname() + "/" + requestScriptName;
		
		try {
			this.requestURL = new URL(requestStringURL);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Malformed Web Request URL : " + requestStringURL, e);
			this.requestURL = null;
		}
		
		// On a bad URL the editing call is kept as is and no listener is notified.
		if (this.requestURL == null) {
			// URL was invalid
			Log.e(TAG, "Cannot execute request with malformed URL. See previous error logs for details");
			
		} else {
			// The session token is captured now, so a queued call carries the token valid at the
			// time execute() was called.
			this.setFinalCallSettings(this.editingCall);
			this.editingCall.listener = listener;
				
			if (this.executingCall != null) {
				// There is a request executing, decide what to do with this request depending on the queue mode
				switch(this.queueMode) {
					// The new call, including its listener, is discarded without any callback.
					case IgnoreRequest:
						this.editingCall = new RequestCall();
						Log.w(TAG, "Ignoring request.execute() because it's still executing : " + this.requestURL.toExternalForm());
						break;
						
					case KeepLatestRequest:
						// An older waiting call is discarded without a callback, so only this
						// newest one runs after the current call.
						this.pendingCalls.clear();
						this.pendingCalls.offer(this.editingCall);
						this.editingCall = new RequestCall();
						break;
						
					case KeepAllRequests:
						this.pendingCalls.offer(this.editingCall);
						this.editingCall = new RequestCall();
						break;
				}
				
			} else {
				// No web request is executing, directly execute this one
				this.executingCall = this.editingCall;
				this.editingCall = new RequestCall();
				this.executeAsyncCall();
			}
		}
	}
	
	// Post parameters are specific to each request call
	private HttpEntity createPostEntity(RequestCall call) throws UnsupportedEncodingException, IOException {

		// Each parameter becomes a UTF-8 text part.
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		if (call.parameters != null) {
			for(NameValuePair nameValue : call.parameters) {
				multipartEntity.addPart(nameValue.getName(), new StringBody(nameValue.getValue(), Charset.forName("UTF-8")));
			}
		}
		
		if (call.uploadImage != null) {
			ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
			// The bitmap is re-encoded in memory as JPEG at quality 90 and sent as part "image"
			// with filename image.jpg.
			call.uploadImage.compress(Bitmap.CompressFormat.JPEG, 90, imageBytes);

			ByteArrayBody imageBodyContent = new ByteArrayBody(imageBytes.toByteArray(), "image/jpeg", "image.jpg");
			multipartEntity.addPart("image", imageBodyContent);
		}
		
		if (call.uploadFile != null) {
			// The file content is copied into memory and sent as part "file" with the filename
			// "file" rather than the file's own name.
			FileBody body = new FileBody(call.uploadFile);
						
			ByteArrayOutputStream fileOutput = new ByteArrayOutputStream();
			body.writeTo(fileOutput);
			
			ByteArrayBody fileBodyContent = new ByteArrayBody(fileOutput.toByteArray(), "file");
			multipartEntity.addPart("file", fileBodyContent);
		}
		
		return multipartEntity;
	}
	
	private String readStreamAsString(InputStream input) {
       
		String strReponse;
       
		if (input == null) {
			strReponse = null;
		} else {
			try{
				Scanner s = new java.util.Scanner(input, "UTF-8");
				// \A matches only at the start of input, so the single token is the whole stream;
				// an empty stream gives null, and the text is trimmed.
				s.useDelimiter("\\A");
			
				if (s.hasNext()) {
					strReponse = s.next().trim();
				} else {
					strReponse = null;
				}
			
				s.close();
		        
			} catch (NoSuchElementException ex) {
				strReponse = null;
			}
		}
		
	    return strReponse;    
	}
	
	private void debugLogPostEntity(HttpEntity entity) {
		
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream((int)entity.getContentLength() + 1024);
			entity.writeTo(outStream);
			
			byte[] content = outStream.toByteArray();
		
			String str = new String(content, "ASCII");
			Log.d(TAG, "PostContent\n" + str);
			
		} catch (IOException e) {
		}
	}

	/**
	 * Returns the URL to post the call to: the script URL itself when nothing is uploaded,
	 * otherwise an upload URL fetched from createUploadUrl.php. Setting both an image and a file
	 * throws a plain Exception, which sendRequest records as InvalidRequest without retrying.
	 */
	private URL getProxyURL(RequestCall call, URL url) throws Exception {
	
		// There is no upload path to prepare
		if (call.uploadFile == null && call.uploadImage == null) {
			return url;
		}
		
		if (call.uploadFile != null && call.uploadImage != null) {
			throw new Exception("Uploading file and images at the same time is not supported");
		} 
		
		String uploadContentType = "file";
		if (call.uploadImage != null) {
			uploadContentType = "picture";
		}
		
		Log.d(TAG, url.toExternalForm()  + " will use an upload proxy");
		
		// Create post entity
		String requestUploadStringURL = model.getSettings().getServerHostname() + "/createUploadUrl.php";
		// getFile gives the path plus any query, e.g. /user/login.php, which is sent as
		// callback_handler.
		String callbackHandler = url.getFile();
		
		InputStream responseStream = null;
		HttpURLConnection httpConnection = null;
		URL uploadRequestURL = new URL(requestUploadStringURL);
		
		try {	
			httpConnection = (HttpURLConnection)uploadRequestURL.openConnection();
			httpConnection.setConnectTimeout(model.getSettings().getConnectionTimeout());
			httpConnection.setReadTimeout(model.getSettings().getSocketTimeout());
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
			httpConnection.setUseCaches(false);
			httpConnection.addRequestProperty("Accept-Charset", "UTF-8");
			// The same session token header is sent to the proxy as to the main request.
			httpConnection.addRequestProperty("Eldano-Session-Token", call.currentSessionToken);
			
			// Add POST parameters to connection 
			List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>(1);
			postData.add(new BasicNameValuePair("callback_handler", callbackHandler));
			postData.add(new BasicNameValuePair("content_type", uploadContentType));
			
			HttpEntity postEntity = new UrlEncodedFormEntity(postData, "UTF-8");
			
			httpConnection.addRequestProperty("Content-length", "" + postEntity.getContentLength());
			httpConnection.addRequestProperty(postEntity.getContentType().getName(), postEntity.getContentType().getValue());		
	
			BufferedOutputStream postStream = new BufferedOutputStream(httpConnection.getOutputStream());
			postEntity.writeTo(postStream);		
			postStream.close();
	
			// Execute POST
			responseStream = httpConnection.getInputStream();
			String strReponse = readStreamAsString(httpConnection.getInputStream());
			responseStream.close();
	
			if (strReponse == null) {
				throw new Exception("Missing response in upload proxy " + uploadRequestURL.toExternalForm());
			}
			
			// The reply must be JSON with result 0 and an upload_url string; a nonzero result
			// becomes an IOException, so sendRequest records ServerError and may retry.
			JSONObjectEx jo = new JSONObjectEx(strReponse);
			int result = jo.getInt("result");

			if (result != 0) {
				throw new IOException("Upload URL creation failed with server error " + result);
			}
			
			String uploadStringURL = jo.getString("upload_url");
			URL uploadURL = new URL(uploadStringURL);
			
			// Successfully converted to upload URL
			return uploadURL; 
			
		} catch(IOException e) {
			// Rethrown after logging so sendRequest picks the status; the finally block still
			// disconnects.
			Log.w(TAG, "Upload proxy tranfer error " + uploadRequestURL.toExternalForm());
			throw e;
			
		} catch(Exception e) {
			Log.w(TAG, "Upload proxy unexpected error " + uploadRequestURL.toExternalForm());
			throw e;
			
		} finally {	
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		} 
	}

	/**
	 * Performs one attempt for executingCall, storing status and response on it, and returns true
	 * only when a 200 reply with a non-empty body was parsed.
	 */
	private boolean sendRequest() {
		
		InputStream responseStream = null;
		HttpURLConnection httpConnection = null;
		
		try {
			URL proxyURL = getProxyURL(this.executingCall, this.requestURL);
			
			httpConnection = (HttpURLConnection)proxyURL.openConnection();			
			httpConnection.setConnectTimeout(model.getSettings().getConnectionTimeout());
			httpConnection.setReadTimeout(model.getSettings().getSocketTimeout());
			
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
			httpConnection.setUseCaches(false);
			
			httpConnection.addRequestProperty("Accept-Charset", "UTF-8");
			httpConnection.addRequestProperty("Eldano-Session-Token", this.executingCall.currentSessionToken);
				
			HttpEntity postEntity = createPostEntity(this.executingCall);
			
			// Add POST parameters to connection 
			httpConnection.addRequestProperty("Content-length", "" + postEntity.getContentLength());
			httpConnection.addRequestProperty(postEntity.getContentType().getName(), postEntity.getContentType().getValue());		
	
			BufferedOutputStream postStream = new BufferedOutputStream(httpConnection.getOutputStream());
			postEntity.writeTo(postStream);		
			postStream.close();
	
			// Execute POST
			if (httpConnection.getResponseCode() != 200) {
				Log.w(TAG, String.format("%s failed. Received http code %d.", this.requestURL.toExternalForm(), httpConnection.getResponseCode()));
				this.executingCall.status = RESTRequestStatus.ServerError;
				this.executingCall.response = null;
				return false;
			}
			
			responseStream = httpConnection.getInputStream();
			String strReponse = readStreamAsString(httpConnection.getInputStream());
			responseStream.close();
			
			// An empty body after a 200 reply counts as ServerError; the error stream is read only
			// for the log.
			if (strReponse == null) {
				// Try to get an error message
				strReponse = readStreamAsString(httpConnection.getErrorStream());
				if (strReponse == null) {
					strReponse = "";
				}
				
				Log.w(TAG, String.format("%s has no response content.\nInput : %s\nOutput : %s", this.requestURL.toExternalForm(), this.executingCall.parameters.toString(), strReponse));
				this.executingCall.status = RESTRequestStatus.ServerError;
				this.executingCall.response = null;
				httpConnection.disconnect();
				return false;
			}
			
			Log.d(TAG, String.format("%s successful.\nInput : %s\nOutput : %s", this.requestURL.toExternalForm(), this.executingCall.parameters.toString(), strReponse));
			
			this.executingCall.response = new JSONObjectEx(strReponse);
			this.executingCall.status = RESTRequestStatus.Success;

		} catch (ClassCastException e) {
			// A URL with a scheme other than HTTP fails the cast, and retriesLeft is zeroed since
			// repeating cannot help.
			Log.w(TAG, String.format("%s is not an http URL", this.requestURL.toExternalForm()), e);
			this.executingCall.status = RESTRequestStatus.ServerError;
			this.executingCall.response = null;
			this.executingCall.retriesLeft = 0;
			return false;
			
		} catch(IOException e) {
			// Transfer errors, including IOExceptions from the upload proxy, keep retriesLeft so
			// the call is tried again.
			Log.w(TAG, String.format("%s has transfer errors", this.requestURL.toExternalForm()), e);
			this.executingCall.status = RESTRequestStatus.ServerError;
			this.executingCall.response = null;
			return false;
			
		} catch(Exception e) {
			Log.w(TAG, String.format("%s has unexpected errors", this.requestURL.toExternalForm()), e);
			// Any other failure, such as both uploads being set, becomes InvalidRequest and stops
			// retries.
			this.executingCall.status = RESTRequestStatus.InvalidRequest;
			this.executingCall.response = null;
			this.executingCall.retriesLeft = 0;
			return false;
		
		} finally {			
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}

		return true;
	}
	
	public JSONObjectEx getResponse() {
		// Reads the running call; once a call completes and the queue is empty this returns null,
		// so completed responses are delivered through the listener.
		return executingCall == null ? null : this.executingCall.response;
	}
}
