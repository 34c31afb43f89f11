/*
 * Reads a Tink keyset stored as a hex string in SharedPreferences, from the named preference file
 * or from the default preferences when no file name is given. read and readEncrypted both fetch
 * and hex-decode the same pref value through readKeysetBytes, then parse the bytes as a plain or
 * an encrypted keyset protobuf with an empty extension registry.
 */
package app.keystore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.crypto.tink.KeysetReader;
import com.google.crypto.tink.proto.EncryptedKeyset;
import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.subtle.Hex;
import com.google.protobuf.ExtensionRegistryLite;

import java.io.CharConversionException;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class KeysetPrefStore implements KeysetReader {
	private final SharedPreferences prefs;
	private final String keysetName;

	/**
	 * A missing pref gives FileNotFoundException. A pref that is not a string, or that Hex.decode
	 * rejects, gives CharConversionException.
	 */
	private byte[] readKeysetBytes() throws IOException {
		try {
			String enc = prefs.getString(keysetName, null);
			if (enc == null) {
				throw new FileNotFoundException(String.format("can't read keyset; the pref value %s does not exist",
								keysetName));
			} else {
				return Hex.decode(enc);
			}
		} catch (ClassCastException | IllegalArgumentException e) {
			throw new CharConversionException(String.format("can't read keyset; the pref value %s is not a valid hex string", keysetName));
		}
	}

	@Override
	public Keyset read() throws IOException {
		// A protobuf parse failure is an InvalidProtocolBufferException, which is an IOException,
		// so bad bytes surface through the declared exception.
		return Keyset.parseFrom(this.readKeysetBytes(), ExtensionRegistryLite.getEmptyRegistry());
	}

	@Override
	public EncryptedKeyset readEncrypted() throws IOException {
		return EncryptedKeyset.parseFrom(this.readKeysetBytes(), ExtensionRegistryLite.getEmptyRegistry());
	}

	public KeysetPrefStore(Context context, String keysetName, String prefFileName) throws IOException {
		if (keysetName == null) {
			throw new IllegalArgumentException("keysetName cannot be null");
		} else {
			this.keysetName = keysetName;
			// The preferences are opened through the application context; the given context is
			// used only to obtain it.
			Context appContext = context.getApplicationContext();
			if (prefFileName == null) {
				this.prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			} else {
				// MODE_PRIVATE limits the preference file to this app's user ID.
				this.prefs = appContext.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
			}
		}
	}
}
