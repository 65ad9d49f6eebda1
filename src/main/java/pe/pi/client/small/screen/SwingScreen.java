/*
 * Drives a small display as a Swing window: a large central label shows a message, a decoded image
 * or a QR code, a prompt label sits below it, and a column of four single-letter status labels
 * sits on the right. The constructor rejects headless environments, fixes the window size and
 * builds the QR icon. init must run next, since it creates the labels that every display method
 * touches. Display calls queue their changes on the Swing event thread. drawQr replaces the shared
 * matrix field that the icon reads when painting, and setStatus finds its label in the table that
 * mkStatus fills.
 */
package pe.pi.client.small.screen;

import biz.source_code.base64Coder.Base64Coder;

import com.google.zxing.WriterException;
import com.phono.srtplight.Log;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import pe.pi.util.Hexer;

public class SwingScreen extends JFrame implements ImageScreen {

    /**
     * Answers whether the local graphics environment has no display; the constructor throws in
     * that case, so callers can check this first.
     */
    public static boolean headless() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Log.debug("Headless mode: " + ge.isHeadless());
        return ge.isHeadless();
    }
    /**
     * QR modules, one byte array per row; a positive byte paints a dark square. Starts as a 0x0
     * array and is replaced on each drawQr.
     */
    byte[][] matrix = new byte[0][0];
    private final Icon qrIcon;
    private Hashtable<String, JLabel> status = new Hashtable<String, JLabel>(); 
    private Rectangle bounds;
    /**
     * 30-point bold font for the central label; textfonts below is the 15-point one for the prompt
     * and the status column.
     */
    private Font textfont;
    private Font textfonts;
    private JLabel promptLabel;
    private JLabel screenLabel;
    private JPanel statusPanel;

    /**
     * Only fonts, window size and the QR icon are set up here; no component exists until init
     * runs.
     */
    public SwingScreen() {
        if (GraphicsEnvironment.isHeadless()) {
            throw new UnsupportedOperationException("No swing capable screen to hand...");
        }
        textfonts = new Font("Arial", Font.BOLD, 15);
        textfont = new Font("Arial", Font.BOLD, 30);
        
        // clamp the window to at most 640x480, filling in a missing dimension
        bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Log.debug("bounds are:" + bounds.width + "x" + bounds.height);
        if (bounds.width > 640) {
            bounds.width = 640;
        }
        if (bounds.height > 480) {
            bounds.height = 480;
        }
        // A missing dimension copies the other after clamping, so it is not clamped again: maximum
        // bounds of 1920x0 become 640 wide, then 640 high.
        if (bounds.height < 1 && bounds.width > 0) {
           bounds.height = bounds.width;
        }
        if (bounds.width < 1 && bounds.height > 0) {
           bounds.width = bounds.height;
        }
        // Neither dimension is usable, so the window falls back to 480x240.
        if (bounds.width < 1 && bounds.height < 1) {
            bounds.width = 480;
            bounds.height = 240;
        }
        // Paints the current matrix scaled to fit the label it sits in. It reads the matrix field
        // at paint time, so a later drawQr shows on the next repaint without a new icon.
        qrIcon = new Icon() {

            private BasicStroke stroke = new BasicStroke(4);

            @Override
            public void paintIcon(Component comp, Graphics g, int xstart, int ystart) {

                // Draws on a copy of the graphics context, disposed at the end, so colour changes
                // do not carry into the label's own painting.
                Graphics2D g2d = (Graphics2D) g.create();
                // The component's bounds, not the icon's reported size, set the drawing area.
                Rectangle b = comp.getBounds();
                int width = b.width;
                int height = b.height;
                int xzero = b.x;
                int yzero = b.y;
                Log.debug("bounds are " + b.toString());
                g2d.setColor(Color.WHITE);
                g2d.fillRect(xstart + 1, ystart + 1, width - 2, height - 2);
                g2d.setColor(Color.BLACK);
                int w = matrix.length;
                int h = matrix[0].length;
                // Each axis leaves room for one extra module, and the smaller scale keeps modules
                // square, with the grid centred. Example: a 300x250 label and a 25x25 matrix give
                // xscale 300/26 = 11, yscale 250/26 = 9, scale 9, xmargin (300-225)/2 = 37,
                // ymargin (250-225)/2 = 12.
                int xscale = width / (w + 1);
                int yscale = height / (h + 1);
                int scale = Math.min(xscale, yscale);
                int xmargin = (width - (w * scale))/2;
                int ymargin = (height - (h * scale))/2;
                Log.debug("Qr scale = " + scale);
                Log.debug("xmargin = " + xmargin);
                Log.debug("ymargin = " + ymargin);
                // The outer index picks the row and its y position, the inner index the x
                // position, so matrix[c][r] lands in row c, column r.
                for (int c = 0; c < matrix.length; c++) {
                    int y = ystart + ymargin + (c * scale);
                    byte[] d = matrix[c];
                    for (int r = 0; r < d.length; r++) {
                        if (d[r] > 0) {
                            int x = xstart + xmargin + (r * scale);
                            g2d.fillRect(x, y, scale, scale);
                        }
                    }
                }
                g2d.dispose();
            }

            // Reports the matrix size in modules, not the painted pixel size.
            @Override
            public int getIconWidth() {
                return matrix.length;
            }

            @Override
            public int getIconHeight() {
                return matrix[0].length;
            }
        };        
    }

    /**
     * Builds a vertical column of four labels, each first showing "Q", stacked I, S, C, A from top
     * to bottom, and registers each in status under its letter.
     */
    private JPanel mkStatus(Font font) {
        JPanel ret = new JPanel();
        JLabel aS = new JLabel("Q");
        aS.setFont(font);
        JLabel iS = new JLabel("Q");
        iS.setFont(font);
        JLabel sS = new JLabel("Q");
        sS.setFont(font);
        JLabel cS = new JLabel("Q");
        cS.setFont(font);
        LayoutManager col = new BoxLayout(ret,BoxLayout.Y_AXIS);
        ret.setLayout(col);
        ret.add(iS);
        ret.add(sS);
        ret.add(cS);
        ret.add(aS);
        
        status.put("S", sS);
        status.put("A", aS);
        status.put("C", cS);
        status.put("I", iS);
        return ret;
    }
    
    /**
     * Creates the central, prompt and status components that the display methods use, so it must
     * run before any of them; pack then sizes the frame from the preferred size.
     */
    private void initComponents() {
        setBackground(Color.yellow);
        screenLabel = new JLabel("|  pipe  |", JLabel.CENTER);
        screenLabel.setFont(textfont);
        promptLabel = new JLabel("", JLabel.CENTER);
        promptLabel.setFont(textfonts);

        // Closing the window ends the whole JVM.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        BorderLayout blay = new BorderLayout(0, 0);
        getContentPane().setLayout(blay);

        setPreferredSize(new Dimension(bounds.width, bounds.height));
        getContentPane().add(screenLabel, BorderLayout.CENTER);
        getContentPane().add(promptLabel, BorderLayout.SOUTH);
        statusPanel = mkStatus(textfonts);
        getContentPane().add(statusPanel, BorderLayout.EAST);
        pack();
    }
    
    @Override
    public void init() throws UnsupportedOperationException {
        // hide the mouse pointer with a fully transparent cursor
        try {
            // A new ARGB image starts with every pixel zero, which is fully transparent, so the
            // cursor built from it is invisible.
            BufferedImage cursorImg = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            final Cursor blankCursor = Toolkit.getDefaultToolkit().createCustomCursor(
                    cursorImg, new Point(0, 0), "blank cursor");
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    getContentPane().setCursor(blankCursor);
                }
            });
        } catch (IllegalArgumentException iax) {
            // A failure to create the cursor is only logged; init still goes on to build and show
            // the window.
            Log.error("Can't fritz with cursor");
        }
        // Components are built on the calling thread before setVisible is queued, so the window is
        // complete when it first appears.
        initComponents();

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                setVisible(true);
            }
        });
    }

    /**
     * Empties the central text, the icon and the prompt; the status column keeps its values.
     */
    @Override
    public void clearScreen() {
        SwingUtilities.invokeLater(() -> {
            screenLabel.setText("");
            screenLabel.setIcon(null);
            screenLabel.invalidate();
            promptLabel.setText("");
            validate();
        });
    }

    /**
     * Encoding and layout both run on the event thread, so the icon never paints while matrix is
     * being swapped. If encoding throws WriterException, only the message is logged and matrix
     * keeps its old grid.
     */
    @Override
    public void drawQr(String fingerprint) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    matrix = Qart.getQr(fingerprint);
                    // Top-left alignment puts the icon's origin at the label's corner, matching
                    // the bounds-based sizing in paintIcon.
                    screenLabel.setHorizontalAlignment(JLabel.LEFT);
                    screenLabel.setVerticalAlignment(JLabel.TOP);
                    screenLabel.setIcon(qrIcon);
                    // Invalidating the parent makes the following validate redo the frame layout
                    // for the new icon.
                    screenLabel.getParent().invalidate();
                    String prompt = "https://device.example/iot/claim.html";
                    if (fingerprint.startsWith("https://")) {
                        String[] bits = fingerprint.split("#");
                        if (bits.length > 1) {
                            prompt = bits[0];
                        }
                    }            
                    // The prompt label always shows this fixed instruction.
                    promptLabel.setText("To use, scan this QR");
                    validate();
                } catch (WriterException ex) {
                    Log.error(ex.getMessage());
                }
            }
        });
    }

    /**
     * Centres the text and removes any QR code or image so only the message shows; the prompt is
     * cleared.
     */
    @Override
    public void showMessage(String message) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                screenLabel.setHorizontalAlignment(JLabel.CENTER);
                screenLabel.setVerticalAlignment(JLabel.CENTER);
                screenLabel.setText(message);
                screenLabel.setIcon(null);
                screenLabel.invalidate();
                promptLabel.setText("");
                getContentPane().invalidate();
                validate();
            }
        });
    }

    @Override
    public void setStatus(final String indic, final String val) {
        final JLabel ind = status.get(indic);
        if (ind != null) {
            Log.debug("set status " + indic + "=" + val);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    ind.setText(val);
                    ind.invalidate();
                    statusPanel.validate();
                }
            });
        }
    }     

    /**
     * Decoding happens on the calling thread, and only the finished icon goes to the event thread.
     * ImageIO.read gives null for an unrecognised format, so such bytes change nothing and log
     * nothing; a read failure logs a warning. The prompt label is left as it is.
     */
    @Override
    public void showImage(byte[] imageBytes) {
        ByteArrayInputStream imageStream =
                new ByteArrayInputStream(imageBytes);
        try {
            BufferedImage image = ImageIO.read(imageStream);
            if (image != null) {
                final ImageIcon imageIcon = new ImageIcon(image);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        screenLabel.setText("");
                        screenLabel.setIcon(imageIcon);
                        screenLabel.invalidate();
                        getContentPane().invalidate();
                        validate();
                    }
                });
            }
        } catch (IOException ex) {
            Log.warn("cant parse image "+ex);
        }
    }
     
    /**
     * Takes everything after the first "base64," as the image data. For
     * "data:image/png;base64,AAAA" the token is found at 15, so decoding starts at 22. The token
     * must appear after position 0; a string without it is ignored.
     */
    @Override
    public void showImage(String dataUrl) {
        String b64Token = "base64,";
        int off = dataUrl.indexOf(b64Token);
        if (off > 0) {
            off += b64Token.length();
            String imageBase64 = dataUrl.substring(off);
            byte[] imageBytes = Base64Coder.decode(imageBase64);
            showImage(imageBytes);
        }
    }

    /**
     * Manual demo: shows a message, sets status S to 0, clears the screen, then draws a QR whose
     * text is a fixed hex prefix, a colon and a fresh 16-byte random nonce passed through
     * Hexer.getHex. It then clears, shows Done and sets S to 1, pausing between steps. Any
     * exception is printed.
     */
    public static void main(String[] argv) {
        Log.setLevel(9);
        try {
            SmallScreen s = new SwingScreen();
            Log.debug("Testing small screen app");
            s.init();
            Log.debug("Inited");
            s.showMessage("Starting ");
            Thread.sleep(5000);
            s.setStatus("S", "0");
            Thread.sleep(15000);
            Log.debug("Clear");            
            s.clearScreen();
            Thread.sleep(2000);
            Log.debug("DrawQR");            
            SecureRandom r = new SecureRandom();
            byte[] nonce = new byte[16];
            r.nextBytes(nonce);
            s.drawQr("2D078882CFAC8A74D56B152A162CAE2F196D2AAC7BC90300DB0180031FC56E11:" + Hexer.getHex(nonce));
            Thread.sleep(20000);
            s.clearScreen();
            Thread.sleep(2000);
            s.showMessage("Done");
            Thread.sleep(5000);
            s.setStatus("S", "1");
            Thread.sleep(20000);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }    
}
