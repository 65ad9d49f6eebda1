package pe.pi.client.small.screen;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;

public class Qart {

    static String logo = null;

    /**
     * The logo is stored only; the QR code is drawn without it.
     */
    public static void setLogo(String name) {
        logo = name;
    }

    /**
     * The code as [row][col], 1 for a dark module and 0 for a light one, without a quiet zone.
     */
    public static byte[][] getQr(String text) throws WriterException {
        return Encoder.encode(text, ErrorCorrectionLevel.M).getMatrix().getArray();
    }
}
