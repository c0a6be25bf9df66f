/*
 * Keeps a reusable stack of frames indexed by tree depth, with slot 0 unused so the frame for
 * depth d sits at index d.
 */
package com.beltarex.analysis;

import com.beltarex.support.ObjTreeNode;

import java.util.ArrayList;

public class FrameBased {
    protected int treeDepth = 1;
    protected ArrayList<Frame> frameStack = new ArrayList<>(100);

    protected FrameBased() {
        frameStack.add(null);
        frameStack.add(new Frame());
    }

    /**
     * Appends at most one frame, so treeDepth may exceed the deepest existing frame by one only; a
     * reused frame keeps its old state until reset.
     */
    protected Frame addOrReuseFrame() {
        Frame f;
        if (frameStack.size() - 1 < treeDepth) {
            f = new Frame();
            frameStack.add(f);
        } else {
            f = frameStack.get(treeDepth);
        }
        return f;
    }

    protected static class Frame {
        ObjTreeNode node;
        int curChildIdx;

        void reset() {
            node = null;
            curChildIdx = 0;
        }
    }
}
