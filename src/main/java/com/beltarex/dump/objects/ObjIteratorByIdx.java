package com.beltarex.dump.objects;

/**
 * Yields 1-based ObjTable indices, with the array bit set for arrays.
 */
public interface ObjIteratorByIdx {
    boolean hasNext();
    int nextObjIdx();   //Only the index, from which it is possible to retrieve the object itself
}
