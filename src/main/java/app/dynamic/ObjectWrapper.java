/*
 * Gives the binder interface a Stub that registers a fixed descriptor. asInterface returns null
 * for a null binder, the same-process object when the descriptor matches locally, and otherwise an
 * ObjectWrapperProxy around the remote binder.
 */
package app.dynamic;

import android.os.IBinder;
import android.os.IInterface;

import ipc.BaseBinder;

public interface ObjectWrapper extends IInterface {
  abstract class Stub
          extends BaseBinder
          implements ObjectWrapper {
    public Stub() {
      super("com.google.android.gms.dynamic.IObjectWrapper");
    }

    public static ObjectWrapper asInterface(IBinder obj) {
      if (obj != null) {
        IInterface binder = obj.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
        if (binder instanceof ObjectWrapper) {
          return (ObjectWrapper)binder;
        } else {
          return new ObjectWrapperProxy(obj);
        }
      }
      else {
        return null;
      }
    }

  }
}
