package com.beltarex.support;

import java.util.Random;

/**
 * Random series of floating point numbers in the [0; 1) range, supporting random selection of objects.
 * Primary purpose is random sampling.
 */
public class RandomSeries {
    // The default size of samples when none is specified.
    public static final int STANDARD_SAMPLE_SIZE = 20;

    // A repeating, but seemingly random series of numbers is used to make the sampling deterministic.
    private static final int RAND_SEQ_SIZE = 10007;
    /**
     * The fixed seed 29 gives the same series on every run. The prime length spreads the reuse of
     * values across indexes.
     */
    private static float[] RAND_SEQ = new float[RAND_SEQ_SIZE];
    static {
        Random gen = new Random(29);
        for (int i = 0; i < RAND_SEQ_SIZE; i++) {
            RAND_SEQ[i] = gen.nextFloat();
        }
    }

    /**
     * Whether the object with the given index should be selected for sampling.
     * The first STANDARD_SAMPLE_SIZE indexes are always selected; after that, each index is selected
     * with a probability that decreases as the index grows.
     *
     * @param randIdx A monotonously increasing index used to generate a pseudo-random boolean value.
     */
    public static boolean shouldSampleStandard(long randIdx) {
        return shouldSample(randIdx, STANDARD_SAMPLE_SIZE);
    }

    public static boolean shouldSample(long randIdx, int sampleSz) {
        if (randIdx < sampleSz) {
            return true;
        }

        // Selects with probability sampleSz/(randIdx+1). For example, index 199 with a sample size
        // of 20 is selected with probability 0.1.
        return RAND_SEQ[(int) (randIdx % RAND_SEQ_SIZE)] < ((double) sampleSz / (randIdx + 1));
    }
}
