/*
 * Checks QR scanning in two steps. First, QRCodeActivity.decode reads a code from a raw camera
 * frame and returns null when the frame holds none. Second, onCodeScanned turns an app uri into a
 * details screen start and finishes the scanner. The frame is built by hand from a ZXing-encoded
 * matrix.
 */
package de.mirorix.qrcode;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import de.mirorix.activities.DetailsTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRCodeTest {

	@Test
	public void aScannedCodeOpensItsObjectAndAnEmptyFrameNothing() throws Exception {
		String content = "alpregio://tour/1001?startTabKey=map";
		BitMatrix code = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 240, 180);
		// the camera's preview frame: luminance first (NV21)
		byte[] frame = new byte[240 * 180 * 3 / 2];
		// Only the luminance plane is filled: 240 × 180 = 43200 bytes out of 64800. A dark module
		// becomes 0 and a light one 255, while the chroma half stays zero.
		for (int y = 0; y < 180; y++) {
			for (int x = 0; x < 240; x++) {
				frame[y * 240 + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		assertEquals(content, QRCodeActivity.decode(frame, 240, 180));
		// A frame of all zero bytes contains no code, so decode returns null.
		assertNull(QRCodeActivity.decode(new byte[frame.length], 240, 180));

		QRCodeActivity scanner = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
		scanner.onCodeScanned(content);
		Intent details = shadowOf(scanner).getNextStartedActivity();
		assertEquals(DetailsTabActivity.class.getName(), details.getComponent().getClassName());
		// The uri's startTabKey=map query becomes an extra, and the full scanned text goes along
		// as qrCodeContent.
		assertEquals("map", details.getStringExtra("startTabKey"));
		assertEquals(content, details.getStringExtra("qrCodeContent"));
		assertTrue(scanner.isFinishing());
	}
}
