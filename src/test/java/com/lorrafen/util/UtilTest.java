/*
 * Checks FileProperties storing and reading keys in a properties file, SyhzLog's line format and
 * its move to a .old file past 10 MB, and HomeActivity.isAvilible against an installed package.
 * SyhzLog keeps its path in static state, so logOff resets it to an empty path and false after
 * every test, keeping one test's log file from leaking into the next.
 */
package com.lorrafen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lorrafen.aiyuntui.HomeActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FileProperties, SyhzLog and HomeActivity.isAvilible (job 25). */
@RunWith(RobolectricTestRunner.class)
public class UtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@After
	public void logOff()
	{
		SyhzLog.initPath("", false);
	}
	
	private String read(File file) throws Exception
	{
		// Decoded as UTF-8 for the text and regex checks.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
	
	@Test
	public void propertiesKeepEachKeyAndLogAppends() throws Exception
	{
		String strConf = new File(tmp.getRoot(), "config.properties").getAbsolutePath();
		// A write returns true; rewriting acco later keeps pswd.
		assertTrue(FileProperties.setStringValue(strConf, "acco", "alice"));
		FileProperties.setStringValue(strConf, "pswd", " 密码1 ");
		FileProperties.setStringValue(strConf, "acco", "bob");
		assertEquals("bob", FileProperties.getStringValue(strConf, "acco"));
		// The value comes back trimmed of its spaces.
		assertEquals("密码1", FileProperties.getStringValue(strConf, "pswd"));
		// The default is ignored when the key exists.
		assertEquals("bob", FileProperties.getStringValue(strConf, "acco", "x"));
		
		File fLog = new File(tmp.getRoot(), "syhz.log");
		SyhzLog.write(true, "Up", "before init");
		// Before initPath there is no path, so the write leaves no file.
		assertFalse(fLog.exists());
		SyhzLog.initPath(fLog.getAbsolutePath(), true);
		SyhzLog.write(true, "Up", "start upthread...");
		SyhzLog.write(false, "Up", "throw error...");
		String[] strLines = read(fLog).split("\r\n");
		assertEquals(2, strLines.length);
		// A line is a timestamp to the millisecond, a tab, a space, the level tag, then the tag
		// and message, ended by CRLF.
		assertTrue(strLines[0], strLines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\t \\[info\\] Up start upthread\\.\\.\\."));
		// false gives the [erro] level.
		assertTrue(strLines[1], strLines[1].endsWith("\t [erro] Up throw error..."));
	}
	
	@Test
	public void missingPropertiesGiveEmptyOrDefault() throws Exception
	{
		String strConf = new File(tmp.getRoot(), "config.properties").getAbsolutePath();
		// With no file, and later with the file but no acco key, the result is empty or the given
		// default.
		assertEquals("", FileProperties.getStringValue(strConf, "acco"));
		assertEquals("def", FileProperties.getStringValue(strConf, "acco", "def"));
		FileProperties.setStringValue(strConf, "pswd", "pw");
		assertEquals("", FileProperties.getStringValue(strConf, "acco"));
		assertEquals("def", FileProperties.getStringValue(strConf, "acco", "def"));
	}
	
	@Test
	public void logPastTenMegabytesMovesToOld() throws Exception
	{
		File fLog = new File(tmp.getRoot(), "syhz.log");
		SyhzLog.initPath(fLog.getAbsolutePath(), true);
		try (RandomAccessFile raf = new RandomAccessFile(fLog, "rw"))
		{
			// Grows the file to exactly 10 MB without writing lines.
			raf.setLength(10 * 1024 * 1024);
		}
		// Exactly 10 MB still appends
		SyhzLog.write(true, "Up", "one");
		long lSize = fLog.length();
		assertTrue(lSize > 10 * 1024 * 1024);
		assertFalse(new File(fLog.getAbsolutePath() + ".old").exists());
		
		SyhzLog.write(true, "Up", "two");
		// Now past 10 MB: the whole log moves to .old and a new file starts with this line.
		assertEquals(lSize, new File(fLog.getAbsolutePath() + ".old").length());
		// The match spans the whole file, so it holds only this one line.
		assertTrue(read(fLog).matches("[^\n]*\\[info\\] Up two\r\n"));
	}
	
	@Test
	public void isAvilibleFindsAnInstalledPackageIgnoringCase()
	{
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.tencent.mm";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		// get() without create builds the activity without running its lifecycle, enough to call
		// isAvilible.
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).get();
		assertTrue(activity.isAvilible("COM.tencent.MM"));
		// The match ignores case but not length; a prefix is not found.
		assertFalse(activity.isAvilible("com.tencent.m"));
	}
}
