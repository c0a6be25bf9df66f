/*
 * Builds and measures a tree of reference paths through a heap dump. Each node groups the objects
 * reached from its parent by one field, as array, list or map-key/value elements, or as leaf
 * objects, and the tree hangs from a GC root node. Callers descend with the get...Child methods,
 * which find or create a child with an unlocked scan followed by a rescan under the parent's
 * monitor. They then add each object's size and count with the increment methods. When objects
 * span more than one generation, a node's counts live in two lists on the heap, in a block of
 * slots reserved at construction, and the node's own fields only mark that mode and the block's
 * start.
 */
package com.beltarex.support;

import com.beltarex.dump.objects.FinalizerHandler;
import com.beltarex.dump.objects.Heap;
import com.beltarex.dump.objects.HeapGCRoot;
import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JField;
import com.beltarex.util.JFormatter;
import com.beltarex.util.MutableInteger;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.function.Supplier;

/**
 * A node of a tree of object references that starts from a GC root. Each node stands for the way objects are
 * reached from its parent: via a given field, as array or list elements, as map keys or values, or as leaf objects.
 * Nodes accumulate the retained memory and the number of objects, either as a whole or per generation.
 */
@SuppressWarnings("EqualsHashCode")
public abstract class ObjTreeNode implements Cloneable {

	/**
	 * May be null; the constructor then keeps plain counts.
	 */
	public final JClass clazz;
	protected ObjTreeNode parent;
	/**
	 * Null until the first child is added, then filled from index 0 with null slots after the last
	 * child, so every scan stops at the first null.
	 */
	protected ObjTreeNode[] children;
	/**
	 * The sign of retainedMem is how every getter picks between plain totals and per-generation
	 * slots.
	 */
	private long retainedMem;	// -1 when the counts are kept per generation in the heap's lists
	private int numDirectRefObjs;  // when the counts are kept per generation: minus the start index in the heap's lists

	/**
	 * Shared zero-length array handed out by getChildren so callers need no null check.
	 */
	private static ObjTreeNode[] EMPTY_CHILDREN = new ObjTreeNode[0];

	// Cached result of calculateChainHashCode(); 0 if not calculated yet
	private int hashCodeFromRoot;

	/**
	 * Reserves one slot per generation in both heap lists when more than one generation holds
	 * objects; otherwise both counters start at zero in plain mode. For example, with
	 * maxGenWithObjs 2 and a running index of 12, the node takes range 12 to 14, three zeros go
	 * onto each list, the running index becomes 15 and numDirectRefObjs becomes -12.
	 */
	protected ObjTreeNode(JClass clazz, ObjTreeNode parent) {
		this.clazz = clazz;
		this.parent = parent;
		int numGens = (clazz != null ? clazz.heap.maxGenWithObjs + 1 : 1);
		if (numGens > 1) {
			retainedMem = -1;
			// doing this atomically, since could be called from several threads in parallel
			synchronized (clazz.heap.retainedMemByNodeAndGen) {
				// Reading and advancing the running index and appending the zeros under one lock
				// keeps ranges of nodes built in parallel from overlapping.
				int objTreeNodeRunningIdx = clazz.heap.objTreeNodeRunningIdx;
				clazz.heap.objTreeNodeRunningIdx += numGens;
				// Stores the negated start index. For example, a start index of 12 is kept as -12.
				// The getters tell per-generation mode by the -1 in retainedMem, since a start index
				// of 0 is kept as 0.
				numDirectRefObjs = -objTreeNodeRunningIdx;
				for (int gen = 0; gen < numGens; gen++) {
					clazz.heap.retainedMemByNodeAndGen.add(0L);
					clazz.heap.numDirectRefObjsByNodeAndGen.add(0);
				}
			}
		}
	}

	/**
	 * Returns the Field child for this class and field index, creating it if absent. A Field node
	 * asked for its own field returns itself, marked collapsed, so a run of objects linked through
	 * one field stays a single node instead of growing one level per hop. The finalizer's two next
	 * fields count as one field for this check.
	 */
	public ObjTreeNode getFieldChild(JClass referrerClass, int fieldIdx) {
		// A field node reached again via the same field (or via the finalizer's next fields) collapses into itself
		if (this instanceof Field) {
			Field fieldNode = (Field) this;
			// Identity comparison of the class here, while the child lookups below compare class
			// names.
			if (fieldNode.clazz == referrerClass) {
				if (fieldNode.fieldIdx == fieldIdx) {
					fieldNode.convertToCollapsedIfNeeded();
					return this;
				}
				FinalizerHandler finalizerHandler = referrerClass.finalizerHandler;
				if (    finalizerHandler != null &&
						(fieldIdx == finalizerHandler.next1Idx || fieldIdx == finalizerHandler.next2Idx) &&
						(fieldNode.fieldIdx == finalizerHandler.next1Idx || fieldNode.fieldIdx == finalizerHandler.next2Idx)) {
					fieldNode.convertToCollapsedIfNeeded();
					return this;
				}
			}
		}

		// Unlocked first scan for the common case; a child added concurrently is caught by the
		// locked rescan before a duplicate is created.
		ObjTreeNode child = findExistingFieldChild(referrerClass, fieldIdx);
		if (child != null)
			return child;
		// Check again under the parent's lock before adding
		synchronized (this) {
			child = findExistingFieldChild(referrerClass, fieldIdx);
			if (child != null)
				return child;
			Field newChild = new Field(referrerClass, this, fieldIdx);
			return addChild(newChild);
		}
	}

