/*
 * Keeps one row per package in a single SQLite table keyed by package name, and opens the database
 * at m_strDatabasePath for each call and closes it before returning. Insert writes or replaces a
 * package's row, GetMaxxSenseMapping reads every row back into a map keyed by package name, and
 * Reset empties the table. OpenDatabase points later calls at another file once it has checked
 * that the file holds the table. Export and Import copy the current file to or from one fixed file
 * on external storage. Because each call reopens the current path, a copied or switched file takes
 * effect on the next call.
 */
package com.priteza.maxxservicebase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.priteza.maxxutil.FS;
import com.priteza.maxxutil.MaxxLogger;
import com.priteza.maxxutil.MaxxSenseAppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * MaxxSense's SQLite store of MaxxSenseAppInfo rows, one per package. The database is opened for
 * each call and closed after it, so its file can be copied over between calls.
 */
public class MaxxDBHelper
{
	public static final String DATABASE_NAME = "maxxsense.db";
	private static final String TABLE = "maxxsense";
	private static final String COLUMN_PACKAGE_NAME = "package_name";
	private static final String COLUMN_LABEL = "label";
	private static final String COLUMN_SOUND_MODE = "sound_mode";
	private static final String COLUMN_IN_BLACKLIST = "in_blacklist";
	private static final String COLUMN_BYPASS_MODE = "bypass_mode_in_blacklist";
	private static final String COLUMN_IO = "io";
	private static final String COLUMN_IS_BYPASSED = "is_bypassed";
	/**
	 * IF NOT EXISTS lets Open run this on every open: a new file gets the table and an existing
	 * one is left alone. The package_name primary key is what lets Insert's conflict replace keep
	 * one row per package.
	 */
	private static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
			+ COLUMN_PACKAGE_NAME + " TEXT PRIMARY KEY, "
			+ COLUMN_LABEL + " TEXT, "
			+ COLUMN_SOUND_MODE + " INTEGER, "
			+ COLUMN_IN_BLACKLIST + " INTEGER, "
			+ COLUMN_BYPASS_MODE + " INTEGER, "
			+ COLUMN_IO + " INTEGER, "
			+ COLUMN_IS_BYPASSED + " INTEGER)";

	/**
	 * The file every call opens. It starts as the context's database path for DATABASE_NAME, and
	 * only a successful OpenDatabase changes it.
	 */
	private String m_strDatabasePath;

	public MaxxDBHelper(Context context)
	{
		m_strDatabasePath = context.getDatabasePath(DATABASE_NAME).getAbsolutePath();
		// The parent folder is made up front so that Open can create the database file there on
		// first use.
		new File(m_strDatabasePath).getParentFile().mkdirs();
	}

	private SQLiteDatabase Open()
	{
		// Creates the file when it is absent.
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(m_strDatabasePath, null);
		database.execSQL(SQL_CREATE);
		return database;
	}

	public void Insert(MaxxSenseAppInfo appInfo)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_PACKAGE_NAME, appInfo.getPackageName());
		values.put(COLUMN_LABEL, appInfo.getLabel());
		values.put(COLUMN_SOUND_MODE, appInfo.getSoundMode());
		values.put(COLUMN_IN_BLACKLIST, appInfo.getInBlackList());
		values.put(COLUMN_BYPASS_MODE, appInfo.getBypassModeInBlackList());
		values.put(COLUMN_IO, appInfo.getIo());
		// Booleans are stored as 1 or 0, and GetMaxxSenseMapping reads any nonzero value as true.
		values.put(COLUMN_IS_BYPASSED, appInfo.isBypassed() ? 1 : 0);
		SQLiteDatabase database = Open();
		// Inserting a package that is already stored replaces its row. For example, inserting
		// com.example.movies twice leaves only the second row.
		database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		database.close();
	}

	public void Reset()
	{
		SQLiteDatabase database = Open();
		// A null where clause deletes every row but keeps the table.
		database.delete(TABLE, null, null);
		database.close();
	}

	public HashMap<String, MaxxSenseAppInfo> GetMaxxSenseMapping()
	{
		HashMap<String, MaxxSenseAppInfo> mapping = new HashMap<String, MaxxSenseAppInfo>();
		SQLiteDatabase database = Open();
		Cursor cursor = database.query(TABLE, null, null, null, null, null, null);
		while (cursor.moveToNext())
		{
			MaxxSenseAppInfo appInfo = new MaxxSenseAppInfo();
			// getColumnIndexOrThrow throws if the table in the opened file lacks one of these
			// columns. OpenDatabase checks only that the table exists.
			appInfo.setPackageName(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PACKAGE_NAME)));
			appInfo.setLabel(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LABEL)));
			appInfo.setSoundMode(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_SOUND_MODE)));
			appInfo.setInBlackList(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IN_BLACKLIST)));
			appInfo.setBypassModeInBlackList(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_BYPASS_MODE)));
			appInfo.setIo(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IO)));
			appInfo.setBypassed(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_IS_BYPASSED)) != 0);
			// The primary key rules out duplicate package names, so no entry is overwritten here.
			mapping.put(appInfo.getPackageName(), appInfo);
		}
		cursor.close();
		database.close();
		return mapping;
	}

	/**
	 * Makes the database file at strPath the one every later call uses. False, and the path
	 * unchanged, when it is not a database of this table.
	 */
	public boolean OpenDatabase(String strPath)
	{
		try
		{
			// OPEN_READWRITE without the create flag makes a missing file fail, and the method
			// returns false, instead of creating an empty database.
			SQLiteDatabase database = SQLiteDatabase.openDatabase(strPath, null, SQLiteDatabase.OPEN_READWRITE);
			try
			{
				// The query throws when the table is missing. The cursor is closed at once because
				// only that check matters.
				database.query(TABLE, null, null, null, null, null, null).close();
			}
			finally
			{
				database.close();
			}
		}
		catch (Exception e)
		{
			MaxxLogger.Error(e);
			return false;
		}
		// The path changes only after the check has passed.
		m_strDatabasePath = strPath;
		return true;
	}

	private File GetExportFile()
	{
		// Export and Import share this one file, named DATABASE_NAME, at the root of external
		// storage.
		return new File(Environment.getExternalStorageDirectory(), DATABASE_NAME);
	}

	public boolean Export()
	{
		return CopyFile(new File(m_strDatabasePath), GetExportFile());
	}

	public boolean Import()
	{
		// This overwrites the current database file in place. Since no database stays open between
		// calls, the next call reads the copy.
		return CopyFile(GetExportFile(), new File(m_strDatabasePath));
	}

	private boolean CopyFile(File source, File destination)
	{
		MaxxLogger.Debug("from " + source + " to " + destination);
		// The source is opened first, so a missing source returns false before the destination is
		// opened and truncated. Try-with-resources closes both streams.
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination))
		{
			return FS.CopyStreams(in, out);
		}
		catch (Exception e)
		{
			MaxxLogger.Error(e);
			return false;
		}
	}
}
