package com.taldetix.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.taldetix.model.SituationGameItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved game is stored as attribute/value text rows in one table. Any row present means a saved
 * game exists.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "taldetix_db";

	// Game state table name
	private static final String TABLE_STATO_GIOCO = "stato_gioco";

	// Game state table column names
	private static final String KEY_ATTRIBUTO = "attributo";
	private static final String KEY_VALORE = "valore";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// There is no key or unique constraint, so the same attribute added twice keeps both rows.
		// Rows from older saves stay unless deleteSituazioneGame runs first.
		String CREATE_STATO_GIOCO_TABLE = "CREATE TABLE " + TABLE_STATO_GIOCO + "("
				+ KEY_ATTRIBUTO + " TEXT," + KEY_VALORE + " TEXT" + ")";
		db.execSQL(CREATE_STATO_GIOCO_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATO_GIOCO);

		// Create tables again
		onCreate(db);
	}

	/**
	 * Adding a list of situation
	 * */
	public void addSituazioneGame(List<SituationGameItem> listSituation) {
		// Each row is inserted separately, with no transaction. An empty list opens and closes the
		// database and writes nothing.
		SQLiteDatabase db = this.getWritableDatabase();
		for (SituationGameItem item : listSituation)
			this.addItemSituazioneGame(item, db);
		db.close(); // Close db
	}

	private void addItemSituazioneGame(SituationGameItem item, SQLiteDatabase db) {

		ContentValues values = new ContentValues();
		values.put(KEY_ATTRIBUTO, item.getAttributo());
		values.put(KEY_VALORE, item.getValore());
		// Inserting Row
		db.insert(TABLE_STATO_GIOCO, null, values);
	}

	/**
	 * Getting all situation game
	 * */
	public List<SituationGameItem> getSituazioneGame() {
		List<SituationGameItem> list = new ArrayList<SituationGameItem>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_STATO_GIOCO + " ";

		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				SituationGameItem item = new SituationGameItem();
				// Columns are read by position, in the attributo, valore order from onCreate.
				// Changing that order swaps the two fields.
				item.setAttributo(cursor.getString(0));
				item.setValore(cursor.getString(1));
				// Adding item to list
				list.add(item);
			} while (cursor.moveToNext());
		}

		cursor.close();

		// return item list
		return list;
	}

	/**
	 * Deleting all situation game
	 * */
	public void deleteSituazioneGame() {
		// Removes every row, so isPartitaSalvata returns false afterwards.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_STATO_GIOCO, null, null);
		db.close();
	}

	/**
	 * Check if partita salvata
	 * @return the partita salvata
	 */
	public boolean isPartitaSalvata() {
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "SELECT  * FROM " + TABLE_STATO_GIOCO + " ";
		Cursor cursor = db.rawQuery(selectQuery, null);
		// Any row at all counts as a saved game, even a partial one.
		int count = cursor.getCount();
		cursor.close();
		db.close();
		if (count > 0)
			return true;
		else
			return false;
	}

}
