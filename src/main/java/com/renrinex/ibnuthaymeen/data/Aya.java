/*
 * Holds one Quran aya with its sora, and loads ayat from the bundled database through
 * AssetDBHandler. filterAya and getAya each open a new handler, turn cursor rows into Aya objects
 * with parseAya, and close both the cursor and the handler before returning.
 */
package com.renrinex.ibnuthaymeen.data;

import android.content.Context;
import android.database.Cursor;

import com.gallelio.util.SearchUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Aya implements Serializable {

    private int ayaId;
    private int ayaNum;
    private Sora sora;
    private String ayaText;

    public int getAyaId() {
        return ayaId;
    }

    public void setAyaId(int ayaId) {
        this.ayaId = ayaId;
    }

    public int getAyaNum() {
        return ayaNum;
    }

    public void setAyaNum(int ayaNum) {
        this.ayaNum = ayaNum;
    }

    public Sora getSora() {
        return sora;
    }

    public void setSora(Sora sora) {
        this.sora = sora;
    }

    public String getAyaText() {
        return ayaText;
    }

    public void setAyaText(String ayaText) {
        this.ayaText = ayaText;
    }

    /**
     * Trims and normalises the text with SearchUtil before the SearchText match. The list is empty
     * when nothing matches.
     */
    public static List<Aya> filterAya(Context context , String filterText){
        List<Aya> listData = new ArrayList<>();
        AssetDBHandler db = new AssetDBHandler(context);
        Cursor cursor = db.filterAya(SearchUtil.normalizeSearchText(filterText.trim()));
        while (cursor.moveToNext()){
            listData.add(parseAya(cursor));
        }
        cursor.close();
        db.close();
        return listData;
    }

    /**
     * Parses only the first row returned for this sora and aya number.
     */
    public static Aya getAya(Context context , int soraNum , int ayaNum){
        AssetDBHandler db = new AssetDBHandler(context);
        Cursor cursor = db.getAya(soraNum,ayaNum);
        cursor.moveToNext();
        Aya aya = parseAya(cursor);
        cursor.close();
        db.close();
        return aya;
    }

    /**
     * Reads columns by name from the cursor's current row, so the cursor must already be on a row
     * of the Quran–Sora join: AyatCount comes from Sora, and the other columns come from Quran.
     */
    public static Aya parseAya(Cursor cursor){
        Aya aya = new Aya();
        aya.setAyaId(cursor.getInt(cursor.getColumnIndex(AssetDBHandler.QURAN_AYA_ID_COL)));
        aya.setAyaNum(cursor.getInt(cursor.getColumnIndex(AssetDBHandler.QURAN_AYA_NUM_COL)));
        aya.setAyaText(cursor.getString(cursor.getColumnIndex(AssetDBHandler.QURAN_AYA_TEXT_COL)));
        Sora sora = new Sora();
        sora.setNum(cursor.getInt(cursor.getColumnIndex(AssetDBHandler.QURAN_SORA_NUM_COL)));
        sora.setName(cursor.getString(cursor.getColumnIndex(AssetDBHandler.QURAN_SORA_NAME_COL)));
        sora.setAyatCount(cursor.getInt(cursor.getColumnIndex(AssetDBHandler.SORA_AYA_COUNT_COL)));
        aya.setSora(sora);
        return aya;
    }

}
