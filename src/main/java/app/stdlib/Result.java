/*
 * Represents an operation's outcome without boxing success: a success is the raw value itself, as
 * wrap shows, while a failure is a Failure holding the throwable. exceptionOrNull and isFailure
 * tell the two apart by an instanceof check on Failure, so a success value only counts as a
 * failure if it is itself a Failure.
 */
package app.stdlib;

import intrinsics.ConstructorMarker;
import intrinsics.Preconditions;

import java.io.Serializable;

public abstract class Result implements Serializable {
   public static final Result.Companion Companion = new Result.Companion((ConstructorMarker)null);

   public static Object wrap(Object value) {
      return value;
   }

   public static final Throwable exceptionOrNull(Object result) {
      return result instanceof Result.Failure ? ((Result.Failure)result).exception : null;
   }

   public static final boolean isFailure(Object result) {
      return result instanceof Result.Failure;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(ConstructorMarker marker) {
         this();
      }
   }

   public static final class Failure implements Serializable {
      public final Throwable exception;

      /**
       * Rejects a null throwable, so exception and hashCode never meet null.
       */
      public Failure(Throwable exception) {
         Preconditions.checkParameterNotNull(exception, "exception");
         this.exception = exception;
      }

      @Override
      public boolean equals(Object other) {
         return other instanceof Result.Failure && Preconditions.areEqual(this.exception, ((Result.Failure)other).exception);
      }

      @Override
      public int hashCode() {
         return this.exception.hashCode();
      }

      @Override
      public String toString() {
         return "Failure(" + this.exception + ')';
      }
   }
}
