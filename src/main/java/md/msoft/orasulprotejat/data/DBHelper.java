/*
 * Opens the local SQLite database op_db at schema version 1. onCreate runs only when the database
 * is first created and builds the messages table, keyed by a unique text id.
 */
package md.msoft.orasulprotejat.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {


    public DBHelper(Context context) {
        super(context, "op_db", null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("create table messages (" +
                "id text PRIMARY KEY, " +
                "date long, " +
                "title text, " +
                "body text)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


    }
}
