package com.beltarex.stats.objclusters;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.dump.objects.ObjTable;
import com.beltarex.stats.FinalObjCluster;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.ObjSampleMerger;
import com.beltarex.support.ObjSampleSortedBySize;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.support.RandomSeries;
import com.beltarex.support.TextHisto;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MemNumbers;
import com.beltarex.util.Refr;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Cluster that groups objects by their class, accumulating the objects' own memory. When objects of
 * more than one class are added, the cluster keeps one sub-cluster per class.
 */
public class SelfMemCluster extends AccumulatingCluster {
	/**
	 * The JClass against which objects are clustered, or map of sub-clusters, of which we are an aggregation
	 */
	private Object clazzOrSubclusterMap;

	/** If true, then only non-live clusters are split */
	private final boolean splitOnlyGarbageClusters;

	/** Whether or not may be merged based on the cluster type */
	private final boolean canMerge;

	/**
	 * Object sample: either a fixed-size array of randomly sampled object indices, an ObjSampleMerger
	 * (both random samples), or an ObjSampleSortedBySize (biggest objects).
	 */
	private final Object objSample;

	public SelfMemCluster(ObjTreeNode aggrParent, boolean splitOnlyGarbageClusters, boolean canMerge) {
		this(aggrParent, splitOnlyGarbageClusters, canMerge, false, true);
	}

	public SelfMemCluster(ObjTreeNode aggrParent, boolean splitOnlyGarbageClusters, boolean canMerge, boolean useRandomObjSample) {
		this(aggrParent, splitOnlyGarbageClusters, canMerge, false, useRandomObjSample);
	}

	/**
	 * This constructor creates an empty cluster, to which objects can be added as the heap is traversed.
	 *
	 * @param aggrParent whose aggregating cluster we are
	 * @param useObjSample if true, keep a random object sample; otherwise keep the biggest objects
	 * @param useMerger if true, the random sample is kept in an ObjSampleMerger
	 */
	private SelfMemCluster(ObjTreeNode aggrParent, boolean splitOnlyGarbageClusters, boolean canMerge, boolean useMerger,
			boolean useObjSample) {
		super(aggrParent);
		this.splitOnlyGarbageClusters = splitOnlyGarbageClusters;
		this.canMerge = canMerge;
		if (useObjSample) {
			if (useMerger) {
				objSample = new ObjSampleMerger();
			} else {
				objSample = new int[RandomSeries.STANDARD_SAMPLE_SIZE];
			}
		} else {
			objSample = new ObjSampleSortedBySize();
		}
	}

	/**
	 * Create a sub-cluster corresponding to the given clazz.
	 * @param aggrParent    whose aggregating cluster we are
	 * @param clazz         class of the objects in this sub-cluster
	 * @param parentCluster whom we copy the params from
	 */
	private SelfMemCluster(ObjTreeNode aggrParent, JClass clazz, SelfMemCluster parentCluster, boolean useMerger) {
		super(aggrParent);
		clazzOrSubclusterMap = clazz;
		splitOnlyGarbageClusters = parentCluster.splitOnlyGarbageClusters;
		canMerge = parentCluster.canMerge;
		if (parentCluster.isUseRandomObjSample()) {
			if (useMerger) {
				objSample = new ObjSampleMerger();
			} else {
				objSample = new int[RandomSeries.STANDARD_SAMPLE_SIZE];
			}
		} else {
			objSample = new ObjSampleSortedBySize();
		}
	}

