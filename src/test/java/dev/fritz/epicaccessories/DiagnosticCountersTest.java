package dev.fritz.epicaccessories;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.function.LongSupplier;

import net.minecraft.client.main.StandInClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J15: one frame of a full outfit moves every diagnostic counter by what it drew. */
class DiagnosticCountersTest {
    @TempDir
    Path game;

    @Test
    void oneFrameCountsEachKindOfWork() {
        StandInClient client = Frames.client(game, "relics");
        client.wear("necklace", "test:counted_amulet", "none");
        client.wear("hands", "artifacts:counted_glove", "box:right_arm");
        client.wear("back", "relics:leafy_mantle", "none");
        client.wear("ring", "test:counted_ring", "box:left_arm");
        List<LongSupplier> counters = List.of(AccessoryRenderContext::transformedPartCount,
                AccessoryRenderContext::renderedItemCount, AccessoryRenderContext::skinnedPartCount,
                AccessoryRenderContext::clothPartCount, SkinnedAccessoryModel::bakedModelCount,
                MissingCurioRenderer::renderedCount);
        long[] before = counters.stream().mapToLong(LongSupplier::getAsLong).toArray();
        client.tick("still");
        long[] after = counters.stream().mapToLong(LongSupplier::getAsLong).toArray();
        // Transformed: the ring's box, the skinned glove box, the mantle's chest and two sleeves,
        // the necklace body and its icon anchor; empty model parts are not drawn at all.
        // Items: necklace, glove, ring (Curios pass) and the mantle (Relics' layer).
        assertEquals(List.of(7L, 4L, 1L, 1L, 1L, 1L), List.of(after[0] - before[0], after[1] - before[1],
                after[2] - before[2], after[3] - before[3], after[4] - before[4], after[5] - before[5]));
    }
}
