package com.beltarex.analysis;

import com.beltarex.stats.HeapStats;
import com.beltarex.support.Constants;
import com.beltarex.support.ObjTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * As part of the analysis phase, look for the deepest reference chains and record them for the
 * report.
 */
class LongRefChainAnalyzer extends FrameBased {
  /**
   * Only this many chains get details. numOfVeryLongRefChains still counts every root that has
   * one.
   */
  private static final int MAX_CHAINS_TO_RECORD = 16;
  /** Collected statistics */
  private final HeapStats heapStats;
  private final List<ObjTreeNode.GCRoot> aggrRoots;
  private final ArrayList<ChainAndDepth> chainAndDepth = new ArrayList<>(128);
  private ChainAndDepth curCD;

  LongRefChainAnalyzer(HeapStats heapStats)
  {
    this.heapStats = heapStats;
    aggrRoots = heapStats.sortedAggrRoots;
  }

  void analyze()
  {
    // Each root contributes at most one chain: its deepest leaf below depth 1000.
    for (ObjTreeNode.GCRoot root : aggrRoots) {
      // Frame 1 holds the root, and the scan ends when treeDepth drops back to 0.
      treeDepth = 1;
      curCD = null;
      scanAndRecordLongChainsNoRecn(root);
      if (curCD != null) {
        chainAndDepth.add(curCD);
      }
    }
    // Frames are released once all roots are scanned.
    frameStack = null;

    // Report longest reference chains to the user
    heapStats.numOfVeryLongRefChains = chainAndDepth.size();
    // 1. Sort in descending order
    Collections.sort(chainAndDepth, (o1, o2) -> (o2.depth - o1.depth));
    // 2. Report limited amount of elements
    int sz = Math.min(chainAndDepth.size(), MAX_CHAINS_TO_RECORD);
    for (int i = 0; i < sz; i ++) {
      ChainAndDepth cd = chainAndDepth.get(i);
      // Retained memory is computed only for the chains actually reported.
      long retained = calcRefChainMem(cd.objTreeNode);
      heapStats.badObjs.recordLongRefChain(cd.objTreeNode, retained, cd.depth);
    }
  }

  /**
   * Recursively scan for deep reference chains (deeper than 1000), recording only the deepest one.
   */
  @SuppressWarnings("unused")
  private void scanAndRecordLongChains(ObjTreeNode n)
  {
    ObjTreeNode children[] = n.getChildren();

    int i;
    for (i = 0; i < children.length; i ++) {
      if (children[i] == null) break;
      treeDepth ++;
      scanAndRecordLongChains(children[i]);
      treeDepth --;
    }
    // No children
    if ((i == 0) && (treeDepth > Constants.REF_CHAIN_LEN_THRESHOLD)) {
      if (curCD == null) {
        curCD = new ChainAndDepth(n, treeDepth);
      } else if (treeDepth > curCD.depth) {
        // Replace - found longer chain
        curCD.objTreeNode = n;
        curCD.depth = treeDepth;
      }
    }
  }

  /**
   * Non-recursive version of scanAndRecordLongChains()
   */
  private void scanAndRecordLongChainsNoRecn(ObjTreeNode n)
  {
    // Use the starting element
    Frame frame1 = frameStack.get(1);
    frame1.node = n;

    // An explicit frame stack replaces recursion, so chains thousands of nodes deep cannot cause
    // StackOverflowError.
    while (treeDepth > 0) {
      Frame frame = frameStack.get(treeDepth);
      ObjTreeNode curNode = frame.node;
      ObjTreeNode children[] = curNode.getChildren();
      // The children array may have unused slots at the end. The first null ends the child list.
      if ((frame.curChildIdx >= children.length) || (children[frame.curChildIdx] == null)) {
        // "Pop" from recursion
        if ((frame.curChildIdx == 0) && (treeDepth > Constants.REF_CHAIN_LEN_THRESHOLD)) {
          if (curCD == null) {
            curCD = new ChainAndDepth(curNode, treeDepth);
          } else if (treeDepth > curCD.depth) {
            // Replace - found longer chain
            curCD.objTreeNode = curNode;
            curCD.depth = treeDepth;
          }
        }

        // The frame is reset so it starts clean when this depth is reused.
        frame.reset();
        treeDepth --;
      } else {
        // "Recurse" to the next child
        treeDepth ++;
        Frame topFrame = addOrReuseFrame();
        topFrame.node = children[frame.curChildIdx];
        // Advanced after pushing, so the parent resumes at the next child when the child frame
        // pops.
        frame.curChildIdx ++;
      }
    }
  }

  /**
   * Calculates the "retained" memory for the chain.
   */
  private long calcRefChainMem(ObjTreeNode curNode)
  {
    // Walks from the leaf's parent up to, but not including, the GC root. Each intermediate node
    // adds the retained memory of its first Leaf child, if it has one.
    long mem = 0;
    for (ObjTreeNode intermNode = curNode.getParent();
         !(intermNode instanceof ObjTreeNode.GCRoot);
         intermNode = intermNode.getParent()) {
      for (ObjTreeNode n : intermNode.getChildren()) {
        // Add the retained mem of the first leaf child to the total
        if (n instanceof ObjTreeNode.Leaf) {
          mem += n.getRetainedMemForAllGens();
          break;
        }
      }
    }
    return mem;
  }

  private static class ChainAndDepth {
    ObjTreeNode objTreeNode;
    int depth;

    ChainAndDepth(ObjTreeNode objTreeNode, int depth)
    {
      this.objTreeNode = objTreeNode;
      this.depth = depth;
    }
  }
}
