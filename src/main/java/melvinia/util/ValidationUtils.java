/*
 * Throws a NullPointerException naming the argument when it is null, and otherwise returns
 * silently.
 */
package melvinia.util;

public class ValidationUtils {

  public static void verifyThatArgumentIsNotNull(String name, Object argument) {
    if (argument == null)
      throw new NullPointerException(name + " argument cannot be null");
  }

}
