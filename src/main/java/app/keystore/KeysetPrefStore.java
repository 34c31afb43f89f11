package app.keystore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.crypto.tink.shaded.protobuf.q_2;

import i5.k_2;

import java.io.CharConversionException;
import java.io.FileNotFoundException;
import java.io.IOException;

import p5.c0_2;
import p5.t_2;

import q5.o;

public final class KeysetPrefStore implements k_2 {
	private final SharedPreferences prefs;
	private final String keysetName;

	/**
	 * A missing pref gives FileNotFoundException. A pref that is not a string, or that o.a
	 * rejects, gives CharConversionException.
	 */
	private byte[] readKeysetBytes() throws IOException {
		try {
			String enc = prefs.getString(keysetName, null);
			if (enc == null) {
				throw new FileNotFoundException(String.format("can't read keyset; the pref value %s does not exist",
								keysetName));
			} else {
				return o.a(enc);
			}
		} catch (ClassCastException | IllegalArgumentException e) {
			throw new CharConversionException(String.format("can't read keyset; the pref value %s is not a valid hex string", keysetName));
		}
	}

	@Override
	public c0_2 a() throws IOException {
		// Each call reads the stored bytes again, so later changes to the pref are seen.
		return c0_2.X(this.readKeysetBytes(), q_2.b());
	}

	@Override
	public t_2 b() throws IOException {
		return t_2.S(this.readKeysetBytes(), q_2.b());
	}

	public KeysetPrefStore(Context context, String keysetName, String prefFileName) throws IOException {
		if (keysetName == null) {
			throw new IllegalArgumentException("keysetName cannot be null");
		} else {
			this.keysetName = keysetName;
			// The application context is kept, not the passed one, so the store does not hold an
			// Activity.
			Context appContext = context.getApplicationContext();
			// A null file name uses the default shared preferences; otherwise the named file is
			// opened in mode 0, private.
			if (prefFileName == null) {
				this.prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			} else {
				this.prefs = appContext.getSharedPreferences(prefFileName, 0);
			}
		}
	}
}
