package com.beltarex.stats.objclusters;

import com.beltarex.dump.objects.JClass;
import com.beltarex.dump.objects.JLazyReadObject;
import com.beltarex.stats.ContainerClassAndProblem;
import com.beltarex.stats.ProblemKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents a set of metrics to be tracked for each class for each ProblemId.
 *
 */
class ClassAndMetricList
{
    /**
     * Singly linked list of nodes keyed by class name plus problem kind; at most one node per key,
     * kept in insertion order.
     */
    private ClassAndMetricNode head;

    /**
     * Adds one object's size or overhead to the node for its class and the given problem, creating
     * that node at the tail if no node matches yet.
     */
    void update(JLazyReadObject object, ProblemKind.BadContainer problemId, long sizeOrOvhd)
    {
        JClass clazz = object.getClazz();
        if (head == null) // don't have any nodes yet, create one and return
        {
            head = new ClassAndMetricNode(clazz, problemId);
            head.update(object, sizeOrOvhd);
            return;
        }

        // Otherwise, search for the node based on the containing class name and the problem type
        ClassAndMetricNode node = head;
        // prev stays null only while head is unvisited; the loop always runs at least once here,
        // so prev is non-null when the tail is appended.
        ClassAndMetricNode prev = null; // starting point is fine
        while (node != null)
        {
            // Since class names are interned within a particular classloader, have to use equals() here
            if (node.clazz.name.equals(clazz.name) && node.problem == problemId)
            {
                node.update(object, sizeOrOvhd);
                return;
            }
            prev = node; node = node.next;
        }

        // If we're here, did not find a node. Create one and use it. Then add it to the end of the list
        node = new ClassAndMetricNode(clazz, problemId);
        node.update(object, sizeOrOvhd);
        // Appending at the tail rather than the head keeps asList() in the order keys were first
        // seen.
        prev.next = node;
    }

    /**
     * Folds every node of otherList into this list; nodes are copied through updateWithEl, so the
     * two lists never share nodes.
     */
    void mergeWith(ClassAndMetricList otherList)
    {
        ClassAndMetricNode node = otherList.head;
        while (node != null)
        {
            updateWithEl(node);
            node = node.next;
        }
    }

    /**
     * @return this list sorted by size in descending order; the node objects are converted to the corresponding
     * {@link ContainerClassAndProblem} so as not to expose the impl details
     */
    List<ContainerClassAndProblem> asListSortedBySize()
    {
        List<ContainerClassAndProblem> nodeList = asList();
        // Long.signum of the difference gives descending order by size without truncating a long
        // difference to int.
        Collections.sort(nodeList, (n1, n2) -> Long.signum(n2.sizeOrOvhd - n1.sizeOrOvhd));
        return nodeList;
    }

    /**
     * Note: obtains the objects in the list in the order they were added.
     * Still, the name remains "List" to stress the fact that his is not a general collection class.
     *
     * @return a List of the elements of this list, empty if this list is empty
     */
    List<ContainerClassAndProblem> asList()
    {
        List<ContainerClassAndProblem> rv = new ArrayList<>();
        ClassAndMetricNode node = head;
        while (node != null)
        {
            rv.add(node);
            node = node.next;
        }
        return rv;
    }

    /**
     * Uses the same match rule as update: equal class name and identical problem kind.
     */
    boolean containsSameClassAndMetric(JClass clazz, ProblemKind.BadContainer problemId)
    {
        return findSameClassAndMetric(clazz, problemId) != null;
    }

    ContainerClassAndProblem findSameClassAndMetric(JClass clazz, ProblemKind.BadContainer problemId)
    {
        if (head == null)
            return null;
        ClassAndMetricNode node = head;
        while (node != null)
        {
            // Since class names are interned within a particular classloader, have to use equals() here
            if (node.clazz.name.equals(clazz.name) && node.problem == problemId)
                return node;
            node = node.next;
        }
        return null;
    }

    /**
     * Same lookup as update, but merges a whole node's totals instead of a single object.
     */
    void updateWithEl(ContainerClassAndProblem other)
    {
        JClass clazz = other.clazz;
        ProblemKind.BadContainer problemId = other.problem;
        if (head == null)// don't have any nodes yet, create one and return
        {
            // A new node is built from other, so this list never links in other's own node.
            head = new ClassAndMetricNode(other);
            return;
        }

        // Otherwise, search for the node based on the containing class name and the problem type
        ClassAndMetricNode node = head;
        ClassAndMetricNode prev = null; // starting point is fine
        while (node != null)
        {
            // Since class names are interned within a particular classloader, have to use equals() here
            if (node.clazz.name.equals(clazz.name) && node.problem == problemId)
            {
                node.updateWithOther(other);
                return;
            }
            prev = node;
            node = node.next;
        }

        // If we're here, did not find a node. Create one and add it to the end of the list
        prev.next = new ClassAndMetricNode(other);
    }

    private static class ClassAndMetricNode extends ContainerClassAndProblem
    {
        private ClassAndMetricNode next;

        ClassAndMetricNode(JClass clazz, ProblemKind.BadContainer problemId)
        {
            super(clazz, problemId);
        }

        ClassAndMetricNode(ContainerClassAndProblem other)
        {
            super(other);
        }
    }
}
