/*
 * Opens snc-servier.db and defines its four tables: question/answer entries, key/value storage,
 * notifications and agenda items. The column name constants are public so other classes can build
 * queries, and getDB opens one writable connection on first use and caches it.
 */
package fr.calvirel.happli_day;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ServierSQLite extends SQLiteOpenHelper {
	
	public static final String DB_TABLE = "servier_data";
	public static final String COL_ID = "data_id";
	public static final String COL_QUESTION = "data_question";
	public static final String COL_REPONSE = "data_reponse";
	public static final String COL_COMMENT = "data_commentaire";
	public static final String COL_DATE = "data_date";
	
	public static final String STORE_TABLE = "servier_storage";
	public static final String STORE_ID = "storage_id";
	public static final String STORE_KEY = "storage_key";
	public static final String STORE_VALUE = "storage_value";
	
	public static final String NOTIF_TABLE = "servier_notification"; 
	public static final String NOTIF_ID = "notification_id";
	public static final String NOTIF_DAY = "notification_day";
	public static final String NOTIF_CONTENT = "notification_content";
	
	public static final String AGENDA_TABLE = "servier_agenda";
	public static final String AGENDA_ID = "agenda_id";
	public static final String AGENDA_TYPE = "agenda_type";
	public static final String AGENDA_DATE = "agenda_date";
	public static final String AGENDA_TITRE = "agenda_titre";
	public static final String AGENDA_CONTENT = "agenda_content";

	private static final String DB_NAME = "snc-servier.db";
	private static final int DB_VERSION = 1;
	private static final String DB_CREATE = 
		"CREATE TABLE IF NOT EXISTS " + DB_TABLE + " ("
		+ COL_ID       + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ COL_QUESTION + " TEXT, "
		+ COL_REPONSE  + " TEXT, "
		+ COL_COMMENT  + " TEXT, "
		+ COL_DATE     + " INTEGER);";
	
	private static final String STORE_CREATE = 
			"CREATE TABLE IF NOT EXISTS " + STORE_TABLE + "(" 
			+ STORE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ STORE_KEY + " TEXT, "
			+ STORE_VALUE + " TEXT);";
	
	private static final String NOTIF_CREATE = 
			"CREATE TABLE IF NOT EXISTS " + NOTIF_TABLE + "(" 
			+ NOTIF_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ NOTIF_DAY + " TEXT, "
			+ NOTIF_CONTENT + " TEXT);";

	/**
	 * Unlike the other tables, agenda_id has no AUTOINCREMENT. It is therefore an alias of the
	 * rowid, so the caller can supply an id, and an id can be reused after deletion.
	 */
	private static final String AGENDA_CREATE =
			"CREATE TABLE IF NOT EXISTS " + AGENDA_TABLE + " ("
			+ AGENDA_ID     + " INTEGER PRIMARY KEY, "
			+ AGENDA_TYPE   + " TEXT, "
			+ AGENDA_DATE   + " INTEGER, "
			+ AGENDA_TITRE  + " TEXT, "
			+ AGENDA_CONTENT+ " TEXT)";

	private SQLiteDatabase db;
	
	public ServierSQLite(Context context) {
		
		super(context, DB_NAME, null, DB_VERSION);

	}

	/**
	 * SQLiteOpenHelper calls this when the database file is first created, and onUpgrade reuses it
	 * after dropping the tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Create everything.
		db.execSQL(DB_CREATE);
		db.execSQL(STORE_CREATE);
		db.execSQL(NOTIF_CREATE);
		db.execSQL(AGENDA_CREATE);
	
	}

	/**
	 * Runs when DB_VERSION is raised above the stored version. All four tables are dropped, so
	 * every stored row is lost before the schema is rebuilt.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Delete old tables & recreate.
		db.execSQL("DROP TABLE " + DB_TABLE + ";");
		db.execSQL("DROP TABLE " + STORE_TABLE + ";");
		db.execSQL("DROP TABLE " + NOTIF_TABLE + ";");
		db.execSQL("DROP TABLE " + AGENDA_TABLE + ";");
		onCreate(db);
	}
	
	
	/**
	 * The first call opens the writable database and keeps it in the field db, which is separate
	 * from the db parameter of onCreate and onUpgrade. Later calls return the same object.
	 */
	public SQLiteDatabase getDB() {
		
		if (db == null)
			db = getWritableDatabase();
		return db;
	}

}
