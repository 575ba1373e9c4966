package com.samsung.groupcamera;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Several devices (NOTES.md): runs a test class on several devices at once through scripts/devices.sh, one JVM per
 * device in its own network namespace. The devices' test classes read their index and the device count here, and
 * meet at named steps through the folder the devices share.
 */
public final class Devices {
    /** Runs the test class on count devices, at most the given seconds; fails with the output of each failed device. */
    public static void run(Class<?> test, int count, int seconds) throws Exception {
        File dir = Files.createTempDirectory("devices").toFile();
        ProcessBuilder pb = new ProcessBuilder("bash", "scripts/devices.sh", String.valueOf(count), test.getName(),
                String.valueOf(seconds), dir.getPath()).redirectErrorStream(true);
        pb.environment().put("CLASSPATH", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        pb.environment().put("JAVA", System.getProperty("java.home") + "/bin/java");
        Process p = pb.start();
        StringBuilder report = new StringBuilder(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        int rc = p.waitFor();
        for (int i = 0; i < count; i++) {
            File log = new File(dir, "device-" + i + ".log");
            if (rc != 0 && log.exists()) {
                List<String> lines = Files.readAllLines(log.toPath());
                report.append("--- device ").append(i).append(" (last lines)\n")
                        .append(String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size()))).append('\n');
            }
        }
        assertEquals(report.toString(), 0, rc);
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    public static int index() {
        return Integer.getInteger("device.index");
    }

    public static int count() {
        return Integer.getInteger("device.count");
    }

    /** Marks that this device has reached the step. */
    public static void reach(String step) throws IOException {
        new File(System.getProperty("devices.dir"), step + "-" + index()).createNewFile();
    }

    /** Whether the given device has reached the step. */
    public static boolean reached(String step, int device) {
        return new File(System.getProperty("devices.dir"), step + "-" + device).exists();
    }

    /** Whether every device has reached the step. */
    public static boolean allReached(String step) {
        for (int i = 0; i < count(); i++) {
            if (!reached(step, i)) return false;
        }
        return true;
    }
}
