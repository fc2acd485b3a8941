/*
 * Turns an image file into the grey-level array that zxing's decoders read. The constructor
 * decodes the file once and converts each pixel. getRow and getMatrix then serve that single
 * array.
 */
package com.lorrafen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.LuminanceSource;

/**
 * The luminance of an image file, for zxing's decoders.
 */
public class RGBLuminanceSource extends LuminanceSource
{
	private byte[] bLuminances;
	
	public RGBLuminanceSource(String strPath)
	{
		this(BitmapFactory.decodeFile(strPath));
	}
	
	private RGBLuminanceSource(Bitmap bitmap)
	{
		super(bitmap.getWidth(), bitmap.getHeight());
		int nWidth = bitmap.getWidth();
		int nHeight = bitmap.getHeight();
		int[] nPixels = new int[nWidth * nHeight];
		// A stride of nWidth packs the pixels row by row, so pixel (x, y) is at index y * nWidth +
		// x.
		bitmap.getPixels(nPixels, 0, nWidth, 0, 0, nWidth, nHeight);
		bLuminances = new byte[nWidth * nHeight];
		for (int i = 0; i < nPixels.length; i++)
		{
			int r = (nPixels[i] >> 16) & 0xff;
			int g = (nPixels[i] >> 8) & 0xff;
			int b = nPixels[i] & 0xff;
			// Green counts twice, and the sum over 4 stays within 0..255: white gives 1020 / 4 =
			// 255. As a Java byte, any value above 127 reads as negative.
			bLuminances[i] = (byte)((r + 2 * g + b) / 4);
		}
	}
	
	@Override
	public byte[] getRow(int y, byte[] row)
	{
		int nWidth = getWidth();
		// The caller's row is reused when it is long enough; otherwise a new one is made.
		if (row == null || row.length < nWidth)
		{
			row = new byte[nWidth];
		}
		// y must lie in 0..height-1.
		System.arraycopy(bLuminances, y * nWidth, row, 0, nWidth);
		return row;
	}
	
	@Override
	public byte[] getMatrix()
	{
		// Returns the stored array itself, width * height bytes in row-major order.
		return bLuminances;
	}
}
