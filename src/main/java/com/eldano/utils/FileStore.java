package com.eldano.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The FileStore class provides utilities and helper methods to handle the
 * storage of various resources to the device's storage. Owns the abstraction
 * for the access and saving/loading of resources of the device.
 * 
 */
public class FileStore {
	/* Our Tag for LogCat */
	private static final String TAG = "FileStore";

	/**
	 * Constant data repository path types.
	 **/
	public enum DataType {
		/**
		 * Each value is its ordinal. TOTAL (13) is the count of real types and sizes the path map;
		 * it is not a location itself.
		 */
		FILE(0), CACHE(1), DATABASE(2), PREFERENCES(3), PUBLIC_ALARMS(4), PUBLIC_DCIM(
				5), PUBLIC_DOWNLOADS(6), PUBLIC_MOVIES(7), PUBLIC_MUSIC(8), PUBLIC_NOTIFICATIONS(
				9), PUBLIC_PICTURES(10), PUBLIC_PODCASTS(11), PUBLIC_RINGTONES(
				12), TOTAL(13);

		private final int nValue;

		DataType(int in_nValue) {
			nValue = in_nValue;
		}

		public int getValue() {
			return nValue;
		}
	}

	// The App's Context.
	private Context appContext = null;

	// Member variables
	private String sInternalAppPath = "";
	private String sExternalAppPath = "";

	// Relative path type matching array...
	private static final HashMap<DataType, String> hmDataTypes = new HashMap<FileStore.DataType, String>(
			DataType.TOTAL.getValue());

	static {
		// Path map per types/categories...
		hmDataTypes.put(DataType.FILE, "files");
		hmDataTypes.put(DataType.CACHE, "cache");
		hmDataTypes.put(DataType.DATABASE, "databases");
		hmDataTypes.put(DataType.PREFERENCES, "shared_prefs");
		hmDataTypes.put(DataType.PUBLIC_ALARMS, Environment.DIRECTORY_ALARMS);
		hmDataTypes.put(DataType.PUBLIC_DCIM, Environment.DIRECTORY_DCIM);
		hmDataTypes.put(DataType.PUBLIC_DOWNLOADS,
				Environment.DIRECTORY_DOWNLOADS);
		hmDataTypes.put(DataType.PUBLIC_MOVIES, Environment.DIRECTORY_MOVIES);
		hmDataTypes.put(DataType.PUBLIC_MUSIC, Environment.DIRECTORY_MUSIC);
		hmDataTypes.put(DataType.PUBLIC_NOTIFICATIONS,
				Environment.DIRECTORY_NOTIFICATIONS);
		hmDataTypes
				.put(DataType.PUBLIC_PICTURES, Environment.DIRECTORY_PICTURES);
		hmDataTypes.put(DataType.PUBLIC_PODCASTS, Environment.DIRECTORY_PODCASTS);
		hmDataTypes.put(DataType.PUBLIC_RINGTONES, Environment.DIRECTORY_RINGTONES);
		// TOTAL maps to an empty name and falls to the default branch in both path getters, which
		// return the app root.
		hmDataTypes.put(DataType.TOTAL, "");
	}

	// Classes that may appear in a saved Shared Preferences key/value set.
	private static final Set<String> KEY_VALUE_CLASSES = new HashSet<String>(
			Arrays.asList("java.util.HashMap", "java.util.LinkedHashMap",
					"java.util.HashSet", "java.util.LinkedHashSet",
					"java.lang.String", "java.lang.Number",
					"java.lang.Boolean", "java.lang.Float",
					"java.lang.Integer", "java.lang.Long"));

