package pe.pi.client.small;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class BTPairingTest {

    @Test
    public void runsTheScriptOnlyWhenPresent() throws Exception {
        File script = new File("./btpair.sh");
        // The test writes btpair.sh in the working directory, so it refuses to overwrite one
        // already there.
        assertFalse("a btpair.sh is already in " + new File(".").getAbsolutePath(), script.exists());
        File rec = File.createTempFile("btpair", ".txt");
        try {
            // The script only records its arguments, space separated, into rec.
            Files.writeString(script.toPath(), "#!/bin/sh\necho \"$@\" > " + rec.getAbsolutePath() + "\n");
            script.setExecutable(true);
            BTPairing.tryToPair(new String[]{"00:11:22:33:44:55", "1234"});
            assertEquals("00:11:22:33:44:55 1234\n", Files.readString(rec.toPath()));
            rec.delete();
            script.delete();
            // With the script gone rec must not reappear: no script, nothing runs.
            BTPairing.tryToPair(new String[]{"x"});
            assertFalse(rec.exists());
        } finally {
            script.delete();
            rec.delete();
        }
    }
}
