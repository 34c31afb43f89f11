/*
 * Receiving side of a binder interface: the constructor registers this object under its
 * descriptor, and onTransact checks the interface token on ordinary codes before handing them to
 * dispatchTransaction.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ServiceStub extends Binder implements IInterface {
  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
          throws RemoteException {
    if (code > IBinder.LAST_CALL_TRANSACTION) {  // not normal transaction
      // System codes that Binder handles itself return here; unhandled ones fall through to
      // dispatchTransaction too.
      if (super.onTransact(code, data, reply, flags)) {
        return true;
      }
    } else {
      data.enforceInterface(getInterfaceDescriptor());  // throws if the interface token doesn't match
    }

    return dispatchTransaction(code, data, reply, flags);
  }

  protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException  {
    throw null;
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  protected ServiceStub(String descriptor) {
    attachInterface(this, descriptor);
  }
}
