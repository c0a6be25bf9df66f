/*
 * Builds normalized character-frequency histograms from sampled objects, given as object-table
 * indexes where 0 is skipped. The source is either the raw bytes of primitive arrays or decoded
 * strings. Both factories count occurrences, divide the counts so the frequencies sum to 1, and
 * hand the average lengths to the private constructor. Two histograms are then compared as
 * percentages, by frequency distance or by average length.
 */
package com.beltarex.support;

import com.beltarex.dump.objects.JPrimitiveArray;
import com.beltarex.dump.objects.ObjTable;
import com.beltarex.dump.objects.StringReader;

/**
 * Contains a frequency histogram of text characters from a collection of strings or byte arrays,
 * used to estimate how similar two such collections are.
 */
public class TextHisto {
    /**
     * Relative frequency for each byte value or char code.
     */
    private final double[] histo;
    /**
     * Average length before trailing zeros are trimmed.
     */
    private final double avgFullArrLen;
    /**
     * Average length after trailing zeros are trimmed.
     */
    private final double avgStrLen;

    /**
     * Builds a histogram from the bytes of the given primitive arrays, ignoring trailing zero bytes.
     */
    public static TextHisto createFromPrimitiveArrays(int[] objIdxs, ObjTable objTable) {
        final double MAX_CHAR = 256;

        double[] histo = new double[(int) MAX_CHAR];
        long accumLen = 0, accumTrimmedLen = 0;
        int numStrings = 0;
        int histoSz = 0;

        for (int idx : objIdxs) {
            if (idx == 0) {
                continue;
            }
            JPrimitiveArray pr = (JPrimitiveArray) objTable.getObject(idx);
            // Only the first array returned by readBytes is analysed.
            byte[] nullCompactedBytes = pr.readBytes()[0];
            if (nullCompactedBytes == null || nullCompactedBytes.length == 0) {
                continue;
            }
            accumLen += nullCompactedBytes.length;
            numStrings++;

            // trim trailing zeros
            boolean lookingForTrailingZeros = true;
            // Example: bytes [65, 0, 66, 0, 0] add 5 to accumLen and 3 to the trimmed length, and
            // count 66, 0 and 65; an all-zero array adds only to accumLen and numStrings.
            for (int i = nullCompactedBytes.length - 1; i >= 0; --i) {
                byte b = nullCompactedBytes[i];
                if (b == 0 && lookingForTrailingZeros) {
                    continue;
                }
                if (lookingForTrailingZeros) {
                    lookingForTrailingZeros = false;
                    accumTrimmedLen += (i + 1);
                }
                // finally analyze
                ++histoSz;
                // The mask maps a signed byte to 0 to 255, so -1 is counted at index 255.
                histo[b & 0x000000FF] += 1;
            }
        }

        // convert histogram to relative frequencies
        for (int i = 0; i < histo.length; ++i) {
            if (histo[i] != 0) {
                // Divided by the number of bytes counted after trimming, not by accumLen.
                histo[i] /= histoSz;
            }
        }
        return new TextHisto(histo, ((double) accumLen) / numStrings, ((double) accumTrimmedLen) / numStrings);
    }

    public static TextHisto createFromStrings(int[] objIdxs, StringReader stringReader) {
        return createFromStrings(objIdxs, stringReader::readString);
    }

    /**
     * This package-private overload accepts any index-to-chars function; the public one passes
     * StringReader::readString.
     */
    static TextHisto createFromStrings(int[] objIdxs, ReadObjFunction<char[]> stringPrimArrayReader) {
        final double MAX_CHAR = 256;
        double[] histo = new double[(int)MAX_CHAR];
        long accumLen = 0;
        int numStrings = 0;

        for (int idx : objIdxs) {
            if (idx == 0) {
                continue;
            }
            char[] chars = stringPrimArrayReader.read(idx);
            if (chars == null) {
                continue;
            }

            accumLen += chars.length;
            numStrings++;

            // determine if we need to increase the size of the histogram
            char maxChar = 0;
            for (char ch : chars) {
                if (ch > maxChar) {
                    maxChar = ch;
                }
            }
            if (maxChar >= histo.length) {
                // Grows to maxChar + 1 entries, so a string containing U+20AC enlarges the
                // histogram to 8365 entries.
                double[] newHisto = new double[maxChar + 1];
                System.arraycopy(histo, 0, newHisto, 0, histo.length);
                histo = newHisto;
            }

            // finally analyze
            for (char ch : chars) {
                histo[ch] += 1;
            }
        }

        // convert histogram to relative frequencies
        for (int i = 0; i < histo.length; ++i) {
            if (histo[i] != 0) {
                histo[i] /= accumLen;
            }
        }
        double avgStrLen = ((double) accumLen) / numStrings;
        // Strings carry no trailing padding here, so the same average fills both length fields.
        return new TextHisto(histo, avgStrLen, avgStrLen);
    }

    /**
     * 100 means identical, 0 means least similar possible.
     */
    public int calcSimilarityInPercent(TextHisto other) {
        double[] a = histo, b = other.histo;
        double diffSum = 0;
        int maxSize = Math.max(a.length, b.length);

        for (int i = 0; i < maxSize; ++i) {
            double fa = i < a.length ? a[i] : 0;
            double fb = i < b.length ? b[i] : 0;
            diffSum += Math.abs(fa - fb);
        }
        // Each histogram sums to 1, so the summed absolute difference ranges from 0 to 2. Example:
        // {A: 0.5, B: 0.5} against {A: 1} differs by 1 and scores 50.
        return (int) ((2 - diffSum) / 2 * 100);
    }

    public static int calcAvgArrayLen(int[] objIdxs, ObjTable objTable) {
        long sum = 0;
        int numLengths = 0;
        for (int idx: objIdxs) {
            if (idx == 0) {
                continue;
            }
            sum += objTable.getLengthOfArrayAtIdx(idx);
            ++numLengths;
        }
        // Indexes equal to 0 are not counted, and integer division truncates the average.
        return (int) (sum / numLengths);
    }

    public int calcAvgLenProximityInPercent(TextHisto other) {
        int p1 = calcNumberProximityInPercent(avgFullArrLen, other.avgFullArrLen);
        int p2 = calcNumberProximityInPercent(avgStrLen, other.avgStrLen);
        // keep it simple - simply return average of two rough estimates
        return (p1 + p2) / 2;
    }

    public static int calcNumberProximityInPercent(double a, double b) {
        // Example: 30 and 40 give 75; if both are 0, 0/0 is NaN, which the int cast turns into 0.
        return (int) (Math.min(a, b) / Math.max(a, b) * 100);
    }

    private TextHisto(double[] histo, double avgFullArrLen, double avgStrLen) {
        this.histo = histo;
        this.avgFullArrLen = avgFullArrLen;
        this.avgStrLen = avgStrLen;
    }

    @FunctionalInterface
    public interface ReadObjFunction<T> {
        /**
         * Returns the content of the object at the given table index, or null to skip it.
         */
        T read(int idx);
    }
}
