/*
 * Runs callbacks when a listenable future completes, and reads the results of futures that are
 * already done. addCallback wraps the callback in a CallbackRunnable and registers it as a
 * listener on the given executor. When the runnable runs, it calls getDone, which first checks
 * that the future is done and so does not wait. The runnable then routes the value to onSuccess or
 * the failure to onFailure.
 */
package app.concurrent;

import common.Checks;
import common.ToStrings;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public abstract class Futures extends FuturesBase {
   public static void addCallback(NotifyingFuture future, ResultCallback callback, Executor executor) {
      Checks.checkNotNull(callback);
      future.addListener(new Futures.CallbackRunnable(future, callback), executor);
   }

   /**
    * Fails the Checks state check when called before completion, so callers must only pass futures
    * already known to be finished.
    */
   public static Object getDone(Future future) throws ExecutionException {
      Checks.checkState(future.isDone(), "Future was expected to be done: %s", future);
      return FutureWaiter.getUninterruptibly(future);
   }

   // Hands the outcome of a completed future to its callback.
   private static final class CallbackRunnable implements Runnable {
      final Future future;
      final ResultCallback callback;

      CallbackRunnable(Future future, ResultCallback callback) {
         this.future = future;
         this.callback = callback;
      }

      @Override
      public void run() {
         Future future = this.future;

         Object value;
         try {
            // An ExecutionException is unwrapped to its cause, while other unchecked throwables
            // reach onFailure as they are.
            value = Futures.getDone(future);
         } catch (ExecutionException e) {
            this.callback.onFailure(e.getCause());
            return;
         } catch (Error | RuntimeException e) {
            this.callback.onFailure(e);
            return;
         }

         // onSuccess sits outside the try, so an exception it throws is never turned into an
         // onFailure call.
         this.callback.onSuccess(value);
      }

      @Override
      public String toString() {
         return ToStrings.helper(this).addValue(this.callback).toString();
      }
   }
}
