/*
 * Describes one GC root from the dump: the id of the rooted object and its root type. Subclasses
 * cover static-field roots, Java locals tied to a thread's stack frame, and a synthetic
 * unreachable root. Nothing is resolved at construction; each call that needs an object, class or
 * thread takes a Heap. idString builds the label and asString adds the class name. The local
 * subclass compares and hashes the stack trace from its own frame to the end.
 */
package com.beltarex.dump.objects;

import com.beltarex.util.JFormatter;

public class HeapGCRoot {
    public final long id;
    public final RootType rootType;

    /**
     * Each constant carries the display label that toString returns, and that label is what
     * appears in idString and asString.
     */
    public enum RootType {
        INVALID("Invalid?"), UNKNOWN("Unknown"), SYSTEM_CLASS("System Class"), JNI_LOCAL("JNI Local"),
        JNI_GLOBAL("JNI Global"), THREAD_BLOCK("Thread Block"), BUSY_MONITOR("Busy Monitor"),
        NATIVE_STACK("Native Stack (possibly Java local)"), JAVA_LOCAL("Java Local"), JAVA_STATIC("Java Static"),
        UNREACHABLE("Unreachable");

        private final String description;
        RootType(String description) {
            this.description = description;
        }
        @Override
        public String toString() {
            return description;
        }
    }

    public HeapGCRoot(long id, RootType rootType) {
        this.id = id;
        this.rootType = rootType;
    }

    public String idAsString() {
        // The id is printed in hex after '@'. For example, id 255 gives "@ff".
        return '@' + Long.toHexString(id);
    }

    protected String idString(JFormatter fmt) {
        return rootType + idAsString();
    }

    public JHeapObject getRootObj(Heap heap) {
        if (heap == null) return null;
        return heap.getObjectForId(id);
    }

    public JClass getRootObjClazz(Heap heap) {
        JHeapObject jho = getRootObj(heap);
        return jho != null ? jho.getClazz() : null;
    }

    public String asString(Heap heap, JFormatter fmt) {
        // A null heap, or a root whose id resolves to nothing, gives no class (getRootObj returns
        // null for both), so the class name is empty.
        JClass rootObjClazz = getRootObjClazz(heap);
        String strClsName = rootObjClazz != null ? fmt.clsName(rootObjClazz.humanFriendlyName) : "";
        return rootType + "(" + strClsName + ")";
    }

    @Override
    public String toString() {
        return idString(JFormatter.noFormat()) + " (Cannot give obj type, see HeapGCRoot.toString() code for details)";
    }

