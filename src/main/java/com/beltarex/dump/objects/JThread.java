/*
 * Holds a thread record from the dump: its thread object ID, serial number and stack frames. It
 * finds the thread's name and daemon flag by reading the java.lang.Thread instance with that ID
 * from a Heap. The two field indices it needs are resolved once, from the first Heap passed in,
 * and kept in static fields shared by every JThread.
 */
package com.beltarex.dump.objects;

import com.beltarex.util.JFormatter;
import com.beltarex.util.Pair;

/**
 * HPROF thread object.
 */
public class JThread {
    public final long objId;
    public final int serialNum;
    public final MethodFrame[] stackTrace;

    public JThread(long objId, int serialNum, MethodFrame[] stack) {
        this.objId = objId;
        this.serialNum = serialNum;
        this.stackTrace = stack;
    }

    public Pair<String, Boolean> getNameAndDaemon(Heap heap) {
        // Only nameFieldIdx is tested, because initFieldIndices sets both indices together.
        if (nameFieldIdx < 0) initFieldIndices(heap);

        String name = null;
        JHeapObject obj = heap.getObjectForId(objId);
        // The class name must equal java.lang.Thread exactly. A missing object, an object that is
        // not a JObject, or a Thread subclass all yield a null name and false.
        if ((obj == null) || !(obj instanceof JObject) || !(obj.getClazz().name.equals("java.lang.Thread"))) {
            return new Pair<>(name, false);
        }

        JThing[] fields = ((JObject) obj).readFields();
        JThing f = fields[nameFieldIdx];
        // The name field may hold a char array or a String. Anything else logs a warning and
        // leaves the name null, while the daemon flag is still read.
        if (f instanceof JPrimitiveArray) {
            char[] ch = (char[]) ((JPrimitiveArray) fields[nameFieldIdx]).readElements();
            name = new String(ch);
        } else if ((f instanceof JObject) && (((JObject) f).getClazz().specialType == JClass.SpecialType.STRING)) {
            name = heap.stringReader.readString((JObject) f);
        } else {
            System.err.println(
                "WARNING: cannot read name from Thread instance: object = " +
                    f.asStringShallow(JFormatter.noFormat(), true)
            );
        }
        JValue.JBoolean jb = (JValue.JBoolean) fields[daemonFieldIdx];

        return new Pair<>(name, jb.value);
    }

    // ------- private -------

    private static void initFieldIndices(Heap heap) {
        JClass cls = heap.getClassForName("java.lang.Thread");
        nameFieldIdx = cls.getFirstDefinedFieldIdxForName("name");
        daemonFieldIdx = cls.getFirstDefinedFieldIdxForName("daemon|isDaemon");
    }

    // field indices in java.lang.Thread, resolved on first use
    private static int nameFieldIdx = -1;
    private static int daemonFieldIdx = -1;
}
