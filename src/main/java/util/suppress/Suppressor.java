/*
 * Attaches one exception to another as suppressed, calling Throwable.addSuppressed through
 * reflection, so the call does nothing where the runtime lacks that method. The lookup runs once,
 * in the static initializer of a nested holder class, the first time addSuppressed reads its
 * field.
 */
package util.suppress;

import arrays.ClassArrays;

import checks.Preconditions;

import collect.Collector;
import collect.StackTraceCollector;

import java.lang.reflect.Method;

/**
 * Platform hooks for suppressed exceptions, resolved through reflection on {@link Throwable}.
 */
public abstract class Suppressor {

  public Collector newCollector() {
    return new StackTraceCollector();
  }

  public void addSuppressed(Throwable cause, Throwable exception) {
    try {
      Preconditions.checkParameterNotNull(cause, "cause");
      Preconditions.checkParameterNotNull(exception, "exception");
      Method method = ThrowableMethods.addSuppressedMethod;
      if (method != null) {
        method.invoke(cause, exception);
      }
    } catch (Throwable thrown) {
      // Anything thrown, including the InvocationTargetException that wraps an error from the
      // invoked method, is rethrown as is without being declared.
      throw sneakyThrow(thrown);
    }
  }

  /** Rethrows the given throwable without declaring it. */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so nothing is checked and the original throwable escapes unchanged.
    throw (T) thrown;
  }

  private static final class ThrowableMethods {

    public static final ThrowableMethods instance = new ThrowableMethods();

    public static final Method addSuppressedMethod;

    public static final Method getSuppressedMethod;

    static {
      Method[] throwableMethods = Throwable.class.getMethods();
      Preconditions.checkNotNull(throwableMethods, "throwableMethods");

      Method addSuppressed = null;
      for (Method it : throwableMethods) {
        if (Preconditions.areEqual(it.getName(), "addSuppressed")) {
          Class[] parameterTypes = it.getParameterTypes();
          Preconditions.checkNotNull(parameterTypes, "it.parameterTypes");
          // Only the overload whose single parameter is Throwable is kept; getSuppressed below is
          // matched by name alone.
          if (Preconditions.areEqual(ClassArrays.singleOrNull(parameterTypes), Throwable.class)) {
            addSuppressed = it;
            break;
          }
        }
      }
      addSuppressedMethod = addSuppressed;

      Method getSuppressed = null;
      for (Method it : throwableMethods) {
        if (Preconditions.areEqual(it.getName(), "getSuppressed")) {
          getSuppressed = it;
          break;
        }
      }
      getSuppressedMethod = getSuppressed;
    }

    private ThrowableMethods() {

    }
  }
}
