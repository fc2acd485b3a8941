/*
 * Static helpers for QR code images, file download, gallery entries and photo resizing. Both
 * encoders ask ZXing for a 296x296 matrix, turn it into a black-and-white bitmap through toBitmap
 * and save it as PNG, one of them first drawing a logo in the centre. decodeImage reads a QR image
 * file back to text, downImage fetches a URL into a file with up to three attempts, and
 * convertImage downsamples, optionally watermarks and saves a JPEG. Most int-returning methods use
 * 1 for success and negative codes for failure, logging exceptions instead of throwing them.
 */
package com.lorrafen.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;

public class QRCode
{
	//Tag
	private static final String TAG = "QRCode";
	
	//二维码宽度
	private static final int INT_WIDTH = 296;
	//二维码高度
	private static final int INT_HEIGHT = 296;
	
	//Encode
	public static int encodeImage(String strValue, String strImagePath)
	{
		// 1 means the PNG was written, -1 means toBitmap failed, -2 means encoding or writing
		// threw.
		int nResult = 1;
		
		try
		{
			//生成Hashtable
			Hashtable<EncodeHintType, String> hsh = new Hashtable<EncodeHintType, String>();
			//设置字符集
			hsh.put(EncodeHintType.CHARACTER_SET, "utf-8");
			//生成Writer
			QRCodeWriter Writer = new QRCodeWriter();
			//生成bitMatrix
			BitMatrix bm = Writer.encode(strValue, 
					BarcodeFormat.QR_CODE, 
					INT_WIDTH, 
					INT_HEIGHT, 
					hsh);
			//生成bitmap
			Bitmap bitmap = toBitmap(bm);
			
			//判断是否成功
			if (null != bitmap)
			{
				//打开文件流
				FileOutputStream fos = new FileOutputStream(new File(strImagePath));
				//压缩保存
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				//关闭文件流
				fos.close();
				//释放图片
				bitmap.recycle();
			}
			else
			{
				//生成返回值
				nResult = -1;
			}
		}
		catch (Exception e)
		{
			//生成返回值
			nResult = -2;
			
			//输出
			Log.e(TAG, "encodeImage error!");
			e.printStackTrace();
		}
		
		return nResult;
	}
	
	//Encode
	public static int encodeImage(String strValue, String strImagePath, Bitmap bmLogo)
	{
		// Same codes as the plain encoder; a null bmLogo throws at getWidth and so yields -2.
		int nResult = 1;
		
		// The logo is scaled to a sixth of the code width: a 148-pixel logo on the 296-pixel code
		// gives scale (296 / 6) / 148 ≈ 0.333, and drawing it at ((296 - 148) / 2, (296 - 148) /
		// 2) = (74, 74) under a scale about the centre (148, 148) leaves a logo about 49 pixels
		// wide, still centred.
		try
		{
			//生成Hashtable
			Hashtable<EncodeHintType, String> hsh = new Hashtable<EncodeHintType, String>();
			//设置字符集
			hsh.put(EncodeHintType.CHARACTER_SET, "utf-8");
			//最高纠错级别,logo遮挡部分仍可识别
			hsh.put(EncodeHintType.ERROR_CORRECTION, "H");
			//生成Writer
			QRCodeWriter Writer = new QRCodeWriter();
			//生成bitMatrix
			BitMatrix bm = Writer.encode(strValue, 
					BarcodeFormat.QR_CODE, 
					INT_WIDTH, 
					INT_HEIGHT, 
					hsh);
			//生成bitmap
			Bitmap bitmap = toBitmap(bm);
			
			//判断是否成功
			if (null != bitmap)
			{
				//bitmap宽度
				int nBmapW = bitmap.getWidth();
				//bitmap高度
				int nBmapH = bitmap.getHeight();
				//bmLogo宽度
				int nLogoW = bmLogo.getWidth();
				//bmLogo高度
				int nLogoH = bmLogo.getHeight();
				//缩放比例,logo占二维码宽度的六分之一
				float flScale = (nBmapW * 1.0f / 6.0f) / nLogoW;
				//生成Canvas
				Canvas canvas = new Canvas(bitmap);
				//缩放
				canvas.scale(flScale, flScale, nBmapW / 2, nBmapH / 2);
				//绘制bmLogo
				canvas.drawBitmap(bmLogo, (nBmapW - nLogoW) / 2, (nBmapH - nLogoH) / 2, null);
				//保存
				canvas.save(Canvas.ALL_SAVE_FLAG);
				//restore
				canvas.restore();
				
				//打开文件流
				FileOutputStream fos = new FileOutputStream(new File(strImagePath));
				//压缩保存
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				//关闭文件流
				fos.close();
				//释放图片
				bitmap.recycle();
			}
			else
			{
				//生成返回值
				nResult = -1;
			}
		}
		catch (Exception e)
		{
			//生成返回值
			nResult = -2;
			
			//输出
			Log.e(TAG, "encodeImage error!");
			e.printStackTrace();
		}
		
		return nResult;
	}
	
