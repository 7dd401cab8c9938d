/*
 * Builds failure results and rethrows the throwable stored in one, leaving any other value
 * untouched.
 */
package app.stdlib;

import intrinsics.Preconditions;

public abstract class ResultKt {
   public static final Object createFailure(Throwable exception) {
      Preconditions.checkParameterNotNull(exception, "exception");
      return new Result.Failure(exception);
   }

   public static final void throwOnFailure(Object result) {
      try {
         if (result instanceof Result.Failure) {
            throw ((Result.Failure)result).exception;
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is erased at runtime, so checked exceptions escape undeclared; the return type
      // only lets callers write throw.
      throw (T) thrown;
   }
}