	/**
	 * Same find-or-create pattern as getFieldChild, giving one Array node per referring class name
	 * under this parent.
	 */
	public ObjTreeNode getArrayChild(JClass referrerClass) {
		ObjTreeNode child = findExistingChild(Array.class, referrerClass);
		if (child != null)
			return child;
		// Check again under the parent's lock before adding
		synchronized (this) {
			child = findExistingChild(Array.class, referrerClass);
			if (child != null)
				return child;
			Array newChild = new Array(referrerClass, this);
			return addChild(newChild);
		}
	}

	/**
	 * Same find-or-create pattern, one List node per referring class name.
	 */
	public ObjTreeNode getListChild(JClass referrerClass) {
		ObjTreeNode child = findExistingChild(List.class, referrerClass);
		if (child != null)
			return child;
		// Check again under the parent's lock before adding
		synchronized (this) {
			child = findExistingChild(List.class, referrerClass);
			if (child != null)
				return child;
			List newChild = new List(referrerClass, this);
			return addChild(newChild);
		}
	}

	/**
	 * Keys and values of the same map class get separate children.
	 */
	public ObjTreeNode getMapChild(JClass referrerClass, boolean isKeys) {
		ObjTreeNode child = findExistingMapChild(referrerClass, isKeys);
		if (child != null)
			return child;
		// Check again under the parent's lock before adding
		synchronized (this) {
			child = findExistingMapChild(referrerClass, isKeys);
			if (child != null)
				return child;
			Map newChild = new Map(referrerClass, this, isKeys);
			return addChild(newChild);
		}
	}

	/**
	 * Same find-or-create pattern, one Leaf node per referring class name.
	 */
	public ObjTreeNode getLeafChild(JClass referrerClass) {
		ObjTreeNode child = findExistingChild(Leaf.class, referrerClass);
		if (child != null)
			return child;
		// Check again under the parent's lock before adding
		synchronized (this) {
			child = findExistingChild(Leaf.class, referrerClass);
			if (child != null)
				return child;
			Leaf newChild = new Leaf(referrerClass, this);
			return addChild(newChild);
		}
	}

	public ObjTreeNode[] getChildren() {
		// The returned array may end in null slots; iterate only up to the first null.
		return (children != null) ? children : EMPTY_CHILDREN;
	}

	/**
	 * True only before the first addChild, since a non-null array always holds at least one child.
	 */
	public boolean hasNoChildren() {
		return children == null;
	}

	public ObjTreeNode getParent() {
		return parent;
	}

	/**
	 * Adds one object of mem bytes in generation gen. Generation 0 updates the node's own fields
	 * under this node's monitor; other generations go to the shared lists.
	 */
	public void incrementMemAndDirectObjCount(long mem, int gen) {
		synchronized(this) {
			if (gen == 0) {
				retainedMem += mem;
				++numDirectRefObjs;
			} else {
				incrementMemAndDirectObjCountForGen(mem, gen);
			}
		}
	}

	private void incrementMemAndDirectObjCountForGen(long mem, int gen) {
		LongArrayList retainedMemByNodeAndGen = clazz.heap.retainedMemByNodeAndGen;
		IntArrayList numDirectRefObjsByNodeAndGen = clazz.heap.numDirectRefObjsByNodeAndGen;
		// Negating the stored value gives back the start index, and gen - 1 picks the slot: start
		// 12 and gen 2 give slot 13.
		int index = -numDirectRefObjs + gen - 1;
		// doing this atomically, since could be called from several threads in parallel
		synchronized(retainedMemByNodeAndGen) {
			retainedMemByNodeAndGen.set(index, retainedMemByNodeAndGen.getLong(index) + mem);
			numDirectRefObjsByNodeAndGen.set(index, numDirectRefObjsByNodeAndGen.getInt(index) + 1);
		}
	}

	/**
	 * Like incrementMemAndDirectObjCount, but the object count stays unchanged.
	 */
	public void incrementMemOnly(long mem, int gen) {
		synchronized(this) {
			if (gen == 0)
				retainedMem += mem;
			else
				incrementMemOnlyForGen(mem, gen);
		}
	}

	private void incrementMemOnlyForGen(long mem, int gen) {
		LongArrayList retainedMemByNodeAndGen = clazz.heap.retainedMemByNodeAndGen;
		int index = -numDirectRefObjs + gen - 1;
		// doing this atomically, since could be called from several threads in parallel
		synchronized(retainedMemByNodeAndGen) {
			retainedMemByNodeAndGen.set(index, retainedMemByNodeAndGen.getLong(index) + mem);
		}
	}


	/**
	 * A non-negative retainedMem means plain mode, where the field already holds the total; the -1
	 * marker sends the call to the slot sum.
	 */
	public long getRetainedMemForAllGens() {
		if (retainedMem >= 0)
			return retainedMem;
		return doGetRetainedMemForAllGens();
	}