    @Override
    public boolean equals(Object o) {
        // Equality compares ids only, and so does hashCode. Two roots of the same class with one id
        // but different types are equal. A null argument throws here.
        if (getClass() != o.getClass()) return false;
        HeapGCRoot gcRoot = (HeapGCRoot) o;
        return id == gcRoot.id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    public static class JavaStatic extends HeapGCRoot {
        /**
         * The class and field names are stored as strings, so this root's text needs no heap
         * lookup.
         */
        public final String className;
        public final String staticFieldName;

        public JavaStatic(long id, String className, String staticFieldName) {
            super(id, RootType.JAVA_STATIC);
            this.className = className;
            this.staticFieldName = staticFieldName;
        }

        @Override
        protected String idString(JFormatter fmt) {
            return rootType + " " + fmt.clsName(className) + fmt.fieldName("." + staticFieldName);
        }
        
        @Override
        public String asString(Heap heap, JFormatter fmt) {
            return idString(fmt);
        }
    }

    public static class JavaLocal extends HeapGCRoot {
        public final int threadSerialNo, frameNumInStackTrace;

        /**
         * Cached hash, where 0 means not yet computed.
         */
        private int stackTraceHashCode;

        public JavaLocal(long id, int threadSerialNo, int frameNumInStackTrace) {
            super(id, RootType.JAVA_LOCAL);
            this.threadSerialNo = threadSerialNo;
            this.frameNumInStackTrace = frameNumInStackTrace;
        }

        /**
         * Lists the frames from this root's frame to the end, one per line. deleteCharAt then
         * drops the last character of the final separator.
         */
        public String getStackTraceAsSingleString(final Heap heap, JFormatter fmt) {
            JThread thread = heap.threadTable.get(threadSerialNo);
            if (thread == null) return "";

            final MethodFrame[] frames = thread.stackTrace;
            StringBuilder buf = new StringBuilder(80 * frames.length);
            for (int i = frameNumInStackTrace; i < frames.length; ++i) {
                buf.append(frames[i].asString(fmt)).append(fmt.lineSep());
            }
            buf.deleteCharAt(buf.length() - 1);

            return buf.toString();
        }

        public String getStackTraceRootMethodName(final Heap heap) {
            JThread thread = heap.threadTable.get(threadSerialNo);
            if (thread == null) return null;

            MethodFrame[] frames = thread.stackTrace;
            // Returns the method name of the last frame in the thread's array, not of this root's
            // frame.
            return frames[frames.length - 1].methodName;
        }

        public int getStackTraceHashCode(final Heap heap) {
            // The hash folds the string hashes of the frames with factor 31. Two frames with
            // hashes h1 and h2 give 31*h1 + h2. A hash that comes out as 0 is recomputed on every
            // call, and a missing thread returns 0 without caching anything.
            if (stackTraceHashCode == 0) {
                JThread thread = heap.threadTable.get(threadSerialNo);
                if (thread == null) return 0;

                MethodFrame[] frames = thread.stackTrace;
                for (int i = frameNumInStackTrace; i < frames.length; ++i) {
                    stackTraceHashCode = 31 * stackTraceHashCode + frames[i].toString().hashCode();
                }
            }
            return stackTraceHashCode;
        }

        public boolean stackTraceEquals(final Heap heap, JavaLocal other) {
            JThread thread1 = heap.threadTable.get(threadSerialNo);
            JThread thread2 = heap.threadTable.get(other.threadSerialNo);
            if (thread1 == null || thread2 == null) return false;

            MethodFrame[] frames1 = thread1.stackTrace;
            MethodFrame[] frames2 = thread2.stackTrace;
            // Only the trace suffixes starting at each root's frame are compared, so their lengths
            // must match first. For example, length 5 from frame 2 and length 4 from frame 1 are
            // both 3 frames long, and they are compared pairwise as 2-1, 3-2 and 4-3.
            if (frames1.length - frameNumInStackTrace != frames2.length - other.frameNumInStackTrace) return false;

            for (int i = frameNumInStackTrace, k = other.frameNumInStackTrace; i < frames1.length; ++i, ++k) {
                if (!frames1[i].equals(frames2[k])) return false;
            }

            return true;
        }

        public boolean typeEquals(final Heap heap, JavaLocal gcRoot) {
            // Compares the class names of the two rooted objects, not the roots' types or frames.
            String thisClsName = heap.getObjectForId(id).getClazz().name;
            String gcRootClsName = heap.getObjectForId(gcRoot.id).getClazz().name;
            return thisClsName.equals(gcRootClsName);
        }

        public int getNumLinesInStackTrace(Heap heap) {
            JThread thread = heap.threadTable.get(threadSerialNo);
            if (thread == null) return 0;

            // Number of frames from this root's frame to the end of the thread's trace.
            return thread.stackTrace.length - frameNumInStackTrace;
        }
    }

    public static class HeapGCRootUnreachable extends HeapGCRoot {
        public HeapGCRootUnreachable() {
            // Uses id 0, which getObjectForId treats as null. This is why getRootObjClazz is
            // overridden to return the heap's shared pseudo class instead.
            super(0, RootType.UNREACHABLE);
        }

        @Override
        public JClass getRootObjClazz(Heap heap) {
            return heap.getGeneralPseudoClazz();
        }

        @Override
        protected String idString(JFormatter fmt) {
            return rootType.toString();
        }

        @Override
        public String asString(Heap heap, JFormatter fmt) {
            return idString(fmt);
        }
    }
}
