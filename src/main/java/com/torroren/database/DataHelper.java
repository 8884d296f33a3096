/*
 * Keeps a local SQLite history of sent messages. The constructor copies a bundled database asset
 * into place on first use, and each method opens the file, runs one statement or query, and closes
 * it again. addMessage stamps each row with the current time and then trims older rows. getHistory
 * returns all rows as Message objects, newest date first.
 */
package com.torroren.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torroren.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DataHelper {
	
	public String databasePath = "";
	public String databaseName = "message.sqlite";
	public SQLiteDatabase database = null;
	Context mContext = null;
	public File databaseFile;
	
	public DataHelper(Context context){
		mContext = context;
		databasePath = "data/data/" + context.getPackageName() + "/" + databaseName;
		databaseFile = new File(databasePath);
		// The asset is copied only when no file exists, so an existing history is never
		// overwritten. A copy failure is only printed, which leaves no file for later opens.
		if(!databaseFile.exists()){
			try {
	            deployDataBase(databaseName, databasePath);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		}
	}
	private void deployDataBase(String databaseName, String targetPath)
	        throws IOException {
	    InputStream myInput = mContext.getAssets().open(databaseName);
	    OutputStream myOutput = new FileOutputStream(targetPath);
	    byte[] buffer = new byte[1024];
	    int length;
	    // Copies in 1 KB chunks until read reports that the stream has ended.
	    while ((length = myInput.read(buffer)) > 0) {
	        myOutput.write(buffer, 0, length);
	    }
	 
	    myOutput.flush();
	    myOutput.close();
	    myInput.close();
	}
	
	public void addMessage(Message m){
		String sql = "INSERT INTO history (phonenumber, text, date, country) VALUES (?, ?, ?, ?);" ;
		database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);  
		// The stored date is the insert time from getDateTime, not the Message's own date.
		database.execSQL(sql, new Object[] {m.getPhoneNumber(), m.getText(), getDateTime(), m.getCountry()});
		database.close();
		deleteOverflow();
	}
	
	public void deleteOverflow(){
		// With ids sorted newest first, LIMIT 100,2 skips the 100 highest ids and selects the next
		// two. With 102 rows the two oldest ids are deleted; with fewer than 101 rows nothing is
		// deleted.
		String offsetSql = "SELECT id FROM history  ORDER BY id DESC LIMIT 100,2"; 
		String sql = "DELETE FROM history WHERE id IN (" + offsetSql + ");";
		database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);  
		database.execSQL(sql);
		database.close();
	
	}
	public ArrayList<Message> getHistory(){
		ArrayList<Message> dataList = new ArrayList<Message>();
		database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);  
		// The yyyy-MM-dd HH:mm:ss text, in ASCII digits, sorts in time order.
		String query = "SELECT * FROM history ORDER BY date DESC;"; 

		Cursor cursor = database.rawQuery(query, null);

		// Rows are read only when the query returned any; the database is closed on both paths.
		if (cursor != null && cursor.getCount() != 0){
			cursor.moveToFirst();
			do{
				Message entity = new Message();
				entity.setId(cursor.getInt(cursor.getColumnIndex("id")));
				entity.setDate(cursor.getString(cursor.getColumnIndex("date")));
				entity.setText(cursor.getString(cursor.getColumnIndex("text")));
				entity.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phonenumber")));
				entity.setCountry(cursor.getString(cursor.getColumnIndex("country")));
				dataList.add(entity);
				
			} while(cursor.moveToNext());
			cursor.close();
			database.close();
		}
		else{
			cursor.close();
			database.close();
		}
		return dataList;
	}
	/**
	 * Formats the current local time in the pattern getHistory sorts on. Locale.US fixes the digit
	 * form whatever the device locale is.
	 */
	public static String getDateTime() {
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	    Date date = new Date();
	    return dateFormat.format(date);
	}
	
}
