/*
 * Receives incoming binder transactions for the sign-in callback interface and reads each known
 * transaction code's typed arguments from the data parcel. Only code 8 reaches subclass code,
 * through onAccountResolved. Codes 3, 4, 6, 7 and 9 read their arguments and then drop them.
 * Subclasses must supply onAccountResolved.
 */
package signin.callbacks;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

import app.ipc.ParcelHelper;
import app.ipc.RemoteInterfaceStub;

public abstract class SignInCallbacksStub extends RemoteInterfaceStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        // Passes the remote interface descriptor to the base stub.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case 3: {
                ConnectionResult result = (ConnectionResult) ParcelHelper.readTypedObject(data, ConnectionResult.CREATOR);
                zaa response = (zaa) ParcelHelper.readTypedObject(data, zaa.CREATOR);
                // The parsed values are never used, but the arguments are still read before the
                // reply is written.
                ParcelHelper.endRead(data);
            }
            break;
            case 4:
            case 6: {
                Status status = (Status) ParcelHelper.readTypedObject(data, Status.CREATOR);
                ParcelHelper.endRead(data);
            }
            break;
            case 7: {
                Status status = (Status) ParcelHelper.readTypedObject(data, Status.CREATOR);
                GoogleSignInAccount account = (GoogleSignInAccount) ParcelHelper.readTypedObject(data, GoogleSignInAccount.CREATOR);
                ParcelHelper.endRead(data);
            }
            break;
            case 8: {
                zak resolveResult = (zak) ParcelHelper.readTypedObject(data, zak.CREATOR);
                ParcelHelper.endRead(data);
                // The argument is fully read and the read finished before the subclass callback
                // runs.
                onAccountResolved(resolveResult);
            }
            break;
            case 9: {
                zag result = (zag)ParcelHelper.readTypedObject(data, zag.CREATOR);
                ParcelHelper.endRead(data);
            }
            break;
            default:
                // Unrecognised codes return false, so the transaction counts as unhandled and no
                // reply is written.
                return false;
        }

        // Every handled code writes the same no-exception reply, including the codes whose
        // arguments are discarded.
        reply.writeNoException();
        return true;
    }
}
