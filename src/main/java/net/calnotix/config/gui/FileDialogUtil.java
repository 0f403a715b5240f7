package net.calnotix.config.gui;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * The system's open-file dialog. It runs on its own thread so the render thread never waits on it.
 */
public final class FileDialogUtil {
    private static final ExecutorService DIALOG_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "File dialog");
        thread.setDaemon(true);
        return thread;
    });

    private FileDialogUtil() {
    }

    /**
     * Completes with the chosen file, with Optional.empty() when the dialog is cancelled, and
     * exceptionally when it cannot be shown.
     */
    public static CompletableFuture<Optional<Path>> openFileDialog(String title, Path defaultPath,
                                                                   String filterDescription, String[] filterPatterns) {
        return CompletableFuture.supplyAsync(() -> {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer patterns = stack.mallocPointer(filterPatterns.length);
                for (String pattern : filterPatterns) {
                    patterns.put(stack.UTF8(pattern));
                }
                patterns.flip();

                String start = defaultPath.toAbsolutePath() + File.separator;
                String chosen = TinyFileDialogs.tinyfd_openFileDialog(title, start, patterns, filterDescription, false);
                return Optional.ofNullable(chosen).map(Path::of);
            }
        }, DIALOG_THREAD);
    }
}
