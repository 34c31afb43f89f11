/*
 * Client-side wrapper for a remote binder: newRequestParcel gives a parcel headed by the interface
 * token, a subclass fills it, then transactForResult or transactOneway sends it under a
 * transaction code and recycles it. The request parcel must not be used after either call.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class ServiceProxy implements IInterface {
  private final String descriptor;

  private final IBinder remote;

  protected final Parcel newRequestParcel() {
    Parcel request = Parcel.obtain();
    request.writeInterfaceToken(descriptor);
    return request;
  }

  protected final void transactForResult(int transactionCode, Parcel request)
          throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      remote.transact(transactionCode, request, reply, 0);  // data, reply
      // Rethrows an exception that the remote side wrote into the reply before the reply is
      // recycled.
      reply.readException();
    } finally {
      request.recycle();
      reply.recycle();
    }
  }

  protected final void transactOneway(int transactionCode, Parcel request) throws RemoteException {
    try {
      // Sends the given code with the oneway flag; there is no reply parcel.
      remote.transact(transactionCode, request, null, IBinder.FLAG_ONEWAY);
    } finally {
      request.recycle();
    }
  }

  protected ServiceProxy(IBinder remote, String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }

  @Override
  public final IBinder asBinder() {
    return remote;
  }
}
