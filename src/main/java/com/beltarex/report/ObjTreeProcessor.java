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

// 提供对象树的结构化输出功能
public class ObjTreeProcessor {
  // 节点对象数超过父节点对象数的1500倍时，才被认为是大量引用
  private static final int MIN_SUBNODES_FOR_LEAK = 1500;
  // 对象树的最大深度
  private static final int MAX_TREE_DEPTH = 200;

  private final HeapStats hs;               // 统计
  private final ElementFormatter formatter; // 格式化元素
  private final MemNumbers mNums;           // 相关数字
  private final boolean oldGenOnly;         // true 代表只统计老年代
  private final long memThreshold1; // 总对象大小的 1/7
  private final long memThreshold2; // 总对象大小的 5/100

  private boolean isGCRootLive;   // GC Root 是否是存活的
  private boolean isGCRootStatic; // GC Root 是否是静态字段

  public ObjTreeProcessor(HeapStats hs, ElementFormatter formatter, MemNumbers mNums, boolean oldGenOnly) {
    this.hs = hs;
    this.formatter = formatter;
    this.mNums = mNums;
    this.oldGenOnly = oldGenOnly;
    // Both thresholds use integer division, so they round down; e.g. a total of 700 gives 100 and
    // 35.
    memThreshold1 = mNums.totalObjSize / 7L;                  // 总对象大小的 1/7
    memThreshold2 = mNums.totalObjSize * 5L / 100L;           // 总对象大小的 5/100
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

  // 对对象树的节点进行递归遍历
  private boolean formatObjTreeNodesRecursive(
      ObjTreeNode node,                                      // 当前处理的引用树的节点
      int level,                                             // 当前引用树的深度
      long selfRetMem,                                       // 一组节点的总内存
      Function<ObjTreeNode, Long> getRetainedMem,     // 方法返回保留内存
      Function<ObjTreeNode, Integer> getObjNum,             // 方法返回节点的对象数
      List<PrintObjTreeNode> list                      // 存储被格式化过的节点的结果
  ) {
    // 1.内存泄漏检测
    // 是否内存泄漏
    boolean hasLeak = false;
    // 要打印的节点
    PrintObjTreeNode pNode = null;

    // 当前处理的是 GC Root 节点（深度为 -1）
    if (level == -1) {
      // The root call arrives with level -1 and must be a GCRoot; these two flags are kept in
      // fields and read by every node below it, so they stay valid only until the next root is
      // processed.
      isGCRootLive = ((GCRoot) node).isLive();
      isGCRootStatic = ((GCRoot) node).getFirstHeapGCRoot().rootType == HeapGCRoot.RootType.JAVA_STATIC;
    } else {
      MemLeakType leakType = null; // 未发现泄漏时为 null

      // 判断该子树是否是 LEAF
      boolean isLeaf = node instanceof Leaf;
      // 判断是否存在内存泄漏
      if (isGCRootLive && !oldGenOnly) {
        // 当前节点的所有保留内存
        long curRetMem = node.getRetainedMemForAllGens();

        // 1.1 非叶子节点，保留内存大于总对象大小的 1/7
        if (!isLeaf && curRetMem > memThreshold1) {
          // The product is widened to long so a large parent count times 1500 cannot overflow int;
          // e.g. a parent with 2 objects flags a child with more than 3000.
          int parentNum = node.getParent().getNumObjsForAllGens();
          // 当前节点的对象数 > 父节点的对象数 * 1500
          if (node.getNumObjsForAllGens() > parentNum * (long) MIN_SUBNODES_FOR_LEAK) {
            hasLeak = true;
            leakType = MemLeakType.HIGH_NUM_OBJS;
          }
        // 1.2 叶子节点，组内存大于总对象大小的 5/100，且 GC Root 是静态字段
        } else if (isLeaf && selfRetMem > memThreshold2 && isGCRootStatic) {
          JClass clazz = ((Leaf) node).clazz;
          // 1.2.1 Lambda 匿名内部类
          if (clazz.isInnerAnonymous() && clazz.name.contains("$$Lambda$")) {
            hasLeak = true;
            leakType = MemLeakType.LAMBDA_INNER_CLASS;
            // 1.2.2 嵌套类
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
      // 树的叶子节点，shouldOpen = true
      if (node instanceof Leaf) {
        pNode.shouldOpen = true;
      }
      list.add(pNode);
    }

    // 2.对象树的孩子节点进行遍历
    List<NodeGroup> groups = groupAndSortNodes(node.getChildren(), getRetainedMem);

    // 存在孩子节点
    int totalGroups = groups.size();
    for (int i = 0; i < totalGroups; i++) {

      NodeGroup group = groups.get(i);

      // LEVEL < MAX_TREE_DEPTH，孩子节点的内存 >= 最小的显示内存 || 最后一个节点
      if (level < MAX_TREE_DEPTH &&
          (group.totalRetainedMem >= mNums.minReportedSize || i == totalGroups - 1)) {

        // 进入下一层次的计算
        boolean subTreeHasLeak = formatObjTreeNodesRecursive(
            group.selfNode,
            level + 1,
            group.totalRetainedMem,
            getRetainedMem,
            getObjNum,
            list
        );
        // 子树的索引
        int idx = list.size() - 1;

        // A leak anywhere below marks both the last added row and this node as open, so the path
        // from the root to the leak is expanded.
        hasLeak |= subTreeHasLeak;
        // 子树包含内存泄漏
        if (subTreeHasLeak) {
          // 将子树标记为展开
          list.get(idx).shouldOpen = true;

          if (pNode != null) {
            pNode.shouldOpen = true;
          }
        }

        List<ObjTreeNode> refNodes = group.refNodes;
        // 当前层级的处理的节点个数
        int refNodesSize = refNodes.size();
        for (int j = 0; j < refNodesSize; j++) {
          ObjTreeNode refNode = refNodes.get(j);
          // 当前节点的内存大小 >= 最小的显示内存 or 最后一个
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
      // 增加 LEAF 的情况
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
    // 打印的节点的内存信息
    public final String nodeInfo;
    // 节点深度
    public final int depth;
    // 内存泄漏类型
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
