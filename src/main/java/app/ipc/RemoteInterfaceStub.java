package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server-side {@link Binder} stub base class.
 *
 * <p>Attaches itself as the local interface and forwards transactions to
 * {@code dispatchTransact}; codes above the user range are first offered to
 * the framework.
 */
public abstract class RemoteInterfaceStub extends Binder implements IInterface {

    protected RemoteInterfaceStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION belong to the framework and carry no interface token.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            // Not our code; let the framework handle the standard ones.
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // Throws SecurityException when the parcel does not start with this stub's descriptor,
            // so such calls never reach dispatchTransact.
            data.enforceInterface(getInterfaceDescriptor());
        }
        // Framework codes that super does not handle also end up here.
        return dispatchTransact(code, data, reply, flags);
    }

    /** Handle a concrete transaction code; return {@code true} if handled. */
    protected abstract boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags);
}
