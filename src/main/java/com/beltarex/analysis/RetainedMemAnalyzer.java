/*
 * Computes retained memory bottom-up over each aggregated GC root tree, using an explicit frame
 * stack indexed by depth. Once a node's children are all visited, it adds its non-leaf children's
 * per-generation retained memory into that node. During the same pass it credits class totals, so
 * that on each root path only the outermost node of a class contributes; a per-class count of the
 * non-leaf nodes on the current path decides this. Roots recognized as finalizer queues also feed
 * an object counter and the unfinalized totals in HeapStats. analyze then drops the frame stack
 * and publishes the roots sorted by retained memory.
 */
package com.beltarex.analysis;

import com.beltarex.dump.objects.HeapGCRoot;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.ObjTreeNode;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * For each object obj, calculates retained memory (rm) as
 * retained_mem(obj) = shallow_mem(obj) + sum(retained_mem(children)).
 */
class RetainedMemAnalyzer extends FrameBased {
  private final HeapStats hs;
  /**
   * Number of generations summed per node, covering generations 0 through maxGenWithObjs.
   */
  private final int numGensWithObjs;
  private final List<ObjTreeNode.GCRoot> aggrRoots;
  /**
   * Maps a class list index to how many non-leaf nodes of that class lie on the path from the
   * current root to the visited node; an absent key reads as 0. Every increment made on push is
   * matched by a decrement when that node finishes, so the counts return to zero after each tree.
   */
  private final Int2IntOpenHashMap classesOnCurPath;
  /**
   * Deepest frame index reached, with the root at depth 1 and leaf frames included.
   */
  private int maxTreeDepth = 0;

  RetainedMemAnalyzer(HeapStats hs, List<ObjTreeNode.GCRoot> aggrRoots) {
    this.hs = hs;
    numGensWithObjs = hs.heap.maxGenWithObjs + 1;
    this.aggrRoots = aggrRoots;
    classesOnCurPath = new Int2IntOpenHashMap(100);
  }

  /**
   * Calculates total retained memory for each class and the max tree depth
   * of the forest of GC root trees.
   * @return the max tree depth
   */
  int analyze() {
    List<ObjTreeNode.GCRoot> unfinalizedObjsRoots = new ArrayList<>();
    for (ObjTreeNode.GCRoot root : aggrRoots) {
      boolean isFinalizerQueue = rootIsFinalizerQueue(root);
      UnfinalizedObjsCount unfinalizedObjsCount =
          isFinalizerQueue ? new UnfinalizedObjsCount() : null;

      // Each root's traversal starts at frame 1 and ends when treeDepth drops back to 0.
      treeDepth = 1;
      scanAndCalcRetainedMemory(root, unfinalizedObjsCount);
      long rm = root.getRetainedMemForAllGens();
      // The counter is non-null exactly when isFinalizerQueue is true, so the same condition
      // guards its use; roots with zero retained memory are not counted.
      if (rm != 0 && isFinalizerQueue) {
        unfinalizedObjsRoots.add(root);
        hs.unfinalizedObjsRetainedMemory += rm;
        hs.unfinalizedObjsNumber += unfinalizedObjsCount.nObjs;
      }
    }
    frameStack = null; // will not need it any more
    // Roots with zero retained memory are left out of the published list; the rest are ordered
    // from largest to smallest.
    List<ObjTreeNode.GCRoot> sortedRoots = new ArrayList<>(aggrRoots.size());
    for (ObjTreeNode.GCRoot root : aggrRoots) {
      if (root.getRetainedMemForAllGens() > 0) {
        sortedRoots.add(root);
      }
    }
    Collections.sort(sortedRoots, (root1, root2) ->
        Long.signum(root2.getRetainedMemForAllGens() - root1.getRetainedMemForAllGens()));
    hs.sortedAggrRoots = sortedRoots;

    Collections.sort(unfinalizedObjsRoots, (root1, root2) ->
        Long.signum(root2.getRetainedMemForAllGens() - root1.getRetainedMemForAllGens()));
    hs.unfinalizedObjRoots = unfinalizedObjsRoots;

    return maxTreeDepth;
  }

