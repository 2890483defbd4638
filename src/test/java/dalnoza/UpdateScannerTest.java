/*
 * Checks UpdateScanner end to end by running its main in a child JVM with a chosen working
 * directory and the scanner registry in stubs/jpos.xml, then checking the exit code and the
 * combined output. The tests cover help, bad options, listing, the info report, defaults from
 * dalnoza.properties, the compare exit codes and a forced update. The successful update is run
 * through ScannerUtils in this JVM, with System.out captured to read the progress messages.
 */
package dalnoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jpos.JposException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job of UpdateScanner against the stand-in scanners of stubs/jpos.xml: through main
 * in a child JVM, and the update through ScannerUtils as main calls it, to spare main's 30 s wait.
 */
public class UpdateScannerTest {

    /**
     * The path is made absolute so it still resolves when the child runs in another working
     * directory, such as the temporary folder.
     */
    private static final String JPOS_XML = new File("stubs/jpos.xml").getAbsolutePath();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so pointing this field at a missing file affects
     * only the test that does it.
     */
    private String jposXml = JPOS_XML;
    /**
     * Output of the latest run, for the assertions that follow it.
     */
    private String out;

    private int run(File dir, String... args) throws Exception {
        // The child uses this JVM's java binary and class path; the populatorFile property points
        // the JavaPOS loader at the registry, and java.io.tmpdir keeps temporary files inside the
        // test folder.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Djpos.config.populatorFile=" + jposXml,
                "-Djava.io.tmpdir=" + tmp.getRoot(),
                "dalnoza.UpdateScanner"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets out hold the error messages too, such as the registry
        // failure that the missing.xml case checks.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that writes more than the pipe holds
        // cannot block while it waits.
        out = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    private int run(String... args) throws Exception {
        return run(new File("."), args);
    }

    /**
     * The version goes on the first line of the file and the rest is filler; for example,
     * firmware("1.2.0") writes a file that compares as the same as S1's firmware.
     */
    private String firmware(String version) throws IOException {
        File file = tmp.newFile();
        Files.writeString(file.toPath(), version + "\nfirmware image\n");
        return file.getPath();
    }

    @Test
    public void helpPrintsUsageWithTheVersion() throws Exception {
        assertEquals(0, run("-h"));
        assertTrue(out, out.contains("dalnoza version: 1.14.015") && out.contains("Usage:"));
    }

    @Test
    public void badOptionsExitTwoWithUsage() throws Exception {
        // An unknown option exits 2 and names the option; -s given without a value fails in the
        // same way.
        assertEquals(2, run("-z"));
        assertTrue(out, out.contains("'-z'") && out.contains("Usage:"));
        assertEquals(2, run("-i", "-s"));
        assertTrue(out, out.contains("'-s'"));
    }

    @Test
    public void listNamesOnlyTheScanners() throws Exception {
        assertEquals(0, run("-l"));
        // The names are compared as sets, so the order of the registry entries does not matter.
        assertEquals(new HashSet<>(Arrays.asList("S1", "S2")), new HashSet<>(Arrays.asList(out.trim().split("\\s+"))));
        jposXml = new File(tmp.getRoot(), "missing.xml").getPath();
        // An unreadable registry exits 255, and the output names the file and shows the usage.
        assertEquals(255, run("-l"));
        assertTrue(out, out.contains("missing.xml") && out.contains("Usage:"));
    }

    @Test
    public void infoWritesTheStatsFile() throws Exception {
        // The run in the temporary folder uses the --scanner=S1 form, -x for the file extension,
        // -m for the model number and -v, and the report is written to S1_stats.txt in that
        // working directory.
        assertEquals(0, run(tmp.getRoot(), "-i", "--scanner=S1", "-x", "txt", "-m", "M-7", "-v"));
        String stats = Files.readString(new File(tmp.getRoot(), "S1_stats.txt").toPath());
        assertTrue(stats, stats.contains("Model number: M-7") && stats.contains("<SerialNumber>S1-0001</SerialNumber>"));
        // With -v the statistics are echoed to the output as well.
        assertTrue(out, out.contains("<FirmwareRevision>1.2.0</FirmwareRevision>"));
        // A scanner name that is not in the registry exits 255 with the usage.
        assertEquals(255, run(tmp.getRoot(), "-i", "-s", "NOPE"));
        assertTrue(out, out.contains("Usage:"));
    }

    @Test
    public void propertiesSetTheDefaults() throws Exception {
        File statsDir = tmp.newFolder();
        // With no arguments every setting comes from this file in the working directory, under
        // keys prefixed com.dls.jpos.dalnoza.
        Files.writeString(new File(tmp.getRoot(), "dalnoza.properties").toPath(),
                "com.dls.jpos.dalnoza.info=true\ncom.dls.jpos.dalnoza.scannerName=S2\n"
                + "com.dls.jpos.dalnoza.statsOutputType=log\ncom.dls.jpos.dalnoza.statsOutputDirectory=" + statsDir + "\n");
        assertEquals(0, run(tmp.getRoot()));
        assertTrue(Files.readString(new File(statsDir, "S2_stats.log").toPath()).contains("SC-200"));
    }

    @Test
    public void compareExitsWithTheFirmwareOrder() throws Exception {
        // The exit code is the compare result: 1.1.9 is older than S1's 1.2.0 and gives 1, the
        // same version gives 2, and 1.10.0 gives 3 because the parts are compared as numbers, 10 >
        // 2, not as text.
        assertEquals(1, run("-c", "-s", "S1", "-f", firmware("1.1.9")));
        assertEquals(2, run("-c", "-s", "S1", "-f", firmware("1.2.0")));
        assertEquals(3, run("-c", "-s", "S1", "-f", firmware("1.10.0")));
    }

    @Test
    public void forceUpdatesInsteadOfComparing() throws Exception {
        String missing = new File(tmp.getRoot(), "none.bin").getPath();
        // A compare on a missing file still exits 0, after printing Compare failed.
        assertEquals(0, run("-c", "-s", "S1", "-f", missing));
        assertTrue(out, out.contains("Compare failed"));
        // -u makes the run update even though -c is given, so the missing file now fails the
        // update and exits 255.
        assertEquals(255, run("-u", "-c", "-s", "S1", "-f", missing));
        assertTrue(out, out.contains("Firmware file not found"));
    }

    @Test
    public void updateReportsProgressAndInstallsTheFirmware() throws Exception {
        // Without -c the run updates, and a missing file exits 255.
        assertEquals(255, run("-s", "S1", "-f", new File(tmp.getRoot(), "none.bin").getPath()));
        assertTrue(out, out.contains("Firmware file not found"));

        // This JVM's JavaPOS loader must find the same registry, so the property is set before
        // ScannerUtils first uses it.
        System.setProperty("jpos.config.populatorFile", JPOS_XML);
        ScannerUtils scu = new ScannerUtils();
        String file = firmware("1.4.0");
        int[] result = {0};
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The progress and completion lines are printed to System.out by the status listener that
        // open registers, so they are captured here; the stream flushes automatically.
        System.setOut(new PrintStream(printed, true));
        try {
            scu.updateScanner("S2", file, result);
        } finally {
            // System.out is restored even when the update throws, so later output and other tests
            // are not lost.
            System.setOut(stdout);
        }
        assertEquals(0, result[0]);
        assertTrue(printed.toString(), printed.toString().contains("continuing...0%") && printed.toString().contains("completed successfully"));
        // After the update S2 holds 1.4.0, so comparing the same file gives 2, meaning the same
        // version.
        scu.compareVersions("S2", file, result);
        assertEquals(2, result[0]);

        // The reset is needed because updateScanner writes result[0] only on failure.
        result[0] = 0;
        // An empty version leaves the file's first line blank, so the update ends in a failure
        // status and result[0] becomes -1.
        scu.updateScanner("S2", firmware(""), result);
        assertEquals(-1, result[0]);
    }
}