	public void addObject(JLazyReadObject obj, long totalSize) {
		JClass clazz = obj.getClazz();
		totalSizeOrOvhd += totalSize;
		nObjs++;
		if (clazz.equals(clazzOrSubclusterMap)) {
			sampleObj(obj);
		} else if (clazzOrSubclusterMap == null) {
			// First cluster - now it is "primary class"
			clazzOrSubclusterMap = clazz;
			sampleObj(obj);
		} else if (clazzOrSubclusterMap instanceof JClass) { // OK, now we have more than 1 subcluster
			JClass primaryClazz = (JClass) clazzOrSubclusterMap;

			// Create a map with  2 entries in it
			Map<JClass, SelfMemCluster> clusterMap = new Object2ObjectOpenHashMap<>(4);
			clazzOrSubclusterMap = clusterMap; // now it is subclusterMap

			// Primary class
			SelfMemCluster primarySubclstr = new  SelfMemCluster(aggrParent, primaryClazz, this, false);
			// The object just added belongs to the secondary class, so it is excluded
			// from the primary subcluster's totals
			primarySubclstr.totalSizeOrOvhd = this.totalSizeOrOvhd - totalSize;
			primarySubclstr.nObjs = this.nObjs - 1;
			// The primary subcluster's sample is copied from this cluster's sample, which so far
			// holds only primary-class objects. Only the int[] and ObjSampleSortedBySize forms are
			// handled, because a cluster built by addObject never holds an ObjSampleMerger.
			if (objSample instanceof int[]) {
				System.arraycopy(objSample, 0, primarySubclstr.objSample, 0, ((int[]) primarySubclstr.objSample).length);
			} else {
				((ObjSampleSortedBySize) primarySubclstr.objSample).initializeFrom((ObjSampleSortedBySize) objSample);
			}
			clusterMap.put(primaryClazz, primarySubclstr);

			// Now secondary class
			SelfMemCluster secondarySubclstr = new  SelfMemCluster(aggrParent, clazz, this, false);
			secondarySubclstr.totalSizeOrOvhd = totalSize;
			secondarySubclstr.nObjs = 1;
			clusterMap.put(clazz, secondarySubclstr);
			secondarySubclstr.sampleObj(obj);
		} else { // we already are a multi-subcluster
			Map clusterMap = (Map) clazzOrSubclusterMap;
			SelfMemCluster subclstr = (SelfMemCluster) clusterMap.get(clazz);
			if (subclstr == null) {
				// No subcluster for this class yet, so create it
				subclstr = new  SelfMemCluster(aggrParent, clazz, this, false);
				clusterMap.put(clazz, subclstr);
			}
			subclstr.totalSizeOrOvhd += totalSize;
			subclstr.nObjs++;
			subclstr.sampleObj(obj);
		}
	}

	private void sampleObj(JLazyReadObject obj) {
		if (objSample instanceof int[]) {
			// nObjs is incremented before sampleObj is called, so the zero-based index of this
			// object is nObjs - 1. For example, the 23rd object has index 22 and, if sampled, goes
			// into slot 22 % 20 = 2.
			long usableObjectCounter = nObjs - 1; // already incremented by now
			if (RandomSeries.shouldSampleStandard(usableObjectCounter)) {
				// Put to the array in cyclic order
				((int[]) objSample)[(int) (usableObjectCounter % RandomSeries.STANDARD_SAMPLE_SIZE)] = obj.idxInObjTable;
			}
		} else {
			((ObjSampleSortedBySize) objSample).sampleObj(obj);
		}
	}

	/**
	 *
	 * @return class name if we have a "1 to 1" cluster; otherwise null
	 */
	public String getClassName() {
		return (clazzOrSubclusterMap instanceof JClass) ?
				((JClass) clazzOrSubclusterMap).humanFriendlyName : null;
	}

