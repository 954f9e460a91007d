/*
 * Turns the string extra "urllink" into a black-on-white QR code bitmap shown as the page's only
 * view. A missing or empty link, or one the encoder rejects, closes the page instead.
 */
package com.dranoto.sg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Shows the link of extra "urllink" as a QR code (二维码). */
public class ErWeiMaActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String link = getIntent().getStringExtra("urllink");
		if (TextUtils.isEmpty(link)) {
			finish();
			return;
		}
		try {
			// Asks for 300×300; the matrix's own size is read back below rather than assumed.
			BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 300, 300);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Row-major fill: pixel (x, y) sits at y*width+x, the layout createBitmap
					// expects.
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			ImageView image = new ImageView(this);
			image.setImageBitmap(bitmap);
			setContentView(image);
		} catch (WriterException e) {
			e.printStackTrace();
			finish();
		}
	}
}
