/*
 * Answers the Scanner calls from the props of its jpos.xml entry, and a firmware update runs on
 * its own thread, firing progress events and then a final status.
 */
package stub.scanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService114;

/**
 * Stand-in JavaPOS Scanner service for a scanner device, loaded through stubs/jpos.xml. Its
 * model, serial number and firmware version are the entry's props. A firmware file's version is
 * its first line; an update makes it the entry's firmware version, which lasts while the process
 * runs. Members that the utility does not call answer plainly.
 */
public class StubScannerService implements ScannerService114, JposServiceInstance {

    private final JposEntry entry;
    private EventCallbacks callbacks;
    private boolean claimed, deviceEnabled, dataEventEnabled;
    private int state = JposConst.JPOS_S_CLOSED;
    private String checkHealthText = "";

    public StubScannerService(JposEntry entry) {
        this.entry = entry;
    }

    private String prop(String name) {
        Object value = entry.getPropertyValue(name);
        return (value == null) ? "" : value.toString();
    }

    private File firmwareFile(String fileName) throws JposException {
        File file = new File(fileName);
        if (!file.isFile()) {
            throw new JposException(JposConst.JPOS_E_NOEXIST, "Firmware file not found: " + fileName);
        }
        return file;
    }

    private static String fileVersion(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line = in.readLine();
            return (line == null) ? "" : line.trim();
        }
    }

    /**
     * Orders dotted numeric versions; versions that are not numbers are only same or different.
     */
    static int order(String fileVersion, String deviceVersion) {
        if (fileVersion.length() == 0) {
            return JposConst.JPOS_CFV_FIRMWARE_UNKNOWN;
        }
        String[] a = fileVersion.split("\\.");
        String[] b = deviceVersion.split("\\.");
        try {
            for (int i = 0; i < Math.max(a.length, b.length); i++) {
                int x = (i < a.length) ? Integer.parseInt(a[i]) : 0;
                int y = (i < b.length) ? Integer.parseInt(b[i]) : 0;
                if (x != y) {
                    return (x < y) ? JposConst.JPOS_CFV_FIRMWARE_OLDER : JposConst.JPOS_CFV_FIRMWARE_NEWER;
                }
            }
            return JposConst.JPOS_CFV_FIRMWARE_SAME;
        } catch (NumberFormatException e) {
            return fileVersion.equals(deviceVersion) ? JposConst.JPOS_CFV_FIRMWARE_SAME : JposConst.JPOS_CFV_FIRMWARE_DIFFERENT;
        }
    }

    public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
        try {
            result[0] = order(fileVersion(firmwareFile(firmwareFileName)), prop("firmwareVersion"));
        } catch (IOException e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "Can't read " + firmwareFileName, e);
        }
    }

    public void updateFirmware(String firmwareFileName) throws JposException {
        final File file = firmwareFile(firmwareFileName);
        new Thread(new Runnable() {
            public void run() {
                int status = JposConst.JPOS_SUE_UF_FAILED_DEV_OK;
                try (InputStream in = new FileInputStream(file)) {
                    long size = Math.max(1, file.length());
                    byte[] chunk = new byte[(int) (size / 10) + 1];
                    long done = 0;
                    while (done < size) {
                        fire(JposConst.JPOS_SUE_UF_PROGRESS + (int) (done * 100 / size));
                        int n = in.read(chunk);
                        if (n < 0) {
                            break;
                        }
                        done += n;
                    }
                    String version = fileVersion(file);
                    if (version.length() > 0) {
                        entry.modifyPropertyValue("firmwareVersion", version);
                        status = JposConst.JPOS_SUE_UF_COMPLETE;
                    }
                } catch (IOException e) {
                }
                fire(status);
            }
        }).start();
    }

    private void fire(int status) {
        callbacks.fireStatusUpdateEvent(new StatusUpdateEvent(callbacks.getEventSource(), status));
    }

    /**
     * Ignores the level and tests nothing, whereas a JavaPOS health check exercises the device;
     * the text only reports the stored version.
     */
    public void checkHealth(int level) throws JposException {
        checkHealthText = "Internal HCheck: Successful, firmware " + prop("firmwareVersion");
    }

    public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
        statisticsBuffer[0] = "<?xml version=\"1.0\"?>\r\n<UPOSStat version=\"1.14.0\">\r\n<Equipment>\r\n"
                + "<UnifiedPOSVersion>1.14</UnifiedPOSVersion>\r\n<DeviceCategory UPOS=\"Scanner\"/>\r\n"
                + "<ManufacturerName>" + prop(JposEntry.VENDOR_NAME_PROP_NAME) + "</ManufacturerName>\r\n"
                + "<ModelName>" + prop("modelNumber") + "</ModelName>\r\n"
                + "<SerialNumber>" + prop("serialNumber") + "</SerialNumber>\r\n"
                + "<FirmwareRevision>" + prop("firmwareVersion") + "</FirmwareRevision>\r\n"
                + "</Equipment>\r\n</UPOSStat>";
    }

    public void open(String logicalName, EventCallbacks cb) throws JposException {
        callbacks = cb;
        state = JposConst.JPOS_S_IDLE;
    }

    public void close() throws JposException {
        release();
        state = JposConst.JPOS_S_CLOSED;
    }

    /**
     * Ignores the timeout and always succeeds, whereas a JavaPOS claim can wait and then fail
     * while another control holds the device.
     */
    public void claim(int timeout) throws JposException {
        claimed = true;
    }

    public void release() throws JposException {
        claimed = false;
        deviceEnabled = false;
        dataEventEnabled = false;
    }

    public void deleteInstance() throws JposException {
    }

    public String getCheckHealthText() throws JposException { return checkHealthText; }
    public boolean getClaimed() throws JposException { return claimed; }
    public boolean getDeviceEnabled() throws JposException { return deviceEnabled; }
    public void setDeviceEnabled(boolean enabled) throws JposException { deviceEnabled = enabled; }
    public String getDeviceServiceDescription() throws JposException { return "Stand-in JavaPOS Scanner service"; }
    public int getDeviceServiceVersion() throws JposException { return 1014000; }
    public boolean getFreezeEvents() throws JposException { return false; }
    public void setFreezeEvents(boolean freeze) throws JposException { }
    public String getPhysicalDeviceDescription() throws JposException { return prop(JposEntry.PRODUCT_DESCRIPTION_PROP_NAME); }
    public String getPhysicalDeviceName() throws JposException { return prop(JposEntry.PRODUCT_NAME_PROP_NAME); }
    public int getState() throws JposException { return state; }
    public void directIO(int command, int[] data, Object object) throws JposException { }
    public boolean getAutoDisable() throws JposException { return false; }
    public void setAutoDisable(boolean autoDisable) throws JposException { }
    public int getDataCount() throws JposException { return 0; }
    public boolean getDataEventEnabled() throws JposException { return dataEventEnabled; }
    public void setDataEventEnabled(boolean enabled) throws JposException { dataEventEnabled = enabled; }
    public boolean getDecodeData() throws JposException { return false; }
    public void setDecodeData(boolean decodeData) throws JposException { }
    public byte[] getScanData() throws JposException { return new byte[0]; }
    public byte[] getScanDataLabel() throws JposException { return new byte[0]; }
    public int getScanDataType() throws JposException { return 0; }
    public void clearInput() throws JposException { }
    public void clearInputProperties() throws JposException { }
    public int getCapPowerReporting() throws JposException { return JposConst.JPOS_PR_NONE; }
    public int getPowerNotify() throws JposException { return JposConst.JPOS_PN_DISABLED; }
    public void setPowerNotify(int powerNotify) throws JposException { }
    public int getPowerState() throws JposException { return JposConst.JPOS_PS_UNKNOWN; }
    public boolean getCapStatisticsReporting() throws JposException { return true; }
    public boolean getCapUpdateStatistics() throws JposException { return false; }
    public void resetStatistics(String statisticsBuffer) throws JposException { }
    public void updateStatistics(String statisticsBuffer) throws JposException { }
    public boolean getCapCompareFirmwareVersion() throws JposException { return true; }
    public boolean getCapUpdateFirmware() throws JposException { return true; }
}
