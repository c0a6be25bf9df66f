package com.beltarex.stats;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.support.ObjSampleMerger;
import com.beltarex.support.RandomSeries;

import java.util.Arrays;

/**
 * Counts, overhead and a sample of objects for one container class and one problem kind.
 */
public class ContainerClassAndProblem {
    public final JClass clazz;
    public final ProblemKind.BadContainer problem;
    public int nObjects;
    public long sizeOrOvhd;
    private Object objSample; // Either int[], in the beginning, or ObjSampleMerger

    public ContainerClassAndProblem(JClass clazz, ProblemKind.BadContainer problem) {
        this.clazz   = clazz;
        this.problem = problem;
        // EMPTY and LEN_ZERO containers keep no object sample, so objSample stays null for them
        // and for any clone.
        objSample = (problem == ProblemKind.BadContainer.EMPTY || problem == ProblemKind.BadContainer.LEN_ZERO) ? null : new int[RandomSeries.STANDARD_SAMPLE_SIZE];
    }

    /**
     * Deep copy: the int[] is copied and a merger is rebuilt, so later merges do not alter the
     * source.
     */
    public ContainerClassAndProblem(ContainerClassAndProblem cp) { // Clone
        this.clazz       = cp.clazz;
        this.problem     = cp.problem;
        this.nObjects    = cp.nObjects;
        this.sizeOrOvhd  = cp.sizeOrOvhd;

        if (cp.objSample != null) {
            if (cp.objSample instanceof int[])
                this.objSample = Arrays.copyOf((int[])cp.objSample, ((int[])cp.objSample).length);
            else {  // cp.objSample instanceof ObjSampleMerger
                this.objSample = new ObjSampleMerger();
                ((ObjSampleMerger)this.objSample).addOther((ObjSampleMerger)cp.objSample);
            }
        }
        else
            this.objSample = null;
    }

    /**
     * Must be called once per object, because nObjects is both the sample slot index and the
     * sampling counter.
     */
    public void update(JLazyReadObject obj, long ovhd) {
        sizeOrOvhd += ovhd;

        if (objSample != null && RandomSeries.shouldSampleStandard(nObjects))
            ((int[])objSample)[nObjects % RandomSeries.STANDARD_SAMPLE_SIZE] = obj.idxInObjTable;
        nObjects++;
    }

    // Sample merging is skipped if objSample is null (i. e. this is empty or length-zero container)
    public void updateWithOther(ContainerClassAndProblem cp) {
        ObjSampleMerger m;
        // On the first merge the local int[] becomes a merger holding its own count; later merges
        // add to that merger.
        if (objSample != null) {
            if (objSample instanceof int[]) {
                m = new ObjSampleMerger();
                m.addSample((int[])objSample, nObjects);
                objSample = m;
            }
            else // instanceof ObjSampleMerger
                m = (ObjSampleMerger)objSample;

            if (cp.objSample instanceof int[])
                m.addSample((int[])cp.objSample, cp.nObjects);
            else // cp.objSample instanceof ObjSampleMerger
                m.addOther((ObjSampleMerger)cp.objSample);
        }
        // Counts and sizes are always summed, even when sample merging is skipped.
        nObjects += cp.nObjects;
        sizeOrOvhd += cp.sizeOrOvhd;
    }

    // Get resulting array or buffer of samples.
    // May return null if there were no samples
    public int[] getFinalObjSample() {
        if (objSample == null) // no samples at all
            return null;
        if (objSample instanceof int[]) // Only one sampler
            return (int[])objSample;
        // Multiple samplers, need to merge
        return ((ObjSampleMerger)objSample).getMergedSample();
    }
}
