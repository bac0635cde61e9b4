/*
 * Encodes text as a QR code bitmap of the requested width and height using ZXing, with UTF-8 and
 * error correction level H. Set modules are filled with one fixed opaque colour and the rest with
 * white. It returns null for null or empty content, or when encoding throws a WriterException.
 */
package com.dramenex.koc.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

/**
 * use class encoder generated two dimensional codes
 * 
 */
public class QrCodeUtils {

	public static Bitmap createQrCode(String content, int qrCode_Widen, int qrCode_Height) {
		Bitmap bitmap = null;
		try {
			// Null or empty content returns null before any encoding is attempted.
			if (content == null||"".equals(content)||content.length()<1) {
				return null;
			}
			else{
				Hashtable<EncodeHintType, Object> contents = new Hashtable<EncodeHintType, Object>();
				contents.put(EncodeHintType.CHARACTER_SET, "utf-8");
				// Level H is the highest ZXing level, so more of the code can be damaged and still
				// read, at the cost of denser modules.
				contents.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
				BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, qrCode_Widen, qrCode_Height, contents);
				// Pixels are stored row by row at index y * width + x. For example, with a width
				// of 200, the pixel at x 3 and y 2 sits at 403.
				int[] pixels = new int[qrCode_Widen * qrCode_Height];
				for (int y = 0; y < qrCode_Height; y++) {
					for (int x = 0; x < qrCode_Widen; x++) {
						if (bitMatrix.get(x, y)) {
							pixels[y * qrCode_Widen + x] = 0xffEC244A;
						} else {
							pixels[y * qrCode_Widen + x] = 0xffffffff;// white
						}
					}
				}
				bitmap = Bitmap.createBitmap(qrCode_Widen, qrCode_Height, Bitmap.Config.ARGB_8888);
				// The stride equals the width, so each row of the array maps exactly onto one
				// bitmap row.
				bitmap.setPixels(pixels, 0, qrCode_Widen, 0, 0, qrCode_Widen, qrCode_Height);
				Canvas cs = new Canvas(bitmap);
				cs.drawBitmap(bitmap, 0, 0, null);
			}
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
