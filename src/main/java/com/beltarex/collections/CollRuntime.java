/*
 * Returns the element array behind an array-based list descriptor, and null for any other kind of
 * descriptor.
 */
package com.beltarex.collections;

import com.beltarex.dump.objects.JObjectArray;

public class CollRuntime {

  public static JObjectArray getListElementsArray(CID cid) {
    if (!(cid instanceof ArrayBasedNoEntryListCIDFactory.ArrayBasedNoEntryListCID)) {
      return null;
    }
    return ((ArrayBasedNoEntryListCIDFactory.ArrayBasedNoEntryListCID) cid).elementsArray();
  }

}
