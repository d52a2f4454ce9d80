/*
 * Keeps small secrets encrypted at rest: an AES/GCM key that never leaves the AndroidKeyStore
 * provider, and per entry the ciphertext with its IV in a private SharedPreferences file of its own.
 * Every call throws when the provider or the key is unavailable; callers keep their own fallback.
 */
package cn.belbezo.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecretStore {
    private static final String PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALIAS = "secret-store:v1";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private final SharedPreferences prefs;

    SecretStore(Context context) {
        prefs = context.getSharedPreferences("secret_store", Context.MODE_PRIVATE);
    }

    /** Returns null when nothing is stored under the key; throws without the provider even then. */
    String get(String key) throws Exception {
        SecretKey secretKey = secretKey();
        String data = prefs.getString(key + ".data", null);
        String iv = prefs.getString(key + ".iv", null);
        if (data == null || iv == null) return null;
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    void put(String key, String value) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey());
        byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        prefs.edit()
            .putString(key + ".data", Base64.encodeToString(data, Base64.NO_WRAP))
            .putString(key + ".iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .apply();
    }

    void remove(String key) throws Exception {
        prefs.edit().remove(key + ".data").remove(key + ".iv").apply();
    }

    /** Loads the key from the provider, creating it on first use. */
    private static SecretKey secretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(PROVIDER);
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }
}
