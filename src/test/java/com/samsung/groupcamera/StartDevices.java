package com.samsung.groupcamera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/**
 * The README's several-devices command: -Ddevices=N devices (default 2), each the app under Robolectric in its own
 * network namespace (scripts/devices.sh, needs root), open the app together; each prints its screen and writes it
 * under target/screens/device-&lt;i&gt;/. Its name does not end in Test, so the test run leaves it out.
 */
public class StartDevices {
    @Test
    public void start() throws Exception {
        int count = Integer.getInteger("devices", 2);
        long seconds = Long.getLong("start.seconds", 30);
        File dir = Files.createTempDirectory("devices").toFile();
        ProcessBuilder pb = new ProcessBuilder("bash", "scripts/devices.sh", String.valueOf(count), StartDevice.class.getName(),
                String.valueOf(2 * seconds + 90), dir.getPath()).redirectErrorStream(true);
        pb.environment().put("CLASSPATH", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        pb.environment().put("JAVA", System.getProperty("java.home") + "/bin/java");
        pb.environment().put("DEVICE_JAVA_OPTS", "-Dstart.seconds=" + seconds + " -Dhost.log=" + Boolean.getBoolean("host.log")
                + " -Ddevice.maker=" + System.getProperty("device.maker", "samsung"));
        Process p = pb.start();
        String summary = new String(p.getInputStream().readAllBytes());
        int rc = p.waitFor();
        for (int i = 0; i < count; i++) {
            File log = new File(dir, "device-" + i + ".log");
            System.out.println("=== device " + i + " (" + StartDevice.owner(i) + ")");
            if (log.exists()) System.out.print(new String(Files.readAllBytes(log.toPath())));
        }
        System.out.print(summary);
        assertEquals(0, rc);
    }
}
