/*
 * Loads the Sora table into a list of serializable Sora objects, one per row, each holding the Id,
 * AyatCount and Name_ar columns.
 */
package com.renrinex.ibnuthaymeen.data;

import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Sora implements Serializable {
	private int num, ayatCount;
	private String name;

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getAyatCount() {
		return ayatCount;
	}

	public void setAyatCount(int ayatCount) {
		this.ayatCount = ayatCount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public static List<Sora> getAll(Context context) {
		List<Sora> soras = new ArrayList<>();
		AssetDBHandler handler = new AssetDBHandler(context);
		// Requests only the three columns that parseSora reads. A field added to parseSora needs
		// its column added here too, or getColumnIndex returns -1 for it.
		Cursor cursor = handler.getAll("Sora", new String[]{"Id", "AyatCount", "Name_ar"});
		while (cursor.moveToNext())
			soras.add(parseSora(cursor));
		cursor.close();
		handler.close();
		return soras;
	}

	public static Sora parseSora(Cursor cursor) {
		final Sora sora = new Sora();
		sora.setNum(cursor.getInt(cursor.getColumnIndex("Id")));
		sora.setAyatCount(cursor.getInt(cursor.getColumnIndex("AyatCount")));
		sora.setName(cursor.getString(cursor.getColumnIndex("Name_ar")));
		return sora;
	}
}
