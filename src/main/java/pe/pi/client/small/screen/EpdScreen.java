/*
 * Renders QR codes, a text message and a column of status indicators onto an e-paper panel exposed
 * as files under /dev/epd. Every redraw is a TimerTask on one static Timer shared by all instances
 * and scheduled a second ahead. Each task builds a one-bit-per-pixel frame of panelx*panely/8 =
 * 264*176/8 = 5808 bytes, writes it to the display file, then writes a one-byte command to the
 * command file. init must succeed first, since it sets the file handles and creates the status map
 * that setStatus and refreshScreen use.
 */
package pe.pi.client.small.screen;

import com.phono.srtplight.BitUtils;
import com.phono.srtplight.Log;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import pe.pi.util.Hexer;

public class EpdScreen implements SmallScreen {
    File _command = null;
    File _display =  null;
    int panelx = 264;
    int panely = 176;
    /**
     * One timer thread runs every instance's tasks in order, so frames never overlap on the
     * device.
     */
    final static Timer clock ;
    static { 
        // The static block touches the AWT toolkit and graphics environment before any image
        // drawing and reports whether AWT runs headless.
        Toolkit.getDefaultToolkit();
        GraphicsEnvironment.getLocalGraphicsEnvironment();
        System.out.println("Headless mode: "
                        +GraphicsEnvironment.isHeadless());
        clock = new Timer();
    }
    boolean _busy;
    private String  message;
    private TimerTask clock_task;
    /**
     * Maps indicator name to displayed value; init seeds each of the four names with Q.
     */
    private HashMap<String, String> statusmap;
    private String[] statusNames = { "S","A","C","I" };
    
    public EpdScreen() {
    }
    
    public void init() throws UnsupportedOperationException {
        String message = null;
        File dir = new File("/dev/epd");
        try {
            if(dir.exists()){
                if(dir.isDirectory()){
                    File display = new File("/dev/epd/LE/display");
                    File command = new File("/dev/epd/command");
                    if(display.canWrite() && command.canWrite()){
                        _display = display;
                        _command = command;
                    } else {
                        message = "Command or display not writeable";
                    }
                } else {
                    message = "/dev/epd isn't a directory";
                }
            } else {
                message = "no /dev/epd";
            }
        } catch(Exception x){
            message = x.getMessage();
            x.printStackTrace();
        }
        // The status map is filled even when a device check failed, before the exception is
        // thrown.
        statusmap = new HashMap<String,String>();
        for(int i=0 ; i< statusNames.length ; i++){
            statusmap.put(statusNames[i], "Q");
        }
        if(message!=null){
            throw new UnsupportedOperationException(message);
        }
    }
    
    public void clearScreen() {
    }

    public void drawQr(String finger) {
        TimerTask dqr = new TimerTask(){
            // The frame buffer belongs to this task, so each QR draw starts with no bits set.
            byte[] ret =  new byte[panelx*panely/8];
               
             public void run() {
                try {
                    byte[][] matrix = Qart.getQr(finger);
                    int w = matrix.length;
                    int h = matrix[0].length;
                    Log.debug("Qr size = " + w +  "x" + h );
                   
                    // Example: a 25x25 grid gives xscale 264/25 = 10 and yscale 176/25 = 7, so
                    // scale 7, xmargin (264-175)/2 = 44 and ymargin (176-175)/2 = 0.
                    int xscale = panelx / w;
                    int yscale = panely / h;
                    int scale= Math.min(xscale,yscale);
                    
                    int xmargin =  (panelx - (w * scale ))/2;
                    int ymargin =  (panely - (h * scale ))/2;
                    Log.debug("Qr scale = " + scale );
                    Log.debug("xmargin = " + xmargin );
                    Log.debug("ymargin = " + ymargin );
                    
                    for (int c = 0; c < matrix.length; c++) {
                        int y =  (c *scale);
                        byte[] row = matrix[c];
                        for (int r = 0; r < row.length; r++) {
                           
                            if (row[r] > 0) {
                                int x =  (r *scale);
                                for ( int dy = 0 ; dy < scale ; dy++){
                                    int py  = ymargin + y + dy;
                                    for ( int dx = 0 ; dx < scale ; dx++){
                                       int px = xmargin + x + dx;
                                       // Pixels are numbered row by row: bit x + y*panelx, the
                                       // same layout refreshScreen uses.
                                       int bitno = px + (py *panelx);
                                       if( bitno < 0){
                                           System.err.println("bitno < 0 " + bitno + " " + px + " " + py + " " + panelx + " " + panely);
                                       }
                                       BitUtils.setBit(ret, bitno);
                                    }
                                }
                            }
                        }
                    }
                    try (OutputStream out = new FileOutputStream(_display)) {
                        out.write(ret);
                        out.flush();
                    }

                    byte[] update = new byte[]{ 0x55 };
                    try (OutputStream cmd = new FileOutputStream(_command)) {
                        cmd.write(update);
                        cmd.flush();
                    }

                } catch (Exception ex) {
                    Log.error("Can't send qr '" + finger + "'to screen " + ex.getMessage());
                    ex.printStackTrace();
                }
                Log.debug("block size was  " + ret.length);
            }
        };
        // purge only drops tasks already cancelled; earlier pending redraws still run before this
        // one.
        clock.purge();
        clock.schedule(dqr,1000);
    }

