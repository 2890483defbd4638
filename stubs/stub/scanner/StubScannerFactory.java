package stub.scanner;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Stand-in instance factory for the scanner device: the JavaPOS loader calls it for each
 * stubs/jpos.xml entry whose factoryClass names it.
 */
public class StubScannerFactory implements JposServiceInstanceFactory {

    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
        return new StubScannerService(entry);
    }
}
