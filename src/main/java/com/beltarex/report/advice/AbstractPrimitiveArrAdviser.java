/*
 * Base for advisers that look at one field holding primitive arrays, named by class and field at
 * construction. findBadArrays locates the expensive-field cluster whose aggregation parent is that
 * field, drops it if its size is below the reporting minimum, and scans the cluster's sampled
 * arrays. It returns the smallest sampled length and the smallest count of trailing zero bytes,
 * together with the cluster, for subclasses to build advice from.
 */
package com.beltarex.report.advice;

import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.JPrimitiveArray;
import com.beltarex.report.ElementFormatter;
import com.beltarex.stats.ContainerClassAndProblem;
import com.beltarex.stats.FinalObjCluster;
import com.beltarex.stats.FinalObjClusterBundle;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.util.Flags;

import java.util.List;

public abstract class AbstractPrimitiveArrAdviser extends Adviser {
    protected final String probClassName;
    protected final String probFieldName;

    protected AbstractPrimitiveArrAdviser(HeapStats heapStats, FinalObjClusterBundle clusters, ElementFormatter formatter,
                                          long minReportedSize, Flags flags, String adviceTitle, String adviceSummary,
                                          String probClassName, String probFieldName) {
        super(heapStats, clusters, formatter, minReportedSize, "arrays", flags, adviceTitle, adviceSummary);
        this.probClassName = probClassName;
        this.probFieldName = probFieldName;
    }

    protected BadArrData findBadArrays() {
        // Find out if the expensive field in question is present among expensiveFields
        FinalObjCluster arrFieldRef = null;
        // Takes the first cluster whose parent is a field node naming exactly probClassName and
        // probFieldName; clusters grouped under any other node kind are skipped.
        for (FinalObjCluster expensiveField : clusters.expensiveFields) {
            ObjTreeNode parent = expensiveField.aggrParent;
            if (parent instanceof ObjTreeNode.Field) {
                ObjTreeNode.Field fieldParent = (ObjTreeNode.Field)parent;
                if (fieldParent.clazz.name.equals(this.probClassName) &&
                    fieldParent.getField().name.equals(this.probFieldName))
                {
                    arrFieldRef = expensiveField;
                    break;
                }
            }
        }
        // Returns null both when the field is not among the expensive ones and when its total
        // falls below minReportedSize, so callers get no advice in either case.
        if (arrFieldRef == null || arrFieldRef.totalSizeOrOvhd < minReportedSize) {
            return null;
        }

        // Scan the sampled arrays for the smallest length and the fewest trailing zero bytes
        int minLen = Integer.MAX_VALUE;
        int minTrailingZeros = Integer.MAX_VALUE;
        for (ContainerClassAndProblem ccwp : (List<ContainerClassAndProblem>) arrFieldRef.extra) {
            int[] objectsSample = ccwp.getFinalObjSample();
            if (objectsSample != null) {
                for (int aSample : objectsSample) {
                    // A zero entry in the sample is skipped, as is any sampled object that is not
                    // a primitive array or has length zero.
                    if (aSample != 0) {
                        JLazyReadObject obj = hs.heap.getObjectForObjTableIdx(aSample);
                        if (obj instanceof JPrimitiveArray) {
                            JPrimitiveArray arr = (JPrimitiveArray)obj;
                            int len = arr.length;
                            if (len > 0) {
                                if (len < minLen) {
                                    minLen = len;
                                }
                                byte[] contents = arr.readBytes()[0];
                                int trailingZeros = 0;
                                // Counts zero bytes back from index len-1 of the first byte array
                                // returned by readBytes, stopping at the first nonzero byte.
                                for (int i = len - 1; i >= 0; i--) {
                                    if (contents[i] == 0) {
                                        trailingZeros++;
                                    } else {
                                        break;
                                    }
                                }
                                if (trailingZeros < minTrailingZeros) {
                                    minTrailingZeros = trailingZeros;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Both minima are taken on their own, so they may come from different arrays: lengths 16
        // and 8 with 10 and 3 trailing zeros give minLen 8 and minTrailingZeros 3. If no non-empty
        // array was sampled, both stay Integer.MAX_VALUE.
        return new BadArrData(minLen, minTrailingZeros, arrFieldRef);
    }

    static class BadArrData {
        final int minLen;
        final int minTrailingZeros;
        final FinalObjCluster arrFieldRef;

        BadArrData(int minLen, int minTrailingZeros, FinalObjCluster arrFieldRef) {
            this.minLen = minLen;
            this.minTrailingZeros = minTrailingZeros;
            this.arrFieldRef = arrFieldRef;
        }
    }
}
