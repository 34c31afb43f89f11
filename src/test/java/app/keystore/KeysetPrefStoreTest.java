/*
 * Checks KeysetPrefStore as a Tink keyset source backed by shared preferences holding hex text. A
 * plaintext keyset is read from the default preferences and an encrypted one from a named file,
 * and each must equal the keyset that was written. Missing values, text that is not valid hex, and
 * values that are not strings must each fail with a specific IOException subclass.
 */
package app.keystore;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.google.crypto.tink.Aead;
import com.google.crypto.tink.BinaryKeysetWriter;
import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.RegistryConfiguration;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.subtle.Hex;
import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.FileNotFoundException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeysetPrefStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsPlainAndEncryptedHexKeysetsThroughTink() throws Exception {
        // AEAD key types are registered before generateNew, which needs the AES128_GCM template to
        // be known.
        AeadConfig.register();
        KeysetHandle keyset = KeysetHandle.generateNew(KeyTemplates.get("AES128_GCM"));
        // A second, separate keyset serves as the master AEAD that encrypts the first one, and
        // later decrypts it on reading.
        Aead master = KeysetHandle.generateNew(KeyTemplates.get("AES128_GCM"))
                .getPrimitive(RegistryConfiguration.get(), Aead.class);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // The same keyset is written twice: once in clear and once encrypted with the master.
        CleartextKeysetHandle.write(keyset, BinaryKeysetWriter.withOutputStream(plain));
        keyset.write(BinaryKeysetWriter.withOutputStream(encrypted), master);
        // Both are stored as hex under the same key "ks": the clear one in the default preferences
        // and the encrypted one in the file "store". The store's constructor argument picks
        // between them.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("ks", Hex.encode(plain.toByteArray())).commit();
        context.getSharedPreferences("store", 0).edit()
                .putString("ks", Hex.encode(encrypted.toByteArray())).commit();

        // A null file name makes the store read the default preferences, which hold the clear
        // keyset.
        assertTrue(keyset.equalsKeyset(CleartextKeysetHandle.read(new KeysetPrefStore(context, "ks", null))));
        // KeysetHandle.read pulls the encrypted bytes through the store and decrypts them with
        // master, so equality also proves the decryption worked.
        assertTrue(keyset.equalsKeyset(KeysetHandle.read(new KeysetPrefStore(context, "ks", "store"), master)));
    }

    @Test
    public void missingOrNonHexPrefIsAnIOException() throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("store", 0);
        // "abc" has an odd number of characters, so it cannot be hex. The int under "number" is
        // not a string at all.
        prefs.edit().putString("odd", "abc").putInt("number", 7).commit();

        // A key with no value reports FileNotFoundException, as a missing file would.
        assertThrows(FileNotFoundException.class, () -> new KeysetPrefStore(context, "none", "store").read());
        assertThrows(CharConversionException.class, () -> new KeysetPrefStore(context, "odd", "store").read());
        // A non-string value takes the same CharConversionException path as bad hex, here through
        // readEncrypted.
        assertThrows(CharConversionException.class,
                () -> new KeysetPrefStore(context, "number", "store").readEncrypted());
    }
}
