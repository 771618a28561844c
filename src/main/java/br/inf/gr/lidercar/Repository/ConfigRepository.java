/*
 * Stores one row of map settings per name in a single SQLite table, keyed by the name. Reads start
 * from a fresh model and overwrite its two values only when a row exists. Writes replace any row
 * with the same name. Each public call closes the helper before returning, so the database is
 * reopened on the next call.
 */
package br.inf.gr.lidercar.Repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.inf.gr.lidercar.Model.ConfigModel;

/**
 * Keeps named groups of map settings between runs, in SQLite. The database is open only while a
 * call runs.
 */
public class ConfigRepository extends SQLiteOpenHelper {

    public ConfigRepository(Context context) {
        super(context, "lidercar.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE configuracoes (ra_nome TEXT PRIMARY KEY, ra_configuracao TEXT, ra_complemento TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The saved settings under name; defaults ("traffic_off", "mapa_normal") before any save. */
    public ConfigModel GetConfig(String name) {
        ConfigModel config = new ConfigModel(name);
        try (Cursor cursor = getReadableDatabase().query("configuracoes", new String[]{"ra_configuracao", "ra_complemento"},
                "ra_nome = ?", new String[]{name}, null, null, null)) {
            if (cursor.moveToFirst()) {
                config.setRa_configuracao(cursor.getString(0));
                config.setRa_complemento(cursor.getString(1));
            }
        }
        // The try block has already closed the cursor by the time the helper closes.
        close();
        return config;
    }

    public void Atualizar(ConfigModel config) {
        ContentValues values = new ContentValues();
        values.put("ra_nome", config.getRa_nome());
        values.put("ra_configuracao", config.getRa_configuracao());
        values.put("ra_complemento", config.getRa_complemento());
        // CONFLICT_REPLACE makes the insert an upsert: saving "configuracoes" twice leaves one row
        // holding the later values.
        getWritableDatabase().insertWithOnConflict("configuracoes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }
}
