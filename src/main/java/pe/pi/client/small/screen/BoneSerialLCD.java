/*
 * Drives a serial-attached LCD by writing escape byte sequences to a tty device. Each public
 * drawing call wraps its work in a job queued on a single-thread executor created by init, so jobs
 * run one at a time in call order and the caller never blocks. init must run before clearScreen,
 * showMessage or drawQr, whose execute call would otherwise hit a null executor. Jobs lock on the
 * _tty string while writing, then sleep one second, which spaces out successive updates.
 */
package pe.pi.client.small.screen;

import com.phono.srtplight.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pe.pi.util.Hexer;

public class BoneSerialLCD  implements SmallScreen  {

    /**
     * Device path, also used as the lock object shared by all jobs.
     */
    final String _tty = "/dev/ttyO1";
    /**
     * Milliseconds to pause after each write before flushing and closing the tty.
     */
    final long NAP = 50 ;
    ExecutorService _ex_service = null;
    /**
     * Fails at construction with UnsupportedOperationException when the tty is absent or not
     * writable.
     */
    public BoneSerialLCD() {
        File tty = new File(_tty);
        if(!tty.exists() || !tty.canWrite()){
           throw new UnsupportedOperationException("can't open/write " + _tty);
        }
    }

    public void writeScreen( String message) {
        writeScreen( message.getBytes());
    }
    
    /**
     * Opens the tty afresh for every call, writes the bytes, waits NAP, then flushes and closes;
     * open or write failures are only logged, so callers never see them.
     */
    public void writeScreen( byte[] bytes ){
        try (FileOutputStream tout = new FileOutputStream(_tty)) {
            
            tout.write(bytes);
            try {
                Thread.sleep(NAP);
            } catch(InterruptedException e){}
            tout.flush();
        } catch (FileNotFoundException ex){
            Log.error("can't open tty " + _tty + " because" + ex);
        } catch (IOException ex){
            Log.error("can't write to tty " + _tty + " because" + ex);
        }
    }
    
    public void clearScreen( ) {
        Runnable cls = new Runnable(){
            public void run(){
                try {
                    synchronized(_tty) { //kick off new screen job.
                        byte[] cls = new byte[]{0x1b, 0x00, (byte) 0xff};
                        writeScreen(cls);
                    }
                    // Held outside the lock but still on the executor's only thread, so the next
                    // queued job waits at least this second.
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    }
                }
        };
        _ex_service.execute(cls);
    }

    public void setupScreen(){
        Runnable job = new Runnable(){
            public void run(){
                try {
                    synchronized(_tty) { //kick off new screen job.
                        byte[] setup = new byte[]{
                            0x1b,0x00, (byte) 0xff, // clear
                            0x1b,0x0e, 0x28, (byte) 0xff,
                            0x1b,0x04, 0x03, (byte) 0xff,
                            0x7c,0x20,0x70,0x69,0x70,0x65,0x20,0x7c
                        };
                        writeScreen(setup);
                    }
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    }
                }
        };
        _ex_service.execute(job);
    }
    
    public void showMessage(String message) {
        Runnable job = new Runnable(){
            public void run(){
                try {
                    synchronized(_tty) { //kick off new screen job.
                        // The literal |pipe| is shown as a bitmap: clear first, then a command
                        // carrying the name pipe.bmp; any other text is cleared and printed after
                        // three newlines.
                        if ( message.equals("|pipe|")){
                            byte[] cls = new byte[]{0x1b, 0x00, (byte) 0xff};
                            writeScreen(cls);
                            byte[] bmp = new byte[]{
                                0x1b,0x0d, 0x0f, 0, 
                                'p','i','p','e','.','b','m','p',
                                (byte) 0xff,};
                            writeScreen(bmp);
                        } else {
                            byte[] cls = new byte[]{0x1b, 0x00, (byte) 0xff};
                            writeScreen(cls);
                            writeScreen("\n\n\n" +message +"\n");
                        }
                    }
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    }
                }
        };
        _ex_service.execute(job);
    }

