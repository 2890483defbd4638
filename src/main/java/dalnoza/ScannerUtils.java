/*
 * Lists the logical names of the registry's Scanner entries, and runs three device jobs: a text
 * report of the scanner, a firmware compare and a firmware update. Each job calls open, which
 * wraps a new Scanner in an UpdateScanner and claims and enables it, then works on us.scanner, and
 * calls close in a finally block, so the device is released even when the job fails. The update
 * also blocks until the device sends a final status event. Errors are printed to System.err
 * whatever the verbosity.
 */
package dalnoza;

import java.util.Enumeration;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scanner;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.loader.JposServiceLoader;
import jpos.loader.JposServiceManager;

/**
 * ScannerUtils does the device work of UpdateScanner: it lists the scanners in jpos.xml, and
 * opens a scanner to capture its information, to compare a firmware file with its firmware or
 * to update its firmware.
 *
 * @see UpdateScanner
 */
public class ScannerUtils {

    /**
     * Only say checks it: messages that report progress are printed when it is true, while error
     * messages are printed in any case.
     */
    public boolean verbosity = false;
    /**
     * scannerInfo prints it as it stands, so it stays null in the report unless a caller assigns
     * it first.
     */
    public String modelNumber = null;

    public void setVerbosity(boolean verbosity) {
        this.verbosity = verbosity;
    }

    private void say(String message) {
        if (verbosity) {
            System.out.println(message);
        }
    }

    /**
     * @return the logical names of the Scanner entries in jpos.xml, or null when the entry
     * registry can't be read
     */
    public Vector vScannerList() {
        // The raw Vector takes the names in the order the registry enumerates its entries.
        Vector v = new Vector();
        try {
            say("Reading the JavaPOS entry registry");
            JposServiceManager manager = JposServiceLoader.getManager();
            // A failure to load the registry is kept by the populator rather than thrown, so it is
            // rethrown here to reach the catch and give null instead of an empty list.
            Exception loadError = manager.getRegPopulator().getLastLoadException();
            if (loadError != null) {
                throw loadError;
            }
            Enumeration en = manager.getEntryRegistry().getEntries();
            while (en.hasMoreElements()) {
                JposEntry entry = (JposEntry) en.nextElement();
                // The literal comes first so an entry with no category property is skipped without
                // a NullPointerException.
                if ("Scanner".equals(entry.getPropertyValue(JposEntry.DEVICE_CATEGORY_PROP_NAME))) {
                    v.addElement(entry.getLogicalName());
                }
            }
        } catch (Exception e) {
            System.err.println("Can't read the JavaPOS entry registry: " + e);
            // Null, unlike an empty Vector, tells the caller that the registry itself could not be
            // read.
            return null;
        }
        return v;
    }

    public String scannerInfo(String scannerName) {
        // Each line of the report ends in CRLF.
        String info = "Scanner: " + scannerName + "\r\n";
        UpdateScanner us = null;
        try {
            // If open throws, us stays null and the finally block's close(null) returns at once.
            us = open(scannerName);
            info += "Model number: " + modelNumber + "\r\n"
                    + "Service: " + us.scanner.getDeviceServiceDescription() + "\r\n"
                    + "Device: " + us.scanner.getPhysicalDeviceDescription() + "\r\n";
            // The health text read next is the result of this check, so the check must run first.
            us.scanner.checkHealth(JposConst.JPOS_CH_INTERNAL);
            info += "Health: " + us.scanner.getCheckHealthText() + "\r\n";
            // The one-element array is the out parameter that retrieveStatistics fills, and its
            // text is appended to the report as it comes.
            String[] statistics = {""};
            us.scanner.retrieveStatistics(statistics);
            info += statistics[0];
        } catch (Exception e) {
            // A failure ends the report with the exception text, so the caller always gets a
            // string, never an exception.
            info += e;
        } finally {
            close(us);
        }
        return info;
    }

