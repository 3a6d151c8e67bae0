package collections;

import java.util.AbstractList;

/** Stand-in for Kotlin's array-as-collection wrapper. */
public final class PermissionList extends AbstractList<Object> {
  private final Object[] items;

  public PermissionList(Object[] items) {
    this.items = items;
  }

  @Override
  public Object get(int index) {
    return items[index];
  }

  @Override
  public int size() {
    return items.length;
  }
}
