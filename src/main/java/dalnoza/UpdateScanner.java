/*
 * Command-line utility that updates, compares or reports on a JavaPOS scanner's firmware. Defaults
 * are read from dalnoza.properties under branding-prefixed keys, and options given on the command
 * line override them. main then tries the modes in a fixed order (compare, forced update, info,
 * list, plain update), and the first one that matches ends the process with System.exit.
 * ScannerUtils does the device work and reports back through a ten-element int array whose first
 * element becomes the exit code. statusUpdateOccurred turns JavaPOS firmware-update status events
 * into console messages.
 */
package dalnoza;

import com.dls.jpos.common.Branding;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scanner;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

/**
 * UpdateScanner is a basic Peripheral update utility It displays the
 * scanners available in the jpos.xml file It can update the firmware in the
 * selected scanner from a given filename
 * <p>
 * The intent is to allow a Java process to act as an update engine for a
 * Peripheral.
 *
 * @see CmdLineParser
 * @see Scanner
 * @see ScannerUtils
 */
public class UpdateScanner implements DataListener, ErrorListener, StatusUpdateListener {

    /**
     * Version string of the utility; the usage text prints a version read from props rather than
     * this field.
     */
    public static String version = "1.14.015";
    /**
     * Static so main can set these and printUsage can read props; printUsage needs props to be
     * non-null before it is called.
     */
    protected static Props scannerProps = null;
    protected static Props props = null;
    /**
     * Read by isEnabled; both constructors leave it null.
     */
    protected Scanner scanner = null;
    protected String scannerLogicalName = null;
    protected String statsOutputType = null;

    /**
     * Private no-argument constructor, reached only through the public constructor's this() call.
     */
    private UpdateScanner() throws JposException {
    }

    /**
     * Stores the logical name and nothing more; no device is opened or claimed here.
     */
    public UpdateScanner(String scannerLogicalName) throws JposException {
        this();
        this.scannerLogicalName = scannerLogicalName;
    }

    /**
     * Returns true only when the device and its data events are both enabled; any exception,
     * including a NullPointerException while scanner is still null, is swallowed and yields false.
     */
    public boolean isEnabled() {
        boolean enabled = false;
        try {
            enabled = scanner.getDeviceEnabled() && scanner.getDataEventEnabled();
        } catch (Exception e) {
        }
        return enabled;
    }

