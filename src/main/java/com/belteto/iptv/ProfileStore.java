/*
 * Keeps a JSON profile document encrypted with AES-256-GCM under an Android Keystore key, in the
 * no-backup files directory. The file holds a version int of 1, a 12-byte IV, then the ciphertext
 * with its tag. Reading never creates a key and refuses to report an empty vault while any vault
 * file is present. Writing first performs a full read, so a vault that cannot be decrypted is
 * never replaced.
 */
package com.belteto.iptv;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class ProfileStore {
    private static final String ALIAS = "nexo-profile-v1";

    /**
     * read passes create=false, so a missing key fails instead of silently generating one that
     * could not decrypt the existing file. An alias holding a non-secret key also fails.
     */
    private static SecretKey key(String alias, boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(alias)) {
            Key stored = store.getKey(alias, null);
            if (stored instanceof SecretKey) return (SecretKey) stored;
            throw new UnrecoverableKeyException("Profile key unavailable");
        }
        if (!create) throw new UnrecoverableKeyException("Profile key missing");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }

    static File file(Context context) {
        return new File(context.getNoBackupFilesDir(), "nexo-profiles.enc");
    }

    /**
     * Only ENOENT counts as absent; any other stat error, such as a permission failure,
     * propagates.
     */
    private static boolean exists(File file) throws ErrnoException {
        try {
            Os.stat(file.getPath());
            return true;
        } catch (ErrnoException error) {
            if (error.errno != OsConstants.ENOENT) throw error;
            return false;
        }
    }

    /**
     * A valid document needs an items array and a String activeId. Both read results and write
     * inputs must pass this check.
     */
    private static JSONObject validate(JSONObject value) throws IOException {
        if (value == null || value.optJSONArray("items") == null || !(value.opt("activeId") instanceof String))
            throw new IOException("Invalid profile vault");
        return value;
    }

    static synchronized JSONObject read(Context context) throws Exception {
        AtomicFile atomic = new AtomicFile(file(context));
        FileInputStream raw;
        try {
            raw = atomic.openRead();
        } catch (FileNotFoundException missing) {
            File vault = file(context);
            // Leftover .bak or .new siblings from AtomicFile mean data may exist, so this reports
            // an error rather than an empty vault.
            if (exists(vault) || exists(new File(vault.getPath() + ".bak"))
                    || exists(new File(vault.getPath() + ".new"))) {
                throw new IOException("Profile storage unreadable", missing);
            }
            // The empty default passes validate, so a first write succeeds.
            return new JSONObject("{\"activeId\":\"\",\"items\":[]}");
        }
        try (DataInputStream input = new DataInputStream(raw)) {
            if (input.readInt() != 1) throw new IOException("Unsupported vault");
            byte[] iv = new byte[12];
            input.readFully(iv);
            ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) encrypted.write(buffer, 0, count);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // With a 128-bit tag, doFinal throws if the ciphertext, tag or IV has been altered.
            cipher.init(Cipher.DECRYPT_MODE, key(ALIAS, false), new GCMParameterSpec(128, iv));
            return validate(new JSONObject(new String(cipher.doFinal(encrypted.toByteArray()),
                    StandardCharsets.UTF_8)));
        }
    }

    static synchronized void write(Context context, JSONObject value) throws Exception {
        byte[] plain = validate(value).toString().getBytes(StandardCharsets.UTF_8);
        // The limit is checked on the plaintext before any key or file work.
        if (plain.length > 50 * 1024 * 1024) throw new IOException("Vault size limit");
        // Fails if an existing vault cannot be read, so it is never overwritten.
        read(context);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the keystore provider picks one; getIV below reads it back for
        // storage.
        cipher.init(Cipher.ENCRYPT_MODE, key(ALIAS, true));
        byte[] encrypted = cipher.doFinal(plain);
        AtomicFile atomic = new AtomicFile(file(context));
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            DataOutputStream data = new DataOutputStream(output);
            data.writeInt(1);
            data.write(cipher.getIV());
            data.write(encrypted);
            data.flush();
            atomic.finishWrite(output);
        } catch (Exception error) {
            if (output != null) atomic.failWrite(output);
            throw error;
        }
    }
}
