package pe.pi.client.small.screen;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import org.junit.Test;

public class QartTest {

    @Test
    public void matrixDecodesBackToItsText() throws Exception {
        String text = "https://x.example/claim.html#2D078882CFAC8A74D56B152A162CAE2F196D2AAC7BC90300DB0180031FC56E11:0123456789ABCDEF0123456789ABCDEF";
        byte[][] m = Qart.getQr(text);
        // Each module becomes 3×3 pixels with a 4-module white margin. A 33-module code, for
        // example, is (33 + 8) × 3 = 123 pixels wide.
        int s = 3, q = 4, w = (m[0].length + 2 * q) * s, h = (m.length + 2 * q) * s;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = y / s - q, c = x / s - q;
                // Cells outside the matrix are margin and stay white. Any positive byte is dark.
                boolean dark = r >= 0 && r < m.length && c >= 0 && c < m[r].length && m[r][c] > 0;
                px[y * w + x] = dark ? 0xff000000 : 0xffffffff;
            }
        }
        BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)));
        assertEquals(text, new QRCodeReader().decode(bb).getText());
    }
}