    public static void main(String args[]) {

        // The -u/--force option is declared as a boolean, while -s, -m, -x and -f take string
        // values.
        CmdLineParser parser = new CmdLineParser();
        CmdLineParser.Option help = parser.addBooleanOption('h', "help");
        CmdLineParser.Option info = parser.addBooleanOption('i', "info");
        CmdLineParser.Option list = parser.addBooleanOption('l', "list");
        CmdLineParser.Option compare = parser.addBooleanOption('c', "compare");
        CmdLineParser.Option verbose = parser.addBooleanOption('v', "verbose");
        CmdLineParser.Option scannerArg = parser.addStringOption('s', "scanner");
        CmdLineParser.Option modelNumArg = parser.addStringOption('m', "model");
        CmdLineParser.Option statExtArg = parser.addStringOption('x', "statExt");
        CmdLineParser.Option forceUpdate = parser.addBooleanOption('u', "force");
        CmdLineParser.Option filename = parser.addStringOption('f', "filename");
        // Created before parsing because the parse-error path calls printUsage, which reads from
        // props; the properties file itself is loaded only after parsing succeeds.
        props = new Props();
        try {
            parser.parse(args);
        } catch (CmdLineParser.OptionException e) {
            System.err.println(e.getMessage());
            printUsage();
            System.exit(2);
        }

        // get config props
        props.load("dalnoza.properties");
        // Shared helper for every mode; main copies the model number and verbosity into it before
        // any mode runs.
        ScannerUtils scu = new ScannerUtils();

        // Boxed Booleans are used so they can hold the results of getOptionValue; booleanValue()
        // unboxes them for the props lookups.
        Boolean bHelp = false;
        Boolean bVerbose = false;
        Boolean bList = false;
        Boolean bInfo = false;
        Boolean bCompare = false;
        Boolean bForceUpdate = false;
        Boolean bTemp = false;
        // Placeholder model number, replaced below by the -m value or the modelNumber property.
        String modelNumber = "xxxxxxxxxx";
        String scannerName = null;
        String updateFileName = null;
        String statsOutputType = null;
        Branding oBr = Branding.getInstance();
        // Every default below is read from a key of the form com.<prefix>.jpos.dalnoza.<name>, so
        // the keys follow the branding prefix.
        String sPre = oBr.getBrandingPrefix();
        String sProp = null;

        // get default props
        sProp = "com." + sPre + ".jpos.dalnoza.info";
        bInfo = props.get(sProp, bInfo.booleanValue());

        sProp = "com." + sPre + ".jpos.dalnoza.compare";
        bCompare = props.get(sProp, bCompare.booleanValue());

        sProp = "com." + sPre + ".jpos.dalnoza.list";
        bList = props.get(sProp, bList.booleanValue());

        sProp = "com." + sPre + ".jpos.dalnoza.verbose";
        bVerbose = props.get(sProp, bVerbose.booleanValue());

        sProp = "com." + sPre + ".jpos.dalnoza.forceUpdate";
        bForceUpdate = props.get(sProp, bForceUpdate.booleanValue());

        sProp = "com." + sPre + ".jpos.dalnoza.statsOutputType";
        statsOutputType = props.get(sProp, "txt");

        // override defaults with cmd line props
        // getOptionValue returns null when the option is absent. Help exits 0 before any other
        // mode is considered.
        bHelp = (Boolean) parser.getOptionValue(help);
        if (bHelp == null) {
            bHelp = false;
        } else {
            printUsage();
            System.exit(0);
        }
        // When -v is given, it also sets scu.verbosity at once; when verbosity comes only from the
        // properties file, scu receives it later through setVerbosity, and only in the two update
        // branches.
        bTemp = (Boolean) parser.getOptionValue(verbose);
        // Boolean options only override when given on the command line, so a true value from
        // dalnoza.properties cannot be switched off from the command line.
        if (bTemp != null) {
            bVerbose = bTemp;
            scu.verbosity = bTemp;
        }
        bTemp = (Boolean) parser.getOptionValue(list);
        if (bTemp != null) {
            bList = bTemp;
        }
        bTemp = (Boolean) parser.getOptionValue(info);
        if (bTemp != null) {
            bInfo = bTemp;
        }
        bTemp = (Boolean) parser.getOptionValue(compare);
        if (bTemp != null) {
            bCompare = bTemp;
        }
        bTemp = (Boolean) parser.getOptionValue(forceUpdate);
        if (bTemp != null) {
            bForceUpdate = bTemp;
        }
        // Among the string options, an absent value falls back to a property, and each has a
        // sentinel default: modelNumber "xxxxxxxxxx", statsOutputType "xml", scannerName
        // "default", fileName "NONE".
        modelNumber = (String) parser.getOptionValue(modelNumArg);
        if (modelNumber == null) {
            sProp = "com." + sPre + ".jpos.dalnoza.modelNumber";
            modelNumber = props.get(sProp, "xxxxxxxxxx");
        }
        scu.modelNumber = modelNumber;
        statsOutputType = (String) parser.getOptionValue(statExtArg);
        if (statsOutputType == null) {
            sProp = "com." + sPre + ".jpos.dalnoza.statsOutputType";
            statsOutputType = props.get(sProp, "xml");
        }

        // The compare, update and info modes treat the scanner name "default" as if no scanner had
        // been named.
        scannerName = (String) parser.getOptionValue(scannerArg);
        if (scannerName == null) {
            sProp = "com." + sPre + ".jpos.dalnoza.scannerName";
            scannerName = props.get(sProp, "default");
        }
        // The file name "NONE" marks that no update file was given, so the compare and update
        // branches skip it.
        updateFileName = (String) parser.getOptionValue(filename);
        if (updateFileName == null) {
            sProp = "com." + sPre + ".jpos.dalnoza.fileName";
            updateFileName = props.get(sProp, "NONE");
        }

        // -c, --compare  compare <filename> with firmware in <ScannerName>, -scanner <ScannerName> & -filename <fileName> are required
        if (updateFileName.length() > 0 && scannerName.length() > 0 && bCompare && !bForceUpdate && !scannerName.contentEquals("default") && !updateFileName.contentEquals("NONE")) {
            // Ten zeroed slots that compareVersions fills in; only result[0] is read here, as the
            // process exit code.
            int[] result = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            scu.compareVersions(scannerName, updateFileName, result);

            // For example, if compareVersions leaves result[0] at 0, the process exits with status
            // 0.
            System.exit(result[0]);
        }

        // -u, --force    force update regardless of file version passed in
        if (updateFileName.length() > 0 && scannerName.length() > 0 && bForceUpdate && !scannerName.contentEquals("default") && !updateFileName.contentEquals("NONE")) {
            int[] result = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            try {
                scu.setVerbosity(bVerbose);
                scu.updateScanner(scannerName, updateFileName, result);
            } catch (Exception ex) {
                // Any exception from the update prints the class name joined directly to the
                // message and exits with -1, skipping the reset wait.
                System.err.println(UpdateScanner.class.getName() + ex.getMessage());
                System.exit(-1);
            }

            try {
                if (bVerbose) {
                    System.out.println("Resetting scanner - please wait");
                }
                // Waits 30 seconds for the scanner to reset before exiting; an interruption is
                // only printed, and the exit still uses result[0].
                Thread.sleep(30000);
            } catch (InterruptedException ex) {
                System.err.println(UpdateScanner.class.getName() + ex.getMessage());
            }
            System.exit(result[0]);
        }
        // -i, --info     print info to screen and to scannerinfo.txt file, -scanner <ScannerName> is required
        if (bInfo && (scannerName.length() == 0 || scannerName.contentEquals("default"))) {
            printUsage();
            System.exit(0);
        }
        if (bInfo && scannerName.length() > 0 && !scannerName.contentEquals("default")) {
            // The scanner info is fetched before the output path is worked out, and it is printed
            // or checked only after the file has been written.
            String scannerInfo = scu.scannerInfo(scannerName);
            scannerProps = new Props();
            scannerProps.save("stats.properties");
            sProp = "com." + sPre + ".jpos.dalnoza.statsOutputDirectory";
            String outputDirectory = props.get(sProp, "");
            // For example, scanner "Scan1" with output type "xml" gives "Scan1_stats.xml".
            String statsFilename = scannerName + "_stats." + statsOutputType;
            String strOS = System.getProperty("os.name").toUpperCase();
            FileWriter outFile = null;
            File statsFile = null;
            // set default output directory
            File dirTest = new File(outputDirectory);
            // Falls back to the JVM temp directory when the configured directory is empty, is not
            // a directory, or cannot be written.
            if (outputDirectory.length() == 0 || (!dirTest.isDirectory()) || (!dirTest.canWrite())) {
                outputDirectory = System.getProperty("java.io.tmpdir");
            }

            // The OS name is upper-cased, so any name containing "WINDOWS" gets backslashes and
            // every other system gets forward slashes.
            if (strOS.contains("WINDOWS")) {
                // windows based server
                outputDirectory = outputDirectory.replace("/", "\\");
            } else {
                // non windows based server
                outputDirectory = outputDirectory.replace("\\", "/");
            }

            // make sure the last character is the file separator
            if (!outputDirectory.substring(outputDirectory.length() - 1).equals(File.separator)) {
                // For example, "/var/stats" becomes "/var/stats/", while a temp directory that
                // already ends with the separator is left unchanged.
                outputDirectory += File.separator;
            }

            // create filename including full path
            statsFilename = outputDirectory + statsFilename;
            try {
                statsFile = new File(statsFilename);
                // Any earlier stats file with the same name is removed, so the file holds only
                // this run's info followed by CRLF.
                if (statsFile.exists()) {
                    statsFile.delete();
                }
                outFile = new FileWriter(statsFile);
                outFile.write(scannerInfo + "\r\n");
                outFile.flush();
                outFile.close();
            } catch (IOException e) {
                // A write failure is only reported on stdout; the mode still goes on and decides
                // the exit code from scannerInfo.
                System.out.print("Error creating log file. " + e.getLocalizedMessage());
            } finally {
                try {
                    if (outFile != null) {
                        outFile.close();
                    }
                } catch (IOException e) {
                }
            }

            if (bVerbose) {
                System.out.println(scannerInfo);
            }
            // A report containing the text "Exception" is taken as a failure: usage is printed and
            // the exit code is -1, even though the file was already written.
            if (scannerInfo.contains("Exception")) {
                printUsage();
                System.exit(-1);
            }
            System.exit(0);
        }

        // -l, --list     list all available ScannerNames in jpos.xml file
        if (bList) {
            // A null list is taken as failure and exits with -1; otherwise each entry is cast to
            // String and printed on its own line, and the process exits with 0.
            Vector v = scu.vScannerList();
            if (v == null) {
                printUsage();
                System.exit(-1);
            }
            Enumeration en = v.elements();
            while (en.hasMoreElements()) {
                String scanName = (String) en.nextElement();
                System.out.println(scanName);
            }
            System.exit(0);
        }

        // final check - default behavior of update
        // [-s, --scanner] <firmware update with a ScannerName> [-f,--filename] <filename>
        if (updateFileName.length() > 0 && scannerName.length() > 0 && !scannerName.contentEquals("default") && !updateFileName.contentEquals("NONE")) {
            // build result array - it is a place holder for results. 
            int[] result = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

            // Reached only when no earlier mode exited, with both a real scanner name and an
            // update file; if these checks fail too, main simply returns without calling
            // System.exit.
            try {
                scu.setVerbosity(bVerbose);
                scu.updateScanner(scannerName, updateFileName, result);

            } catch (Exception ex) {
                System.err.println(UpdateScanner.class.getName() + ex.getMessage());
                System.exit(-1);
            }

            try {
                if (bVerbose) {
                    System.out.println("Resetting scanner - please wait");
                }
                Thread.sleep(30000);
            } catch (InterruptedException ex) {
                System.err.println(UpdateScanner.class.getName() + ex.getMessage());
            }
            // The exit status is whatever updateScanner left in result[0].
            System.exit(result[0]);
        }
    }