     public void showMessage(String mess){
         message = mess;
         // Only the minute-clock task is cancelled; redraws already queued stay scheduled.
         if (clock_task != null) {
             clock_task.cancel();
         }
         clock.purge();
         // For |pipe| the literal is drawn first. From one minute on, the message is replaced
         // every minute by the current time truncated to minutes, e.g. 14:07.
         if ( mess.equals("|pipe|")){
             final  ChronoUnit tu =  ChronoUnit.MINUTES;
             clock_task = new TimerTask() {
                @Override
                public void run() {
                    message =  java.time.LocalTime.now().truncatedTo(tu).toString();
                    refreshScreen();
                }
             };
             clock.scheduleAtFixedRate(clock_task,60000,60000);
         }
         refreshScreen();
     }
     
     void refreshScreen() {
        TimerTask dmess = new TimerTask() {
            public void run() {
                // The message field is read when the task runs, not when it is scheduled, so the
                // latest text wins.
                byte[] ret =  new byte[panelx*panely/8];
                try {
                    BufferedImage bi = new BufferedImage(panelx,panely,BufferedImage.TYPE_INT_ARGB);
                    Graphics g = bi.getGraphics();
                    g.setColor(Color.BLACK);
                    Font mess = new Font("Arial",Font.BOLD,30);
                    Font stat = new Font("Arial",Font.PLAIN,14);
                    g.setFont(mess);
                    int h = (int)g.getFontMetrics().getLineMetrics(message,g).getHeight();
                    int w = g.getFontMetrics().charWidth('M');
                    // Centres the text in the width left after reserving one M-width at the right
                    // edge for the status column; hoff puts the baseline half a line below the
                    // panel's middle.
                    int off =(panelx - w -  g.getFontMetrics().stringWidth(message))/2;
                    int hoff = (panely/2) + h/2;
                    g.drawString(message, off, hoff);
                    g.setFont(stat);
                    h = (int)g.getFontMetrics().getLineMetrics(message,g).getHeight();
                    w = g.getFontMetrics().charWidth('M');
                    // Status values go in a right-hand column at x = panelx minus the M width, one
                    // 14-point line per indicator in statusNames order; missing entries are
                    // skipped.
                    for (int i=0; i < statusNames.length ; i++ ){
                        String s = statusmap.get(statusNames[i]);
                        if( s  != null){
                            g.drawString(s,panelx-w,h*(1+i));                            
                        }
                    }
                    // The image starts fully transparent (0), so any pixel touched by drawing,
                    // whatever its colour, sets its bit.
                    for(int y=0 ; y < panely ; y++) {
                        for(int x=0 ; x < panelx ; x++) {
                            int  pix = bi.getRGB(x, y);
                            int bitno = x + (y*panelx);
                            if(pix != 0 ){
                                BitUtils.setBit(ret, bitno);
                            }
                        }
                    }

                    try (OutputStream out = new FileOutputStream(_display)) {
                        out.write(ret);
                        out.flush();
                    }

                    byte[] update = new byte[]{ 0x55 };
                    try (OutputStream cmd = new FileOutputStream(_command)) {
                        cmd.write(update);
                        cmd.flush();
                    }
                    
                } catch (Exception ex) {
                    Log.error("Can't send message '" + message + "'to screen " + ex.getMessage());
                    ex.printStackTrace();
                }
                Log.debug("block size was  " + ret.length);
                Log.info(message);
            }
        };
        clock.schedule(dmess,1000);
    }
     
     /**
      * Manual check of message, status, QR and clear calls, with pauses to watch the panel.
      */
     public static void main( String[] argv){
        Log.setLevel(9);
        try {
            SmallScreen s = new EpdScreen();
            Log.debug("Testing small screen app");
            s.init();
            Log.debug("Inited");
            s.showMessage("Starting ");
            Thread.sleep(5000);
            s.setStatus("S","0");
            Thread.sleep(15000);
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
            Thread.sleep(2000);
            s.showMessage("Done");
            Thread.sleep(5000);
            s.setStatus("S","1");
            Thread.sleep(20000);
        } catch(Exception x){
            x.printStackTrace();
        }
    }

    /**
     * Stores the value, then queues a full redraw that shows it beside the current message.
     */
    public void setStatus(String s, String v) {
        statusmap.put(s,v);
        clock.purge();
        refreshScreen();
    }
}