    /**
     * result[0] receives the compare code; when the compare throws, the message is printed and
     * result[0] keeps its earlier value.
     */
    public void compareVersions(String scannerName, String fileName, int[] result) {
        UpdateScanner us = null;
        try {
            us = open(scannerName);
            say("Comparing " + fileName + " with the firmware of " + scannerName);
            us.scanner.compareFirmwareVersion(fileName, result);
            say("Compare result: " + result[0]);
        } catch (JposException e) {
            System.err.println("Compare failed: " + e.getMessage());
        } finally {
            close(us);
        }
    }

    /**
     * Updates the firmware and waits for the final status: result[0] stays 0 when the update
     * completed and is -1 when it failed.
     */
    public void updateScanner(String scannerName, String fileName, int[] result) throws JposException {
        // The array is both the lock and the slot that the event thread writes the latest status
        // into.
        final int[] status = {0};
        UpdateScanner us = null;
        try {
            us = open(scannerName);
            // This listener is added in addition to the UpdateScanner that open registers, so both
            // of them see every status event.
            us.scanner.addStatusUpdateListener(new StatusUpdateListener() {
                public void statusUpdateOccurred(StatusUpdateEvent sue) {
                    synchronized (status) {
                        status[0] = sue.getStatus();
                        status.notifyAll();
                    }
                }
            });
            say("Updating " + scannerName + " from " + fileName);
            us.scanner.updateFirmware(fileName);
            synchronized (status) {
                // Progress statuses lie below this range, and the range holds the final completion
                // and failure statuses of a firmware update, so the loop waits out the progress
                // and stops at the end. Because the listener writes under the same lock, a final
                // status that arrives before this block is not lost: the condition is already
                // false and the thread never waits.
                while (status[0] < JposConst.JPOS_SUE_UF_COMPLETE || status[0] > JposConst.JPOS_SUE_UF_COMPLETE_DEV_NOT_RESTORED) {
                    // wait releases the lock so the listener can set the status, and the loop
                    // tests the status again after each wake-up.
                    status.wait();
                }
            }
            // Only a plain completion counts as success: a completion whose device was not
            // restored, and every failure status, set -1.
            if (status[0] != JposConst.JPOS_SUE_UF_COMPLETE) {
                // result[0] is written only on failure, so the caller must set it to 0 beforehand.
                result[0] = -1;
            }
        } catch (InterruptedException e) {
            // An interrupted wait is reported as a JposException, the only checked exception this
            // method declares.
            throw new JposException(JposConst.JPOS_E_FAILURE, "Update interrupted", e);
        } finally {
            close(us);
        }
    }

    /**
     * Opens, claims and enables the scanner, with its UpdateScanner as status listener.
     */
    protected UpdateScanner open(String scannerName) throws JposException {
        UpdateScanner us = new UpdateScanner(scannerName);
        // The JavaPOS control is created here and the service is bound to it by the open call
        // below.
        us.scanner = new Scanner();
        try {
            say("Opening " + scannerName);
            us.scanner.open(scannerName);
            // The claim waits up to 1000 ms for the device.
            us.scanner.claim(1000);
            us.scanner.setDeviceEnabled(true);
            us.scanner.setDataEventEnabled(true);
            // The job fails with JPOS_E_DISABLED when the UpdateScanner does not report the device
            // as enabled after the two setters.
            if (!us.isEnabled()) {
                throw new JposException(JposConst.JPOS_E_DISABLED, scannerName + " is not enabled");
            }
        } catch (JposException e) {
            // A device that opened but could not be claimed or enabled is closed before the
            // exception goes to the caller.
            close(us);
            throw e;
        }
        // The UpdateScanner is registered for status events only after the device has opened
        // successfully.
        us.scanner.addStatusUpdateListener(us);
        return us;
    }

    protected void close(UpdateScanner us) {
        if (us == null) {
            return;
        }
        try {
            say("Releasing and closing " + us.scannerLogicalName);
            // Release is called only for a claimed device, so a device that opened but was never
            // claimed is simply closed.
            if (us.scanner.getClaimed()) {
                us.scanner.release();
            }
            // close runs after release, and any JposException from either call is dropped, so
            // close never throws.
            us.scanner.close();
        } catch (JposException e) {
            // a scanner that did not open has nothing to release or close
        }
    }
}
