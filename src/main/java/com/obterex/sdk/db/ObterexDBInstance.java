/*
 * Keeps the through cargo of each purchase in a local SQLite table, keyed by product and later by
 * purchase token. One shared instance opens the database lazily and creates the table on first
 * use. Every public method goes through db(), so a current activity must be set in ContextUtils
 * before the first call. Reads return fresh PayThroughCargo objects, which can be changed and
 * passed back to addPayThroughCargo to update their row.
 */
package com.obterex.sdk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obterex.sdk.db.bean.PayThroughCargo;
import com.obterex.sdk.utils.ContextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database of through cargo records, opened through the current activity.
 */
public class ObterexDBInstance {
    private static final String DB_NAME = "obterex_sdk.db";
    private static final String TABLE = "pay_through_cargo";
    private static final ObterexDBInstance instance = new ObterexDBInstance();
    /**
     * Created on the first db() call and then kept; db() is synchronized so two threads cannot
     * create two helpers.
     */
    private SQLiteOpenHelper helper;

    public static ObterexDBInstance getInstance() {
        return instance;
    }

    private synchronized SQLiteDatabase db() {
        if (helper == null) {
            // The application context outlives the activity, so the helper stays usable after that
            // activity is gone. Version 1 means onCreate runs only when the file does not exist
            // yet.
            helper = new SQLiteOpenHelper(ContextUtils.getCurrentActivity().getApplicationContext(), DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // The NOT NULL default makes rows without a token match purchase_token = ''
                    // rather than hold NULL, which an equality test never matches.
                    db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, sku_id TEXT, "
                            + "through_cargo TEXT, purchase_token TEXT NOT NULL DEFAULT '')");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        // The helper keeps the database it opened, so repeat calls reuse it.
        return helper.getWritableDatabase();
    }

    /** Records of the product, newest first. */
    public List<PayThroughCargo> getThroughCargoBySKU(String sku) {
        return query("sku_id = ?", sku);
    }

    /** Records of the purchase token; "" finds the records stored without one. */
    public List<PayThroughCargo> getThroughCargoByPurchaseToken(String purchaseToken) {
        return query("purchase_token = ?", purchaseToken);
    }

    /** Stores a new record, or updates one that was read back. */
    public void addPayThroughCargo(PayThroughCargo p) {
        ContentValues values = new ContentValues();
        values.put("sku_id", p.getSku_id());
        values.put("through_cargo", p.getThrough_cargo());
        // A null token is stored as an empty string to fit the column, so
        // getThroughCargoByPurchaseToken("") finds the record.
        values.put("purchase_token", p.getPurchase_token() == null ? "" : p.getPurchase_token());
        // A null id means the record was never stored. insert returns the new row id, or -1 if the
        // insert fails, and that value is written back so a later call updates the same row.
        if (p.getId() == null) {
            p.setId(db().insert(TABLE, null, values));
        } else {
            db().update(TABLE, values, "id = ?", new String[]{String.valueOf(p.getId())});
        }
    }

    public void deletePayThroughCargoByToken(String purchaseToken) {
        // Removes every row with this token; if none matches, nothing is deleted.
        db().delete(TABLE, "purchase_token = ?", new String[]{purchaseToken});
    }

    public void deletePayThroughCargoByObject(PayThroughCargo p) {
        db().delete(TABLE, "id = ?", new String[]{String.valueOf(p.getId())});
    }

    private List<PayThroughCargo> query(String selection, String arg) {
        List<PayThroughCargo> list = new ArrayList<>();
        // Columns are read back by position, so their order here must match the reads below.
        // Sorting by id DESC puts the newest rows first because AUTOINCREMENT ids only grow, and
        // try-with-resources closes the cursor even if a read throws.
        try (Cursor c = db().query(TABLE, new String[]{"id", "sku_id", "through_cargo", "purchase_token"},
                selection, new String[]{arg}, null, null, "id DESC")) {
            while (c.moveToNext()) {
                PayThroughCargo p = new PayThroughCargo();
                p.setId(c.getLong(0));
                p.setSku_id(c.getString(1));
                p.setThrough_cargo(c.getString(2));
                p.setPurchase_token(c.getString(3));
                list.add(p);
            }
        }
        return list;
    }
}
