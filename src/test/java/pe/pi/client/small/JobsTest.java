package pe.pi.client.small;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.small.screen.DummyScreen;
import pe.pi.rdv.RendezvousServer;

/**
 * The jobs: a device (TermDevice or Slapp), Pterm and Borrow, each a process in its own directory,
 * meeting through the rendezvous stand-in and reaching each other over this machine's own
 * non-loopback address.
 */
public class JobsTest {

    static RendezvousServer rdv;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final List<Proc> procs = new ArrayList<>();

    @BeforeClass
    public static void startRdv() throws Exception {
        rdv = new RendezvousServer(0);
        rdv.start();
    }

    @AfterClass
    public static void stopRdv() throws Exception {
        rdv.stop();
    }

    @After
    public void killAll() {
        procs.forEach(p -> p.p.destroyForcibly());
    }

    /**
     * The QR's fingerprint:nonce claims the fresh device and makes Pterm's certificate the master;
     * after that the fingerprint alone gets in, and a stranger's made-up nonce is refused.
     */
    @Test
    public void ptermClaimsFreshDeviceThenOnlyMasterGetsIn() throws Exception {
        File devDir = tmp.newFolder(), client = tmp.newFolder();
        Proc dev = start(devDir, "TermDevice");
        String qr = dev.waitFor("QR (\\w+:\\w+)");
        String print = qr.split(":")[0];
        shell(start(client, "Pterm", qr));
        dev.waitFor("Status \\[A\\]=(\\+)");
        assertTrue(new JksCertMaker(devDir.getPath()).isMaster(new JksCertMaker(client.getPath()).getPrint()));
        shell(start(client, "Pterm", print));
        Proc stranger = start(tmp.newFolder(), "Pterm", print + ":00112233445566778899AABBCCDDEEFF");
        dev.waitFor("(not from a friend and we have a master)");
        // Grace time for the stranger to show a prompt it must never get.
        Thread.sleep(2000);
        assertFalse(stranger.out().contains("#"));
    }

    @Test
    public void slappAsTheReadmeStartsItServesPterm() throws Exception {
        File devDir = tmp.newFolder();
        Proc dev = start(devDir, "Slapp");
        String qr = dev.waitFor("browse to :\\s+(\\w+:\\w+)");
        // owned reads "1" before the claim and "0" after it.
        assertEquals("1", Files.readString(new File(devDir, "owned").toPath()));
        shell(start(tmp.newFolder(), "Pterm", qr));
        assertEquals("0", Files.readString(new File(devDir, "owned").toPath()));
    }

    /**
     * A good nonce in the borrow.html fragment exits 0 with status ok; a wrong nonce prints fail
     * and keeps running; another page name exits nonzero.
     */
    @Test
    public void borrowOkExitsWrongNonceFailsBadLinkRefused() throws Exception {
        File b = tmp.newFolder();
        Proc dev = start(tmp.newFolder(), "TermDevice");
        String qr = dev.waitFor("QR (\\w+:\\w+)");
        Proc ok = start(b, "Borrow", "https://x.example/borrow.html#" + qr);
        assertTrue(ok.p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, ok.p.exitValue());
        assertTrue(ok.out().contains("{\"status\":\"ok\""));
        Proc wrong = start(b, "Borrow", "https://x.example/borrow.html#" + qr.split(":")[0] + ":0011");
        wrong.waitFor("(\\{\"status\":\"fail\"\\})");
        assertTrue(wrong.p.isAlive());
        Proc bad = start(b, "Borrow", "https://x.example/other.html#" + qr);
        assertTrue(bad.p.waitFor(30, TimeUnit.SECONDS));
        assertNotEquals(0, bad.p.exitValue());
        assertTrue(bad.out().contains("expecting borrow.html"));
    }

    @Test
    public void deviceNoticesVanishedClient() throws Exception {
        Proc dev = start(tmp.newFolder(), "TermDevice");
        Proc pterm = start(tmp.newFolder(), "Pterm", dev.waitFor("QR (\\w+:\\w+)"));
        pterm.waitFor("([#$] )");
        dev.waitFor("Status \\[A\\]=(1)");
        // The device has started a child for the client; once the client dies the status must drop
        // to 0 and those children end within 10 s.
        assertTrue(dev.p.descendants().count() > 0);
        pterm.p.destroyForcibly();
        dev.waitFor("Status \\[A\\]=(0)");
        for (int i = 0; i < 50 && dev.p.descendants().count() > 0; i++) {
            Thread.sleep(200);
        }
        assertEquals(0, dev.p.descendants().count());
    }

    /**
     * prefixUrl and the property are static state of this JVM, so both are reset whatever the
     * outcome.
     */
    @Test
    public void friendCallSocketShowsThePrefixUrl() throws Exception {
        CompletableFuture<String> qr = new CompletableFuture<>();
        System.setProperty("pi.pe.client.wsuri", "ws://127.0.0.1:" + rdv.getPort() + "/websocket/?finger=");
        App.prefixUrl = "https://x.example/claim.html";
        try {
            App.connectOnceToFriend(new DummyScreen() {
                public void drawQr(String finger) {
                    qr.complete(finger);
                }
            }, (l, s) -> null, tmp.newFolder().getPath(), null, null);
            assertTrue(qr.get(60, TimeUnit.SECONDS).startsWith("https://x.example/claim.html#"));
        } finally {
            App.prefixUrl = null;
            System.clearProperty("pi.pe.client.wsuri");
        }
    }

    /**
     * Waits for the shell's prompt, runs echo hello, then exit ends Pterm.
     */
    private void shell(Proc pterm) throws Exception {
        pterm.waitFor("([#$] )");
        pterm.type("echo hello\n");
        // hello must stand alone on a line after at most a prompt, so the echoed "echo hello" does
        // not match.
        pterm.waitFor("(?m)^[#$]? ?(hello)\\r?$");
        pterm.type("exit\n");
        assertTrue(pterm.p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, pterm.p.exitValue());
    }

    /**
     * Each job is a JVM on this test's classpath, run in dir against the local rendezvous server,
     * and registered so killAll ends it.
     */
    private Proc start(File dir, String main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dpi.pe.client.wsuri=ws://127.0.0.1:" + rdv.getPort() + "/websocket/?finger=", "pe.pi.client.small." + main));
        cmd.addAll(List.of(args));
        Proc ret = new Proc(new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start());
        procs.add(ret);
        return ret;
    }

    public static class Proc {

        final Process p;
        /**
         * StringBuffer because the reader thread appends while waitFor reads.
         */
        private final StringBuffer out = new StringBuffer();

        public Proc(Process p) {
            this.p = p;
            new Thread(() -> {
                try (InputStream in = p.getInputStream()) {
                    int c;
                    while ((c = in.read()) >= 0) {
                        // Each byte becomes one char, so the output reads as Latin-1.
                        out.append((char) c);
                    }
                } catch (Exception x) {
                }
            }).start();
        }

        String out() {
            return out.toString();
        }

        void type(String s) throws Exception {
            OutputStream o = p.getOutputStream();
            o.write(s.getBytes());
            o.flush();
        }

        /**
         * The first group of the first match within 60 s.
         */
        public String waitFor(String regex) throws Exception {
            // Searches all output so far each time, so a pattern seen earlier matches again at
            // once; 600 tries of 100 ms make the 60 s.
            Pattern pat = Pattern.compile(regex);
            for (int i = 0; i < 600; i++) {
                Matcher m = pat.matcher(out);
                if (m.find()) {
                    return m.group(1);
                }
                Thread.sleep(100);
            }
            fail("no " + regex + " in:\n" + out);
            return null;
        }
    }
}
