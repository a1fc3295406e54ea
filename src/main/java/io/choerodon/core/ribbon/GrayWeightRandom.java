package io.choerodon.core.ribbon;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Draws a release with the probability of its weight over the total weight.
 */
public class GrayWeightRandom {

    private final TreeMap<Integer, String> tree = new TreeMap<>();
    private int total;

    public GrayWeightRandom(Map<String, Integer> weights) {
        weights.forEach((release, weight) -> {
            // Releases with weight zero or below are left out and never drawn.
            if (weight > 0) {
                total += weight;
                tree.put(total, release);
            }
        });
    }

    public String random() {
        // nextInt gives 0 to total-1, and higherEntry takes the first bound above it: a=1, b=3
        // gives bounds 1 and 4, so 0 draws a and 1 to 3 draw b.
        return tree.higherEntry(ThreadLocalRandom.current().nextInt(total)).getValue();
    }
}
