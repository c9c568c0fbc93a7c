/*
 * Stores and reads favorite shops in the SQLite table table_favorite_takeaway. The constructor
 * opens one writable connection that every method shares, so closeDB must come last. Saving goes
 * through addFavorite, which first calls exists and leaves an existing row untouched. Reading is
 * paged, by query into string maps or by queryShopInfo into ShopInfo objects, both in ascending
 * _id order. queryNum counts the rows, delFavorite removes one and clearFavorite removes all.
 */
package com.zalnelix.phone.android.takeaway.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalnelix.phone.android.takeaway.bean.ShopInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to store and load user's favorite takeaways
 */
public class FavoriteTakeaway {
	public static final String TAG = "FavoriteTakeaway";
	
	/**
	 * Keys copied from a map into columns by addFavorite(Map); keys that are absent or null in the
	 * map are left out of the insert.
	 */
	public static final String[] FIELDS = { "id", "name", "bussdist", "landmarks", "address", 
		"field_indexed_cat", "contact", "price", "menu" };
	
	/**
	 * Projection for query; its order is the column order, because query reads each value by
	 * position k into the key NEWFIELDS[k].
	 */
	public static final String[] NEWFIELDS = { "id", "name", "district", "bussdist", "contact", "opentime", "class1", "class2", "coords",
		"price", "address", "landmarks", "field_indexed_cat", "field_indexed_dish", "field_diliver_fee",  
		"field_diliver_range", "field_minconsume", "menu"};
	
	private Context         context                     = null;
	private MySQLiteOpenHelper helper                   = null;
	private SQLiteDatabase     db                       = null;
	
	public FavoriteTakeaway(Context context) {
		super();
		this.context = context;
		helper = new MySQLiteOpenHelper(this.context);
		db = helper.getWritableDatabase();
	}
	
	/**
	 * add favorite shop from a map of shop fields
	 * @param shopinfomap
	 */
	public boolean addFavorite(Map<String, String> shopinfomap) {
		boolean flag = false;
		// Existence is checked with the map's shop_id entry, while the inserted columns come from
		// the FIELDS keys, which include id.
		if (!exists(shopinfomap.get("shop_id"))) {
			ContentValues values = new ContentValues();
			int len = FIELDS.length;
			for (int i = 0; i < len; i++) {
				String valstr = shopinfomap.get(FIELDS[i]);
				if (valstr!=null)
					values.put(FIELDS[i], valstr);
			}
			try {
				// insertOrThrow raises SQLException instead of returning -1, so a failed insert
				// lands in the catch and the method returns false.
				db.insertOrThrow("table_favorite_takeaway", null, values);
				flag = true;
			} catch (SQLException e) {
				Log.e(TAG, "收藏店铺失败", e);
			}
		} else {
			// An already saved shop counts as success, and its stored values are not updated.
			flag = true;
		}

		return flag;
	}
	
