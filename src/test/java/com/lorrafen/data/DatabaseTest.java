/*
 * Checks Database against a real SQLite file in a temporary folder. It covers each table's save
 * and read, replacement by key, user and inclusive date filters, batch commits and the results of
 * a database that never opened. Counts of committed rows come from a second, read-only connection.
 */
package com.lorrafen.data;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * JUnit makes a new test object for each test, so each test gets a new Database that open()
	 * opens.
	 */
	private Database db = new Database();
	
	@Before
	public void open()
	{
		// openDbase takes a directory path ending in a slash, and 0 means it opened.
		assertEquals(0, db.openDbase(tmp.getRoot().getAbsolutePath() + "/"));
	}
	
	@After
	public void close()
	{
		db.closeDbase();
	}
	
	private void mesg(int nUserId, int nSysDate, String strTitle) throws Exception
	{
		db.saveSysMessage(new JSONObject().put("userid", nUserId).put("type", 1).put("sysdate", nSysDate)
				.put("title", strTitle).put("message", "内容" + strTitle).put("url", "http://127.0.0.1/" + strTitle));
	}
	
	/** Rows of a table as another connection reads the file: committed rows only. */
	private long rows(String strTable)
	{
		// A separate read-only connection on the same file counts only the rows already committed.
		SQLiteDatabase dbFile = SQLiteDatabase.openDatabase(tmp.getRoot() + "/aiyuntui.db", null, SQLiteDatabase.OPEN_READONLY);
		try
		{
			return DatabaseUtils.queryNumEntries(dbFile, strTable);
		}
		finally
		{
			dbFile.close();
		}
	}
	
	private static String titles(JSONArray jsnArr) throws Exception
	{
		StringBuilder strBuff = new StringBuilder();
		for (int i = 0; i < jsnArr.length(); i++)
		{
			strBuff.append(jsnArr.getJSONObject(i).getString("title")).append(' ');
		}
		return strBuff.toString().trim();
	}
	
	@Test
	public void keepsAndReadsBackEachTable() throws Exception
	{
		db.saveUserLogin(7, "alice", 1700000000L);
		db.saveUserLogin(8, "bob", 1700000100123L);
		JSONObject jsnLogin = db.readUserLogin("alice").getJSONObject(0);
		// Reading with "alice" leaves out alice's row, so bob's row comes first, and the
		// millisecond logdate keeps all of its digits.
		assertEquals("{\"userid\":8,\"account\":\"bob\",\"logdate\":1700000100123}", jsnLogin.toString());
		
		db.saveUserInfo("alice", "pw1");
		assertEquals("alice", db.readUserInfo().getString("account"));
		assertEquals("pw1", db.readUserInfo().getString("password"));
		
		db.saveUserPhone(7, "13800000000", 1);
		assertEquals("{\"userid\":7,\"phone\":\"13800000000\",\"stype\":1}",
				db.readUserPhone(7).getJSONObject(0).toString());
		
		mesg(7, 1700000000, "t1");
		JSONObject jsnMesg = db.readSysMessage(7, 1699999999L, 1700000001L).getJSONObject(0);
		assertEquals(1700000000, jsnMesg.getInt("sysdate"));
		assertEquals("内容t1", jsnMesg.getString("message"));
		assertEquals("http://127.0.0.1/t1", jsnMesg.getString("url"));
		
		// With no mark stored, readTaskExport gives 0. Marks are told apart by both numbers, so 43
		// still reads 0 after 42 is marked.
		assertEquals(0, db.readTaskExport(42, 1));
		db.saveTaskExport(42, 1, 1);
		assertEquals(1, db.readTaskExport(42, 1));
		assertEquals(0, db.readTaskExport(43, 1));
	}
	
	@Test
	public void sysMessagesByUserAndInclusiveRangeNewestFirst() throws Exception
	{
		mesg(7, 100, "a");
		mesg(7, 200, "b");
		mesg(8, 150, "other");
		mesg(7, 300, "c");
		mesg(7, 301, "late");
		mesg(7, 99, "early");
		// A message missing a key is not stored
		db.saveSysMessage(new JSONObject().put("userid", 7).put("type", 1).put("sysdate", 150).put("title", "x"));
		
		// Both ends of the range are included, newest first. The messages at 99 and 301 and the
		// one for user 8 are left out.
		assertEquals("c b a", titles(db.readSysMessage(7, 100, 300)));
		// The narrower range 101..299 keeps only the message at 200.
		assertEquals("b", titles(db.readSysMessage(7, 101, 299)));
		assertEquals("other", titles(db.readSysMessage(8, 0, 1000)));
		// A user with no messages gives an empty array, which titles turns into "".
		assertEquals("", titles(db.readSysMessage(9, 0, 1000)));
	}
	
	@Test
	public void laterSavesReplaceByKey() throws Exception
	{
		// Logins: one row per user, listed except the given account's
		db.saveUserLogin(7, "alice", 1L);
		db.saveUserLogin(7, "alice2", 2L);
		db.saveUserLogin(8, "bob", 3L);
		// The second save for user 7 replaced the first, and bob is excluded, so one row with
		// alice2 and logdate 2 remains.
		JSONArray jsnArr = db.readUserLogin("bob");
		assertEquals(1, jsnArr.length());
		assertEquals("alice2", jsnArr.getJSONObject(0).getString("account"));
		assertEquals(2, jsnArr.getJSONObject(0).getInt("logdate"));
		
		// User info: the latest login is read back
		db.saveUserInfo("alice", "pw1");
		db.saveUserInfo("bob", "pw2");
		assertEquals("bob", db.readUserInfo().getString("account"));
		assertEquals("pw2", db.readUserInfo().getString("password"));
		// A new password for the same account replaces its row
		db.saveUserInfo("alice", "pw3");
		assertEquals("pw3", db.readUserInfo().getString("password"));
		// alice and bob make two rows; the second save of alice did not add a third.
		assertEquals(2, rows("userinfo"));
		
		// Phones: one per user, the batch's later element wins
		db.saveUserPhone(7, "13800000000", 1);
		db.saveUserPhoneBatch(new JSONArray()
				.put(new JSONObject().put("userid", 7).put("phone", "13900000000").put("stype", 2))
				.put(new JSONObject().put("userid", 8).put("phone", "13700000000").put("stype", 1))
				.put(new JSONObject().put("userid", 7).put("phone", "13600000000").put("stype", 3)));
		// Stripping the brackets leaves the whole array equal to one object, so user 7 has exactly
		// one phone row, the batch's last.
		assertEquals("{\"userid\":7,\"phone\":\"13600000000\",\"stype\":3}",
				db.readUserPhone(7).toString().replaceAll("[\\[\\]]", ""));
		assertEquals("13700000000", db.readUserPhone(8).getJSONObject(0).getString("phone"));
		// A batch with a bad element keeps none of its rows, and the next batch is committed
		db.saveUserPhoneBatch(new JSONArray()
				.put(new JSONObject().put("userid", 9).put("phone", "13500000000").put("stype", 1))
				.put(new JSONObject().put("userid", 10)));
		// User 9's good element is dropped with the batch, because the second element has no phone
		// or stype.
		assertEquals(0, db.readUserPhone(9).length());
		db.saveUserPhoneBatch(new JSONArray().put(new JSONObject().put("userid", 11).put("phone", "13400000000").put("stype", 1)));
		// Users 7, 8 and 11 make three rows.
		assertEquals(3, rows("userphone"));
		
		// Export marks: the later mark counts
		db.saveTaskExport(42, 1, 1);
		db.saveTaskExport(42, 1, 0);
		assertEquals(0, db.readTaskExport(42, 1));
	}
	
	@Test
	public void unopenedOrUnopenableDatabaseReadsEmpty()
	{
		Database dbNone = new Database();
		// A directory that does not exist gives -2.
		assertEquals(-2, dbNone.openDbase(tmp.getRoot().getAbsolutePath() + "/missing/"));
		// The save, the reads and the close on the unopened database give 0 or an empty result.
		assertEquals(0, dbNone.saveUserInfo("alice", "pw1"));
		assertEquals(0, dbNone.readUserInfo().length());
		assertEquals(0, dbNone.readSysMessage(7, 0, 1000).length());
		assertEquals(0, dbNone.readTaskExport(42, 1));
		assertEquals(0, dbNone.closeDbase());
	}
}