     public void drawQr(String finger) {
         Runnable job = new Runnable(){
            public void run(){
                try {
                    // The QR grid is built on the executor thread, so drawQr returns before it is
                    // computed.
                    byte[][] matrix = Qart.getQr(finger);
                    int w = matrix.length;
                    int h = matrix[0].length;
                    Log.debug("Qr size = " + w +  "x" + h );

                    byte[] blob = new byte[]{0x1b, 0x0a, 0x02, 0x6e, 0x04, 0x70,(byte) 0xff};
                    byte[] fgb = new byte[]{0x1b, 0x01, 0x00, (byte) 0xff}; // black
                    byte[] bgw = new byte[]{0x1b, 0x02, 0x07, (byte) 0xff}; // white
                    byte[] cls = new byte[]{0x1b, 0x00, (byte) 0xff};
                    byte[] blp = new byte[]{0x1b, 0x0e, 0x00, (byte) 0xff};
                    // Sized for one blob per module in the worst case where every module is dark;
                    // the colour commands are sent separately and never go into this buffer.
                    int  maxLen = fgb.length + bgw.length  + (blob.length *w*h) ;

                    ByteBuffer bb = ByteBuffer.allocate(maxLen);
                    // Example: a 25x25 grid gives xscale 160/25 = 6 and yscale 128/25 = 5, so
                    // scale 5, xmargin (160-125)/2 = 17 and ymargin (128-125)/2 = 1, centring a
                    // 125-pixel square.
                    int xscale = 160 /w;
                    int yscale = 128 /h;

                    int scale= Math.min(xscale,yscale);

                    int xmargin =  (160 - (w * scale ))/2;
                    int ymargin =  (128 - (h * scale ))/2;
                    System.out.println("Qr scale = " + scale );
                    System.out.println("xmargin = " + xmargin );
                    System.out.println("ymargin = " + ymargin );
                    
                    writeScreen(fgb);
                    writeScreen(bgw);
                    writeScreen(cls); //also clear screen with new colours

                    // Outer index c picks the pixel row (y) and inner index r the column (x); only
                    // modules with a positive value produce a blob.
                    for (int c = 0; c < matrix.length; c++) {
                        byte y = (byte) (c *scale);
                        byte[] row = matrix[c];
                        for (int r = 0; r < row.length; r++) {
                            System.out.print(row[r]);
                            if (row[r] > 0) {
                                byte x = (byte) (r *scale);
                                // The blob array is reused: its four coordinate bytes are
                                // overwritten for each module and copied into the buffer by put,
                                // giving the corners of a scale-by-scale square.
                                blob[2] = (byte) (xmargin + x);
                                blob[3] = (byte) (ymargin + y);
                                blob[4] = (byte) (xmargin + x + scale - 1);
                                blob[5] = (byte) (ymargin + y + scale - 1);
                                bb.put(blob);
                            }
                        }
                        System.out.println();
                    }
                    synchronized(_tty) {
                        // Only the filled part of the buffer is copied out and sent as one write.
                        int len = bb.position();
                        bb.position(0);
                        byte[] qc = new byte[len];
                        bb.get(qc);
                        Log.debug("blob is " + qc.length);
                        BoneSerialLCD.this.writeScreen(qc);
                    }
                    
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
         };
         _ex_service.execute(job);

    }

    public void setStatus(String indicator, String value) {
    }
    
    /**
     * Any failure creating the executor or queuing setup is rethrown as
     * UnsupportedOperationException with the original message.
     */
    public void init() throws UnsupportedOperationException {
        try {
            _ex_service = Executors.newSingleThreadExecutor();
            setupScreen();
        } catch(Throwable ex){
            throw new UnsupportedOperationException(ex.getMessage());
        }
    }


    /**
     * Manual check: setup, clear, a QR of a fixed string plus a random 16-byte hex nonce, then
     * clear and a Done message, with pauses to watch each step.
     */
    public static void main( String[] argv){
        try {
            SmallScreen s = new BoneSerialLCD();
            Log.setLevel(9);
            Log.debug("Testing small screen app");
            s.init();
            Log.debug("Inited");
            Thread.sleep(2000);
            Log.debug("Clear");
            s.clearScreen();
            Thread.sleep(2000);
            Log.debug("DrawQR");
            SecureRandom r = new SecureRandom();
            byte[] nonce = new byte[16];
            r.nextBytes(nonce);
            s.drawQr("2D078882CFAC8A74D56B152A162CAE2F196D2AAC7BC90300DB0180031FC56E11:" +
                           Hexer.getHex(nonce));
            Thread.sleep(20000);
            s.clearScreen();
            s.showMessage("Done");
            Thread.sleep(20000);
        } catch(Exception x){
            x.printStackTrace();
        }
    }
}
