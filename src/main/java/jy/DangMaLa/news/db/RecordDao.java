/*
 * Stores favourite and viewed products in one local SQLite table, told apart by the isfavorite
 * flag. The public methods pass 1 or 0 to shared add, delete and find helpers. Each call opens the
 * database and closes it before returning.
 */
package jy.DangMaLa.news.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import jy.DangMaLa.product.Product;

/**
 * 本地比价记录: 收藏的产品(isfavorite = 1)和看过的产品(isfavorite = 0).
 */
public class RecordDao {

	private static final String DB_NAME = "record.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "record";

	private RecordOpenHelper mHelper;

	public RecordDao(Context context) {
		mHelper = new RecordOpenHelper(context.getApplicationContext());
	}

	/** 收藏的产品, 最新的在前 */
	public List<Product> findAllFavorite() {
		return find(1);
	}

	/** 看过的产品, 最新的在前 */
	public List<Product> findAllScan() {
		return find(0);
	}

	/**
	 * Always inserts a new row. Adding the same id twice keeps both rows, since only _id is
	 * unique.
	 */
	public void add(int id, String name, String icon, int isfavorite, long time) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("name", name);
		values.put("icon", icon);
		values.put("isfavorite", isfavorite);
		values.put("time", time);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.insert(TABLE, null, values);
		db.close();
	}

	public void deleteFavorite(int id) {
		delete(id, 1);
	}

	public void deleteScan(int id) {
		delete(id, 0);
	}

	private void delete(int id, int isfavorite) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Removes every row with this product id in the given list, duplicates included, and
		// leaves the other list alone.
		db.delete(TABLE, "id = ? and isfavorite = ?",
				new String[] { String.valueOf(id), String.valueOf(isfavorite) });
		db.close();
	}

	private List<Product> find(int isfavorite) {
		List<Product> list = new ArrayList<Product>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		// Rows come newest first, and the cursor column numbers below follow this projection
		// order.
		Cursor cursor = db.query(TABLE, new String[] { "id", "name", "icon", "isfavorite" },
				"isfavorite = ?", new String[] { String.valueOf(isfavorite) }, null, null, "time desc");
		while (cursor.moveToNext()) {
			Product product = new Product();
			product.id = cursor.getInt(0);
			product.name = cursor.getString(1);
			product.icon = cursor.getString(2);
			product.isfavorite = cursor.getInt(3);
			list.add(product);
		}
		cursor.close();
		db.close();
		return list;
	}

	private static class RecordOpenHelper extends SQLiteOpenHelper {

		public RecordOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id is the row key; the product id is a plain column, so it can repeat.
			db.execSQL("create table " + TABLE
					+ " (_id integer primary key autoincrement, id integer, name text, icon text,"
					+ " isfavorite integer, time integer)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
