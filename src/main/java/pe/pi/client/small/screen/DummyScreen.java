/*
 * Stands in for a real display by logging each call. drawQr instead renders the QR grid on stderr
 * when the log level is at least 3, and otherwise prints the claim text.
 */
package pe.pi.client.small.screen;

import com.phono.srtplight.Log;

public class DummyScreen implements SmallScreen {
    public static String aplayerExce = null;
    
    public DummyScreen() {

    }
    public void init() throws UnsupportedOperationException {
        Log.info("Init dummy small screen");
    }

    public void clearScreen() {
        Log.info("Clear dummy small screen");
    }

    public void showMessage(String message) {
        Log.info("Show message of " + message );
    }

    public void drawQr(String finger) {
        Log.info(finger);
        if (Log.getLevel() >= 3) {
            try {

                Log.warn("Finger is " + finger.length() + " long");
                byte[][] matrix = Qart.getQr(finger);
                // Each module is two spaces with an ANSI background colour (black or white)
                // followed by a reset, so it reads as a square in a terminal.
                String black = "\033[40m  \033[0m";
                String white = "\033[47m  \033[0m";
                StringBuffer whiteline = new StringBuffer();
                // The border line is two modules wider than a row, matching the white cell added
                // at each row end; its width comes from the first row.
                for (int r = 0; r < matrix[0].length + 2; r++) {
                    whiteline.append(white);
                }
                System.err.println(whiteline);
                for (int c = 0; c < matrix.length; c++) {
                    byte[] row = matrix[c];
                    StringBuffer line = new StringBuffer();
                    line.append(white);
                    for (int r = 0; r < row.length; r++) {
                        line.append((row[r] > 0) ? black : white);
                    }
                    line.append(white);
                    System.err.println(line.toString());
                }
                System.err.println(whiteline);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            System.err.println("Unpaired device - to claim please browse to :\n\t" + finger);

        }
    }

    public void setStatus(String indicator, String value) {
        Log.info("DummyScreen Status [" + indicator + "]=" + value);
    }
}
