/*
 * Records one throwable as suppressed by another through the platform implementation, skipping the
 * case where both are the same object.
 */
package app.stdlib;

import intrinsics.Preconditions;
import util.suppress.Platform;

abstract class ThrowableUtils {
   public static void addSuppressed(Throwable receiver, Throwable exception) {
      Preconditions.checkParameterNotNull(receiver, "<this>");
      Preconditions.checkParameterNotNull(exception, "exception");
      if (receiver != exception) {
         Platform.implementation.addSuppressed(receiver, exception);
      }

   }
}
