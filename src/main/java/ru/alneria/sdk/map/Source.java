/*
 * Holds only a native pointer and adds no Java members.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.NativeObject;

public class Source extends NativeObject {

  public Source(long ptr) {
    super(ptr);
  }

}
