package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side {@link android.os.IBinder} proxy base class.
 *
 * <p>Wraps a target {@link #binder} and exposes helper methods to write the
 * interface token into a {@link Parcel}, run a transaction (code 1 as oneway,
 * code 2 with a reply, or a caller-given code whose reply is discarded), and
 * recycle the parcels.
 */
public abstract class AbstractRemoteProxy implements IInterface {

    private final IBinder binder;
    /** Interface descriptor token to write into request parcels. */
    private final String descriptor;

    protected AbstractRemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /** Obtain a parcel with the standard interface-token header written. */
    protected final Parcel newRequestParcel() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(descriptor);
        return request;
    }

    /**
     * Execute transaction code 2 against the binder with a fresh reply parcel,
     * rethrowing any remote exception, and return the reply.
     *
     * <p>The request parcel is always recycled; the reply is recycled only
     * when a {@link RuntimeException} is thrown, otherwise the caller owns it.
     */
    protected final Parcel transactForReply(int code, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(2, request, reply, 0);
            // readException throws a runtime exception if the remote side wrote one; the catch
            // below then recycles the reply before rethrowing.
            reply.readException();
            return reply;
        } catch (RuntimeException t) {
            reply.recycle();
            throw t;
        } finally {
            // Runs on every exit path, so callers must not reuse or recycle the request after this
            // call.
            request.recycle();
        }
    }

    /**
     * Execute {@code code}, checking the reply for a remote exception and
     * otherwise discarding it.
     */
    protected final void transactVoid(int code, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, request, reply, 0);
            reply.readException();
        } finally {
            request.recycle();
            // Both parcels are recycled even when transact or readException throws; only the
            // exception header of the reply is read.
            reply.recycle();
        }
    }

    /** Execute transaction code 1 as oneway with no reply expected. */
    protected final void transactAndRecycle(int code, Parcel request) {
        try {
            try {
                // Oneway with a null reply: the call does not wait for the remote side, so no
                // remote exception is reported back.
                binder.transact(1, request, null, IBinder.FLAG_ONEWAY);
            } finally {
                request.recycle();
            }
        } catch (Throwable t) {
            // A checked RemoteException from transact escapes unchanged, although this method
            // declares no throws clause.
            throw sneakyThrow(t);
        }
    }

    /** Rethrows the given throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown as is; the RuntimeException
        // return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
