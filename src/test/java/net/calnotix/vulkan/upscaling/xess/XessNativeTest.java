/*
 * Tests how the XeSS bridge searches for its native library. One test checks the order of the
 * tried paths and that files which are not libraries leave it unloaded. The other checks that the
 * bridge class still initializes when its own code source has no file path. LWJGL's debug output
 * goes into one shared buffer, and reloadAndListAttempts turns that buffer into the list of paths
 * tried by a single reload. Each test gets its own temp game folder through the gameDir property,
 * and the override property is cleared after each test so no later reload sees it.
 */
package net.calnotix.vulkan.upscaling.xess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.system.Configuration;

class XessNativeTest {
    private static final String LOADING = "[LWJGL] Loading library: ";
    /** The bridge logs only success, so the attempts are read from LWJGL's debug output. */
    private static final ByteArrayOutputStream LWJGL_LOG = new ByteArrayOutputStream();

    static {
        // Set in the static initializer, before any test touches the bridge, so even the first
        // load attempt is logged into the buffer.
        Configuration.DEBUG.set(true);
        // Autoflush makes each logged line reach the buffer before reloadAndListAttempts reads it.
        Configuration.DEBUG_STREAM.set(new PrintStream(LWJGL_LOG, true));
    }

    @TempDir
    Path gameDir;

    @BeforeEach
    void useGameDir() {
        System.setProperty("gameDir", this.gameDir.toString());
    }

    @AfterEach
    void clearOverride() {
        // Without this, the override file of one test would stay the first candidate for every
        // later reload.
        System.clearProperty("calnotix.xess.library");
    }

    @Test
    void overrideThenInstalledRuntimeAreTriedAndANonLibraryLeavesItUnloaded() throws Exception {
        // Read before any override or runtime file exists, so this is the error from the plain
        // search path, which the last assert expects again after both extra candidates fail.
        String searchPathReason = XessNative.getLoadFailureReason();
        Path override = Files.writeString(this.gameDir.resolve("override.so"), "not a library");
        System.setProperty("calnotix.xess.library", override.toString());
        // The folder is created but left empty here, which the first reload checks.
        Path runtime = Files.createDirectories(XessRuntimeInstaller.runtimeDirectory());

        // An empty runtime folder is not a candidate.
        List<String> attempts = reloadAndListAttempts();
        assertEquals(override.toString(), attempts.get(0));
        assertFalse(attempts.contains(runtime.resolve("libxess.dll").toString()));

        // Once the file exists, it becomes the second candidate, right after the override;
        // subList(0, 2) ignores whatever the search path tries after them.
        Files.writeString(runtime.resolve("libxess.dll"), "not a library");
        assertEquals(List.of(override.toString(), runtime.resolve("libxess.dll").toString()),
                reloadAndListAttempts().subList(0, 2));

        assertNull(XessNative.get());
        assertFalse(XessNative.isLoadable());
        // Only the last error, the search path's, is kept as the reason.
        assertEquals(searchPathReason, XessNative.getLoadFailureReason());
    }

    @Test
    void aCodeSourceWithNoFilePathStillLetsTheBridgeLoad() throws Exception {
        // As for a jar nested in the mod jar: its location is not a file the default file system holds.
        CodeSource nested = new CodeSource(new URL("jar:file:/mods/calnotix.jar!/"), (Certificate[]) null);
        String xessPackage = XessNative.class.getPackageName() + ".";
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only the bridge's package is defined by this loader; everything else, LWJGL
                // included, comes from the parent as usual.
                if (!name.startsWith(xessPackage)) {
                    return super.loadClass(name, resolve);
                }
                // Checking findLoadedClass under the loading lock keeps each class defined once
                // per loader, since defining the same name twice throws a LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        // Every class of the package gets the same domain, so the bridge sees the
                        // nested location whichever class asks.
                        return defineClass(name, bytes, 0, bytes.length, new ProtectionDomain(nested, null));
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        // Initializing here runs the static setup under the odd code source; reflection is needed
        // because this Class differs from the XessNative the test was compiled against.
        Class<?> bridge = Class.forName(XessNative.class.getName(), true, loader);
        assertEquals(false, bridge.getMethod("isLoadable").invoke(null));
    }

    private static List<String> reloadAndListAttempts() {
        // Clearing first keeps only this reload's lines, so index 0 is the first path tried by
        // this call.
        LWJGL_LOG.reset();
        XessNative.reload();
        return LWJGL_LOG.toString().lines()
                .filter(line -> line.startsWith(LOADING))
                .map(line -> line.substring(LOADING.length()))
                .toList();
    }
}