	/**
	 * Builds the final cluster. We may be a simple cluster tied to a particular JClass (clazzOrSubclusterMap is
	 * JClass object), or a cluster which lumps together many clusters (keeping them in a map keyed by JClass).
	 *
	 * @param memNumbers
	 * @param subgraphs
	 * @param stats
	 * @param fmt
	 */
	@Override
	public FinalObjCluster toFinalCluster(MemNumbers memNumbers, List<FinalObjCluster> subgraphs,
			HeapStats stats, JFormatter fmt) {
		StringBuilder desc = new StringBuilder(100);
		desc.append(fmt.k(totalSizeOrOvhd)).append(": ");

		// Make the subclusters ordered by size
		List<SelfMemCluster> subclusters = clazzOrSubclusterMap instanceof JClass ?
				Collections.singletonList(this) :
				new ArrayList<>(((Map<JClass, SelfMemCluster>) clazzOrSubclusterMap).values());
		boolean hasMultiCluster = subclusters.size() > 1;

		boolean useRandomObjSample = isUseRandomObjSample();

		ObjSampleMerger merger = null;
		if (hasMultiCluster) {
			// Sort the subclusters by size, biggest first
			Collections.sort(subclusters,
					(o1, o2) -> Long.signum(o2.totalSizeOrOvhd - o1.totalSizeOrOvhd));

			merger = new ObjSampleMerger();
		}

		for(SelfMemCluster scluster : subclusters) {
			desc.append(fmt.clsName(((JClass) scluster.clazzOrSubclusterMap).humanFriendlyName)).append(": ");
			desc.append(fmt.numInst(scluster.nObjs)).append(" objects");
			if (hasMultiCluster) {
				// Share of this subcluster's objects among all objects of the parent node
				int nPerc = (int)(100.0*scluster.nObjs/aggrParent.getNumObjsForAllGens());
				// The percentage is shown only when the subcluster is a strict part of all
				// objects. Integer truncation can give 100 even when it is not all of them, for
				// example 999 out of 1000 is 99.9, so it is capped at 99.
				if (scluster.nObjs < aggrParent.getNumObjsForAllGens()) {
					if (nPerc==100) { nPerc = 99; } // special case - show 99% if sub-cluster is not all of the cluster
					desc.append(" (").append(nPerc).append("% of all objects referenced here)");
				}
				desc.append(' ').append(fmt.k(scluster.totalSizeOrOvhd)).append(", ");

				if (useRandomObjSample) {
					if (scluster.objSample instanceof ObjSampleMerger) {
						merger.addOther((ObjSampleMerger) scluster.objSample);
					} else {
						merger.addSample((int[]) scluster.objSample, scluster.nObjs);
					}
				} else {
					((ObjSampleSortedBySize) objSample).mergeWith((ObjSampleSortedBySize) scluster.objSample);
				}
			}
		}

		int[] objs;
		if (useRandomObjSample) {
			if (hasMultiCluster) {
				// Remove ", "
				desc.setLength(desc.length() - 2);
				objs = merger.getMergedSample();
			} else {
				objs = objSample instanceof int[] ? (int[]) objSample : ((ObjSampleMerger) objSample).getMergedSample();
			}
		} else {
			objs = ((ObjSampleSortedBySize) objSample).getSample();
		}

		ArrayList<String[]> sampleObjInfo = stats.objFmt.formatObjSample(objs, fmt, useRandomObjSample ? "Random sample" : "Biggest objects",
				clazzOrSubclusterMap instanceof JClass);

		// className is non-null only for a 1 to 1 cluster. A map holding one entry is also treated
		// as a single cluster here.
		String className = hasMultiCluster ? null : ((JClass) clazzOrSubclusterMap).humanFriendlyName;

		return new FinalObjCluster(totalSizeOrOvhd, nObjs, desc.toString(), sampleObjInfo, aggrParent, subgraphs, className);
	}

	@Override
	public boolean isMergeable() {
		return canMerge;
	}

