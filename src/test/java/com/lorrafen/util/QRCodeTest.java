/*
 * Tests QRCode's static image helpers under Robolectric, each writing into a TemporaryFolder. The
 * tests cover encoding and decoding QR images, downloading over a local JDK HttpServer, scaling
 * and watermarking with convertImage, announcing and deleting gallery images through a broadcast
 * and MediaStore, and picking the base files path from the storage state. Each int-returning
 * helper tested gives 1 on success and a negative code on failure, and decodeImage gives an empty
 * string when it finds nothing.
 */
package com.lorrafen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Native graphics makes bitmap drawing and PNG and JPEG coding real, which the pixel checks below
 * need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private final Application app = RuntimeEnvironment.getApplication();
	
	private String path(String strName)
	{
		// Absolute paths inside the temporary folder, which JUnit removes after each test.
		return new File(tmp.getRoot(), strName).getAbsolutePath();
	}
	
	/** A solid w x h PNG, for convertImage to read. */
	private String solidPng(String strName, int nW, int nH) throws Exception
	{
		Bitmap bm = Bitmap.createBitmap(nW, nH, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.BLUE);
		try (FileOutputStream fos = new FileOutputStream(path(strName)))
		{
			// PNG is lossless, so the quality of 100 does not matter.
			bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		return path(strName);
	}
	
	@Test
	public void encodeThenDecodeGivesTheTextWithAndWithoutLogo() throws Exception
	{
		// The non-ASCII text checks that encoding and decoding keep such characters.
		String strText = "http://127.0.0.1/任务?id=42";
		assertEquals(1, QRCode.encodeImage(strText, path("plain.png")));
		assertEquals(strText, QRCode.decodeImage(path("plain.png")));
		
		Bitmap bmLogo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bmLogo.eraseColor(Color.RED);
		assertEquals(1, QRCode.encodeImage(strText, path("logo.png"), bmLogo));
		Bitmap bm = BitmapFactory.decodeFile(path("logo.png"));
		// Pixel (148, 148) must be the logo's red, and the code must still decode through the
		// logo.
		assertEquals(Color.RED, bm.getPixel(148, 148));
		assertEquals(strText, QRCode.decodeImage(path("logo.png")));
		
		// No QR code in the image, or no image at all: an empty text
		assertEquals("", QRCode.decodeImage(solidPng("blue.png", 50, 50)));
		assertEquals("", QRCode.decodeImage(path("missing.png")));
	}
	
	@Test
	public void downImageFetchesOverHttpAndReportsBadStatus() throws Exception
	{
		// Bytes 0..255 repeating, so a shifted or cut-off download would not match.
		byte[] bBody = new byte[5000];
		for (int i = 0; i < bBody.length; i++)
		{
			bBody[i] = (byte)i;
		}
		// A one-element array so the handler lambda can count requests.
		int[] nHits = new int[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			nHits[0]++;
			boolean bFound = ex.getRequestURI().getPath().equals("/qr.png");
			// A length of -1 sends the 404 with no body.
			ex.sendResponseHeaders(bFound ? 200 : 404, bFound ? bBody.length : -1);
			try (OutputStream os = ex.getResponseBody())
			{
				if (bFound)
				{
					os.write(bBody);
				}
			}
		});
		server.start();
		try
		{
			String strBase = "http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals(1, QRCode.downImage(strBase + "/qr.png", path("down.png")));
			assertArrayEquals(bBody, Files.readAllBytes(new File(path("down.png")).toPath()));
			// The successful download takes one request.
			assertEquals(1, nHits[0]);
			
			// A bad status is tried three times and reported as -2
			assertEquals(-2, QRCode.downImage(strBase + "/none.png", path("none.png")));
			// 4 = the 1 earlier request + 3 attempts for the missing path.
			assertEquals(4, nHits[0]);
			// A failed download leaves no file behind.
			assertFalse(new File(path("none.png")).exists());
		}
		finally
		{
			server.stop(0);
		}
	}
	
	@Test
	public void convertImageScalesTheShortSideAndDrawsTheWatermark() throws Exception
	{
		// Landscape and portrait: the shorter side comes out at nWidth
		assertEquals(1, QRCode.convertImage(solidPng("land.png", 400, 300), "A1", 100, path("land.jpg"), false));
		Bitmap bm = BitmapFactory.decodeFile(path("land.jpg"));
		// 400×300 is scaled so its height 300 becomes 100; width 400 × 100 / 300 = 133.3, so 133
		// within 1.
		assertEquals(100, bm.getHeight());
		assertEquals(133, bm.getWidth(), 1);
		assertEquals(1, QRCode.convertImage(solidPng("port.png", 300, 400), "A1", 100, path("port.jpg"), false));
		bm = BitmapFactory.decodeFile(path("port.jpg"));
		assertEquals(100, bm.getWidth());
		assertEquals(133, bm.getHeight(), 1);
		
		// Smaller than nWidth: kept at its size; the watermark changes pixels, the date in red
		String strSrc = solidPng("small.png", 300, 200);
		// The same source with and without the watermark, so any difference comes from the
		// watermark alone.
		assertEquals(1, QRCode.convertImage(strSrc, "A1", 1000, path("plain.jpg"), false));
		assertEquals(1, QRCode.convertImage(strSrc, "A1", 1000, path("water.jpg"), true));
		Bitmap bmPlain = BitmapFactory.decodeFile(path("plain.jpg"));
		Bitmap bmWater = BitmapFactory.decodeFile(path("water.jpg"));
		assertEquals(300, bmWater.getWidth());
		assertEquals(200, bmWater.getHeight());
		int nChanged = 0;
		boolean bRed = false;
		for (int y = 0; y < 200; y++)
		{
			for (int x = 0; x < 300; x++)
			{
				int c = bmWater.getPixel(x, y), p = bmPlain.getPixel(x, y);
				// A pixel counts as changed when red and blue together differ by more than 96.
				if (Math.abs(Color.red(c) - Color.red(p)) + Math.abs(Color.blue(c) - Color.blue(p)) > 96)
				{
					nChanged++;
				}
				// Red text means high red and low blue, looked for in rows 131 to 150.
				bRed |= y > 130 && y <= 150 && Color.red(c) > 160 && Color.blue(c) < 100;
			}
		}
		assertTrue("changed " + nChanged, nChanged > 200);
		assertTrue(bRed);
		
		// No source file: nothing written
		assertEquals(-1, QRCode.convertImage(path("missing.png"), "A1", 100, path("none.jpg"), false));
		// A missing source gives -1 and writes no output file.
		assertFalse(new File(path("none.jpg")).exists());
	}
	
	@Test
	public void galleryFlashAndDelete() throws Exception
	{
		String strFile = solidPng("gal.png", 10, 10);
		Intent[] got = new Intent[1];
		// The filter needs the file scheme because the broadcast's data is a file URI.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		filter.addDataScheme("file");
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				got[0] = intent;
			}
		}, filter);
		QRCode.flashGalleryImage(app, strFile, "gal", "");
		// Idling delivers the broadcast posted by flashGalleryImage to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("file://" + strFile), got[0].getData());
		
		// Known to the gallery: its row is deleted
		Uri uriImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		ContentValues cv = new ContentValues();
		cv.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "qr.png");
		cv.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
		// A MediaStore row gives deleteGalleryImage a path it can find in the DATA column.
		app.getContentResolver().insert(uriImages, cv);
		String[] strData = {MediaStore.Images.ImageColumns.DATA};
		Cursor cu = app.getContentResolver().query(uriImages, strData, null, null, null);
		cu.moveToFirst();
		assertEquals(1, QRCode.deleteGalleryImage(app, cu.getString(0)));
		cu.close();
		// The row is gone after the delete.
		assertEquals(0, app.getContentResolver().query(uriImages, strData, null, null, null).getCount());
		
		// Unknown to the gallery: the file itself is deleted, then there is nothing to delete
		assertEquals(1, QRCode.deleteGalleryImage(app, strFile));
		assertFalse(new File(strFile).exists());
		// -1 once neither a gallery row nor the file is left.
		assertEquals(-1, QRCode.deleteGalleryImage(app, strFile));
	}
	
	@Test
	public void baseFilesPathFollowsTheStorageState()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/aiyuntui/files",
				QRCode.getBaseFilesPath(app));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Mounted storage gives aiyuntui/files under it; otherwise the parent of the app's files
		// folder with a trailing slash.
		assertEquals(app.getFilesDir().getParent() + "/", QRCode.getBaseFilesPath(app));
	}
}
