/*
 * Runs a one-way call from a ServiceProxy subclass straight into a ServiceStub subclass, with no
 * real binder between them. It checks that the stub sees the code, the one-way flag and the
 * written argument. It also checks that a call sent with another interface descriptor never
 * reaches dispatchTransaction.
 */
package app.ipc;

import static org.junit.Assert.assertEquals;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceProxyTest {
    private static final String DESCRIPTOR = "app.ipc.IPing";

    /**
     * Records the code, flags and first int of the last call it dispatched. All three stay 0 until
     * a call gets through.
     */
    static class PingStub extends ServiceStub {
        int code, flags, value;

        PingStub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
            this.code = code;
            this.flags = flags;
            // Only one int is read, matching the single writeInt in ping.
            this.value = data.readInt();
            return true;
        }
    }

    static class PingProxy extends ServiceProxy {
        PingProxy(IBinder remote, String descriptor) {
            super(remote, descriptor);
        }

        void ping(int code, int value) throws RemoteException {
            // newRequestParcel comes first so that the descriptor is in the parcel before the
            // argument, which is where the stub looks for it.
            Parcel request = newRequestParcel();
            request.writeInt(value);
            transactOneway(code, request);
        }
    }

    @Test
    public void onewayCallCarriesTokenAndGivenCode() throws Exception {
        PingStub stub = new PingStub();
        // The stub itself is passed as the remote binder, so the transaction runs synchronously in
        // this thread and the fields are set by the time ping returns.
        new PingProxy(stub, DESCRIPTOR).ping(7, 42);

        assertEquals(7, stub.code);
        assertEquals(IBinder.FLAG_ONEWAY, stub.flags);
        assertEquals(42, stub.value);
    }

    @Test
    public void stubDropsACallWithAForeignToken() throws Exception {
        PingStub stub = new PingStub();
        new PingProxy(stub, "app.ipc.IOther").ping(7, 42);

        // A code of 0 is the field's default, meaning dispatchTransaction was never called for the
        // descriptor "app.ipc.IOther".
        assertEquals(0, stub.code);
    }
}