	/**
	 * add favorite shop
	 * @param shopinfo
	 */
	public boolean addFavorite(ShopInfo shopinfo) {
		boolean flag = false;
		if (!exists(shopinfo.id)) {
			ContentValues values = new ContentValues();
			Class<?> cls = shopinfo.getClass();
			// getDeclaredFields also returns serialVersionUID; its type name is long, so neither
			// branch below stores it.
			Field[] fields = cls.getDeclaredFields();
			int len = fields.length;
			for (int k = 0; k < len; k++) {
				String varName = fields[k].getName();
				String varType = fields[k].getType().getName();
				try {
					boolean isAccess = fields[k].isAccessible();
					// Access is forced for the read and restored afterwards; a failure on one
					// field is logged and only that column is skipped.
					fields[k].setAccessible(true);
					Object varValue = fields[k].get(shopinfo);
					if (varType.equals("java.lang.String")) { //string type
						if(!varName.equals("bbdtek_distance"))  //exclude bbdtek_distance field
							values.put(varName, (String) varValue);
					} else if (varType.equals("[Ljava.lang.String;")) { //string array type
						// Arrays are stored as one space-joined string, which queryShopInfo splits
						// back on single spaces.
						values.put(varName, StringUtils.join((String[]) varValue, " "));
					}
					fields[k].setAccessible(isAccess);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			try {
				// Every stored field name must exist as a column, or the insert throws and the
				// method returns false.
				db.insertOrThrow("table_favorite_takeaway", null, values);
				flag = true;
			} catch (SQLException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		} else {
			flag = true;
		}
		return flag;
	}
	
	/**
	 * judge if the favorite shop exists
	 * @param shop_id
	 * @return
	 */
	public boolean exists(String shop_id) {
		Cursor cursor = db.query("table_favorite_takeaway", null, "id = ?", new String[]{shop_id}, null, null, null);
		// moveToFirst is true when at least one row has this id; the cursor is closed before
		// returning either way.
		boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}
	
	/**
	 * delete favorite shop
	 * @param shop_id
	 */
	public boolean delFavorite(String shop_id) {
		int deleted = db.delete("table_favorite_takeaway", "id = ?", new String[]{shop_id});
		// delete returns the number of removed rows, so a shop that was not stored (0 rows) still
		// yields true.
		return deleted >= 0 ? true : false;
	}
	
	/**
	 * query favorite shops
	 * @param list
	 * @return
	 */
	public int query(int from, int num, ArrayList<HashMap<String, String>> list) {
		// The limit string becomes SQLite's LIMIT offset,count: from 20 and num 10 give the 21st
		// to 30th rows by _id.
		Cursor cursor = db.query("table_favorite_takeaway", NEWFIELDS, 
				null, null, null, null, "_id asc", from + "," + num);
		int count = cursor.getCount();
		for (int i = 0; i < count; i++) {
			cursor.moveToPosition(i);
			HashMap<String, String> databasemap = new HashMap<String, String>(5);
			for (int k = 0; k < NEWFIELDS.length; k++) {
				databasemap.put(NEWFIELDS[k], cursor.getString(k));
			}
			// Rows are appended, so whatever the list already holds is kept; the returned count
			// covers only the new rows.
			list.add(databasemap);
		}
		cursor.close();
		return count;
	}
	
	/**
	 * query all shops info
	 * @param start 定义查询的起始位置
	 * @param num   定义查询的条数           
	 * @param shops 用于存放查询得到的所有ShopInfo数据的list
	 * @return 返回查询获得的所有或部分店铺数量
	 */
	public int queryShopInfo(int start, int num, ArrayList<ShopInfo> shops) {
		// A null projection returns every column, and values are then matched by column name, so
		// column order does not matter here.
		Cursor cursor = db.query("table_favorite_takeaway", null, 
				null, null, null, null, "_id asc", start + "," + num);
		int count = cursor.getCount();
		
		for (int i = 0; i < count; i++) {
			cursor.moveToPosition(i);
			ShopInfo shopinfo = new ShopInfo();
			
			for (int j = 0; j < cursor.getColumnCount(); j++) {
				String columnName = cursor.getColumnName(j);
				String columnValue = cursor.getString(j);
				if (columnName.equals("id")) {
					shopinfo.id = columnValue;
				} else if (columnName.equals("name")) {
					shopinfo.name = columnValue;
				}	else if (columnName.equals("district")) {
					shopinfo.district = columnValue;
				}	else if (columnName.equals("bussdist")) {
					shopinfo.bussdist = columnValue;
				}	else if (columnName.equals("contact")) {
					shopinfo.contact = columnValue;
				}	else if (columnName.equals("opentime")) {
					shopinfo.opentime = columnValue;
				}	else if (columnName.equals("class1")) {
					shopinfo.class1 = columnValue;
				}	else if (columnName.equals("class2")) {
					shopinfo.class2 = columnValue;
				}	else if (columnName.equals("coords")) {
					shopinfo.coords = columnValue;
				}	else if (columnName.equals("price")) {
					shopinfo.price = columnValue;
				}	else if (columnName.equals("address")) {
					shopinfo.address = columnValue;
				}	else if (columnName.equals("menu")) {
					shopinfo.menu = columnValue;
				}	else if (columnName.equals("landmarks")) {
					// A null column leaves the array null; otherwise a stored value such as a b c
					// becomes the array a, b, c.
					if(columnValue!=null)
					    shopinfo.landmarks = columnValue.split(" ");
				}	else if (columnName.equals("field_indexed_cat")) {
					if(columnValue!=null)
					    shopinfo.field_indexed_cat = columnValue.split(" ");
				}	else if (columnName.equals("field_indexed_dish")) {
					if(columnValue!=null)
					    shopinfo.field_indexed_dish = columnValue.split(" ");
				}	else if (columnName.equals("field_diliver_fee")) {
					if(columnValue!=null)
					    shopinfo.field_diliver_fee = columnValue.split(" ");
				}	else if (columnName.equals("field_diliver_range")) {
					if(columnValue!=null)
					    shopinfo.field_diliver_range = columnValue.split(" ");
				}	else if (columnName.equals("field_minconsume")) {
					if(columnValue!=null)
					    shopinfo.field_minconsume = columnValue.split(" ");
				}
			}
			shops.add(shopinfo);
		}
		cursor.close();
		return count;
	}
	
	/**
	 * query total number of favorite shops
	 * @return
	 */
	public int queryNum() {
		// The count comes from fetching every row of the table with a cursor and reading its size.
		Cursor cursor = db.query("table_favorite_takeaway", null, null, null, null, null, null, null); 
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * clear all favorite shops
	 * @return
	 */
	public boolean clearFavorite() {
		boolean flag = false;
		try {
			db.execSQL("delete from table_favorite_takeaway"); // sqlite的自增字段不会自动重置，所以将其序号归零
			// If either statement throws, the method returns false, though the delete may already
			// have taken effect.
			db.execSQL("update sqlite_sequence set seq=0 where name='table_favorite_takeaway'");
			flag = true;
		} catch (SQLException e) {
			Log.e(TAG, "清空收藏失败", e);
		}
		return flag;
	}
	
	/**
	 * close the database if opening
	 */
	public void closeDB() {
		// Checking isOpen makes a second call harmless.
		if (db.isOpen()) {
			db.close();
		}
	}
}