	/**
	 * Sums maxGenWithObjs + 1 consecutive slots from the node's start index, under the same lock
	 * the increment methods use.
	 */
	private long doGetRetainedMemForAllGens() {
		LongArrayList retainedMemByNodeAndGen = clazz.heap.retainedMemByNodeAndGen;
		int numGens = clazz.heap.maxGenWithObjs + 1;
		int startIdx = -numDirectRefObjs;
		long retainedMem = 0;
		synchronized(retainedMemByNodeAndGen) {
			for (int idx = 0; idx < numGens; idx++) {
				retainedMem += retainedMemByNodeAndGen.getLong(startIdx + idx);
			}
		}
		return retainedMem;
	}

	public long getRetainedMemInOldGen() {
		return getRetainedMemInGen(Constants.GEN_OLD);
	}

	/**
	 * Generation 0 reads the plain field; higher generations read slot start + gen - 1, the slot
	 * the increment methods write.
	 */
	public long getRetainedMemInGen(int gen) {
		if (gen == 0)
			return retainedMem;
		int index = -numDirectRefObjs + gen - 1;
		return clazz.heap.retainedMemByNodeAndGen.getLong(index);
	}

	/**
	 * In plain mode numDirectRefObjs is the count itself, not an index.
	 */
	public int getNumObjsForAllGens() {
		if (retainedMem >= 0)
			return numDirectRefObjs;
		return doGetNumObjsForAllGens();
	}

	private int doGetNumObjsForAllGens() {
		IntArrayList numDirectRefObjsByNodeAndGen = clazz.heap.numDirectRefObjsByNodeAndGen;
		int numGens = clazz.heap.maxGenWithObjs + 1;
		int startIdx = -numDirectRefObjs;
		int numObjs = 0;
		// One monitor, that of retainedMemByNodeAndGen, guards both lists, so this locks that list
		// although it reads the other.
		synchronized(clazz.heap.retainedMemByNodeAndGen) {
			for (int idx = 0; idx < numGens; idx++) {
				numObjs += numDirectRefObjsByNodeAndGen.getInt(startIdx + idx);
			}
		}
		return numObjs;
	}

	public int getNumObjsInOldGen() {
		return getNumObjsInGen(Constants.GEN_OLD);
	}

	public int getNumObjsInGen(int gen) {
		if (gen == 0)
			return numDirectRefObjs;
		int index = -numDirectRefObjs + gen - 1;
		return clazz.heap.numDirectRefObjsByNodeAndGen.getInt(index);
	}


	/**
	 * Follows parent links upward, so the chain must end in a GCRoot.
	 */
	public GCRoot getGCRoot() {
		ObjTreeNode root = this;
		while (!(root instanceof GCRoot)) {
			root = root.parent;
		}
		return (GCRoot) root;
	}

	/**
	 * Hash of the whole path from the GC root down to this node, cached per node. It climbs until
	 * it meets a node with a cached hash or the GC root, then hashes back down, folding each
	 * node's own hashCode into its parent's result and caching each step, so siblings reuse their
	 * ancestors' work. The sign marks liveness: positive below a live root, negative below
	 * GCRootUnreachable.
	 */
	public int calculateChainHashCode() {
		if (hashCodeFromRoot != 0)
			return hashCodeFromRoot;

		ArrayList<ObjTreeNode> chain = new ArrayList<>(40);
		ObjTreeNode root = this;
		while (true) {
			// A cached ancestor ends the climb early; a GC root ends it even when cached, and its
			// own hash does not seed the fold.
			if (root.hashCodeFromRoot != 0 || root instanceof GCRoot)
				break;
			chain.add(root);
			root = root.getParent();
		}

		int hash = (root instanceof GCRoot) ? 0 : root.hashCodeFromRoot;  // this will not be 0
		// Below a cached ancestor, liveness is read from the sign that sanitizeHash gave that
		// ancestor's hash.
		boolean isLive = (hash == 0) ? !(root instanceof GCRootUnreachable) : (hash > 0);
		if (chain.size() > 0) {
			// Runs from the node nearest the root down to this node, so each hash builds on its
			// parent's.
			for (int idx = chain.size() - 1; idx >= 0; idx--) {
				ObjTreeNode n = chain.get(idx);
				hash = Hash.nextHashCode(n.hashCode(), hash);
				hash = sanitizeHash(hash, isLive);
				n.hashCodeFromRoot = hash;
			}
		} else {
			// This node is itself the GC root
			hash = sanitizeHash(root.hashCode(), isLive);
			root.hashCodeFromRoot = hash;
		}
		return hash;
	}

	// Uses Math.abs() with zero being replaced by 1; the sign tells whether the chain is live
	private int sanitizeHash(int hash, boolean isLive) {
		// Math.abs(Integer.MIN_VALUE) stays negative, so it is replaced by 1 as well.
		int h = Math.abs(hash);
		// A zero hash would read as not yet calculated, so it is lifted to 1.
		if (h <= 0)
			h = 1;
		// For example, a hash of -5 gives 5 for a live chain and -5 for an unreachable one.
		return isLive ? h : -h;
	}

	public String asString(Heap heap, JFormatter formatter) {
		return formatter.clsName(clazz.humanFriendlyName);
	}

	/**
	 * Tree label with totals across all generations, followed by the count and the text
	 * reference(s).
	 */
	public String asStringWithNumsForObjTree(Heap heap, JFormatter formatter) {
		return asStringWithNumsForObjTree(heap, formatter, formatter.refChainArrow(), "reference(s)");
	}

