/*
 * Loads a bitmap from a remote URL on an AsyncTask, with a disk cache in an images folder under
 * the external cache directory. setRemoteImageUrl must come before execute, because it sets both
 * the download URL and the cache file path. The task tries the cache first, otherwise downloads
 * over HTTP and saves a decoded bitmap as JPEG. Afterwards the handler gets a message with the
 * given id whatever happened, and the receiver reads getImage, which is null on failure.
 */
package com.eldano.backend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eldano.utils.FileStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageRequest implements Request {
	private final static String TAG = "ImageRequest";
	
	/**
	 * Milliseconds: 3 seconds to connect, 5 seconds to read.
	 */
	private final int TIMEOUT_CONNECTION = 3000;
	private final int TIMEOUT_SOCKET = 5000;

	/**
	 * Receives the completion message, handled on the handler's own thread.
	 */
	private Handler hActivity;
	private DownloadTask taskDownload;
	private Context appContext;
	private String sFileName;
	private String sLocalImageUrl;
	private String sRemoteImageUrl;
	private String sLocalImagePath;
	private Bitmap bmpImage;
	private int nMessageId;
	private final String IMAGE_CACHE_DIR = "images";
	private Object tag;

	/**
	 * bIsExecuting is volatile because the background thread and the main thread write it, and
	 * execute reads it.
	 */
	private class DownloadTask extends AsyncTask<ImageRequest, Void, Integer> {
		private volatile boolean bIsExecuting;

		public DownloadTask() {
			bIsExecuting = true;
		}
		
		private boolean isExecuting(){
			return bIsExecuting;
		}
		
		/**
		 * Every path returns 0, so success is signalled only by getImage being non-null. A cache
		 * hit skips the network entirely.
		 */
		protected Integer doInBackground(ImageRequest...imgReq) {
			HttpURLConnection httpConnection = null;
			bIsExecuting = true;

			// If there's a Request do it, if not do nothing
			if (imgReq.length<=0) {
				return 0;
			}
			else {

				// If we have the image cached then return it.
				if (getCachedImage(imgReq[0])) {
					Log.d(TAG,"Using cached image for " +imgReq[0].getRemoteImageUrl());
					return 0;
				}
				
				else {
					
					// Turns off HTTP keep-alive for the whole process on API levels below 11.
					if(Integer.parseInt(Build.VERSION.SDK) < 11)
					    System.setProperty("http.keepAlive", "false");
					
					BitmapFactory.Options optBitmap;
					try {
						
						// Download the image over the HTTP protocol.
						URL url = new URL(imgReq[0].getRemoteImageUrl());
						// A non-HTTP URL fails this cast with ClassCastException, which is caught
						// below.
						httpConnection = (HttpURLConnection) url.openConnection();
						httpConnection.setConnectTimeout(TIMEOUT_CONNECTION);
						httpConnection.setReadTimeout(TIMEOUT_SOCKET);

						InputStream in = new BufferedInputStream(httpConnection.getInputStream());

						// Set the bitmap stream into the ImageRequest
						optBitmap = new BitmapFactory.Options();
						optBitmap.inPreferredConfig = Bitmap.Config.ARGB_8888;
						// decodeStream returns null for data it can't decode. That null is still
						// stored, so no stale image remains.
						Bitmap bitmap = BitmapFactory.decodeStream(in, null, optBitmap);
						
						if (bitmap == null) {
							// Deal with invalid image data.
							Log.w(TAG,"Downloaded image data is invalid "+imgReq[0].getRemoteImageUrl());
						}
						imgReq[0].setImage(bitmap);

						// And cache it so we don't download it again.
						if (bitmap != null) cacheImage(imgReq[0]);
					}
					catch (ClassCastException e) { //If the response was not on HTTP
						Log.w(TAG,"Non http url in image request "+imgReq[0].getRemoteImageUrl());
						e.printStackTrace();
						return 0;
					}
					catch (MalformedURLException e) { //If the URL is not valid
						Log.w(TAG,"Malformed URL in image request "+imgReq[0].getRemoteImageUrl());
						e.printStackTrace();
						return 0;
					}
					catch (IOException e){ //If there is an error downloading the image
						Log.w(TAG,"Download error in image request "+imgReq[0].getRemoteImageUrl());
						e.printStackTrace();
					}
					finally{
						if(httpConnection!=null) 
							httpConnection.disconnect();
					}
				}
			}
			return 0;
		}

		/**
		 * Runs on the main thread. The message carries only the id, not the bitmap. The flag is
		 * cleared last, after the message is sent.
		 */
		protected void onPostExecute(Integer value) {
			Log.d(TAG,"onPostExecute");
			// Fire a message to who asked for it.
			Message msg = Message.obtain();
			msg.what = nMessageId;
			hActivity.sendMessage(msg);
			
			bIsExecuting = false;
			
		}
	}

	/**
	 * Keeps the application context rather than the given one. The cache folder path is computed
	 * once here.
	 */
	public ImageRequest(Context context, Handler handler, int messageId) {
		appContext = context.getApplicationContext();
		sFileName = "";
		sLocalImageUrl = "";
		sRemoteImageUrl = "";
		sLocalImagePath = "";
		bmpImage = null;
		tag = null;
		
		hActivity = handler;
		nMessageId= messageId;
		
		fileStore = new FileStore(appContext);
		fileStore.initialize();
		
		sLocalImagePath = fileStore.getExternalPath(FileStore.DataType.CACHE) + File.separator + IMAGE_CACHE_DIR;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public int getMessageId() {
		return nMessageId;
	}

	/**
	 * Releases the FileStore, drops the task reference and asks the runtime for a garbage
	 * collection.
	 */
	public void dispose() {
		fileStore.dispose();
		
		taskDownload = null;
		System.gc();
	}
	
	@SuppressLint("NewApi")
	public void execute (){
		if (taskDownload==null){
			taskDownload = new DownloadTask();
		}
		else if (taskDownload.isExecuting()){
			Log.e(TAG,"execute: Can't execute a task already in execution.");
			return;
		}
		else{
			taskDownload = new DownloadTask();
		}
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			taskDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		} 
		else {   
			taskDownload.execute(this);
		}
	}

	/**
	 * Any failure, including a null file from createFile, is caught and gives false. It is only
	 * called after a bitmap decoded successfully.
	 */
	private static boolean cacheImage (ImageRequest imgReq) {
		boolean bSuccess = false;

		try {
			File fileImage = FileStore.createFile(imgReq.getLocalImageUrl());
		
			if (fileImage != null) {
				FileOutputStream fosImage = new FileOutputStream(fileImage);

				try {
					// The stream is closed in finally even if compress throws.
					imgReq.getImage().compress(Bitmap.CompressFormat.JPEG, 100, fosImage);
					fosImage.flush();
				}
				finally {
					fosImage.close();
				}
				bSuccess = true;
			}
			else throw new Exception("cacheImage: Can't create the cache file.");				
		}
		catch (Exception e) {
			bSuccess = false;
			Log.e(TAG,"cacheImage: An error happened manipulating the image file.");
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	/**
	 * Gives true only for an existing regular file that decodes to a bitmap. An undecodable file
	 * leaves the image null, so the caller downloads instead.
	 */
	private static boolean getCachedImage (ImageRequest imgReq) {
		boolean bSuccess = false;

		File fImage = new File(imgReq.getLocalImageUrl());
		
		if (fImage.exists() && !fImage.isDirectory()) {
			try {
				FileInputStream fisImage = new FileInputStream(fImage);

				imgReq.setImage(null);
				
				// Set the bitmap stream into the ImageRequest
				imgReq.setImage(null);
				BitmapFactory.Options optBitmap = new BitmapFactory.Options ();
				optBitmap.inPreferredConfig = Bitmap.Config.ARGB_8888;
				imgReq.setImage(BitmapFactory.decodeStream(fisImage, null, optBitmap));

				fisImage.close();
				bSuccess = imgReq.getImage() != null;
			}
			catch (IOException e) {
				// Can't find/read the file, there will be no local cached copy
				Log.e(TAG,"getCachedImage: An error happened manipulating the image file.");
				e.printStackTrace();
				imgReq.setImage(null);
			}
		}
		return bSuccess;
	}

	public String getImageFilename() {
		return sFileName;
	}

	public String getLocalImageUrl() {
		return sLocalImageUrl;
	}

	public String getLocalImagePath() {
		return sLocalImagePath;
	}

	public void setRemoteImageUrl(String sFullRemoteImageUrl) {
		int nStripIdx = sFullRemoteImageUrl.lastIndexOf(File.separator);
		int nStripDevIdx = sFullRemoteImageUrl.lastIndexOf(":");
		
		nStripIdx = Math.max(nStripIdx,nStripDevIdx);
		
		if (nStripIdx == -1)
			sFileName = sFullRemoteImageUrl;
		else
			sFileName = sFullRemoteImageUrl.substring(nStripIdx + 1);
		
		// The cached copy is named after the whole remote URL, so that pictures of the same file
		// name in different folders are kept apart.
		sLocalImageUrl = sLocalImagePath + File.separator + Uri.encode(sFullRemoteImageUrl);
		sRemoteImageUrl = sFullRemoteImageUrl;
	}

	public String getRemoteImageUrl() {
		return sRemoteImageUrl;
	}

	public Bitmap getImage() {
		return bmpImage;
	}

	public void setImage(Bitmap bmp) {
		bmpImage = bmp;
	}
	
	/**
	 * Assigned once in the constructor and initialised there before the cache path is read.
	 */
	private final FileStore fileStore;
}
