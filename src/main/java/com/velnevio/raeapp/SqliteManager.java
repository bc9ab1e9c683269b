/*
 * Wraps the "terminos" SQLite table, which caches looked-up words with their HTML definition per
 * dictionary page. The constructor opens a writable database and probes the table. Each query
 * first calls checkDB to reopen a closed handle. Callers create a manager, make one or two calls
 * and close it. Page index n is stored as tipo n+1.
 */
package com.velnevio.raeapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class SqliteManager {
	SQLiteDatabase db;
	Context context;
	String TAG = "SqliteManager";

	public SqliteManager(final Context context) {
		this.context = context;
		OpenHelper oh = new OpenHelper(context);
		db = oh.getWritableDatabase();
		repararDB();
	}
	
	/**
	 * Probes the table with a query. If it throws, for example because the table is missing, the
	 * table is dropped and recreated empty, and any cached rows are lost.
	 */
	public void repararDB(){
		try {
			getTerminos(1);
		} catch (Exception e) {
			db.execSQL("DROP TABLE IF EXISTS terminos");
			db.execSQL("CREATE TABLE terminos ("
					+ " id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ " raeID INTEGER, "
					+ " tipo INTEGER, "
					+ " palabra VARCHAR , "
					+ " definicion TEXT , "
					+ " fecha TIMESTAMP "
					+ ")");
		}
	}

	/**
	 * The word and definition are bound parameters, while tipo is concatenated from an int. No key
	 * besides the autoincrement id is supplied, so each call adds a row dated today.
	 */
	public void insertTermino(Termino termino, int type) {
		checkDB();
		db.execSQL("INSERT OR REPLACE INTO terminos " + " ( "
				+ " tipo, "
				+ " palabra , "
				+ " definicion , "
				+ " fecha "
				+ " ) "
				+ " VALUES ("
				+ " " + (type + 1) + ", " + " ? " + " , "
				+ " ? " + " , "
				+ " date('now') " + " ) ",
				new Object[] { termino.getPalabra(), termino.getRAEHtml() });
	}

	/**
	 * Returns id and word only, newest first; definitions are left empty.
	 */
	public ArrayList<Termino> getTerminos(int type) {
		checkDB();
		ArrayList<Termino> terminosList = new ArrayList<Termino>();
		Cursor cursor = db.rawQuery(
				"SELECT " 
						+ " id, palabra " 
						+ " FROM terminos " 
						+ " WHERE tipo = "
						+ (type + 1) 
						+ " ORDER BY id DESC", 
						null);
		if (cursor.moveToFirst()) {
			do {
				int id = cursor.getInt(0);
				String palabra = cursor.getString(1);
				terminosList.add(new Termino(palabra, id, ""));
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return terminosList;
	}
	
	public String getTermino(String palabra, int type) {
		checkDB();
		String htmlCode = "";
		Cursor cursor = db.rawQuery(
				"SELECT " 
						+ " definicion " 
						+ " FROM terminos "
						+ " WHERE palabra LIKE ? "
						+ "AND tipo = " + (type + 1)
						+ " ORDER BY id DESC",
						new String[] { palabra });
		// Each row overwrites htmlCode, so with ORDER BY id DESC the oldest match is the one
		// returned; with no match the result stays "".
		if (cursor.moveToFirst()) {
			do {
				htmlCode = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		
		return htmlCode;
	}

	public class OpenHelper extends SQLiteOpenHelper {
		public OpenHelper(Context context) {
			super(context, "terminos", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE terminos ("
					+ " id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ " raeID INTEGER, "
					+ " tipo INTEGER, "
					+ " palabra VARCHAR , "
					+ " definicion TEXT , "
					+ " fecha TIMESTAMP "
					+ ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int version_old,
				int current_version) {
		}
	}

	public synchronized void deleteTermino(String palabra, int type) {
		type ++;
		checkDB();
		// The "%" pattern deletes every row of the page. Any other word is bound and matched with
		// LIKE, which in SQLite ignores case for ASCII letters.
		if (palabra.compareTo("%") == 0) {
			db.delete("terminos", "palabra LIKE \"%\" AND tipo = " + type, null);
		} else {
			db.delete("terminos", "palabra LIKE ? AND tipo = " + type, new String[] { palabra });
		}
	}

	public void checkDB() {
		if (!db.isOpen()) {
			OpenHelper oh = new OpenHelper(context);
			db = oh.getWritableDatabase();
		}
	}

	public void close() {
		 if (db != null) {
			 db.close();
		 }
	}
}
