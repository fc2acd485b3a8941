/*
 * Tests the upload and download threads against a FileServer on a free port that keeps files in a
 * temporary store folder. Each thread gets host, port, 5, a Recorder handler and a job JSON; run
 * starts the threads and idles the main looper until the last recorded message carries the end
 * code, and the tests then check the message sequence, the arg1 results and the file bytes.
 * Uploads report 20001 to 20003 and downloads 30001 to 30003.
 */
package com.lorrafen.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorrafen.sock.FileUpThread;
import com.lorrafen.sock.SyhzDownThread;
import com.lorrafen.sock.SyhzHeader;
import com.lorrafen.sock.SyhzUpThread;
import com.lorrafen.stub.FileServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransferTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * Made on port 0 for each test and stopped in tearDown.
	 */
	private FileServer server;
	/**
	 * Uploads land here and downloads are read from here.
	 */
	private File fStore;
	
	/** A caller's Handler on the main looper that keeps every message it gets. */
	private static class Recorder extends Handler
	{
		final List<Message> listMsg = new ArrayList<Message>();
		
		Recorder()
		{
			super(Looper.getMainLooper());
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			listMsg.add(Message.obtain(msg));
		}
		
		boolean ended(int nEnd)
		{
			// Only the last message counts, so a thread that has sent its start and progress but
			// not its end is not done.
			return !listMsg.isEmpty() && nEnd == listMsg.get(listMsg.size() - 1).what;
		}
	}
	
	@Before
	public void setUp() throws Exception
	{
		fStore = tmp.newFolder("store");
		server = new FileServer(0, fStore);
	}
	
	@After
	public void tearDown()
	{
		server.stop();
	}
	
	private static JSONObject job(File fFile, String strName) throws Exception
	{
		// type 2 comes back as arg2 on every message, as assertProgress checks.
		return new JSONObject().put("filepath", fFile.getPath()).put("filename", strName).put("type", 2).put("taskid", 7);
	}
	
	private static File write(File fFile, int nSize) throws Exception
	{
		byte[] arrData = new byte[nSize];
		// Seeded with the size, so each file's bytes are the same on every run.
		new Random(nSize).nextBytes(arrData);
		Files.write(fFile.toPath(), arrData);
		return fFile;
	}
	
	private static void assertSameBytes(File fOne, File fTwo) throws Exception
	{
		assertArrayEquals(Files.readAllBytes(fOne.toPath()), Files.readAllBytes(fTwo.toPath()));
	}
	
	/** Starts the threads as a caller would and idles the main looper until the condition holds. */
	private static void run(BooleanSupplier condition, Thread... arrThread) throws Exception
	{
		for (Thread thr : arrThread)
		{
			thr.start();
		}
		// The 60 s bound leaves room for the silent server's read timeouts.
		long lEnd = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < lEnd)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		for (Thread thr : arrThread)
		{
			// Joined after the condition holds, with at most 5 s per thread, so each has a chance
			// to finish after its end message.
			thr.join(5000);
		}
		// Checked again so a timeout fails here, not in later checks on a partial list.
		assertTrue("no end message", condition.getAsBoolean());
	}
	
	/** Begin with result 1, progress rising to 100, end with result 1, each carrying the type. */
	private static void assertProgress(Recorder rec, int nBase) throws Exception
	{
		List<Message> listMsg = rec.listMsg;
		// More than 3 means at least two progress messages between start and end.
		assertTrue(listMsg.size() > 3);
		int nLast = 0;
		for (int i = 0; i < listMsg.size(); i++)
		{
			Message msg = listMsg.get(i);
			// With nBase 20000: the first must be 20001, the last 20003, every other 20002.
			int nWhat = 0 == i ? nBase + 1 : i == listMsg.size() - 1 ? nBase + 3 : nBase + 2;
			assertEquals(nWhat, msg.what);
			assertEquals(1, msg.arg1);
			assertEquals(2, msg.arg2);
			// Every obj is a JSON string with prog; only progress messages must rise strictly.
			int nProg = new JSONObject((String) msg.obj).getInt("prog");
			if (nBase + 2 == nWhat)
			{
				assertTrue(nProg > nLast);
				nLast = nProg;
			}
		}
		// nLast ends as the final progress value, which must be 100.
		assertEquals(100, nLast);
	}
	
	@Test
	public void fileUpThreadUploadsInChunks() throws Exception
	{
		// Even 1300 bytes must give at least two progress messages to pass assertProgress.
		File fFile = write(new File(tmp.getRoot(), "a.jpg"), 1300);
		Recorder rec = new Recorder();
		run(() -> rec.ended(20003), new FileUpThread("127.0.0.1", server.getPort(), 5, rec, job(fFile, "a.jpg")));
		assertProgress(rec, 20000);
		assertSameBytes(fFile, new File(fStore, "a.jpg"));
	}
	
	@Test
	public void syhzUpThreadUploadsInChunks() throws Exception
	{
		File fFile = write(new File(tmp.getRoot(), "b.jpg"), 20000);
		Recorder rec = new Recorder();
		run(() -> rec.ended(20003), new SyhzUpThread("127.0.0.1", server.getPort(), 5, rec, job(fFile, "b.jpg")));
		assertProgress(rec, 20000);
		assertSameBytes(fFile, new File(fStore, "b.jpg"));
	}
	
	@Test
	public void syhzDownThreadDownloadsStoredFile() throws Exception
	{
		// Written straight into the store so the download has a file to fetch.
		File fStored = write(new File(fStore, "c.jpg"), 20001);
		File fFile = new File(tmp.getRoot(), "c.jpg");
		Recorder rec = new Recorder();
		run(() -> rec.ended(30003), new SyhzDownThread("127.0.0.1", server.getPort(), 5, rec, job(fFile, "c.jpg")));
		assertProgress(rec, 30000);
		assertSameBytes(fStored, fFile);
	}
	
	@Test
	public void missingFileEndsWithMinusSix() throws Exception
	{
		File fNone = new File(tmp.getRoot(), "none.jpg");
		Recorder recFile = new Recorder();
		Recorder recSyhz = new Recorder();
		run(() -> recFile.ended(20003) && recSyhz.ended(20003),
			new FileUpThread("127.0.0.1", server.getPort(), 5, recFile, job(fNone, "none.jpg")),
			new SyhzUpThread("127.0.0.1", server.getPort(), 5, recSyhz, job(fNone, "none.jpg")));
		for (Recorder rec : new Recorder[] { recFile, recSyhz })
		{
			// A missing source ends each thread with its single message, result -6, and nothing
			// reaches the store.
			assertEquals(1, rec.listMsg.size());
			assertEquals(-6, rec.listMsg.get(0).arg1);
		}
		assertEquals(0, fStore.list().length);
	}
	
	@Test
	public void absentServerEndsInFailureCode() throws Exception
	{
		// Binding port 0 and closing it leaves a port with no listener, so connecting is refused.
		ServerSocket sockFree = new ServerSocket(0);
		int nPort = sockFree.getLocalPort();
		sockFree.close();
		File fFile = write(new File(tmp.getRoot(), "d.jpg"), 100);
		Recorder recFile = new Recorder();
		Recorder recUp = new Recorder();
		Recorder recDown = new Recorder();
		run(() -> recFile.ended(20003) && recUp.ended(20003) && recDown.ended(30003),
			new FileUpThread("127.0.0.1", nPort, 5, recFile, job(fFile, "d.jpg")),
			new SyhzUpThread("127.0.0.1", nPort, 5, recUp, job(fFile, "d.jpg")),
			new SyhzDownThread("127.0.0.1", nPort, 5, recDown, job(new File(tmp.getRoot(), "e.jpg"), "d.jpg")));
		// FileUpThread and SyhzDownThread report the refused connection as -2, SyhzUpThread as -3.
		assertEquals(-2, recFile.listMsg.get(recFile.listMsg.size() - 1).arg1);
		assertEquals(-3, recUp.listMsg.get(recUp.listMsg.size() - 1).arg1);
		assertEquals(-2, recDown.listMsg.get(recDown.listMsg.size() - 1).arg1);
	}
	
	@Test
	public void silentServerEndsTheUploadAfterItsReadTimeouts() throws Exception
	{
		// The backlog accepts each connection; nothing ever answers
		try (ServerSocket sockSilent = new ServerSocket(0))
		{
			File fFile = write(new File(tmp.getRoot(), "f.jpg"), 100);
			Recorder rec = new Recorder();
			run(() -> rec.ended(20003), new FileUpThread("127.0.0.1", sockSilent.getLocalPort(), 5, rec, job(fFile, "f.jpg")));
			// Here FileUpThread connects but gets no answer and ends with -3, where a refused
			// connection gave -2.
			assertEquals(-3, rec.listMsg.get(rec.listMsg.size() - 1).arg1);
		}
	}
	
	@Test
	public void headerCloneIsACopy()
	{
		SyhzHeader header = new SyhzHeader(SyhzHeader.TAG_VALUE, 40, 5, 6, 1, 9, 0, 0, 1);
		SyhzHeader copy = header.clone();
		// The clone must be a new object that keeps command 6 and length 40.
		assertNotSame(header, copy);
		assertEquals(6, copy.getCommand());
		assertEquals(40, copy.getLength());
	}
}
