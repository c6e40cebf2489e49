package dev.milemex.generatoraccelerator2.noise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.milemex.generatoraccelerator2.mixin.MixinHost;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

/** The start-up self-check, as {@code GeneratorAccelerator.init} runs it, on noises that carry the mixins. */
class SelfCheckTest {

    /** Loaded in the host, so the noises SelfCheck makes implement the accessors. */
    static final class Run implements Consumer<Logger> {
        @Override
        public void accept(Logger log) {
            SelfCheck.run(log);
        }
    }

    /** The lines the check logs, each "level: message pattern [arguments]". */
    private static List<String> run(Map<String, String> misread) throws Exception {
        List<String> lines = new ArrayList<>();
        Logger log = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class},
            (proxy, method, args) -> {
                lines.add(method.getName() + ": " + args[0] + " " + Arrays.deepToString(Arrays.copyOfRange(args, 1, args.length)));
                return null;
            });
        new MixinHost(misread).<Consumer<Logger>>make(Run.class).accept(log);
        return lines;
    }

    @Test
    void passesOnTheGamesNoisesAndReportsAMisreadFactor() throws Exception {
        List<String> ok = run(Map.of());
        assertEquals(1, ok.size(), ok.toString());
        assertTrue(ok.get(0).startsWith("info: fused noise self-check passed"), ok.get(0));

        // A host whose accessor reads the input factor under the value factor's name.
        List<String> broken = run(Map.of("lowestFreqValueFactor", "lowestFreqInputFactor"));
        assertEquals(1, broken.size(), broken.toString());
        assertTrue(broken.get(0).startsWith("error: fused noise self-check: {} mismatches"), broken.get(0));
        assertTrue(broken.get(0).contains(", normal at "), broken.get(0));
    }
}