    @Override
    public void dataOccurred(DataEvent de) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void errorOccurred(ErrorEvent ee) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void statusUpdateOccurred(StatusUpdateEvent sue) {
        // Progress codes are offsets from JPOS_SUE_UF_PROGRESS; any status that is neither
        // progress nor one of the listed cases is ignored.
        int status = sue.getStatus();

        // 2100..2199 report firmware update progress in percent
        if ((status >= JposConst.JPOS_SUE_UF_PROGRESS) && (status < JposConst.JPOS_SUE_UF_COMPLETE)) {
            // For example, a status of JPOS_SUE_UF_PROGRESS + 45 gives value 45 and prints
            // "...45%".
            int value = status - JposConst.JPOS_SUE_UF_PROGRESS;
            System.out.println("The update firmware process is continuing..." + value + "%\r");
        } else {
            switch (status) {
                case JposConst.JPOS_SUE_UF_COMPLETE:
                    System.out.println("\nThe update firmware process has completed successfully.\n");
                    break;
                case JposConst.JPOS_SUE_UF_FAILED_DEV_OK:
                    System.out.println("\n***********************************************************************\nThe update firmware process failed but the device is still operational. \n**********************************************************************\n");
                    break;
                case JposConst.JPOS_SUE_UF_FAILED_DEV_UNRECOVERABLE:
                    System.out.println("\n***********************************************************************\nThe update firmware process failed and the device is neither usable\nnor recoverable through software. The device requires service to be returned to an \noperational state.\n**********************************************************************\n");
                    break;
                case JposConst.JPOS_SUE_UF_FAILED_DEV_NEEDS_FIRMWARE:
                    System.out.println("\n***********************************************************************\nThe update firmware process failed and the device will\nnot be operational until another attempt to update the\nfirmware is successful.\n**********************************************************************\n");
                    break;
                case JposConst.JPOS_SUE_UF_FAILED_DEV_UNKNOWN:
                    System.out.println("\n**********************************************************************\nThe update firmware process failed and the device is in an indeterminate state.\n**********************************************************************\n");
                    break;
                case JposConst.JPOS_SUE_UF_COMPLETE_DEV_NOT_RESTORED:
                    System.out.println("\n***********************************************************************\nThe update firmware process succeeded, however the Service and/or \nthe physical device cannot be returned to the state they were in before the \nupdate firmware process started. The Service has restored all properties to \ntheir default initialization values. To ensure consistent Service and \nphysical device states, the application needs to close the Service, then \nopen, claim, and enable again, and also restore all custom application settings.\n**********************************************************************\n");
                    break;
                default:
                    break;
            }
        }
    }