  /**
   * Scan and calculate an object tree rooted at the given node.
   */
  private void scanAndCalcRetainedMemory(
      ObjTreeNode node, Consumer<ObjTreeNode> finalizationRootFunc) {
    // The root's class is never added to classesOnCurPath, and the depth check below skips it, so
    // the root itself is never credited to a class.
    frameStack.get(1).node = node;

    // Each pass takes the frame at treeDepth and does one of three things: it pops a leaf, pushes
    // the next child, or finishes the node once its children are exhausted. This gives a
    // post-order walk without recursion.
    while (treeDepth > 0) {
      Frame frame = frameStack.get(treeDepth);
      ObjTreeNode curNode = frame.node;
      ObjTreeNode[] children = curNode.getChildren();

      // A leaf is finished at once and credited to its class only when no non-leaf node of the
      // same class is on the current path.
      if (curNode instanceof ObjTreeNode.Leaf) {
        if (classesOnCurPath.get(curNode.clazz.classListIdx) == 0) {
          curNode.clazz.getClassStats().totalRetainedMem += curNode.getRetainedMemForAllGens();
        }
        frame.reset();
        treeDepth--;
        continue;
      }
      // Children end at the first null entry. Pushing reuses or allocates the frame at the new
      // depth and counts a non-leaf child on the path; curChildIdx advances so the parent resumes
      // with its next child.
      if (frame.curChildIdx < children.length && children[frame.curChildIdx] != null) {
        treeDepth++;
        if (treeDepth > maxTreeDepth) {
          maxTreeDepth = treeDepth;
        }
        Frame newFrame = addOrReuseFrame();
        ObjTreeNode newNode = children[frame.curChildIdx];
        newFrame.node = newNode;

        if (!(newNode instanceof ObjTreeNode.Leaf)) {
          classesOnCurPath.addTo(newNode.clazz.classListIdx, 1);
        }

        frame.curChildIdx++;
        continue;
      } else {
        // Every child is finished here, so its retained memory is final; only non-leaf children
        // are added, generation by generation.
        for (int i = 0; i < children.length && children[i] != null; i++) {
          ObjTreeNode child = children[i];
          if (!(child instanceof ObjTreeNode.Leaf)) {
            for (int gen = 0; gen < numGensWithObjs; gen++) {
              curNode.incrementMemOnly(child.getRetainedMemInGen(gen), gen);
            }
          }
        }

        if (finalizationRootFunc != null) {
          finalizationRootFunc.accept(curNode);
        }

        // addTo returns the count before the decrement, so 1 marks the outermost node of its class
        // on the path. Example: root, A1, B, A2, with A1 and A2 of one class. Finishing A2 sees 2
        // and is skipped; A1 then sees 1 and credits the class once, with retained memory that
        // already includes A2's.
        if (treeDepth > 1 && classesOnCurPath.addTo(curNode.clazz.classListIdx, -1) == 1) {
          curNode.clazz.getClassStats().totalRetainedMem += curNode.getRetainedMemForAllGens();
        }
        frame.reset();
        treeDepth--;
      }
    }
  }

  /**
   * True when the first heap GC root is the static Finalizer.queue or Finalizer.unfinalized field,
   * or the static Reference.pending field whose object is a java.lang.ref.Finalizer; && binds
   * tighter than ||, so these are the two alternatives.
   */
  private boolean rootIsFinalizerQueue(ObjTreeNode.GCRoot root) {
    HeapGCRoot heapGCRoot = root.getFirstHeapGCRoot();
    if (heapGCRoot.rootType != HeapGCRoot.RootType.JAVA_STATIC) {
      return false;
    }
    HeapGCRoot.JavaStatic javaStatic = (HeapGCRoot.JavaStatic) heapGCRoot;
    return javaStatic.className.equals("java.lang.ref.Finalizer") &&
           (javaStatic.staticFieldName.equals("queue") ||
            javaStatic.staticFieldName.equals("unfinalized")) ||
           javaStatic.className.equals("java.lang.ref.Reference") &&
           javaStatic.staticFieldName.equals("pending") &&
           javaStatic.getRootObjClazz(hs.heap).name.equals("java.lang.ref.Finalizer");
  }

  /**
   * Counts the objects referenced from java.lang.ref.Finalizer.referent fields.
   */
  static class UnfinalizedObjsCount implements Consumer<ObjTreeNode> {
    /**
     * Running total of objects under Finalizer.referent field nodes, summed over all generations.
     */
    int nObjs;

    @Override
    public void accept(ObjTreeNode node) {
      if (node instanceof ObjTreeNode.Field) {
        ObjTreeNode.Field fieldNode = (ObjTreeNode.Field) node;
        if (fieldNode.clazz.name.equals("java.lang.ref.Finalizer") &&
            fieldNode.getField().name.equals("referent")) {
          nObjs += node.getNumObjsForAllGens();
        }
      }
    }
  }

  /**
   * Recursive form of the same calculation. Leaves are handled in their parent's loop, the root is
   * recognized by its GCRoot type rather than by depth, maxTreeDepth is updated on the way back,
   * and no finalizer counter is applied.
   */
  private void scanAndCalcRetainedMemoryWithRecursion(ObjTreeNode node) {
    ObjTreeNode[] children = node.getChildren();

    boolean isRoot = node instanceof ObjTreeNode.GCRoot;
    if (!isRoot) {
      classesOnCurPath.addTo(node.clazz.classListIdx, 1);
    }

    for (int i = 0; i < children.length && children[i] != null; i++) {
      ObjTreeNode child = children[i];
      if (child instanceof ObjTreeNode.Leaf) {
        if (classesOnCurPath.get(child.clazz.classListIdx) == 0) {
          child.clazz.getClassStats().totalRetainedMem += child.getRetainedMemForAllGens();
        }
      } else {
        treeDepth++;
        scanAndCalcRetainedMemoryWithRecursion(child);
        treeDepth--;
        for (int gen = 0; gen < numGensWithObjs; gen++) {
          node.incrementMemOnly(child.getRetainedMemInGen(gen), gen);
        }
      }
    }

    if (!isRoot && classesOnCurPath.addTo(node.clazz.classListIdx, -1) == 1) {
      node.clazz.getClassStats().totalRetainedMem += node.getRetainedMemForAllGens();
    }
    if (treeDepth > maxTreeDepth) {
      maxTreeDepth = treeDepth;
    }
  }
}
