// Stand-in for Minecraft's system utilities (host); the OS opener only records what was asked.
package net.minecraft;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_156 {
    private static final Logger LOGGER = LoggerFactory.getLogger(class_156.class);
    private static final OperatingSystem OS = new OperatingSystem();

    /** Every address the mod asked the OS to open, in order. */
    public static final List<String> OPENED = new CopyOnWriteArrayList<>();

    public static OperatingSystem method_668() {
        return OS;
    }

    public static class OperatingSystem {
        /** Open a URL or file path. */
        public void method_670(String uri) {
            open(uri);
        }

        public void method_673(URI uri) {
            open(uri.toString());
        }

        private void open(String address) {
            LOGGER.info("Opening {}", address);
            OPENED.add(address);
        }
    }
}
