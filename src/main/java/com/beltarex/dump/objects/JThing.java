/*
 * Abstract base for field and element values, each of which reports a size and a shallow string
 * form.
 */
package com.beltarex.dump.objects;

import com.beltarex.util.JFormatter;

/**
 * Either JHeapObject or JValue
 */
public abstract class JThing {
    public abstract long getSize();

    public abstract String asStringShallow(JFormatter formatter, boolean useFullPkgClassNames);
}
