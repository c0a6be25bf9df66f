package com.beltarex.report;

import com.beltarex.dump.objects.HeapGCRoot;
import com.beltarex.dump.objects.JClass;
import com.beltarex.stats.HeapStats;
import com.beltarex.support.Constants.MemLeakType;
import com.beltarex.support.ObjTreeNode;
import com.beltarex.support.ObjTreeNode.GCRoot;
import com.beltarex.support.ObjTreeNode.Leaf;
import com.beltarex.util.MemNumbers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

// Formats object trees into rows for the report
public class ObjTreeProcessor {
  // A node counts as holding very many references only with over 1500 times its parent's objects
  private static final int MIN_SUBNODES_FOR_LEAK = 1500;
  // Maximum depth of the object tree
  private static final int MAX_TREE_DEPTH = 200;

  private final HeapStats hs;               // statistics
  private final ElementFormatter formatter; // element formatter
  private final MemNumbers mNums;           // the related sizes
  private final boolean oldGenOnly;         // true: count the old generation only
  private final long memThreshold1; // 1/7 of the total object size
  private final long memThreshold2; // 5/100 of the total object size

  private boolean isGCRootLive;   // whether the GC root is live
  private boolean isGCRootStatic; // whether the GC root is a static field

  public ObjTreeProcessor(HeapStats hs, ElementFormatter formatter, MemNumbers mNums, boolean oldGenOnly) {
    this.hs = hs;
    this.formatter = formatter;
    this.mNums = mNums;
    this.oldGenOnly = oldGenOnly;
    // Both thresholds use integer division, so they round down; e.g. a total of 700 gives 100 and
    // 35.
    memThreshold1 = mNums.totalObjSize / 7L;                  // 1/7 of the total object size
    memThreshold2 = mNums.totalObjSize * 5L / 100L;           // 5/100 of the total object size
  }

  public boolean formatObjTreeNodesRecursive(ObjTreeNode node, List<ObjTreeProcessor.PrintObjTreeNode> list) {
    return formatObjTreeNodesRecursive(node, -1, -1,
        oldGenOnly
            ? ObjTreeNode::getRetainedMemInOldGen
            : ObjTreeNode::getRetainedMemForAllGens,
        oldGenOnly
            ? ObjTreeNode::getNumObjsInOldGen
            : ObjTreeNode::getNumObjsForAllGens,
        list
    );
  }

