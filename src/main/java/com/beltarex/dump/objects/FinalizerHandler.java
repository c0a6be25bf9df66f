/*
 * Holds field indices of the finalizer reference class, resolved once: the prev field and the
 * first and last defined fields named next.
 */
package com.beltarex.dump.objects;

public class FinalizerHandler {

    public final int prevFieldIdx, next1Idx, next2Idx;

    FinalizerHandler(JClass finalizerReferenceClass) {
        prevFieldIdx = finalizerReferenceClass.getLastDefinedFieldIdxForName("prev");
        next1Idx = finalizerReferenceClass.getFirstDefinedFieldIdxForName("next");
        next2Idx = finalizerReferenceClass.getLastDefinedFieldIdxForName("next");
    }
}
