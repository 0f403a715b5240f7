/*
 * Checks that the frame generation debug entry adds no lines while frame generation is
 * unavailable, by collecting whatever it passes to the callback into a list.
 */
package net.calnotix.render.profiling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugEntryFrameGenStatsTest {
    @TempDir
    Path gameDir;

    @Test
    void addsNoLinesWhileFrameGenerationIsUnavailable() {
        System.setProperty("gameDir", this.gameDir.toString());
        List<String> given = new ArrayList<>();

        // The three trailing arguments are null, and the call must return without invoking the
        // callback even once.
        new DebugEntryFrameGenStats().method_72751((group, lines) -> given.add(group + ": " + lines), null, null, null);

        assertEquals(List.of(), given);
    }
}