  // Walks the nodes of the object tree recursively
  private boolean formatObjTreeNodesRecursive(
      ObjTreeNode node,                                      // the reference tree node being processed
      int level,                                             // the current depth in the reference tree
      long selfRetMem,                                       // the total memory of a group of nodes
      Function<ObjTreeNode, Long> getRetainedMem,     // returns a node's retained memory
      Function<ObjTreeNode, Integer> getObjNum,             // returns a node's object count
      List<PrintObjTreeNode> list                      // receives the formatted nodes
  ) {
    // Memory leak detection
    // Whether a memory leak was found
    boolean hasLeak = false;
    // The node to print
    PrintObjTreeNode pNode = null;

    // The node being processed is the GC root (depth -1)
    if (level == -1) {
      // The root call arrives with level -1 and must be a GCRoot; these two flags are kept in
      // fields and read by every node below it, so they stay valid only until the next root is
      // processed.
      isGCRootLive = ((GCRoot) node).isLive();
      isGCRootStatic = ((GCRoot) node).getFirstHeapGCRoot().rootType == HeapGCRoot.RootType.JAVA_STATIC;
    } else {
      MemLeakType leakType = null; // null when no leak is found

      // Whether this subtree is a leaf
      boolean isLeaf = node instanceof Leaf;
      // Check for a memory leak
      if (isGCRootLive && !oldGenOnly) {
        // All memory retained by the current node
        long curRetMem = node.getRetainedMemForAllGens();

        // A non-leaf node retaining more than 1/7 of the total object size
        if (!isLeaf && curRetMem > memThreshold1) {
          // The product is widened to long so a large parent count times 1500 cannot overflow int;
          // e.g. a parent with 2 objects flags a child with more than 3000.
          int parentNum = node.getParent().getNumObjsForAllGens();
          // This node's object count > the parent's object count * 1500
          if (node.getNumObjsForAllGens() > parentNum * (long) MIN_SUBNODES_FOR_LEAK) {
            hasLeak = true;
            leakType = MemLeakType.HIGH_NUM_OBJS;
          }
        // A leaf whose group memory exceeds 5/100 of the total object size, under a static GC root
        } else if (isLeaf && selfRetMem > memThreshold2 && isGCRootStatic) {
          JClass clazz = ((Leaf) node).clazz;
          // Lambda anonymous inner class
          if (clazz.isInnerAnonymous() && clazz.name.contains("$$Lambda$")) {
            hasLeak = true;
            leakType = MemLeakType.LAMBDA_INNER_CLASS;
            // Nested class
          } else if (clazz.isNested() && clazz.name.endsWith("Builder")) {
            hasLeak = true;
            leakType = MemLeakType.BUILDER_NESTED_CLASS;
          }
        }
      }

      String nodeStr;
      if (selfRetMem > 0) {
        // A positive selfRetMem is passed only when recursing into a group's selfNode, which
        // groupAndSortNodes always builds from a Leaf, so the cast holds; the GC root call and
        // ref-node calls pass -1.
        nodeStr = ((Leaf) node).asStringWithNumsForObjTree(hs.heap, formatter, selfRetMem);
      } else {
        nodeStr = node.asStringWithNumsForObjTree(hs.heap, formatter);
      }
      if (leakType != null) {
        nodeStr += formatter.fmtMemLeakType(leakType);
      }
      pNode = new PrintObjTreeNode(nodeStr, level, leakType);
      // Leaves of the tree start opened
      if (node instanceof Leaf) {
        pNode.shouldOpen = true;
      }
      list.add(pNode);
    }

    // Walk the children of this node of the object tree
    List<NodeGroup> groups = groupAndSortNodes(node.getChildren(), getRetainedMem);

    // Process the child groups
    int totalGroups = groups.size();
    for (int i = 0; i < totalGroups; i++) {

      NodeGroup group = groups.get(i);

      // Below MAX_TREE_DEPTH, with at least the minimum reported memory, or the last group
      if (level < MAX_TREE_DEPTH &&
          (group.totalRetainedMem >= mNums.minReportedSize || i == totalGroups - 1)) {

        // Descend one level
        boolean subTreeHasLeak = formatObjTreeNodesRecursive(
            group.selfNode,
            level + 1,
            group.totalRetainedMem,
            getRetainedMem,
            getObjNum,
            list
        );
        // Index of the subtree's row
        int idx = list.size() - 1;

        // A leak anywhere below marks both the last added row and this node as open, so the path
        // from the root to the leak is expanded.
        hasLeak |= subTreeHasLeak;
        // The subtree contains a memory leak
        if (subTreeHasLeak) {
          // Mark the subtree as opened
          list.get(idx).shouldOpen = true;

          if (pNode != null) {
            pNode.shouldOpen = true;
          }
        }

        List<ObjTreeNode> refNodes = group.refNodes;
        // Number of nodes to process at this level
        int refNodesSize = refNodes.size();
        for (int j = 0; j < refNodesSize; j++) {
          ObjTreeNode refNode = refNodes.get(j);
          // At least the minimum reported memory, or the last node
          if (getRetainedMem.apply(refNode) >= mNums.minReportedSize
              || j == refNodesSize - 1) {
            // Referenced nodes go two levels below the current node, one level under their group's
            // row.
            boolean refHasLeak = formatObjTreeNodesRecursive(refNode,
                level + 2,
                -1,
                getRetainedMem,
                getObjNum,
                list
            );
            hasLeak |= refHasLeak;
            if (refHasLeak) {
              list.get(idx).shouldOpen = true;
              if (pNode != null) {
                pNode.shouldOpen = true;
              }
            }
          } else {
            // Once a node falls below the reporting size, it and all later nodes are summed into
            // one summary row; this relies on the list being sorted by descending retained memory.
            String more = j != 0 ? " more" : "";
            int droppedObjNum = 0;
            long droppedObjRetainedSize = 0;
            for (int k = j; k < refNodesSize; k++) {
              ObjTreeNode dropped = refNodes.get(k);
              droppedObjNum += getObjNum.apply(dropped);
              droppedObjRetainedSize += getRetainedMem.apply(dropped);
            }
            String dropNodeStr =
                "... " + droppedObjNum + more + " referenced objects retaining " + formatter.k(droppedObjRetainedSize);
            list.add(new PrintObjTreeNode(dropNodeStr, level + 2, null));
            break;
          }
        }
      } else {
        // Same roll-up as for referenced nodes, but counting only each group's selfNode objects
        // while using the group's full retained memory.
        String more = i != 0 ? " more" : "";
        int droppedObjNum = 0;
        long droppedObjRetainedSize = 0;
        for (int k = i; k < totalGroups; k++) {
          NodeGroup dropped = groups.get(k);
          droppedObjNum += getObjNum.apply(dropped.selfNode);
          droppedObjRetainedSize += dropped.totalRetainedMem;
        }
        String dropNodeStr =
            "... " + droppedObjNum + more + " referenced objects retaining " + formatter.k(droppedObjRetainedSize);
        list.add(new PrintObjTreeNode(dropNodeStr, level + 1, null));
        break;
      }
    }
    return hasLeak;
  }

