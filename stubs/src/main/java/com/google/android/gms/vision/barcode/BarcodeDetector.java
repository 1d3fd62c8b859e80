/*
 * Stand-in for Google Play services' BarcodeDetector (play-services-vision), which needs Google
 * Play services on the device: reads the barcode of a frame's image with ZXing.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class BarcodeDetector extends Detector<Barcode> {
    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        Bitmap image = frame.getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        try {
            Barcode barcode = new Barcode();
            barcode.displayValue = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
            barcodes.append(0, barcode);
        } catch (NotFoundException e) {
            // no barcode in this frame
        }
        return barcodes;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** Every format that ZXing reads is read. */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
