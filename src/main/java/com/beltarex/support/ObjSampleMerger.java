package com.beltarex.support;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges several object samples, each taken from an original set of a known size, into one sample
 * of 20 elements. The original sets are treated as concatenated into one virtual list, which is then
 * walked with a uniform step, so each source contributes in proportion to its original set size.
 */
public class ObjSampleMerger {
    private final List<int[]> samples = new ArrayList<>();
    private final IntArrayList origSetSizes = new IntArrayList();

    public void addSample(int[] sample, int origSetSize) {
        samples.add(sample);
        origSetSizes.add(origSetSize);
    }

    public void addOther(ObjSampleMerger other) {
        for (int i = 0; i < other.samples.size(); ++i) {
            addSample(other.samples.get(i), other.origSetSizes.getInt(i));
        }
    }

    /**
     * The output always has 20 slots. If the sources together hold fewer originals, the trailing
     * slots stay 0.
     */
    public int[] getMergedSample() {
        // Returned as-is, whatever its length, and not copied.
        if (samples.size() == 1) {
            // For this special case, there's no need to actually do the work because the input is already sampled down.
            return samples.get(0);
        }

        int totalOrigSize = 0;
        for (int i = 0; i < origSetSizes.size(); ++i) {
            totalOrigSize += origSetSizes.getInt(i);
        }

        final int sampledSize = RandomSeries.STANDARD_SAMPLE_SIZE;
        int[] ret = new int[sampledSize];
        // Integer division. For example, totals of 100, 30 and 70 give a step of 10, so each
        // source contributes about size/step elements.
        int samplingStep = totalOrigSize / sampledSize;
        if (samplingStep == 0) {
            samplingStep = 1;
        }

        int curSourceArrIdx = 0;
        int curSourceElemIdx = 0;
        int offsInCurSourceArr = 0;
        int[] curSourceArr = samples.get(curSourceArrIdx);
        int curSourceArrOrigSize = origSetSizes.getInt(curSourceArrIdx);
        for (int j = 0; j < sampledSize; ++j) {
            // Assumes each sample holds at least as many elements as origSetSize/step. A shorter
            // sample throws ArrayIndexOutOfBoundsException.
            ret[j] = curSourceArr[curSourceElemIdx];
            offsInCurSourceArr += samplingStep;
            if (offsInCurSourceArr < curSourceArrOrigSize) {
                ++curSourceElemIdx;
            } else {
                // The last useful slot has been filled, so the loop stops before moving past the
                // final source.
                if (j == Math.min(sampledSize - 1, totalOrigSize - 1)) {
                    break;
                }
                // Skips whole sources that the step jumps over entirely, carrying the remaining
                // offset into the next one.
                do {
                    offsInCurSourceArr -= curSourceArrOrigSize;
                    ++curSourceArrIdx;
                    curSourceArrOrigSize = origSetSizes.getInt(curSourceArrIdx);
                } while (offsInCurSourceArr >= curSourceArrOrigSize);
                curSourceArr = samples.get(curSourceArrIdx);
                curSourceElemIdx = 0;
            }
        }

        return ret;
    }
}
