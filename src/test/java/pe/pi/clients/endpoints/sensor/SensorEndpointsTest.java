package pe.pi.clients.endpoints.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Test;

import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.dummy.DummyStream;

/**
 * The sensor endpoints on a stream as Slapp's mapper builds them. The sysfs paths are fixed, so the
 * labels are checked in a private mount namespace with plain files bound over /sys/class and
 * /sys/devices (as root; skipped where unshare -m is refused).
 */
public class SensorEndpointsTest {

    final List<String> sent = new CopyOnWriteArrayList<>();
    final SCTPStream s = new DummyStream(null, 1) {
        @Override
        public void send(String m) {
            sent.add(m);
        }
    };

    static File put(File root, String path, String value) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), value);
        return f;
    }

    static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    /**
     * Runs inside the namespace: the labels' endpoints print what they send.
     */
    public static void main(String[] args) throws Exception {
        SCTPStream s = new DummyStream(null, 1) {
            @Override
            public void send(String m) {
                System.out.println(m);
            }
        };
        LedEndPoint g17 = new LedEndPoint(s, "gpio17", null);
        g17.onMessage(s, "{\"command\":\"read\"}");
        g17.onMessage(s, "{\"command\":\"write\",\"value\":true}");
        new LedEndPoint(s, "GPIO60", null).onMessage(s, "{\"command\":\"write\",\"value\":true}");
        new PwmEndPoint(s, "pwm1").onMessage(s, "{\"command\":\"write\",\"value\":\"750000\"}");
        VoltEndPoint ain = new VoltEndPoint(s, "AIN1", null);
        ain.onMessage(s, "{\"command\":\"read\"}");
        ain.onMessage(s, "{\"command\":\"start\"}");
        // A second start replaces tick. Keeping both timers lets the check below catch a first
        // timer left running.
        Timer first = ain.tick;
        ain.onMessage(s, "{\"command\":\"start\"}");
        Timer second = ain.tick;
        Thread.sleep(500);
        ain.onMessage(s, "{\"command\":\"stop\"}");
        // The periodic sends come every 30 s, so a timer still taking tasks stands for them.
        for (Timer t : new Timer[]{first, second}) {
            try {
                // Timer.schedule throws IllegalStateException once the timer is cancelled. Getting
                // no exception means the timer is still running.
                t.schedule(new TimerTask() {
                    public void run() {
                    }
                }, 1);
                System.out.println("still sending");
            } catch (IllegalStateException x) {
            }
        }
        // Ends the JVM even if a timer thread is still alive, so the parent's wait returns.
        System.exit(0);
    }

    @Test
    public void labelsReadAndWriteStandInSysfs() throws Exception {
        // Skipped where unshare -m cannot run.
        Assume.assumeTrue(new ProcessBuilder("unshare", "-m", "true").start().waitFor() == 0);
        // The bind mounts over /sys/class and /sys/devices exist only in the child's mount
        // namespace.
        File root = new File("target/sysfs").getAbsoluteFile();
        File g17 = put(root, "class/gpio/gpio17/value", "0\n");
        File g60 = put(root, "class/gpio/GPIO60/value", "0\n");
        File pwm = put(root, "class/pwm/pwmchip0/pwm1/duty_cycle", "0\n");
        put(root, "devices/ocp.3/helper.15/AIN1", "1234\n");
        String java = System.getProperty("java.home") + "/bin/java";
        ProcessBuilder pb = new ProcessBuilder("unshare", "-m", "sh", "-c",
                "mount --bind " + root + "/class /sys/class && mount --bind " + root + "/devices /sys/devices && exec "
                + java + " -cp \"$CP\" " + getClass().getName()).redirectErrorStream(true);
        pb.environment().put("CP", System.getProperty("java.class.path"));
        Process p = pb.start();
        // The output is read to the end before waiting, so the child never blocks on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertTrue(out, out.contains("{\"value\":\"0\",\"response\":\"read\"}"));
        assertTrue(out, out.contains("{\"value\":\"1234\",\"response\":\"read\"}"));
        // A value with no response is a periodic send. Without "still sending", stop cancelled
        // both timers.
        assertTrue(out, out.contains("{\"value\":\"1234\"}") && !out.contains("still sending"));
        assertTrue(out, out.contains("{\"response\":\"write\"}") && out.contains("{\"response\":\"stop\"}"));
        // A write of true lands as "1". The pwm value is written just as sent.
        assertEquals("1", read(g17));
        assertEquals("1", read(g60));
        assertEquals("750000", read(pwm));
    }

    static final String READ0 = "{\"value\":\"0\",\"response\":\"read\"}";

    @Test
    public void missingSysfsFileAndUnknownCommand() throws Exception {
        // Skipped on a board with a real gpio17, so that only missing files are read.
        Assume.assumeFalse(new File("/sys/class/gpio/gpio17").exists());
        File root = Files.createTempDirectory("pwm").toFile();
        // dirs is static and shared, so the first entry is put back in finally.
        String old = PwmEndPoint.dirs[0];
        PwmEndPoint.dirs[0] = root + "/";
        try {
            // No pin, channel or chip: the endpoint is still made and reads "0".
            new LedEndPoint(s, "gpio17", null).onMessage(s, "{\"command\":\"read\"}");
            new GpioDigitalEndpoint(s, "gpio17").onMessage(s, "{\"command\":\"write\",\"value\":true}");
            new PwmEndPoint(s, "pwm1").onMessage(s, "{\"command\":\"read\"}");
            PwmEndPoint.dirs[0] = root + "/none/";
            new PwmEndPoint(s, "pwm1").onMessage(s, "{\"command\":\"read\"}");
            // Reading an LED or a pwm with no files, whether the directory is empty or missing,
            // answers "0". The gpio write still answers ok.
            assertEquals(List.of(READ0, "{\"response\":\"ok\"}", READ0, READ0), sent);
            sent.clear();
            PwmEndPoint.dirs[0] = root + "/";
            try {
                // Unlike the others, VoltEndPoint cannot be made without its file.
                new VoltEndPoint(s, "AIN1", null);
                fail();
            } catch (Exception x) {
            }
            // With a duty_cycle file present, the error can only come from the unknown command.
            put(root, "pwm1/duty_cycle", "0");
            new PwmEndPoint(s, "pwm1").onMessage(s, "{\"command\":\"blink\"}");
            assertEquals("{\"response\":\"unknown command error\"}", sent.get(0));
        } finally {
            PwmEndPoint.dirs[0] = old;
        }
    }

    @Test
    public void countStartsAgainAfterStopAndKeepsSending() throws Exception {
        Assume.assumeTrue(new File("/sys/class/net/lo/statistics/tx_packets").exists());
        CountEndPoint c = new CountEndPoint(s, "tx_packets");
        for (String m : new String[]{"start", "stop", "start"}) {
            c.onMessage(s, "{\"command\":\"" + m + "\"}");
            Thread.sleep(300);
        }
        // start, stop and start give five sends: each reply, plus one value after each start.
        // Index 3 is the second start's reply and index 4 its first value.
        assertEquals(5, sent.size());
        assertEquals("{\"response\":\"start\"}", sent.get(3));
        assertTrue(sent.get(4), sent.get(4).startsWith("{\"value\":"));
        // The next value comes 5 s later: the timer has to be still running for it.
        c.tick.schedule(new TimerTask() {
            public void run() {
            }
        }, 1);
        // Stops the timer so it does not outlive the test.
        c.onMessage(s, "{\"command\":\"stop\"}");
    }
}
