/*
 * Stores the app's data in two places: alarm and app_widgets rows in SQLite through
 * IntervalCameraDBHelper, and the schedule settings in a SharedPreferences file. The constructor
 * opens a read handle and a write handle; queries go through the read one and changes through the
 * write one. Each change first checks that the write handle is open and not read-only, and
 * otherwise returns 0, or -1 for inserts. close shuts both handles and the helper, so the object
 * is not used after it. The preference keys here, such as startTimeInMinutes, differ from the
 * intent extra keys used by the receiver.
 */
package com.appspot.sohguanh.IntervalCameraAd;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Map;

public class IntervalCameraStore {

	private static String TAG = "IntervalCameraStore";

	private IntervalCameraDBHelper m_sqlHelper; 
	private SQLiteDatabase m_dbWrite;
	private SQLiteDatabase m_dbRead;
	private Map<String, ?> m_mapAppInfo;
	private SharedPreferences m_appInfo;
	private SharedPreferences.Editor m_appInfoEditor;
	
	public IntervalCameraStore(SharedPreferences appInfo, Context context) {
		m_appInfo = appInfo;
		m_appInfoEditor = appInfo.edit();
		try {
			// When the helper throws SQLiteException the handles stay null, and later calls depend
			// on them.
			m_sqlHelper = new IntervalCameraDBHelper(context);
			m_dbRead = m_sqlHelper.getReadableDatabase();
			m_dbWrite = m_sqlHelper.getWritableDatabase();
		} catch (SQLiteException e) {
		}
	}
	
	public boolean isOpen() {
		return m_dbWrite.isOpen() && m_dbRead.isOpen();
	}
	
	public void close() {
		m_dbWrite.close();
		m_dbRead.close();
		m_sqlHelper.close();
	}

	public Cursor getFromStoreRawQuery(String sql, String[] selectionArgs) {
		// The SQL string is run as given; values belong in selectionArgs when they are bound as
		// '?'.
		return m_dbRead.rawQuery(sql, selectionArgs);		
	}
	
	/**
	 * whereClause is inserted into the DELETE as given; the receiver builds it by concatenating
	 * the iteration number.
	 */
	public int deleteFromAlarmStore(String whereClause, String[] whereArgs) {
		int retnCode = 0;
		if (m_dbWrite.isOpen() && ! m_dbWrite.isReadOnly()) {
			retnCode = m_dbWrite.delete("alarm", whereClause, whereArgs);
		}
		return retnCode;
	}

	/**
	 * Only the node's NEXT_ACTIVE value is written; its iteration and date fields are ignored.
	 * Returns the number of rows changed.
	 */
	public int updateToAlarmStore(AlarmNode node, String whereClause, String[] whereArgs) {
		int retnCode = 0;
		if (m_dbWrite.isOpen() && ! m_dbWrite.isReadOnly()) {
			ContentValues values = new ContentValues();
			values.put("NEXT_ACTIVE" , node.m_nextActive);
			retnCode = m_dbWrite.update("alarm", values, whereClause, whereArgs);
		}		
		return retnCode;
	}
	
	/**
	 * Returns the new row id from insert, which is -1 on failure, and also -1 when the database
	 * can't be written.
	 */
	public long putToAlarmStore(AlarmNode node) {
		long retnCode = -1L;
		if (m_dbWrite.isOpen() && ! m_dbWrite.isReadOnly()) {
			ContentValues values = new ContentValues();
			values.put("NEXT_ACTIVE" , node.m_nextActive);
			values.put("ITERATION" , new Integer(node.m_iteration));
			values.put("ALARM_DATE" , new Long(node.m_alarmDate));
			retnCode = m_dbWrite.insert("alarm", null, values );
		}		
		return retnCode;
	}
	
	public int deleteFromAppWidget(String whereClause, String[] whereArgs) {
		int retnCode = 0;
		if (m_dbWrite.isOpen() && ! m_dbWrite.isReadOnly()) {
			retnCode = m_dbWrite.delete("app_widgets", whereClause, whereArgs);
		}
		return retnCode;
	}
	
	public long putToAppWidget(int appWidget) {
		long retnCode = -1L;
		if (m_dbWrite.isOpen() && ! m_dbWrite.isReadOnly()) {		
			ContentValues values = new ContentValues();
			values.put("WIDGET_ID" , new Integer(appWidget));
			retnCode = m_dbWrite.insert("app_widgets", null, values );
		}
		return retnCode;
	}
	
	public Cursor getFromAppWidget(String selection, String[] selectionArgs, String orderBy) {
		// ROWID is selected together with WIDGET_ID so callers can tell rows apart.
		return m_dbRead.query("app_widgets", 
				 new String [] { "ROWID", "WIDGET_ID"},
				 selection, 
				 selectionArgs,				 
				 null,
				 null,
				 orderBy,
				 null);
	}
	
	public void writeToDisk() {
		// commit writes synchronously and returns only after the preferences file is saved.
		m_appInfoEditor.commit();
	}
	
	/**
	 * Writes every field and commits at once, so a later getFromStore sees the new values.
	 */
	public void putToStore(Node node) {	
		m_appInfoEditor.putInt("startTimeInMinutes" , node.m_startTimeInMinutes);
		m_appInfoEditor.putInt("endTimeInMinutes"	, node.m_endTimeInMinutes);
		m_appInfoEditor.putInt("intervalX"			, node.m_intervalX);
		m_appInfoEditor.putBoolean("repeating"		, node.m_repeating);
		m_appInfoEditor.putString("folder"			, node.m_folder);
		m_appInfoEditor.putInt("mon"				, node.m_mon);
		m_appInfoEditor.putInt("tue"				, node.m_tue);
		m_appInfoEditor.putInt("wed"				, node.m_wed);
		m_appInfoEditor.putInt("thu"				, node.m_thu);
		m_appInfoEditor.putInt("fri"				, node.m_fri);
		m_appInfoEditor.putInt("sat"				, node.m_sat);
		m_appInfoEditor.putInt("sun"				, node.m_sun);
		writeToDisk();
	}
	
	public Node getFromStore() {
		// Defaults when nothing is stored: times and interval 0, repeating false, empty folder,
		// and every day enabled (1).
		int startTimeInMinutes 	= m_appInfo.getInt("startTimeInMinutes"	, 0);
		int endTimeInMinutes 	= m_appInfo.getInt("endTimeInMinutes"	, 0);
		int intervalX 			= m_appInfo.getInt("intervalX"			, 0);
		boolean repeating		= m_appInfo.getBoolean("repeating"		, false);
		String folder 			= m_appInfo.getString("folder"			, "");
		int mon				= m_appInfo.getInt("mon"				, 1);
		int tue				= m_appInfo.getInt("tue"				, 1);
		int wed				= m_appInfo.getInt("wed"				, 1);
		int thu				= m_appInfo.getInt("thu"				, 1);
		int fri				= m_appInfo.getInt("fri"				, 1);
		int sat				= m_appInfo.getInt("sat"				, 1);
		int sun				= m_appInfo.getInt("sun"				, 1);
		return new Node(startTimeInMinutes, 
				endTimeInMinutes, 
				intervalX, 
				repeating, 
				folder, 
				mon,
				tue,
				wed,
				thu,
				fri,
				sat,
				sun);
	}

	public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
		m_appInfo.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
	}
	
	public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
		m_appInfo.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
	}
	
}
