/*
 * Keeps byte records, grouped by store name, in one SQLite file. openRecordStore creates the
 * folder, file and both tables if absent, then checks or registers the name and wraps the open
 * connection. addRecord numbers rows per store, and closeRecordStore ends the connection, after
 * which the object must not be used.
 */
package com.dranoto.sg.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/** The game's record store: records of bytes in named stores, kept in Util.s_sDataPath/rms.db. */
public class RecordStore {

	private final String name;
	private SQLiteDatabase db;

	private RecordStore(String name, SQLiteDatabase db) {
		this.name = name;
		this.db = db;
	}

	public static RecordStore openRecordStore(String name, boolean createIfNecessary)
			throws FileNotFoundException {
		new File(Util.s_sDataPath).mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(Util.s_sDataPath + "/rms.db", null);
		db.execSQL("CREATE TABLE IF NOT EXISTS stores (name TEXT PRIMARY KEY)");
		db.execSQL("CREATE TABLE IF NOT EXISTS records (store TEXT, id INTEGER, data BLOB, PRIMARY KEY (store, id))");
		Cursor c = db.rawQuery("SELECT 1 FROM stores WHERE name = ?", new String[] { name });
		boolean exists = c.moveToFirst();
		c.close();
		// An unknown name without createIfNecessary closes the connection before throwing, so no
		// open handle is left behind.
		if (!exists) {
			if (!createIfNecessary) {
				db.close();
				throw new FileNotFoundException("record store " + name);
			}
			db.execSQL("INSERT INTO stores (name) VALUES (?)", new Object[] { name });
		}
		return new RecordStore(name, db);
	}

	/** Stores data[offset..offset+numBytes) as the next record and returns its id, from 1. */
	public int addRecord(byte[] data, int offset, int numBytes) {
		// The next id is this store's highest id plus one: 1 when the store is empty, 3 after ids
		// 1 and 2.
		Cursor c = db.rawQuery("SELECT COALESCE(MAX(id), 0) + 1 FROM records WHERE store = ?",
				new String[] { name });
		c.moveToFirst();
		int id = c.getInt(0);
		c.close();
		ContentValues values = new ContentValues();
		values.put("store", name);
		values.put("id", id);
		values.put("data", Arrays.copyOfRange(data, offset, offset + numBytes));
		db.insertOrThrow("records", null, values);
		return id;
	}

	public void closeRecordStore() {
		db.close();
	}
}
