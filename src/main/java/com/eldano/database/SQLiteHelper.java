package com.eldano.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;

/**
 * A helper class to manage database creation and version management.
 */
public abstract class SQLiteHelper {
	private static final String TAG = SQLiteHelper.class.getSimpleName();

	private final String sDbPath;
	private final String sDbName;
	private final CursorFactory curFactory;
	private final int nNewVersion;

	private SQLiteDatabase sqliteDb = null;

	private boolean bIsInitializing = false;

	/**
	 * nVersion must be at least 1 because a stored version of 0 marks a database whose schema was
	 * never created.
	 */
	public SQLiteHelper(String dbPath, String dbName,
			CursorFactory factory, int nVersion) {
		if (nVersion < 1)
			throw new IllegalArgumentException(
					"Version must be >= 1, was " + nVersion);

		sDbPath = dbPath;
		sDbName = dbName;
		curFactory = factory;
		nNewVersion = nVersion;
	}

	/**
	 * Return the name of the DB that was opened. This will be the same as the
	 * name that was passed in the constructor. It will be null iff a memory
	 * database was opened.
	 * 
	 * @return the DB name that was opened
	 */
	public String getDatabaseName() {
		return sDbName;
	}

	/**
	 * Create and/or open a database that will be used for reading and writing.
	 * The first time this is called, the database will be opened and
	 * {@link #onCreate}, {@link #onUpgrade} and/or {@link #onOpen} will be
	 * called.
	 * 
	 * <p>
	 * Once opened successfully, the database is cached, so you can call this
	 * method every time you need to write to the database. (Make sure to call
	 * {@link #close} when you no longer need the database.) Errors such as bad
	 * permissions or a full disk may cause this method to fail, but future
	 * attempts may succeed if the problem is fixed.
	 * </p>
	 * 
	 * @return a read/write database object valid until {@link #close} is called
	 * @throws SQLiteException
	 *             if the database cannot be opened for writing
	 */
	synchronized public SQLiteDatabase getWritableDatabase() {
		// A cached read-only handle is not returned here. It falls through, and a writable handle
		// is opened to replace it.
		if (sqliteDb != null) {
			if (!sqliteDb.isOpen()) {
				// The database was closed by calling sqliteDb.close().
				sqliteDb = null;
			} else if (!sqliteDb.isReadOnly()) {
				return sqliteDb; // The database is already open for business
			}
		}

		// Set while opening, so an onCreate, onUpgrade, onDowngrade or onOpen that calls back into
		// a getter fails fast instead of opening a second handle.
		if (bIsInitializing) {
			throw new IllegalStateException("getWritableDatabase called recursively");
		}

		boolean bSuccess = false;
		SQLiteDatabase db = null;
		try {
			bIsInitializing = true;
			// A null name opens an in-memory database, whose contents are gone once it is closed.
			if (sDbName == null) {
				db = SQLiteDatabase.create(curFactory);
			} else {
				db = SQLiteDatabase.openDatabase(sDbPath + File.separator + sDbName, curFactory,
						SQLiteDatabase.CREATE_IF_NECESSARY);
			}

			int nVersion = db.getVersion();
			if (nVersion != nNewVersion) {
				// The schema callback and setVersion share one transaction, so if the callback
				// throws, the version stays unchanged and the next open retries. Example: stored
				// 2, requested 3 gives onUpgrade(db, 2, 3), then the stored version becomes 3.
				db.beginTransaction();
				try {
					// 0 means no schema yet, so onCreate runs instead of an upgrade from 0.
					if (nVersion == 0) {
						onCreate(db);
					} else {
						if (nVersion > nNewVersion) {
							onDowngrade(db, nVersion, nNewVersion);
						} else {
							onUpgrade(db, nVersion, nNewVersion);
						}
					}
					db.setVersion(nNewVersion);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}

			onOpen(db);
			bSuccess = true;
		} finally {
			bIsInitializing = false;
			// Only a fully opened handle replaces the cache. The previous handle, possibly
			// read-only, is closed and any error from that close is ignored.
			if (bSuccess) {
				if (sqliteDb != null) {
					try {
						sqliteDb.close();
					} catch (Exception e) {
					}
				}

				sqliteDb = db; // change sqliteDb to new opened database.
			} else {
				if (db != null) {
					db.close();
				}
			}
		}

		return db;
	}

	/**
	 * Create and/or open a database. This will be the same object returned by
	 * {@link #getWritableDatabase} unless some problem, such as a full disk,
	 * requires the database to be opened read-only. In that case, a read-only
	 * database object will be returned. If the problem is fixed, a future call
	 * to {@link #getWritableDatabase} may succeed, in which case the read-only
	 * database object will be closed and the read/write object will be
	 * returned in the future.
	 * 
	 * @return a database object valid until {@link #getWritableDatabase} or
	 *         {@link #close} is called.
	 * @throws SQLiteException
	 *             if the database cannot be opened
	 */
	synchronized public SQLiteDatabase getReadableDatabase() {
		if (sqliteDb != null) {
			if (sqliteDb.isOpen()) {
				return sqliteDb;
			}
			sqliteDb = null;
		}

		if (bIsInitializing) {
			throw new IllegalStateException("getReadableDatabase called recursively");
		}

		try {
			return getWritableDatabase();
		} catch (SQLiteException e) {
			// An in-memory database cannot be reopened read-only, so the write failure is passed
			// on.
			if (sDbName == null) {
				throw e; // Can't open a temp database read-only!
			}

			Log.e("SQLiteHelper", "Couldn't open " + sDbName + " for writing (will try read-only):", e);
		}

		SQLiteDatabase db = null;
		try {
			bIsInitializing = true;

			String sPath = sDbPath + File.separator + sDbName;
			db = SQLiteDatabase.openDatabase(sPath, curFactory, SQLiteDatabase.OPEN_READONLY);
			// A read-only handle cannot migrate, so it is only usable when the stored version
			// already matches.
			if (db.getVersion() != nNewVersion) {
				throw new SQLiteException("Can't upgrade read-only database from version " + db.getVersion()
						+ " to " + nNewVersion + ": " + sPath);
			}

			onOpen(db);
			
			Log.w(TAG, "Opened " + sDbName + " in read-only mode");
			
			sqliteDb = db;
			return sqliteDb;
		} finally {
			bIsInitializing = false;
			// On any failure after opening, the uncached handle is closed. On success it is the
			// cached one and stays open.
			if (db != null && db != sqliteDb) {
				db.close();
			}
		}
	}

	/**
	 * Close any open database object.
	 */
	synchronized public void close() {
		// Closing from inside a schema callback would pull the database out from under the open in
		// progress.
		if (bIsInitializing) {
			throw new IllegalStateException("Closed during initialization");
		}

		if (sqliteDb != null && sqliteDb.isOpen()) {
			sqliteDb.close();
			sqliteDb = null;
		}
	}

	/**
	 * Called when the database is created for the first time. This is where the
	 * creation of tables and the initial population of the tables should
	 * happen.
	 * 
	 * @param db
	 *            The database.
	 */
	public abstract void onCreate(SQLiteDatabase db);

	/**
	 * Called when the database needs to be upgraded. The implementation should
	 * use this method to drop tables, add tables, or do anything else it needs
	 * to upgrade to the new schema version.
	 * 
	 * @param db
	 *            The database.
	 * @param oldVersion
	 *            The old database version.
	 * @param newVersion
	 *            The new database version.
	 */
	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	/**
	 * Called when the database needs to be downgraded. This is stricly similar
	 * to onUpgrade method, but is called whenever current version is newer than
	 * requested one. However, this method is not abstract, so it is not
	 * mandatory for a customer to implement it. If not overridden, default
	 * implementation will reject downgrade and throws SQLiteException
	 * 
	 * <p>
	 * This method executes within a transaction. If an exception is thrown, all
	 * changes will automatically be rolled back.
	 * </p>
	 * 
	 * @param db
	 *            The database.
	 * @param oldVersion
	 *            The old database version.
	 * @param newVersion
	 *            The new database version.
	 */
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
	}

	/**
	 * Called when the database has been opened. The implementation should check
	 * {@link SQLiteDatabase#isReadOnly} before updating the database.
	 * 
	 * @param db
	 *            The database.
	 */
	public void onOpen(SQLiteDatabase db) {
	}
}