    private static void printUsage() {
        // The version is read from a fixed com.dls key rather than the branding-prefixed one used
        // elsewhere, and the whole text goes to stderr.
        String helpString = "dalnoza version: "
                + props.get("com.dls.jpos.dalnoza.version", "new") + "\n"
                + "Usage:dalnoza.UpdateScanner "
                + "[-v, --verbose] "
                + "[-h, --help] "
                + "[-i, --info] "
                + "[-l, --list] "
                + "[-c, --compare] "
                + "[-f, --force] "
                + "[-s, --scanner] <ScannerName> "
                + "[-f, --filename] <fileName>\r\n"
                + "The default behavior is to update the firmware using the [-s, --scanner] <ScannerName> [-f,--filename] <filename> options\r\n"
                + "Options:\r\n"
                + "-h, --help     print this information\r\n"
                + "-i, --info     print info to screen and to scannerinfo.txt file, -scanner <ScannerName> is required\r\n"
                + "-c, --compare  compare <filename> with firmware in <ScannerName>, -scanner <ScannerName> & -filename <fileName> are required\r\n"
                + "-l, --list     list all available ScannerNames in jpos.xml file\r\n"
                + "-u, --force    force update regardless of file version passed in\r\n"
                + "-m, --model    model number used in statistics and inromation capture\r\n"
                + "-v, --verbose  print operational information to the console\r\n";
        System.err.println(helpString);
    }
}
