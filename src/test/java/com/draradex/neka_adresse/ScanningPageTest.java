package com.draradex.neka_adresse;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScanningPageTest extends AppTest {
    /** A camera frame that shows the code as a QR code. */
    private static Frame frameOf(String code) throws Exception {
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = qr.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
        return new Frame.Builder().setBitmap(Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888)).build();
    }

    @Test
    public void scannedCodeOpensItsPointInMapsAfterAnUnknownOne() throws Exception {
        JSONObject saved = saveAdress(USERS[0][0], "Gare routière", "-5.6709", "13.4317");
        ScanningPage page = Robolectric.setupActivity(ScanningPage.class);
        page.mydetector.receiveFrame(frameOf("ML000000"));
        waitFor(() -> "Cet emplacement est introuvable!".equals(ShadowToast.getTextOfLatestToast()));

        page.mydetector.receiveFrame(frameOf(saved.getString("code")));
        assertEquals("geo:13.4317,-5.6709?q=13.4317,-5.6709&z=12", nextStartedActivity().getData().toString());
    }
}