	@Override
	public int calculateSimilarity(AccumulatingCluster other, HeapStats s, Refr ref) {
		SelfMemCluster o = (SelfMemCluster) other;
		List<JClass> myTypes = getTypes();
		List<JClass> otherTypes = o.getTypes();

		boolean useRandomObjSample = isUseRandomObjSample();

		int nCommonTypes = 0;
		// similarityInPerc is only added for single-class clusters of strings or arrays. The score
		// is then the percentage of this cluster's types that are shared, plus up to the
		// content-based bonus.
		int similarityInPerc = 0; // calculate similarity by object contents where available (non 0 similarityInPerc)
		for (JClass otherType: otherTypes) {
			if (myTypes.contains(otherType)) {
				++nCommonTypes;

				if ((myTypes.size() == 1) && (otherTypes.size() == 1)) {
					// Single-class clusters: compare strings and arrays by their contents
					JClass first = myTypes.get(0);
					if (first.specialType == JClass.SpecialType.STRING) {
						// With a random sample, objSample is cast to int[]. This assumes it has
						// not been replaced by a merger, as happens in clones made for merging.
						TextHisto mth = TextHisto.createFromStrings(useRandomObjSample ? (int[]) objSample : ((ObjSampleSortedBySize) objSample).getSample(), s.heap.stringReader);
						// ref carries the histogram of the other cluster between calls, so it is
						// built once and reused when the same cluster is compared many times.
						TextHisto oth = ref.ref != null ? (TextHisto) ref.ref :
								TextHisto.createFromStrings(useRandomObjSample ? (int[]) o.objSample : ((ObjSampleSortedBySize) o.objSample).getSample(), s.heap.stringReader);
						ref.ref = oth;

						similarityInPerc += oth.calcAvgLenProximityInPercent(mth); // avg length proximity (1st part)
						// Full content similarity is computed only when average lengths are at
						// least 50% close, which avoids the cost for clearly different clusters.
						if (similarityInPerc >= 50) {
							similarityInPerc += oth.calcSimilarityInPercent(mth);
						}
					} else if (first.isArray()) {
						ObjTable objTable = s.heap.objTable;

						// 1. Proximity of average array lengths
						int[] ms = useRandomObjSample ? (int[]) objSample : ((ObjSampleSortedBySize) objSample).getSample();
						int[] os = useRandomObjSample ? (int[]) o.objSample : ((ObjSampleSortedBySize) o.objSample).getSample();
						similarityInPerc += TextHisto.calcNumberProximityInPercent(TextHisto.calcAvgArrayLen(ms, objTable),
								TextHisto.calcAvgArrayLen(os, objTable));

						// 2. In case of single-dim primitive arrays, compare the array contents as well
						if ((similarityInPerc >= 95) && first.isSingleDimPrimitiveArray()) {
							TextHisto mth = TextHisto.createFromPrimitiveArrays(ms, objTable);
							TextHisto oth = ref.ref != null ? (TextHisto) ref.ref : TextHisto.createFromPrimitiveArrays(os, objTable);
							ref.ref = oth;
							similarityInPerc += oth.calcSimilarityInPercent(mth);
						}
					}
				}
			}
		}

		if (nCommonTypes == 0) {
			// A negative score marks clusters that share no class at all.
			return -100;
		} else {
			// Divide the common types to all types in myTypes
			return 100 * nCommonTypes / myTypes.size() + similarityInPerc;
		}
	}

	private List<JClass> getTypes() {
		return (clazzOrSubclusterMap instanceof JClass) ?
				Collections.singletonList((JClass) clazzOrSubclusterMap) :
				new ArrayList<>(((Map<JClass, SelfMemCluster>) clazzOrSubclusterMap).keySet());
	}

	@Override
	public List<AccumulatingCluster> split(HeapStats s) {
		// A single-class cluster has nothing to split, and null signals that.
		if (clazzOrSubclusterMap instanceof JClass) {
			return null;
		} else {
			// A live cluster stays whole when only garbage clusters may be split. Otherwise each
			// subcluster is returned under this cluster's parent.
			if (!(splitOnlyGarbageClusters && this.isLive())) {
				List<AccumulatingCluster> clusters = new ArrayList<>(((Map<JClass, SelfMemCluster>) clazzOrSubclusterMap).values());
				clusters.forEach(c -> c.aggrParent = this.aggrParent);
				return clusters;
			}
			return null;
		}
	}

	@Override
	public SelfMemCluster deepCloneForMerging() {
		// The clone uses an ObjSampleMerger instead of a fixed int[20], because mergeObjSamples
		// casts a random sample to ObjSampleMerger and would fail on an int[].
		SelfMemCluster clone = new SelfMemCluster(aggrParent, splitOnlyGarbageClusters, canMerge, true, isUseRandomObjSample());
		clone.mergeWith(this);
		return clone;
	}

	@Override
	public String toString() {
		if (clazzOrSubclusterMap instanceof JClass) {
			return ((JClass) clazzOrSubclusterMap).humanFriendlyName+": num = "+nObjs+", size = "+totalSizeOrOvhd;
		} else {
			StringBuilder b = new StringBuilder();
			b.append("Multi-subcluster: ");
			for (SelfMemCluster osc : ((Map<JClass, SelfMemCluster>) clazzOrSubclusterMap).values()) {
				b.append('{').append(osc.toString()).append('}');
			}
			return b.toString();
		}
	}

