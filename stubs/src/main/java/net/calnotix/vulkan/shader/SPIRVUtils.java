// Stand-in for the Vulkan renderer's shader compiler helper (host): only keeps the external include paths it is given.
package net.calnotix.vulkan.shader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SPIRVUtils {
    private static final List<String> EXTERNAL_INCLUDE_PATHS = new ArrayList<>();

    public static synchronized void clearExternalIncludePaths() {
        EXTERNAL_INCLUDE_PATHS.clear();
    }

    public static synchronized void setExternalIncludePaths(Collection<String> includePathUris) {
        EXTERNAL_INCLUDE_PATHS.clear();
        EXTERNAL_INCLUDE_PATHS.addAll(includePathUris);
    }

    public static synchronized List<String> getExternalIncludePaths() {
        return List.copyOf(EXTERNAL_INCLUDE_PATHS);
    }
}
