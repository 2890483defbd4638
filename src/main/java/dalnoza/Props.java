package dalnoza;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Props holds the utility's settings, read from a properties file such as dalnoza.properties.
 * A key that is not set, or a file that is not there, leaves the caller's default in force.
 */
public class Props {

    protected Properties properties = new Properties();

    public void load(String file) {
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
        }
    }

    public boolean get(String key, boolean def) {
        String value = properties.getProperty(key);
        return (value == null) ? def : Boolean.parseBoolean(value.trim());
    }

    public String get(String key, String def) {
        String value = properties.getProperty(key);
        return (value == null) ? def : value.trim();
    }

    public void save(String file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            System.out.println("Error saving " + file + ". " + e.getLocalizedMessage());
        }
    }
}