	//Decode
	public static String decodeImage(String strImagePath)
	{
		//生成返回值
		String strResult = "";
		
		// Any failure, such as an unreadable file or no QR code found, leaves the empty string, so
		// an empty result covers both failure and an empty payload.
		try
		{
			//生成RGBLuminanceSource
			LuminanceSource sr = new RGBLuminanceSource(strImagePath);
			//生成BinaryBitmap
			BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(sr));
			//生成Hashtable
			Hashtable<DecodeHintType, String> hsh = new Hashtable<DecodeHintType, String>();
			//设置编码方式
			hsh.put(DecodeHintType.CHARACTER_SET, "utf-8");
			//生成QRCodeReader
			QRCodeReader Reader = new QRCodeReader();
			//解码
			Result rst = Reader.decode(bb, hsh);
			//获取返回值
			strResult = rst.getText(); 
			//输出
			System.out.println(strResult);
		}
		catch (Exception e)
		{
			//输出
			Log.e(TAG, "decodeImage error!");
			e.printStackTrace();
		}
		
		return strResult;
	}
	
	//下载文件
	public static int downImage(String strUrl, String strImagePath)
	{
		//生成返回值
		int nResult = 0;
		
		//尝试三次
		for (int i = 0; i < 3; i ++)
		{
			//判断是否下载成功
			if (1 == nResult)
			{
				// Stops retrying once an attempt has set 1; otherwise up to three attempts run,
				// each with its own client.
				break;
			}
			
			//生成Client
			HttpClient client = new DefaultHttpClient();
			//输入流
			InputStream ins = null;
			//输出流
			FileOutputStream fos = null;
			
			try 
			{
				//声明返回response
				HttpResponse response = client.execute(new HttpGet(strUrl));
				//判断是否成功
				int nStatusCode = response.getStatusLine().getStatusCode();
				// Failure codes per attempt: -2 for a non-200 status, -1 for a missing entity, -3
				// for a protocol error, -4 for a connect timeout, -5 for anything else.
				if (200 == nStatusCode) 
				{
					//取entity
					HttpEntity entity = response.getEntity();
					if (null != entity)
					{
						//当前下载值
						long lDown = 0;
						//文件总长
						long lSize = entity.getContentLength();
						//打开输入流
						ins = entity.getContent();
						//打开输出流
						fos = new FileOutputStream(new File(strImagePath));
						//生成1024的byte[]
						byte[] buffer = new byte[1024];
						//生成读取结果
						int nRead = 0;
						
						//循环读取，并写文件
						while (0 < (nRead = ins.read(buffer)))
						{
							//写文件
							fos.write(buffer, 0, nRead);
							//累加
							lDown += nRead;
						}
						
						//关闭
						ins.close();
						// The length check that follows accepts any body when Content-Length is
						// unknown (-1), because lDown >= -1 always holds; a body shorter than the
						// declared length leaves nResult unchanged, so on the first attempt it
						// stays 0.
						fos.close();
						
						//判断是否结束
						if (lDown >= lSize)
						{
							//生成返回值
							nResult = 1;
						}
					}
					else
					{
						//生成返回值
						nResult = -1;
						
						//输出
						Log.e(TAG, "downImage entity is null!");
					}
				}
				else
				{
					//生成返回值
					nResult = -2;
					
					//输出
					Log.e(TAG, "downImage error status code:" + nStatusCode);
				}
			}
			catch (ClientProtocolException e) 
			{
				//生成返回值
				nResult = -3;
				
				//输出
				Log.e(TAG, "downImage is clientprotocolexception!");
				e.printStackTrace();
			}
			catch (ConnectTimeoutException e)
			{
				//生成返回值
				nResult = -4;
				
				//输出
				Log.e(TAG, "downImage is ConnectTimeoutException!");
				e.printStackTrace();
			}
			catch (Exception e) 
			{
				//生成返回值
				nResult = -5;
				
				//输出
				Log.e(TAG, "downImage is exception!");
				e.printStackTrace();
			}
			finally
			{
				try
				{
					//关闭
					if (null != ins)
					{
						ins.close();
					}
					if (null != fos)
					{
						fos.close();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// The client is shut down at the end of every attempt, so a retry always starts
				// with a new connection.
				if (null != client && null != client.getConnectionManager())
				{
					//关闭http
					client.getConnectionManager().shutdown();
				}
			}
		}
		
		// After three failed attempts, the code left by the last attempt is returned.
		return nResult;
	}
	
	//Bitmap
	private static Bitmap toBitmap(BitMatrix matrix)
	{
		//生成Bitmap
		Bitmap bitmap = null;
		
		try
		{
			//取宽高
			int nWidth  = matrix.getWidth();
			int nHeight = matrix.getHeight();
			//生成pixels
			int[] pixels = new int[nWidth * nHeight];
			
			//扫描二维码
			for (int y = 0; y < nHeight; y++)
			{
				// Row-major layout: pixel (x, y) sits at y * width + x, so (3, 2) in a 296-wide
				// image is index 595.
				int nOffset = y * nWidth;
				for (int x = 0; x < nWidth; x++)
				{
					// Set modules become opaque black and unset ones opaque white.
					pixels[nOffset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
				}
			}
			
			//生成Bitmap
			bitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
			//赋值
			bitmap.setPixels(pixels, 0, nWidth, 0, 0, nWidth, nHeight);
		}
		catch (Exception e)
		{
			//生成Bitmap
			bitmap = null;
			
			//输出
			Log.e(TAG, "toBitmap is exception!");
			e.printStackTrace();
		}
		
		// null here makes either encoder return -1.
		return bitmap;
	}
	
	//刷新文件到相册
	public static void flashGalleryImage(final Context context, 
			final String path, 
			final String name, 
			final String description)
	{
		try
		{
			//发送通知刷新相册
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
					.parse("file://" + path))); 
		}
		catch (Exception e)
		{
			//输出
			Log.e(TAG, "saveImageToGallery error!");
			e.printStackTrace();
		}
	}
	
	//清除系统图库图片
	public static int deleteGalleryImage(final Context context, final String path)
	{
		// Returns the row count from the content resolver delete when MediaStore knows the path, 1
		// or -1 from a direct file delete when it does not, and -2 on any exception.
		int res = 1;
		
		Uri uri;
		
		try
		{
			//从文件中得到content 形式的URI
			ContentResolver cr = context.getContentResolver();
			// Looks up the image whose DATA column exactly equals path, fetching only its _ID to
			// build the content URI.
			Cursor cu = MediaStore.Images.Media.query(cr, 
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Images.ImageColumns._ID}, 
					MediaStore.Images.ImageColumns.DATA + "=?",
					new String[]{path}, 
					null);
			//判断是否有结果
			if (cu.moveToFirst())
			{
				//获得图片的URI
				uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						cu.getLong(0));
				//在数据库中删除该图片
				res = context.getContentResolver().delete(uri, 
						null, 
						null);
			}
			else
			{
				// The path is not indexed in MediaStore, so the file is deleted directly.
				File file = new File(path);
				if (file.delete())
				{
					//生成返回值
					res = 1;
				}
				else
				{
					//生成返回值
					res = -1;
				}
			}
			//关闭cursor
			cu.close();
		}
		catch (Exception e)
		{
			//生成返回值
			res = -2;
			
			Log.e(TAG, "deleFile error!");
			e.printStackTrace();
		}
		
		return res;
	}
	
	//文件存放目录
	public static String getBaseFilesPath(Context context)
	{
		//生成返回值
		String strPath = "";
		
		//判断是否有sd卡
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			//取外置存储目录
			strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/aiyuntui/files";
	    }  
		else
		{
			//取内置存储目录
			strPath = context.getFilesDir().getAbsolutePath();
			// Removes every "files" in the path, so "/data/data/app/files" becomes
			// "/data/data/app/" with a trailing slash, while the external branch has none.
			strPath = strPath.replace("files", "");
		}
		
		return strPath;
	}
	
	//缩放、加水印
	public static int convertImage(String strPath,
			String strImg,
			int nWidth,
			String strImagePath,
			boolean bWater)
	{
		//生成返回值
		int nResult = -1;
		//生成Bitmap
		Bitmap bitmap = null;
		
		// Returns -1 when the source is missing or empty, 1 when the JPEG was saved, -2 when
		// compress reports failure, and -5 on an exception.
		try
		{
			//生成File
			File fileSrc = new File(strPath);
			//判断文件存在性
			if (fileSrc.isFile() && fileSrc.exists() && fileSrc.length() > 0)
			{
				//生成Options
				BitmapFactory.Options opts = new BitmapFactory.Options();
				//只读取尺寸
				opts.inJustDecodeBounds = true;
				//生成Bitmap
				bitmap = BitmapFactory.decodeFile(strPath, opts);
				//输出
				Log.e(TAG, "outwidth:" + opts.outWidth + ", outheight" + opts.outHeight);
				
				//每像素两个字节
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				//是否再计算
				opts.inJustDecodeBounds = false;
				//图片可以被共享,可被回收
				opts.inInputShareable = true;
				// The bounds-only decode above returned no pixels, only outWidth and outHeight;
				// these flags apply to the real decode below.
				opts.inPurgeable = true;
				//是否压缩
				opts.inSampleSize = 1;
				
				//判断是否压缩
				if (opts.outWidth >= nWidth && opts.outHeight >= nWidth)
				{
					//高大于宽
					if (opts.outHeight >= opts.outWidth)
					{
						//判断宽是否大于nWidth
						if (opts.outWidth > nWidth)
						{
							//缩放宽
							opts.inSampleSize = opts.outWidth / nWidth;
						}
					}
					else
					{
						//判断高是否大于nWidth
						if (opts.outHeight > nWidth) 
						{ 
							//生成压缩倍数
							opts.inSampleSize = opts.outHeight / nWidth; 
						} 
					}
				}

				//生成Bitmap
				try
				{
					// Example: a 1200x1600 source with nWidth 400 gets inSampleSize 1200 / 400 =
					// 3. The copy is mutable ARGB_8888 so a Canvas can draw the watermark on it;
					// on OutOfMemoryError the decode is retried once at a sample size of 4.
					bitmap = BitmapFactory.decodeFile(strPath, opts).copy(Bitmap.Config.ARGB_8888, true);	
				}
				catch (OutOfMemoryError e1)
				{
					//生成压缩倍数
					opts.inSampleSize = 4;
					//生成Bitmap
					bitmap = BitmapFactory.decodeFile(strPath, opts).copy(Bitmap.Config.ARGB_8888, true);	
				}
				
				//判断是否加水印
				if (bWater)
				{
					try
					{
						//生成Calendar
						Calendar calendar = Calendar.getInstance();
						// The stamped date is the source file's last-modified time, not the
						// current time.
						calendar.setTimeInMillis(fileSrc.lastModified());
						//日期格式
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						//生成Text
						String strText = strImg + " 水印    " + strImg + " 水印" + strImg + " 水印";
						//生成Canvas
						Canvas canvas = new Canvas(bitmap);
						//绘笔
						Paint paint = new Paint();
						paint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));  
						// A fixed 18-pixel size whatever the image size; the text baseline sits at
						// y = 80 and the date 50 pixels above the bottom edge.
						paint.setTextSize(18);
						
						//水印颜色
						paint.setColor(Color.argb(0xFF, 0xDC, 0xDC, 0xDC));
						//绘制水印
						canvas.drawText(strText, 0, 80, paint);
						
						//写日期
						paint.setColor(Color.argb(0xFF, 0xFA, 0, 0));
						//绘制日期
						canvas.drawText(sdf.format(calendar.getTime()) + "    " + strImg, 0, 
								bitmap.getHeight() - 50, 
								paint);
						
						//保存
						canvas.save(Canvas.ALL_SAVE_FLAG);
						//restore
						canvas.restore();
					}
					catch (Exception e1)
					{
						//输出
						Log.e(TAG, "convertImage water error!");
						e1.printStackTrace();
					}
				}
				
				
				//判断是否缩放
				if (bitmap.getWidth() > nWidth)
				{
					//生成Matrix
					Matrix mtx = new Matrix();
					//生成缩放比例
					float flScaleRate;
					//高大于宽
					if (opts.outHeight >= opts.outWidth)
					{
						// Portrait or square: the width becomes nWidth, so 600x800 with nWidth 400
						// scales by 0.667 to about 400x533.
						flScaleRate = ((float)nWidth) / bitmap.getWidth();
					}
					else
					{
						// Landscape: the height, the shorter side, becomes nWidth, so 800x600 with
						// nWidth 400 comes out about 533x400.
						flScaleRate = ((float)nWidth) / bitmap.getHeight();
					}
					
					//设置缩放率
					mtx.postScale(flScaleRate, flScaleRate);
					//实例化新图
					Bitmap nbmp = Bitmap.createBitmap(bitmap, 0, 0, 
							bitmap.getWidth(), 
							bitmap.getHeight(), 
							mtx, 
							true);
					
					//保存图片
					FileOutputStream fos = new FileOutputStream(new File(strImagePath));
					// JPEG quality 80; the scaled copy is recycled here, and the original bitmap
					// is recycled in finally.
					boolean bSave = nbmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					fos.close();
					if (bSave)
					{
						//生成返回值
						nResult = 1;
					}
					else
					{
						//生成返回值
						nResult = -2;
					}
					
					//释放图片
					nbmp.recycle();
				}
				else
				{
					//保存图片
					FileOutputStream fos = new FileOutputStream(new File(strImagePath));
					// Not wider than nWidth, so the bitmap is saved at its decoded size.
					boolean bSave = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
					fos.close();
					if (bSave)
					{
						//生成返回值
						nResult = 1;
					}
					else
					{
						//生成返回值
						nResult = -2;
					}
				}
			}
		}
		catch (Exception e)
		{
			//生成返回值
			nResult = -5;
			
			//输出
			Log.e(TAG, "convertImage error!");
			e.printStackTrace();
		}
		finally
		{
			//判断是否有效
			if (null != bitmap && !bitmap.isRecycled())
			{
				//释放图片
				bitmap.recycle();	
			}
		}
		
		return nResult;
	}
}