	/**
	 * Builds label, arrow, formatted memory, then the count. String.format with %,d groups digits
	 * by the default locale, so 1234 prints as 1,234 in an English locale.
	 */
	protected String asStringWithNumsForObjTree(Heap heap, JFormatter formatter, String heavyRightArrowHTML, String strReferences) {
		long retainedMem = getRetainedMemForAllGens();
		int numObjs = getNumObjsForAllGens();
		return asStringForObjTree(heap, formatter) + " " + heavyRightArrowHTML + " " + formatter.k(retainedMem) + ", " +
				String.format("%,d", numObjs) + " " + strReferences;
	}

	public String asStringWithNumsOldGenForObjTree(Heap heap, JFormatter formatter) {
		return asStringWithNumsOldGenForObjTree(heap, formatter, formatter.refChainArrow(), "reference(s)");
	}

	/**
	 * Same layout for the old generation alone; unlike the all-generations variant it starts with
	 * asString, so a Field label keeps its class name.
	 */
	protected String asStringWithNumsOldGenForObjTree(Heap heap, JFormatter formatter, String heavyRightArrowHTML, String strReferences) {
		long retainedMem = getRetainedMemInGen(Constants.GEN_OLD);
		int numObjs = getNumObjsInGen(Constants.GEN_OLD);
		return asString(heap, formatter) + " " + heavyRightArrowHTML + " " + formatter.k(retainedMem) + ", " +
				String.format("%,d", numObjs) + " " + strReferences;
	}

	protected String asStringForObjTree(Heap heap, JFormatter formatter) {
		return asString(heap, formatter);
	}

	@Override public String toString() {
		return asString(null, JFormatter.noFormat());
	}

	/**
	 * Labels from this node up to the root inclusive: index 0 is this node and the last entry is
	 * the GC root.
	 */
	public ArrayList<String> getReverseChain(Heap heap, JFormatter formatter) {
		ArrayList<String> chain = new ArrayList<>();
		ObjTreeNode root = this;
		do {
			chain.add(root.asString(heap, formatter));
			root = root.parent;
		} while (root != null);
		return chain;
	}

	public String getReverseChainAsSingleStringDebug(Heap heap) {
		ArrayList<String> chain = getReverseChain(heap, JFormatter.noFormat());
		// Long chains keep only the first 8 and the last 8 elements. For example, a chain of 20
		// shows 8, then "... (4 elements) ...", then 8. A chain of 9 to 16 elements prints each
		// element once.
		final int maxFirstElements = 8;
		final int maxLastElements = 8;
		int size = chain.size();
		StringBuilder sb= new StringBuilder(20 * size);
		for (int i = 0; i < Math.min(maxFirstElements, size); i++) {
			sb.append(" <-- ").append(chain.get(i));
		}
		if (size > maxFirstElements) {
			if (size > maxFirstElements + maxLastElements)
				sb.append(" <-- ... (").append(size - maxFirstElements - maxLastElements).append(" elements) ...");
			// For size 12 the start is max(8, 4) = 8, so indexes 8 to 11 follow the first eight;
			// for size 20 it is 12, after 4 skipped entries.
			for (int i = Math.max(maxFirstElements, size - maxLastElements); i < size; i++) {
				sb.append(" <-- ").append(chain.get(i));
			}
		}
		return sb.toString();
	}

	@Override public abstract boolean equals(Object o);

	@Override public abstract int hashCode();