	@Override
	public void mergeWith(AccumulatingCluster other) {
		SelfMemCluster o = (SelfMemCluster) other;
		// A fresh clone has no class yet. When o is single-class, the clone simply takes o's
		// class; when o is multi-class, it falls through and builds a map.
		if (clazzOrSubclusterMap == null) {
			if (o.clazzOrSubclusterMap instanceof JClass) {
				doBaseMerge(o);
				clazzOrSubclusterMap = o.clazzOrSubclusterMap;
				mergeObjSamples(o);
				return;
			}
		} else if (clazzOrSubclusterMap.equals(o.clazzOrSubclusterMap)) {
			doBaseMerge(o);
			mergeObjSamples(o);
			return;
		}

		Map<JClass, SelfMemCluster> clusterMap;
		if (clazzOrSubclusterMap instanceof JClass) {
			JClass primaryClazz = (JClass) clazzOrSubclusterMap;
			clusterMap = new Object2ObjectOpenHashMap<>(4);
			clazzOrSubclusterMap = clusterMap; // now it is multi-subcluster
			// Primary class
			SelfMemCluster newSubcluster = new SelfMemCluster(aggrParent, primaryClazz, this, true);
			// This cluster's current totals and sample move into the primary subcluster before
			// anything from o is added. The subcluster is created with a merger, so it can absorb
			// both int[] and merger samples.
			newSubcluster.doBaseMerge(this);
			newSubcluster.mergeObjSamples(this);
			clusterMap.put(primaryClazz, newSubcluster);
		} else if (clazzOrSubclusterMap == null) {
			clusterMap = new Object2ObjectOpenHashMap<>(4);
			clazzOrSubclusterMap = clusterMap;
		} else {
			clusterMap = (Map<JClass, SelfMemCluster>) clazzOrSubclusterMap;
		}

		// Now simply get the info from 'o'
		if (o.clazzOrSubclusterMap instanceof JClass) {
			JClass clazz = (JClass) o.clazzOrSubclusterMap;
			SelfMemCluster myc = clusterMap.get(clazz);
			if (myc == null) {
				myc = new SelfMemCluster(aggrParent, clazz, this, true);
				clusterMap.put(clazz, myc);
			}
			// The sample is merged before doBaseMerge, because mergeObjSamples reads other.nObjs
			// when weighting an int[] sample. This cluster's own totals are also increased, so
			// they stay equal to the sum of its subclusters.
			myc.mergeObjSamples(o);
			myc.doBaseMerge(o);
			doBaseMerge(o);
		} else {
			// o.clazzOrSubclusterMap is a Map here
			for (SelfMemCluster oc : ((Map<JClass, SelfMemCluster>) o.clazzOrSubclusterMap).values()) {
				JClass clazz = (JClass) oc.clazzOrSubclusterMap;
				SelfMemCluster myc = clusterMap.get(clazz);
				if (myc == null) {
					myc = new SelfMemCluster(aggrParent, clazz, this, true);
					clusterMap.put(clazz, myc);
				}
				myc.mergeObjSamples(oc);
				myc.doBaseMerge(oc);
				doBaseMerge(oc);
			}
		}
	}

	private void mergeObjSamples(SelfMemCluster other) {
		if (isUseRandomObjSample()) {
			ObjSampleMerger myObjSampler = (ObjSampleMerger) objSample;
			if (other.objSample instanceof ObjSampleMerger) {
				myObjSampler.addOther((ObjSampleMerger) other.objSample);
			} else {
				myObjSampler.addSample((int[]) other.objSample, other.nObjs);
			}
		} else {
			((ObjSampleSortedBySize) objSample).mergeWith((ObjSampleSortedBySize) other.objSample);
		}
	}

	private boolean isUseRandomObjSample() {
		return objSample instanceof int[] || objSample instanceof ObjSampleMerger;
	}
}