	/**
	 * Deserialization here only resolves the class names in KEY_VALUE_CLASSES, and any proxy class
	 * is rejected, so a file holding other types fails with InvalidClassException before any of
	 * its objects are built.
	 */
	private static ObjectInputStream openKeyValueStream(InputStream in)
			throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				// Every class descriptor in the stream passes through here, superclasses included.
				// An Integer, Long or Float value also carries a java.lang.Number descriptor, so
				// dropping Number from the set would reject those values.
				if (!KEY_VALUE_CLASSES.contains(desc.getName()))
					throw new InvalidClassException(desc.getName(),
							"Unsupported preference value type");
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces)
					throws IOException, ClassNotFoundException {
				// Proxy descriptors are always refused, whatever interfaces they name.
				throw new InvalidClassException("Unsupported proxy class");
			}
		};
	}

	/**
	 * Sole constructor.<br>
	 * Creates an instance of this class, binding it to a {@link Context}.<br>
	 * Use {@link #initialize() initialize} to properly initialize system paths.
	 * 
	 * @param appContext
	 *            the path context.
	 * 
	 */
	public FileStore(Context appContext) {
		this.appContext = appContext;
	}

	/**
	 * Initializes the File store and the device internal and external paths,
	 * generally used for active resources and application cache.
	 * 
	 * @return always returns true.
	 */
	public boolean initialize() {
		String sFilePath, sPkgName;
		int nStripIdx;

		// Fetch the package name
		sPkgName = appContext.getPackageName();

		// Save the file path cut right after the package name: this will be our
		// application root data path!

		/*
		 * Internal Path(s)
		 */
		sFilePath = appContext.getFilesDir().toString();
		// The root is cut just after the package name. For example
		// "/data/data/com.example.app/files" becomes "/data/data/com.example.app". This expects
		// the package name to appear in the path.
		nStripIdx = sFilePath.indexOf(sPkgName) + sPkgName.length();
		sInternalAppPath = (String) sFilePath.subSequence(0, nStripIdx);

		/*
		 * External Path(s)
		 */

		// Fall back onto using the Internal Path in case the External Storage
		// is not available for the device... To not loose functionality
		if (!isExternalStorageWritable()) {
			Log.w(TAG, "External storage not available; "
					+ "falling back to Internal storage support.");
			// With no writable external storage, both roots are the same path, so the external
			// getters and space queries report the internal location.
			sExternalAppPath = sInternalAppPath;
		} else {
			sFilePath = appContext.getExternalFilesDir(null).toString();
			nStripIdx = sFilePath.indexOf(sPkgName) + sPkgName.length();
			sExternalAppPath = (String) sFilePath.subSequence(0, nStripIdx);
		}

		return true;
	}

	/**
	 * Disposes resources attached to this FileStore instance.
	 * 
	 * @return always returns true.
	 */
	public boolean dispose() {
		return true;
	}

	/**
	 * Returns true if the external storage is mounted with read/write access,
	 * false otherwise.
	 * 
	 * @return true if the External Storage is writable; false otherwise.
	 */
	public boolean isExternalStorageWritable() {
		String sState = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as writable. A read-only mount gives false here but true in
		// isExternalStorageReadable.
		if (Environment.MEDIA_MOUNTED.equals(sState)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if external storage exists and is readable.
	 * 
	 * @return true if external storage exists and is readable, false otherwise.
	 */
	public boolean isExternalStorageReadable() {
		String sState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sState) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(sState)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the whole internal resource application path.
	 * 
	 * @return the whole internal resource application path.
	 */
	public String getInternalAppPath() {
		return sInternalAppPath;
	}

	/**
	 * Returns the data repository internal path location for the given data
	 * type.
	 * 
	 * @param eDataType
	 *            the type of path representing the various data paths of the
	 *            device.
	 * @return the file path to the given data type on the internal storage.
	 */
	private String getInternalPath(DataType eDataType) {
		// For the PUBLIC_* types this is an Environment directory name, reused below as a
		// subfolder of the internal root.
		String sDataPath = hmDataTypes.get(eDataType);
		String sFilePath;

		switch (eDataType) {
		case FILE:
			sFilePath = appContext.getFilesDir().toString();
			break;
		case CACHE:
			sFilePath = appContext.getCacheDir().toString();
			break;
		case DATABASE:
		case PREFERENCES:
			/*
			 * Programatically create the Databases folder assuming permission!
			 */
			sFilePath = getInternalAppPath() + File.separator + sDataPath;
			// Folders are created on demand, so each call may touch the file system. A failed
			// mkdirs is ignored and the path is still returned.
			File fileDir = new File(sFilePath);
			if (!fileDir.exists())
				fileDir.mkdirs();
			break;
		case PUBLIC_ALARMS:
		case PUBLIC_DCIM:
		case PUBLIC_DOWNLOADS:
		case PUBLIC_MOVIES:
		case PUBLIC_MUSIC:
		case PUBLIC_NOTIFICATIONS:
		case PUBLIC_PICTURES:
		case PUBLIC_PODCASTS:
		case PUBLIC_RINGTONES:
			/*
			 * Should be saved externally... But not forcing such behavior:
			 * Default to the internal path.
			 */
			Log.w(TAG,
					"getInternalPath: Media should be saved onto the external device...");
			Log.i(TAG, "getInternalPath: Defaulting to internal app path...");
			// For example, PUBLIC_PICTURES becomes the internal root plus "/Pictures", private to
			// the app rather than the shared media folder.
			sFilePath = getInternalAppPath() + File.separator + sDataPath;
			File fileDir2 = new File(sFilePath);
			if (!fileDir2.exists())
				fileDir2.mkdirs();
			break;
		default:
			Log.w(TAG,
					"getInternalPath: Unknowned DataType... Defaulting to app root...");
			sFilePath = getInternalAppPath();
			break;
		}
		return sFilePath;
	}
	
	/**
	 * This method returns the number of unallocated bytes on the partition holding the internal resources.
	 * @return the amount of unallocated bytes currently.
	 */
	public long getInternalFreeSpace() {
		File f = new File(getInternalAppPath());
		return f.getFreeSpace();
	}
	
	/**
	 * This method returns the size in bytes of the partition holding the internal resources. 
	 * @return the total size of the partition in bytes
	 */
	public long getInternalTotalSpace() {
		File f = new File(getInternalAppPath());
		return f.getTotalSpace();
	}

	/**
	 * This method returns an estimate of the number of bytes available to this application on the partition holding the internal resources.
	 * @return the estimated amount of usable space in bytes.
	 */
	public long getInternalUsableSpace() {
		File f = new File(getInternalAppPath());
		return f.getUsableSpace();
	}
	
	/**
	 * Returns the whole Application root to the external resources, or the internal location if the external is unavailable.
	 * @return the whole Application root to the external resources, or the internal location if the unavailable.
	 */
	public String getExternalAppPath() {
		return sExternalAppPath;
	}
	
	/**
	 * Returns the data repository external path location for the given data
	 * type. Can also provide for a direct abstraction for saving the resources
	 * on the external device of the user assuming the operation succeeds...
	 * 
	 * @param eDataType
	 *            the type of path representing the various external data paths
	 *            on the device.
	 * @return if the device's external storage is writable, returns the
	 *         external storage location on the device for the given data
	 *         type; otherwise returns the internal location of the data.
	 */
	public String getExternalPath(DataType eDataType) {
		String sFilePath;

		// First check if the external storage is available:
		if (!isExternalStorageWritable()) {
			Log.w(TAG,
					"getExternalPath(...) is not available; "
							+ "falling back to getInternalPath(...) support.");
			// The internal path follows the same per-type rules, including creating folders.
			sFilePath = getInternalPath(eDataType);
		} else {
			String sDataPath = hmDataTypes.get(eDataType);

			switch (eDataType) {
			case FILE:
				sFilePath = appContext.getExternalFilesDir(null).toString();
				break;
			case CACHE:
				sFilePath = appContext.getExternalCacheDir().toString();
				break;
			case DATABASE:
			case PREFERENCES:
				/*
				 * Create the folder under the external app root if missing.
				 */
				sFilePath = getExternalAppPath() + File.separator + sDataPath;
				// These folders sit under the external app root, beside the directories that
				// getExternalFilesDir and getExternalCacheDir manage.
				File fileDir = new File(sFilePath);
				if (!fileDir.exists())
					fileDir.mkdirs();
				break;
			case PUBLIC_ALARMS:
			case PUBLIC_DCIM:
			case PUBLIC_DOWNLOADS:
			case PUBLIC_MOVIES:
			case PUBLIC_MUSIC:
			case PUBLIC_NOTIFICATIONS:
			case PUBLIC_PICTURES:
			case PUBLIC_PODCASTS:
			case PUBLIC_RINGTONES:
				/*
				 * Public venues to save this kind of Data and make it visible
				 * to the end-user for whatever purposes he/she sees fit ;-)
				 */
				sFilePath = Environment.getExternalStoragePublicDirectory(
						sDataPath).toString();
				break;
			default:
				Log.w(TAG,
						"getExternalPath: Unknowned DataType... Defaulting to app root...");
				sFilePath = getExternalAppPath();
				break;
			}
		}
		return sFilePath;
	}
	
	/**
	 * This method returns the number of unallocated bytes on the partition holding the external resources.
	 * @return the amount of unallocated bytes currently.
	 */
	public long getExternalFreeSpace() {
		File f = new File(getExternalAppPath());
		return f.getFreeSpace();
	}
	
	/**
	 * This method returns the size in bytes of the partition holding the external resources. 
	 * @return the total size of the partition in bytes
	 */
	public long getExternalTotalSpace() {
		File f = new File(getExternalAppPath());
		return f.getTotalSpace();
	}

	/**
	 * This method returns an estimate of the number of bytes available to this application on the partition holding the external resources.
	 * @return the estimated amount of usable space in bytes.
	 */
	public long getExternalUsableSpace() {
		File f = new File(getExternalAppPath());
		return f.getUsableSpace();
	}

	/**
	 * Deletes the files directly inside the given directory, then the
	 * directory itself. Sub-directories are not deleted recursively, so this
	 * method returns true only when the directory could be emptied and deleted.
	 * 
	 * @param dir
	 *            the directory or folder to be destroyed.
	 * @return true if the directory itself was successfully deleted; false
	 *         otherwise.
	 */
	public boolean deleteDir(File dir) {
		// A null argument or a plain file gives false before anything is deleted.
		if (dir == null || !dir.isDirectory())
			return false;

		String[] children = dir.list();

		// Only direct children are deleted. A non-empty subdirectory cannot be removed, and then
		// the final delete below fails, so a nested tree leaves this returning false.
		for (int i = 0; i < children.length; i++) {
			(new File(dir, children[i])).delete();
		}

		// The result reflects only the directory itself; failures on individual children are not
		// reported.
		return dir.delete();
	}

	/**
	 * Saves the Shared Preferences key and its association of values to a
	 * simple binary file.
	 * 
	 * @param in_sName
	 *            the key or name of the Shared Preferences to save as a file.
	 * @param in_fDest
	 *            the destination file to store the Shared Preferences keys and
	 *            content.
	 * @return returns true if Shared Preferences were saved successfully, false
	 *         otherwise.
	 */
	public boolean saveKeyValueSet(String in_sName, File in_fDest) {
		boolean bSucceed = false;
		ObjectOutputStream oosDest = null;

		/*
		 * Write the object associated to the shared preference. Moreover,
		 * handle closing it properly on the way out...
		 */
		try {
			// The destination file is created or truncated here, before the preferences name is
			// checked, so an early false still leaves the file changed.
			oosDest = new ObjectOutputStream(new FileOutputStream(in_fDest));

			/* Gets the whole settings map of stuff */
			SharedPreferences sharedPrefs = appContext.getSharedPreferences(
					in_sName, Context.MODE_PRIVATE);
			if (sharedPrefs == null) {
				Log.w(TAG, "saveKeyValueSet: The key provided is invalid.");
				return false;
			}
			oosDest.writeObject(sharedPrefs.getAll());
			bSucceed = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (oosDest != null) {
					// The flush and close run even after a failed write, so a partly written
					// stream is still closed.
					oosDest.flush();
					oosDest.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return bSucceed;
	}

	/**
	 * Loads the Shared Preferences key and its association of values from a
	 * simple binary file.
	 * 
	 * @param in_sName
	 *            the key or name of the Shared Preferences to load from a file.
	 * @param in_fSrc
	 *            the source file the Shared Preferences keys and contents are
	 *            to be loaded from.
	 * @return returns true if Shared Preferences were loaded successfully,
	 *         false otherwise.
	 */
	@SuppressWarnings("unchecked")
	public boolean loadKeyValueSet(String in_sName, File in_fSrc) {
		boolean bSucceed = false;
		ObjectInputStream oisSrc = null;
		FileInputStream fisSrc = null;

		/*
		 * Loads the object associated to the shared preference. Moreover,
		 * handles closing it properly on the way out...
		 */
		try {
			fisSrc = new FileInputStream(in_fSrc);
			oisSrc = openKeyValueStream(fisSrc);

			/* Gets the whole settings map of stuff */
			SharedPreferences sharedPrefs = appContext.getSharedPreferences(
					in_sName, Context.MODE_PRIVATE);
			if (sharedPrefs == null) {
				Log.w(TAG, "loadKeyValueSet: The key provided is invalid.");
				return false;
			}

			SharedPreferences.Editor prefEdit = sharedPrefs.edit();
			// The clear is only staged on the editor. If reading or casting below throws, commit
			// is never reached and the stored preferences stay as they were.
			prefEdit.clear();

			// A file whose top-level object is not a Map fails here with ClassCastException, which
			// neither catch clause handles.
			Map<String, ?> mapSharedPrefs = (Map<String, ?>) oisSrc
					.readObject();
			for (Map.Entry<String, ?> mapEntry : mapSharedPrefs.entrySet()) {
				Object objValue = mapEntry.getValue();
				String sKey = mapEntry.getKey();
				// The five scalar types and string sets are restored. Any other value is skipped
				// without a warning, and so is a null value.
				if (objValue instanceof Boolean)
					prefEdit.putBoolean(sKey, ((Boolean) objValue).booleanValue());
				else if (objValue instanceof Float)
					prefEdit.putFloat(sKey, ((Float) objValue).floatValue());
				else if (objValue instanceof Integer)
					prefEdit.putInt(sKey, ((Integer) objValue).intValue());
				else if (objValue instanceof Long)
					prefEdit.putLong(sKey, ((Long) objValue).longValue());
				else if (objValue instanceof String)
					prefEdit.putString(sKey, ((String) objValue));
				else if (objValue instanceof Set)
					prefEdit.putStringSet(sKey, ((Set<String>) objValue));
			}
			/* Commit so the preferences are written to storage */
			prefEdit.commit();

			/* Observe everything went well... */
			bSucceed = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				if (oisSrc != null)
					oisSrc.close();
				else if (fisSrc != null)
					fisSrc.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return bSucceed;
	}

	/**
	 * Combines the given path and file into a full path URL.
	 * 
	 * @param in_sPath
	 *            the path to a file resource.
	 * @param in_sFile
	 *            the name and extension of the file.
	 * @return the full href, as a combination of the path and the file,
	 *         including also the slash in between.
	 */
	public static String combinePath(String in_sPath, String in_sFile) {
		// No normalization is done: "a/" and "b" give "a//b", and a null part becomes the text
		// "null".
		return in_sPath + File.separator + in_sFile;
	}
	
	/**
	 * This static function allows creating a directory and a file at the given URL. The method doesn't return errors, but returns NULL if the file is not created successfully; otherwise returns an handle to the created file.
	 * @param in_sUrl the path to the file resource, including its extension!
	 * @return NULL if the file is not created successfully; otherwise, an handle to the created file.
	 */
	public static File createFile(String in_sUrl) {
		File f = new File(in_sUrl);
		File d = f.getParentFile();
		
		// An existing file is returned as is, without truncation. If mkdirs fails, createNewFile
		// throws and null is returned.
		try {
			/* First create a directory */
			if (d != null && !d.exists())
				d.mkdirs();
			/* Then create a file */
			if (!f.exists())
				f.createNewFile();
		} catch (IOException e) {
			Log.e(TAG, "createFile: The file could not be created.");
			e.printStackTrace();
			f = null;
		}
		
		return f;
	}

	/**
	 * Returns true if the given url is a remote url and not a local file; false
	 * otherwise.
	 * 
	 * @param in_sUrl
	 *            the url to parse and analyze.
	 * @return true if the given file url is a remote resource, false otherwise.
	 */
	public static boolean isRemoteUrl(String in_sUrl) {
		/*
		 * Observe the position of the http scheme. If 0, it's a pretty clear
		 * indication this is a URL and not a file...
		 */
		int nHttpIdx = in_sUrl.indexOf("http://");
		int nHttpsIdx = in_sUrl.indexOf("https://");
		return nHttpIdx == 0 || nHttpsIdx == 0;
	}
}
