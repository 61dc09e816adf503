/*
 * Null-tolerant equality: two nulls are equal, and a null never equals a non-null.
 */
package melvinia.util;

public class CompareUtils {

  public static boolean areEqual(Object o1, Object o2) {
    return (o1 == null ? o2 == null : o1.equals(o2));
  }

}