	/**
	 * Shallow copy via Object.clone: the copy shares the children array and, in per-generation
	 * mode, the same slot range in the heap lists.
	 */
	@Override public ObjTreeNode clone() {
		try {
			return (ObjTreeNode) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Copies the path from this node up to, but not including, its GC root, and hangs the copy
	 * under newRoot. Only the copy of this node gets the given counts; copied ancestors keep the
	 * originals' counts and children arrays. A GCRoot returns newRoot itself and ignores the
	 * counts.
	 */
	public ObjTreeNode cloneReverseChainWithNewRoot(GCRoot newRoot, int numDirectRefObjs, long retainedMem) {
		ObjTreeNode parentNode;
		if (this instanceof GCRoot)
			return newRoot;
		ObjTreeNode clonedChild = clone();
		// A non-negative retainedMem puts the copy in plain mode, detached from the original's
		// slots.
		clonedChild.numDirectRefObjs = numDirectRefObjs;
		clonedChild.retainedMem = retainedMem;
		ObjTreeNode current = clonedChild;
		while (!( ( parentNode = current.getParent()) instanceof GCRoot )) {
			ObjTreeNode clonedParent = parentNode.clone();
			current.parent = clonedParent;
			current = clonedParent;
		}
		// The original root is replaced, not copied.
		current.parent = newRoot;
		return clonedChild;
	}

	public ObjTreeNode cloneAndSetNewParent(ObjTreeNode newParent) {
		ObjTreeNode cloned = clone();
		cloned.parent = newParent;
		return cloned;
	}

	/**
	 * Adds other's counts into this node, then pairwise into each ancestor and other's matching
	 * ancestor, so other needs a parent at every level where this node has one.
	 */
	public void mergeMemAndObjCount(ObjTreeNode other) {
		// This node in plain mode adds other's totals, whatever other's mode is.
		if (retainedMem >= 0) {
			retainedMem += other.getRetainedMemForAllGens();
			numDirectRefObjs += other.getNumObjsForAllGens();
		} else {
			// This node per generation and other plain: this node's slots are summed into totals
			// and the node switches to plain mode, since other has no per-generation values to add
			// slot by slot. The old slots are left as they are but no longer read.
			if (other.retainedMem >= 0) {
				long thisRetainedMem = getRetainedMemForAllGens();
				int thisNumDirectRefObjs = getNumObjsForAllGens();
				// For example, slots of 100 and 50 bytes plus other's 30 give retainedMem 180.
				retainedMem = thisRetainedMem + other.retainedMem;
				numDirectRefObjs = thisNumDirectRefObjs + other.numDirectRefObjs;
			} else {
				LongArrayList retainedMemByNodeAndGen = clazz.heap.retainedMemByNodeAndGen;
				IntArrayList numDirectRefObjsByNodeAndGen = clazz.heap.numDirectRefObjsByNodeAndGen;
				int startIdxThis = -numDirectRefObjs;
				int startIdxOther = -other.numDirectRefObjs;
				int numGens = clazz.heap.maxGenWithObjs + 1;
				// Both per generation: other's slots are added to this node's slots, one
				// generation at a time.
				for (int idx = 0; idx < numGens; idx++) {
					retainedMemByNodeAndGen.set(startIdxThis + idx, retainedMemByNodeAndGen.getLong(startIdxThis + idx) +
							retainedMemByNodeAndGen.getLong(startIdxOther + idx));
					numDirectRefObjsByNodeAndGen.set(startIdxThis + idx, numDirectRefObjsByNodeAndGen.getInt(startIdxThis + idx) +
							numDirectRefObjsByNodeAndGen.getInt(startIdxOther + idx));
				}
			}
		}
		ObjTreeNode thisParent = getParent();
		if (thisParent != null)
			thisParent.mergeMemAndObjCount(other.getParent());
	}

	/**
	 * Represents a reference via a given instance field. A field node that is reached again via the same field
	 * (or via the finalizer's next fields) is marked as collapsed and shown in braces.
	 */
	public static class Field extends ObjTreeNode {

		/**
		 * Index into the referring class's defined instance fields, resolved through
		 * getDefinedInstanceField.
		 */
		public final int fieldIdx;
		/**
		 * Once set by convertToCollapsedIfNeeded it is never cleared; it only changes the label.
		 */
		public boolean isCollapsed;

		protected Field(JClass referrerClass, ObjTreeNode parent, int fieldIdx) {
			super(referrerClass, parent);
			this.fieldIdx = fieldIdx;
		}

		@Override
		public String asString(Heap heap, JFormatter formatter) {
			return asString(formatter, true);
		}

		@Override
		protected String asStringForObjTree(Heap heap, JFormatter formatter) {
			return asString(formatter, false);
		}

		/**
		 * A collapsed field prints as .{name}, others as .name, after the class name only when
		 * includeClassName is set; for example, a collapsed field next prints as .{next}.
		 */
		private String asString(JFormatter formatter, boolean includeClassName) {
			String prefix = (isCollapsed ? ".{" : ".");
			String suffix = (isCollapsed ? "}" : "");
			return (includeClassName ? formatter.clsName(clazz.humanFriendlyName) : "") +
					formatter.fieldName(prefix + clazz.getDefinedInstanceField(fieldIdx).name + suffix);
		}

		public JField getField() {
			return clazz.getDefinedInstanceField(fieldIdx);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Field))
				return false;
			Field other = (Field) o;
			// Compares class names, not JClass instances, in line with findExistingFieldChild.
			return clazz.name.equals(other.clazz.name) && fieldIdx == other.fieldIdx;
		}

		@Override
		public int hashCode() {
			return Hash.nextHashCode(fieldIdx, clazz.name.hashCode());
		}

		protected synchronized void convertToCollapsedIfNeeded() {
			isCollapsed = true;
		}
	}

	/**
	 * Represents all elements of an object array
	 */
	public static class Array extends ObjTreeNode {

		protected Array(JClass referrerClass, ObjTreeNode parent) {
			super(referrerClass, parent);
		}