  private List<NodeGroup> groupAndSortNodes(ObjTreeNode[] nodes, Function<ObjTreeNode, Long> getRetainedMem) {
    if (nodes.length == 0) {
      return Collections.emptyList();
    }
    // nodes.length may be greater than the actual number of nodes, so truncate the trailing elements without values
    int actualLength = nodes.length;
    // Trailing nulls are trimmed; this assumes at least one non-null entry, as an all-null array
    // would index below zero.
    while (nodes[actualLength - 1] == null) {
      actualLength--;
    }
    // creating a resized nodes to avoid mutation of the function's input
    ObjTreeNode[] resizedNodes = new ObjTreeNode[actualLength];
    System.arraycopy(nodes, 0, resizedNodes, 0, actualLength);
    // Sorts by descending retained memory; Long.signum keeps the long difference from being cut
    // down to an int.
    Arrays.sort(resizedNodes,
        (a, b) -> Long.signum(getRetainedMem.apply(b) - getRetainedMem.apply(a))
    );
    ArrayList<NodeGroup> nodeGroups = new ArrayList<>(4); // the lists are going to be short
    int i = 0;
    for (; i < resizedNodes.length; i++) {
      // Leaves become groups
      ObjTreeNode node = resizedNodes[i];
      // Each Leaf starts its own group and is nulled out so the second pass sees only non-leaf
      // nodes.
      if (node instanceof Leaf) {
        nodeGroups.add(new NodeGroup((Leaf) node, getRetainedMem.apply(node)));
        resizedNodes[i] = null;
      }
    }

    nodeLoop:
    for (ObjTreeNode node : resizedNodes) {
      if (node == null) {
        continue;
      }
      long retainedMem = getRetainedMem.apply(node);
      // Non-leaf nodes with zero retained memory, or whose class matches no leaf group, are left
      // out of the result entirely.
      if (retainedMem != 0) {
        // If a group with the node's class exists, add the node to it; otherwise the node is skipped.
        JClass clazz = node.clazz;
        for (NodeGroup nodeGroup : nodeGroups) {
          // Classes are compared by identity, so a node joins only the first group whose leaf has
          // the very same JClass instance.
          if (nodeGroup.selfNode.clazz == clazz) {
            nodeGroup.addRefNode(node, retainedMem);
            continue nodeLoop;
          }
        }
      }
    }
    // Groups are re-sorted by total memory including their referenced nodes, which can reorder
    // them relative to the leaves alone.
    Collections.sort(nodeGroups,
        (a, b) -> Long.signum(b.totalRetainedMem - a.totalRetainedMem)
    );
    return nodeGroups;
  }

  public static class PrintObjTreeNode {
    // The printed node's memory information
    public final String nodeInfo;
    // Depth of the node
    public final int depth;
    // Memory leak type
    public final MemLeakType leakType;

    boolean shouldOpen;

    PrintObjTreeNode(String nodeInfo, int depth, MemLeakType leakType) {
      this.nodeInfo = nodeInfo;
      this.depth = depth;
      this.leakType = leakType;
      // Rows that carry a leak type always start opened.
      if (leakType != null) {
        shouldOpen = true;
      }
    }
  }

  private static class NodeGroup {
    final ObjTreeNode.Leaf selfNode;
    ArrayList<ObjTreeNode> refNodes;
    long totalRetainedMem;

    NodeGroup(ObjTreeNode.Leaf selfNode, long selfRetainedMem) {
      this.selfNode = selfNode;
      this.totalRetainedMem = selfRetainedMem;
      this.refNodes = new ArrayList<>(4);
    }

    void addRefNode(ObjTreeNode node, long retainedMem) {
      refNodes.add(node);
      totalRetainedMem += retainedMem;
    }
  }
}
