package app.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.common.util.PlatformVersion;

/*
 * Registers the receiver on the context, passing the exported flag (2)
 * where the flags overload is supported.
 */

public final class ReceiverCompat extends androidx.core.content.ContextCompat {
	@Deprecated
	public static Intent registerReceiverCompat(Context context,
	                                            BroadcastReceiver receiver,
	                                            IntentFilter filter) {
		// Flag 2 is passed only where the flags overload is supported; the inner check repeats the
		// outer one, so flags is always 2.
		if (PlatformVersion.isAtLeastT()) {
			int flags =  PlatformVersion.isAtLeastT() ? RECEIVER_EXPORTED : 0;
			return context.registerReceiver(receiver, filter, flags);
		} else {
			return context.registerReceiver(receiver, filter);
		}
	}
}
