package dev.milemex.generatoraccelerator2.noise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.MixinTestHost;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

/**
 * The start-up self-check, as {@code GeneratorAccelerator.init} runs it, on noises that the main config's noise
 * mixins and its plugin (with the late overwrites) change.
 */
class SelfCheckTest {

    private static final String[] MIXINS = {"dev.milemex.generatoraccelerator2.mixin.ImprovedNoiseMixin",
        "dev.milemex.generatoraccelerator2.mixin.PerlinNoiseMixin", "dev.milemex.generatoraccelerator2.mixin.BlendedNoiseMixin",
        "dev.milemex.generatoraccelerator2.mixin.PerlinNoiseAccessor", "dev.milemex.generatoraccelerator2.mixin.NormalNoiseAccessor",
        "dev.milemex.generatoraccelerator2.mixin.BlendedNoiseAccessor"};

    /** Loaded in the host, so SelfCheck runs on the noises as the mixins and the plugin leave them. */
    static final class Run implements Consumer<Logger> {
        @Override
        public void accept(Logger log) {
            SelfCheck.run(log);
        }
    }

    /** The calls the check makes on its logger, each as its level, message pattern and arguments (one array). */
    private static List<Object[]> run(String... mixins) throws Exception {
        List<Object[]> lines = new ArrayList<>();
        Logger log = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class},
            (proxy, method, args) -> {
                lines.add(new Object[]{method.getName(), args[0], args[1]});
                return null;
            });
        new MixinTestHost(MixinTestHost.PLUGIN, mixins).<Consumer<Logger>>make(Run.class).accept(log);
        return lines;
    }

    @Test
    void passesOnTheGamesNoisesAndFailsWhereTheFusedTablesDifferFromTheGames() throws Exception {
        List<Object[]> ok = run(MIXINS);
        assertEquals(1, ok.size(), Arrays.deepToString(ok.toArray()));
        assertEquals("info", ok.get(0)[0], Arrays.deepToString(ok.get(0)));
        assertTrue(((String) ok.get(0)[1]).startsWith("fused noise self-check passed"), (String) ok.get(0)[1]);

        // Another mod reverses each permutation table after the fused copy of it is made: the game's bodies read
        // the table, the fused ones their copy. The improved, normal and blended parts hold a third of the samples
        // each, so more than two thirds differing means each part compares with the game's code.
        String[] withOther = Arrays.copyOf(MIXINS, MIXINS.length + 1);
        withOther[MIXINS.length] = "com.other.mixin.ImprovedNoiseReverseMixin";
        List<Object[]> broken = run(withOther);
        assertEquals(1, broken.size(), Arrays.deepToString(broken.toArray()));
        assertEquals("error", broken.get(0)[0], Arrays.deepToString(broken.get(0)));
        assertTrue(((String) broken.get(0)[1]).startsWith("fused noise self-check: {} mismatches"), (String) broken.get(0)[1]);
        Object[] args = (Object[]) broken.get(0)[2];
        assertTrue((long) args[0] * 3 > (long) args[1] * 2, Arrays.toString(args));
    }

    @Test
    void comparesWithTheGamesBodiesWhereAnotherModsHookKeepsTheNoiseUnswapped() throws Exception {
        // The hook leaves ImprovedNoise's vanilla bodies in place; the game's bodies are kept all the same, and
        // Perlin's kept body calls them.
        String[] withOther = Arrays.copyOf(MIXINS, MIXINS.length + 1);
        withOther[MIXINS.length] = "com.other.mixin.ImprovedNoiseWatchMixin";
        List<Object[]> lines = run(withOther);
        assertEquals(1, lines.size(), Arrays.deepToString(lines.toArray()));
        assertTrue(((String) lines.get(0)[1]).startsWith("fused noise self-check passed"), (String) lines.get(0)[1]);
    }
}
