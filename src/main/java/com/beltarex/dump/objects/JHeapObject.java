/*
 * Supplies the default text for an id-bearing heap object: when fully is set, the class display
 * name, then '@' and the id in hex.
 */
package com.beltarex.dump.objects;

import com.beltarex.util.JFormatter;

public abstract class JHeapObject extends JThing {
    public abstract JClass getClazz();

    public abstract long readId();

    @Override
    public String asStringShallow(JFormatter jformat, boolean fully) {
        return (fully? jformat.clsName(getClazz().humanFriendlyName): "") + '@' + Long.toHexString(readId());
    }

    @Override
    public String toString() {
        return asStringShallow(JFormatter.noFormat(), true);
    }
}
