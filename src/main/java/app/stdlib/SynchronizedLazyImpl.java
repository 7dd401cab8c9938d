/*
 * Computes a value once on first request, using double-checked locking so that later reads skip
 * the lock. getValue reads the volatile field and takes the lock only while that field still holds
 * the uninitialized marker. Under the lock it checks again, runs the initializer and stores the
 * result. isInitialized and toString read the same marker.
 */
package app.stdlib;

import java.io.Serializable;

import functions.NoArgFunction;
import intrinsics.ConstructorMarker;
import intrinsics.Preconditions;

final class SynchronizedLazyImpl implements LazyValue, Serializable {
   private NoArgFunction initializer;
   private volatile Object value;
   private final Object lock;

   public SynchronizedLazyImpl(NoArgFunction initializer, Object lock) {
      Preconditions.checkParameterNotNull(initializer, "initializer");
      this.initializer = initializer;
      this.value = UninitializedValue.INSTANCE;
      // A null lock makes the instance lock on itself.
      if (lock == null) {
         lock = this;
      }

      this.lock = lock;
   }

   public boolean isInitialized() {
      return this.value != UninitializedValue.INSTANCE;
   }

   @Override
   public Object getValue() {
      Object output = this.value;
      UninitializedValue uninitialized = UninitializedValue.INSTANCE;
      if (output != uninitialized) {
         return output;
      }
      Object result;
      synchronized (this.lock) {
         result = this.value;
         if (result == uninitialized) {
            NoArgFunction init = this.initializer;
            Preconditions.checkNotNull(init);
            result = init.invoke();
            this.value = result;
            // Dropping the initializer after a successful run releases what it references; if
            // invoke throws, value stays uninitialized and the next call retries.
            this.initializer = null;
         }
      }
      return result;
   }

   @Override
   public String toString() {
      return this.isInitialized() ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
   }

   // Uses no explicit lock when bit 2 of the mask is set.
   public SynchronizedLazyImpl(NoArgFunction initializer, Object lock, int mask, ConstructorMarker marker) {
      this(initializer, (mask & 2) != 0 ? null : lock);
   }
}
