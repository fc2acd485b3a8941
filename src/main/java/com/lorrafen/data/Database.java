/*
 * Keeps one SQLite connection to aiyuntui.db and stores login, phone, account, message and
 * task-export records, returning reads as org.json values. openDbase must run first: it opens the
 * file and creates any missing tables. Before that, every save or read hits a null connection,
 * logs the error and returns 0, an empty array or an empty object. Each method catches and logs
 * its own exceptions, so only the return codes of openDbase and closeDbase, or empty results,
 * reveal failures.
 */
package com.lorrafen.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class Database {
	
	private static final String TAG = "Database";
	
	/**
	 * Set only by openDbase and left non-null by closeDbase, so using this object after closing
	 * needs another openDbase.
	 */
	private SQLiteDatabase dbConnnect = null;
	
	/**
	 * Returns 0, or -2 if opening or any CREATE fails. strPath is joined to the file name with no
	 * separator, so "/data/app/" gives "/data/app/aiyuntui.db". Tables are created in order, so a
	 * failure leaves the later ones missing while the connection stays assigned.
	 */
	public int openDbase(String strPath){
		int nRet = 0;
		try {
			dbConnnect = SQLiteDatabase.openOrCreateDatabase(strPath + "aiyuntui.db", null);
			
			StringBuilder strSql = new StringBuilder();
			
			//用户登录
			strSql.setLength(0);
			// IF NOT EXISTS lets reopening keep existing rows, but column changes made here never
			// reach a table already on disk.
			strSql.append("CREATE TABLE IF NOT EXISTS userlogin(");
			strSql.append("userid INTEGER NOT NULL,");
			strSql.append("account VARCHAR(64),");
			strSql.append("logdate INTEGER NOT NULL,");
			strSql.append("PRIMARY KEY (userid))");
			dbConnnect.execSQL(strSql.toString());
			
			//用户电话
			strSql.setLength(0);
			strSql.append("CREATE TABLE IF NOT EXISTS userphone(");
			strSql.append("userid INTEGER NOT NULL,");
			strSql.append("phone VARCHAR(64),");
			strSql.append("stype INTEGER NOT NULL,");
			// Keyed by userid alone, so each user keeps one phone row and readUserPhone yields at
			// most one element.
			strSql.append("PRIMARY KEY (userid))");
			dbConnnect.execSQL(strSql.toString());
			
			//用户信息
			strSql.setLength(0);
			// One row per account: REPLACE in saveUserInfo overwrites its password, and the row
			// saved last is the one readUserInfo returns.
			strSql.append("CREATE TABLE IF NOT EXISTS userinfo(");
			strSql.append("account VARCHAR(64),");
			strSql.append("password VARCHAR(64),");
			strSql.append("PRIMARY KEY (account))");
			dbConnnect.execSQL(strSql.toString());
			
			//用户消息
			strSql.setLength(0);
			strSql.append("CREATE TABLE IF NOT EXISTS sysmessage(");
			// Ids follow insertion order and are never reused, so sorting by mesgid descending
			// lists the latest saved message first.
			strSql.append("mesgid INTEGER PRIMARY KEY AUTOINCREMENT,");
			strSql.append("userid INTEGER NOT NULL,");
			strSql.append("type INTEGER NOT NULL,");
			strSql.append("sysdate INTEGER NOT NULL,");
			strSql.append("title VARCHAR(64),");
			strSql.append("message VARCHAR(512),");
			strSql.append("url VARCHAR(256))");
			dbConnnect.execSQL(strSql.toString());
			
			//任务记录
			strSql.setLength(0);
			strSql.append("CREATE TABLE IF NOT EXISTS taskrecord(");
			strSql.append("taskid INTEGER NOT NULL,");
			strSql.append("userid INTEGER NOT NULL,");
			strSql.append("newdate INTEGER NOT NULL,");
			strSql.append("address VARCHAR(256),");
			strSql.append("title VARCHAR(128),");
			strSql.append("max INTEGER NOT NULL,");
			strSql.append("wait INTEGER NOT NULL,");
			strSql.append("succ INTEGER NOT NULL,");
			strSql.append("cmit INTEGER NOT NULL,");
			strSql.append("PRIMARY KEY (taskid))");
			dbConnnect.execSQL(strSql.toString());
			
			//任务导出
			strSql.setLength(0);
			strSql.append("CREATE TABLE IF NOT EXISTS taskexport(");
			strSql.append("taskid INTEGER NOT NULL,");
			strSql.append("type INTEGER NOT NULL,");
			strSql.append("export INTEGER NOT NULL,");
			// Keyed by taskid only, so a task holds one export row whatever its type.
			strSql.append("PRIMARY KEY (taskid))");
			dbConnnect.execSQL(strSql.toString());
			
        	Log.e(TAG, "openDbase succ!");
        	
		} catch (Exception e) {
			Log.e(TAG, "openDbase fail!" + e.getMessage());
			nRet = -2;
		}
		
		return nRet;
	}
	
	/**
	 * Returns 0, or -1 if close throws; a null or already closed connection is skipped and counts
	 * as success.
	 */
	public int closeDbase(){
		int nRet = 0;
		try {
			if(dbConnnect != null && dbConnnect.isOpen())
				dbConnnect.close();
			
		} catch (Exception e) {
			Log.e(TAG, "closeDbase fail!" + e.getMessage());
			nRet = -1;
		}
		
		return nRet;
	}
	
	/**
	 * REPLACE deletes any row with the same userid, then inserts the new one. Returns 0 whether or
	 * not the write succeeds; a failure only reaches the log.
	 */
	public int saveUserLogin(int nUserId, String strAccount, long lLogDate){
		try 
		{
			dbConnnect.execSQL(
                    "REPLACE INTO userlogin (" + 
                    "userid, account, logdate)" + 
                    " VALUES (?, ?, ?)",
                    new Object[]{nUserId, strAccount, lLogDate});
			
		} catch (Exception e) {
			Log.e(TAG, "saveUserLogin fail!" + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * Returns one object per stored login whose account differs from strAccount, each with userid,
	 * account and logdate. No match or an error gives an empty array.
	 */
	public JSONArray readUserLogin(String strAccount){
		
		JSONArray jsnArr = new JSONArray();
		
		try 
		{
			String[] columns = { "userid", "account", "logdate" };
			String[] args = {strAccount};
			String strWhere = "account<>?";
			
    		Cursor crsr = dbConnnect.query("userlogin", columns, strWhere, args, null, null, null, null);
    		
    		while (crsr.moveToNext()) {
    			JSONObject jsnObj = new JSONObject();
    			jsnObj.put("userid", crsr.getInt(crsr.getColumnIndex("userid")));
    			jsnObj.put("account", crsr.getString(crsr.getColumnIndex("account")));
				jsnObj.put("logdate", crsr.getLong(crsr.getColumnIndex("logdate")));
    			jsnArr.put(jsnObj);
    		}
    		
    		if(crsr != null)
        		crsr.close();
    		
		} catch (Exception e) {
			Log.e(TAG, "readUserLogin fail!" + e.getMessage());
		}
		
		return jsnArr;
	}
	
	/**
	 * Same upsert as saveUserLogin: one phone per userid, and the return is always 0.
	 */
	public int saveUserPhone(int nUserId, String strPhone, int nSType){
		try 
		{
			dbConnnect.execSQL(
                    "REPLACE INTO userphone (" + 
                    "userid, phone, stype)" + 
                    " VALUES (?, ?, ?)",
                    new Object[]{nUserId, strPhone, nSType});
                    
		} catch (Exception e) {
			Log.e(TAG, "saveUserPhone fail!" + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * All rows go through one explicit transaction, so they are written with a single commit. Each
	 * element needs userid, phone and stype; if one fails, the whole batch is rolled back. A later
	 * element with the same userid replaces an earlier one.
	 */
	public int saveUserPhoneBatch(JSONArray jsnArr){
		try 
		{
			dbConnnect.execSQL("BEGIN;");
			
			JSONObject jsnObj = null;
			StringBuilder strSql = new StringBuilder();
			
			// An empty array runs no REPLACE and commits an empty transaction.
			for(int i = 0; i < jsnArr.length(); i++){
				
				jsnObj = jsnArr.getJSONObject(i);
				
				strSql.setLength(0);
				strSql.append("REPLACE INTO userphone (");
				strSql.append("userid, phone, stype");
				strSql.append(")");
				
				strSql.append(" VALUES (?, ?, ?)");
				
				dbConnnect.execSQL(strSql.toString(), new Object[]{
						jsnObj.getInt("userid"),
						jsnObj.getString("phone"),
						jsnObj.getInt("stype")});
			}
			
			dbConnnect.execSQL("COMMIT;");
	            
		} catch (Exception e) {
			Log.e(TAG, "saveUserPhoneBatch fail!" + e.getMessage());
			try {
				dbConnnect.execSQL("ROLLBACK;");
			} catch (Exception ex) {
				Log.e(TAG, "saveUserPhoneBatch rollback fail!" + ex.getMessage());
			}
		}
		
		// Returns 0 even when the batch was rolled back.
		return 0;
	}
	
	/**
	 * Returns an empty array when the user has no phone row or the query fails.
	 */
	public JSONArray readUserPhone(int nUserId){
		
		JSONArray jsnArr = new JSONArray();
		
		try 
		{
			String[] columns = { "userid", "phone", "stype" };
			String[] args = {Integer.toString(nUserId)};
			String strWhere = "userid=?";
			
    		Cursor crsr = dbConnnect.query("userphone", columns, strWhere, args, null, null, null, null);
    		
    		while (crsr.moveToNext()) {
    			JSONObject jsnObj = new JSONObject();
    			jsnObj.put("userid", crsr.getInt(crsr.getColumnIndex("userid")));
				jsnObj.put("phone", crsr.getString(crsr.getColumnIndex("phone")));
				jsnObj.put("stype", crsr.getInt(crsr.getColumnIndex("stype")));
    			jsnArr.put(jsnObj);
    		}
    		
    		if(crsr != null)
        		crsr.close();
    		
		} catch (Exception e) {
			Log.e(TAG, "readUserPhone fail!" + e.getMessage());
		}
		
		return jsnArr;
	}
	
	public int saveUserInfo(String strAccount, String strPassword){
		try 
		{
			dbConnnect.execSQL(
                    "REPLACE INTO userinfo (" + 
                    "account, password)" + 
                    " VALUES (?, ?)",
                    new Object[]{strAccount, strPassword});
                    
		} catch (Exception e) {
			Log.e(TAG, "saveUserInfo fail!" + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * Returns account and password of the newest row, or an empty object when none is saved or the
	 * query fails.
	 */
	public JSONObject readUserInfo(){
		JSONObject jsnObj = new JSONObject();
		try 
		{
			String[] columns = { "account", "password" };
			
    		Cursor crsr = dbConnnect.query("userinfo", columns, null, null, null, null, "rowid DESC", null);
    		
    		if (crsr.moveToNext()) {
    			jsnObj.put("account", crsr.getString(crsr.getColumnIndex("account")));
    			jsnObj.put("password", crsr.getString(crsr.getColumnIndex("password")));
    		}
    		
    		if(crsr != null)
        		crsr.close();
		} catch (Exception e) {
			Log.e(TAG, "readUserInfo fail!" + e.getMessage());
		}
		
		return jsnObj;
	}
	
	/**
	 * userid, type, sysdate, title, message and url must all be present; a missing key throws
	 * before the insert, so nothing is stored. Returns 0 in every case.
	 */
	public int saveSysMessage(JSONObject jsnObj){
		try {
			
			//用户ID
			int nUserId = jsnObj.getInt("userid");
			
			int nType = jsnObj.getInt("type");
			
			//发生时间
			int nSysDate = jsnObj.getInt("sysdate");
			
    		//内容
    		String strTitle = jsnObj.getString("title");
    		String strMessage = jsnObj.getString("message");
    		String strUrl = jsnObj.getString("url");
    		
    		// Passing null for mesgid lets SQLite assign the next id.
    		dbConnnect.execSQL(
                    "INSERT INTO sysmessage (" + 
                    "mesgid, userid, type, sysdate, title, message, url)" + 
                    " VALUES (" +
                    "null, ?, ?, ?, ?, ?, ?)",
                    new Object[]{nUserId, nType, nSysDate, strTitle, strMessage, strUrl});
            
			
		} catch (Exception e) {
			Log.e(TAG, "saveSysMessage fail!" + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * Both bounds are inclusive: with 100 and 200, rows at exactly 100 and 200 are returned.
	 * Results come newest first.
	 */
	public JSONArray readSysMessage(int nUserId, long lBegTime, long lEndTime){
		JSONArray jsnArr = new JSONArray();
		
		try 
		{
			String[] columns = { "mesgid", "userid", "type", "sysdate", "title", "message", "url" };
			String[] args = {Integer.toString(nUserId), Long.toString(lBegTime), Long.toString(lEndTime)};
			// The ORDER BY rides in the selection text; query() places that text right after
			// WHERE, so it ends the statement.
			String strWhere = "userid=? AND sysdate>=? AND sysdate<=? ORDER BY mesgid DESC"; 
			
    		Cursor crsr = dbConnnect.query("sysmessage", columns, strWhere, args, null, null, null, null);
    		
    		while(crsr.moveToNext()) {
    			JSONObject jsnObj = new JSONObject();
    			jsnObj.put("mesgid", crsr.getInt(crsr.getColumnIndex("mesgid")));
				jsnObj.put("userid", crsr.getInt(crsr.getColumnIndex("userid")));
    			jsnObj.put("type", crsr.getInt(crsr.getColumnIndex("type")));
    			jsnObj.put("sysdate", crsr.getInt(crsr.getColumnIndex("sysdate")));
				jsnObj.put("title", crsr.getString(crsr.getColumnIndex("title")));
				jsnObj.put("message", crsr.getString(crsr.getColumnIndex("message")));
				jsnObj.put("url", crsr.getString(crsr.getColumnIndex("url")));
    			jsnArr.put(jsnObj);
    		}
    		
    		if(crsr != null)
        		crsr.close();
    		
		} catch (Exception e) {
			Log.e(TAG, "readSysMessage fail!" + e.getMessage());
		}
		
		return jsnArr;
	}
	
	/**
	 * The ints are concatenated into the SQL as numeric literals. REPLACE on taskid overwrites
	 * whatever type was stored before. Returns 0 always.
	 */
	public int saveTaskExport(int nTaskId, int nType, int nExport){
		try 
		{
			dbConnnect.execSQL(
                    "REPLACE INTO taskexport (" + 
                    "taskid, type, export)" + 
                    " VALUES (" +
                    nTaskId + ", " +
                    nType + ", " +
                    nExport + ")");
                    
		} catch (Exception e) {
			Log.e(TAG, "saveTaskExport fail!" + e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * Both taskid and type must match. After saveTaskExport(5, 2, 1), readTaskExport(5, 2) gives
	 * 1, while readTaskExport(5, 1) gives 0, the value also returned on error.
	 */
	public int readTaskExport(int nTaskId, int nType){
		int nExport = 0;
		try 
		{
			String[] columns = { "taskid", "type", "export" };
			String[] args = {Integer.toString(nTaskId), Integer.toString(nType)};
			String strWhere = "taskid=? AND type=? LIMIT 1";
			
    		Cursor crsr = dbConnnect.query("taskexport", columns, strWhere, args, null, null, null, null);
    		
    		if (crsr.moveToNext()) {
    			nExport = crsr.getInt(crsr.getColumnIndex("export"));
    		}
    		
    		if(crsr != null)
        		crsr.close();
		} catch (Exception e) {
			Log.e(TAG, "readTaskExport fail!" + e.getMessage());
		}
		
		return nExport;
	}
	
}
