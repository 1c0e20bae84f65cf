/*
 * Builds an in-memory SQLite table of school names and answers substring searches on it. Passing a
 * null database name to SQLiteOpenHelper keeps the database in memory, so onCreate runs and
 * reloads every cname/ename pair from the asset when a new helper first opens its database. Both
 * public queries go through one helper that selects the chosen column with a LIKE pattern and
 * returns the matching names as strings.
 */
package com.fenretia.www.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

//搜索学校联想: 把assets/school_names.json载入内存数据库后按名称模糊查询
public class SearchSchoolDao extends SQLiteOpenHelper {

	private final Context context;

	public SearchSchoolDao(Context context) {
		super(context, null, null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table school (cname text, ename text)");
		InputStream in = null;
		try {
			in = context.getAssets().open("school_names.json");
			// If the asset cannot be opened or read, the IOException is printed and the table
			// stays empty, so every query returns an empty list.
			JSONArray schools = JSON.parseObject(in, JSONArray.class);
			for (int i = 0; i < schools.size(); i++) {
				JSONObject school = schools.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("cname", school.getString("cname"));
				values.put("ename", school.getString("ename"));
				db.insert("school", null, values);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists school");
		onCreate(db);
	}

	public List<String> querySchoolByEname(String name) {
		return query("ename", name);
	}

	public List<String> querySchoolByCname(String name) {
		return query("cname", name);
	}

	/**
	 * Only the column name is spliced into the SQL, and it comes only from the two methods above;
	 * the search text is bound as a parameter. For name "Ox" the pattern is "%Ox%", matching any
	 * name that contains it; SQLite LIKE ignores case for ASCII letters, and % or _ in name act as
	 * wildcards.
	 */
	private List<String> query(String column, String name) {
		List<String> names = new ArrayList<>();
		// The first getReadableDatabase call runs onCreate, so the first query also pays for
		// loading the asset.
		Cursor cursor = getReadableDatabase().rawQuery(
				"select " + column + " from school where " + column + " like ?",
				new String[]{"%" + name + "%"});
		while (cursor.moveToNext()) {
			names.add(cursor.getString(0));
		}
		cursor.close();
		return names;
	}
}