		@Override
		protected String asStringForObjTree(Heap heap, JFormatter formatter) {
			return formatter.fieldName("{array elements}");
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Array))
				return false;
			Array other = (Array) o;
			return clazz.name.equals(other.clazz.name);
		}

		@Override
		public int hashCode() {
			// The fixed seeds 100000, 100001, 100003 or 100004, and 100011 keep nodes of different
			// kinds for one class apart in their hash codes.
			return Hash.nextHashCode(100000, clazz.name.hashCode());
		}
	}

	/**
	 * Represents all elements of a list
	 */
	public static class List extends ObjTreeNode {

		protected List(JClass referrerClass, ObjTreeNode parent) {
			super(referrerClass, parent);
		}

		@Override
		public String asString(Heap heap, JFormatter formatter) {
			return formatter.clsName("{" + clazz.humanFriendlyName + "}");
		}

		@Override
		protected String asStringForObjTree(Heap heap, JFormatter formatter) {
			return formatter.fieldName("{list elements}");
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof List))
				return false;
			List other = (List) o;
			return clazz.name.equals(other.clazz.name);
		}

		@Override
		public int hashCode() {
			return Hash.nextHashCode(100001, clazz.name.hashCode());
		}
	}

	/**
	 * Represents either the keys or the values of a map.
	 */
	public static class Map extends ObjTreeNode {

		public final boolean isKeys;

		protected Map(JClass referrerClass, ObjTreeNode parent, boolean isKeys) {
			super(referrerClass, parent);
			this.isKeys = isKeys;
		}

		@Override
		public String asString(Heap heap, JFormatter formatter) {
			return formatter.clsName("{" + clazz.humanFriendlyName + "}") + formatter.fieldName("." + (isKeys ? "keys" : "values"));
		}

		@Override
		protected String asStringForObjTree(Heap heap, JFormatter formatter) {
			return formatter.fieldName("{" + (isKeys ? "keys" : "values") + "}");
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Map))
				return false;
			Map other = (Map) o;
			return clazz.name.equals(other.clazz.name) && isKeys == other.isKeys;
		}

		@Override
		public int hashCode() {
			// Keys seed 100003 and values 100004.
			return Hash.nextHashCode(100002 + (isKeys ? 1 : 2), clazz.name.hashCode());
		}
	}

	/**
	 * Objects reached directly from the parent, grouped by class and labelled by class name only.
	 */
	public static class Leaf extends ObjTreeNode {

		protected Leaf(JClass referrerClass, ObjTreeNode parent) {
			super(referrerClass, parent);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Leaf))
				return false;
			Leaf other = (Leaf) o;
			return clazz.name.equals(other.clazz.name);
		}

		@Override
		public int hashCode() {
			return Hash.nextHashCode(100011, clazz.name.hashCode());
		}

		/**
		 * Passes arrow, self size and ", self" as the arrow argument, so the label reads class,
		 * arrow, self size, then retained size, count and object(s).
		 */
		public String asStringWithNumsForObjTree(Heap heap, JFormatter formatter, long selfSize) {
			String refNumMemStr = formatter.refChainArrow() + formatter.k(selfSize) + ", self";
			return asStringWithNumsForObjTree(heap, formatter, refNumMemStr, "object(s)");
		}

		public String asStringWithNumsOldGenForObjTree(Heap heap, JFormatter formatter, long selfSize) {
			String refNumMemStr = formatter.refChainArrow() + formatter.k(selfSize) + ", self";
			return asStringWithNumsOldGenForObjTree(heap, formatter, refNumMemStr, "object(s)");
		}
	}

	/**
	 * Tree roots: they have no parent and take their class from the first heap root's object.
	 */
	public abstract static class GCRoot extends ObjTreeNode {

		/**
		 * One heap root yields a GCRootSingle and several a GCRootAggregated; an empty list fails
		 * in the aggregated constructor when it reads the first element.
		 */
		public static GCRoot create(ArrayList<HeapGCRoot> roots, Heap heap) {
			if (roots.size() == 1)
				return new GCRootSingle(roots.get(0), heap);
			return new GCRootAggregated(roots, heap);
		}

		public static GCRoot create(HeapGCRoot root, Heap heap) {
			return new GCRootSingle(root, heap);
		}

		public boolean isLive() {
			return !(this instanceof GCRootUnreachable);
		}

		protected GCRoot(JClass heapRootObjClass) {
			super(heapRootObjClass, null);
		}

		public abstract HeapGCRoot getFirstHeapGCRoot();

		public abstract java.util.List<HeapGCRoot> getHeapGCRoots();

		public abstract void addHeapRootsToList(ArrayList<HeapGCRoot> roots);

		public abstract boolean equalsOrSubsetOf(GCRoot other);

		/**
		 * Subclasses used as roots must override this, since calculateChainHashCode calls it when
		 * a root is hashed alone.
		 */
		@Override public int hashCode() {
			throw new RuntimeException("hashCode() not implemented for this GCRoot subclass");
		}
	}

	public static class GCRootSingle extends GCRoot {

		public final HeapGCRoot root;

		protected GCRootSingle(HeapGCRoot root, Heap heap) {
			super(root.getRootObjClazz(heap));
			this.root = root;
		}

		@Override
		public HeapGCRoot getFirstHeapGCRoot() {
			return root;
		}

		@Override
		public java.util.List<HeapGCRoot> getHeapGCRoots() {
			return Collections.singletonList(root);
		}

		@Override
		public void addHeapRootsToList(ArrayList<HeapGCRoot> roots) {
			roots.add(root);
		}

		@Override
		public String asString(Heap heap, JFormatter formatter) {
			return root.asString(heap, formatter);
		}

		@Override
		public boolean equals(Object o) {
			// The getClass comparison keeps a GCRootUnreachable from equalling a plain
			// GCRootSingle.
			if (getClass() != o.getClass())
				return false;
			GCRootSingle other = (GCRootSingle) o;
			return root.equals(other.root);
		}

		@Override public int hashCode() {
			return root.hashCode();
		}

		/**
		 * True if other is the same single root or an aggregate that lists it.
		 */
		@Override
		public boolean equalsOrSubsetOf(GCRoot other) {
			if (equals(other))
				return true;
			if (!(other instanceof GCRootAggregated))
				return false;
			return ((GCRootAggregated) other).roots.contains(root);
		}
	}

	public static class GCRootAggregated extends GCRoot {

		public final ArrayList<HeapGCRoot> roots;

		/**
		 * Sorts the given list in place and keeps it, so the caller's list is reordered and shared
		 * with this node. Roots with a higher rootType ordinal come first, then ascending id;
		 * Long.signum turns the long id difference into an int comparator result.
		 */
		protected GCRootAggregated(ArrayList<HeapGCRoot> roots, Heap heap) {
			super(roots.get(0).getRootObjClazz(heap));
			Collections.sort(roots, (rt1, rt2) -> {
				int rankDiff = rt2.rootType.ordinal() - rt1.rootType.ordinal();
				return rankDiff != 0 ? rankDiff : Long.signum(rt1.id - rt2.id);
			});
			this.roots = roots;
		}

		@Override
		public HeapGCRoot getFirstHeapGCRoot() {
			return roots.get(0);
		}

		@Override
		public java.util.List<HeapGCRoot> getHeapGCRoots() {
			return roots;
		}

		@Override
		public void addHeapRootsToList(ArrayList<HeapGCRoot> roots) {
			roots.addAll(this.roots);
		}

		@Override
		public String asString(Heap heap, JFormatter formatter) {
			return aggrRootToSingleString(roots, heap, formatter);
		}

		@Override
		public boolean equals(Object o) {
			if (getClass() != o.getClass())
				return false;
			GCRootAggregated other = (GCRootAggregated) o;
			// List equality depends on order; it holds across instances because both lists were
			// sorted the same way.
			return roots.equals(other.roots);
		}

		@SuppressWarnings("TypeMayBeWeakened")
		@Override public int hashCode() {
			// Fold that depends on order, taken over the sorted roots to match the equals above.
			int hashCode = 0;
			for (HeapGCRoot root : roots) {
				hashCode = Hash.nextHashCode(root.hashCode(), hashCode);
			}
			return hashCode;
		}

		@Override
		public boolean equalsOrSubsetOf(GCRoot other) {
			if (equals(other))
				return true;
			if (!(other instanceof GCRootAggregated))
				return false;
			// Subset test by containsAll, which searches the other list once for each root.
			return ((GCRootAggregated) other).roots.containsAll(roots);
		}

		/**
		 * Merges the roots into one line. Static-field roots are grouped under their root type as
		 * Class.field names joined by commas, Java-local roots with the same text are counted, and
		 * other roots appear once each by text. Keys keep the order in which they were first seen,
		 * and a count of distinct threads is appended when any Java-local roots exist.
		 */
		private static String aggrRootToSingleString(ArrayList<HeapGCRoot> roots, Heap heap, JFormatter formatter) {
			// Distinct thread serial numbers of the Java-local roots, for the trailing thread
			// count.
			IntOpenHashSet threadNums = new IntOpenHashSet();
			for (HeapGCRoot root : roots) {
				if (root instanceof HeapGCRoot.JavaLocal)
					threadNums.add(((HeapGCRoot.JavaLocal) root).threadSerialNo);
			}
			int numThreads = threadNums.size();
			// Using LinkedHashMap, since the order of entries matters
			LinkedHashMap<String, Object> rootStringsToValues = new LinkedHashMap<>(4);
			for (HeapGCRoot root : roots) {
				String rootType = root.rootType.toString();
				if (root.rootType == HeapGCRoot.RootType.JAVA_STATIC) {
					HeapGCRoot.JavaStatic staticRoot = (HeapGCRoot.JavaStatic) root;
					String shortName = formatter.clsName(staticRoot.className) + "." +
							formatter.fieldName(staticRoot.staticFieldName);
					StringBuilder sb = (StringBuilder) rootStringsToValues.get(rootType);
					if (sb == null)
						rootStringsToValues.put(rootType, new StringBuilder(shortName));
					else
						sb.append(',').append(shortName);
				} else {
					String longName = root.asString(heap, formatter);
					if (root.rootType == HeapGCRoot.RootType.JAVA_LOCAL) {
						MutableInteger cnt = (MutableInteger) rootStringsToValues.get(longName);
						if (cnt == null) {
							rootStringsToValues.put(longName, new MutableInteger(1));
						} else {
							cnt.i++;
						}
					} else
						rootStringsToValues.put(longName, null);
				}
			}

			StringBuilder sb = new StringBuilder(100);
			// Each entry ends with ", ", which the substring below strips from the last one; roots
			// is never empty here because the constructor reads its first element.
			for (java.util.Map.Entry<String, Object> entry : rootStringsToValues.entrySet()) {
				sb.append(entry.getKey());
				Object value = entry.getValue();
				if (value instanceof MutableInteger) {
					int cnt = ((MutableInteger) value).i;
					sb.append(" [").append(cnt).append(" object(s)], ");
				} else if (value instanceof StringBuilder) {
					sb.append(" [").append(value).append("], ");
				} else
					sb.append(", ");
			}
			String threadsText = (numThreads > 0) ? " (" + numThreads + " thread(s))" : "";
			return sb.substring(0, sb.length() - 2) + threadsText;
		}
	}

	/**
	 * Root for unreachable objects, whose chains get negative chain hashes. Children are found
	 * through a hash map keyed by class and field or kind, not by the linear scans of the base
	 * class.
	 */
	public static class GCRootUnreachable extends GCRootSingle {

		/**
		 * Each kind code is one high bit in the lower 32 bits of a child id, so a kind id differs
		 * from a field id of the same class as long as field indexes stay below 0x04000000.
		 */
		private static final int ARRAY_CODE = 0x40000000;
		private static final int LIST_CODE  = 0x20000000;
		private static final int MAP_KEY_CODE  = 0x10000000;
		private static final int MAP_VALUE_CODE  = 0x08000000;
		private static final int LEAF_CODE  = 0x04000000;

		// Maps a child id (class index in the upper 32 bits, field index or kind code below) to child index + 1
		private Long2IntOpenHashMap childIdToIdx = new Long2IntOpenHashMap(100);
		/**
		 * Holds index + 1 of the next child, because the map returns 0 for a missing key.
		 */
		private int curChildIdx = 1;

		public GCRootUnreachable(Heap heap) {
			super(new HeapGCRoot.HeapGCRootUnreachable(), heap);
		}

		@Override
		public ObjTreeNode getFieldChild(JClass referrerClass, int fieldIdx) {
			// For class index 5 and field 3 the id is 5 << 32 | 3, that is 0x0000000500000003.
			long fieldId = (long) referrerClass.classListIdx << 32 | fieldIdx;
			return getOrAddChild(fieldId, () -> new Field(referrerClass, this, fieldIdx));
		}

		@Override
		public ObjTreeNode getArrayChild(JClass referrerClass) {
			long fieldId = (long) referrerClass.classListIdx << 32 | ARRAY_CODE;
			return getOrAddChild(fieldId, () -> new Array(referrerClass, this));
		}

		@Override
		public ObjTreeNode getListChild(JClass referrerClass) {
			long fieldId = (long) referrerClass.classListIdx << 32 | LIST_CODE;
			return getOrAddChild(fieldId, () -> new List(referrerClass, this));
		}

		@Override
		public ObjTreeNode getMapChild(JClass referrerClass, boolean isKeys) {
			long fieldId = (long) referrerClass.classListIdx << 32 | (isKeys ? MAP_KEY_CODE : MAP_VALUE_CODE);
			return getOrAddChild(fieldId, () -> new Map(referrerClass, this, isKeys));
		}

		@Override
		public ObjTreeNode getLeafChild(JClass referrerClass) {
			long fieldId = (long) referrerClass.classListIdx << 32 | LEAF_CODE;
			return getOrAddChild(fieldId, () -> new Leaf(referrerClass, this));
		}

		/**
		 * Synchronized as a whole, so lookup and insert are one step. It relies on addChild
		 * appending each new child right after the last one, so child number n sits at children[n
		 * - 1].
		 */
		private synchronized ObjTreeNode getOrAddChild(long fieldId, Supplier<ObjTreeNode> constructor) {
			int idx = childIdToIdx.get(fieldId);
			if (idx != 0)
				return children[idx - 1];

			childIdToIdx.put(fieldId, curChildIdx);
			++curChildIdx;
			return addChild(constructor.get());
		}
	}

	/**
	 * Appends child after the last non-null slot and grows the array by half when the last slot is
	 * taken. Starting from 2 slots the lengths go 2, 3, 4, 6, 9; for example, a third child finds
	 * a full array of length 2, which becomes length 3 with the child at index 2.
	 */
	protected synchronized ObjTreeNode addChild(ObjTreeNode child) {
		if (children == null)
			children = new ObjTreeNode[2];
		int len = children.length;
		if (children[len - 1] != null) {
			ObjTreeNode[] temp = children;
			children = new ObjTreeNode[len * 3 / 2];
			System.arraycopy(temp, 0, children, 0, len);
			children[len] = child;
		} else {
			// Scans back from the end for the last filled slot; the slot after it is free because
			// the array fills front to back.
			int idx = len - 1;
			while (idx >= 0 && children[idx] == null)
				idx--;
			children[idx + 1] = child;
		}
		return child;
	}

	/**
	 * Linear scan that stops at the first null slot and matches by class name and field index.
	 */
	private ObjTreeNode findExistingFieldChild(JClass referrerClass, int fieldIdx) {
		ObjTreeNode[] children = getChildren();
		for (int idx = 0; idx < children.length && children[idx] != null; idx++) {
			if (children[idx] instanceof Field) {
				Field fieldNode = (Field) children[idx];
				if (fieldNode.clazz.name.equals(referrerClass.name) && fieldNode.fieldIdx == fieldIdx)
					return fieldNode;
			}
		}
		return null;
	}

	/**
	 * Matches the exact runtime class, so subclasses of nodeClass are not found.
	 */
	protected ObjTreeNode findExistingChild(Class nodeClass, JClass referrerClass) {
		ObjTreeNode[] children = getChildren();
		for (int idx = 0; idx < children.length && children[idx] != null; idx++) {
			if (children[idx].getClass() == nodeClass) {
				ObjTreeNode child = children[idx];
				if (child.clazz.name.equals(referrerClass.name))
					return child;
			}
		}
		return null;
	}

	private ObjTreeNode findExistingMapChild(JClass referrerClass, boolean isKeys) {
		ObjTreeNode[] children = getChildren();
		for (int idx = 0; idx < children.length && children[idx] != null; idx++) {
			if (children[idx] instanceof Map) {
				Map mapNode = (Map) children[idx];
				if (mapNode.clazz.name.equals(referrerClass.name) && mapNode.isKeys == isKeys)
					return mapNode;
			}
		}
		return null;
	}
}
