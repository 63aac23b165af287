// Stand-in for the device's AndroidKeyStore, a JCA provider that Robolectric's host lacks. Keys live
// in memory by alias: EC key pairs from the first other EC provider (Conscrypt here; SunEC fails in
// the sandbox) and AES keys from SecureRandom, named and sized by the KeyGenParameterSpec.
// getCertificate answers a small Certificate around the real public key. Tests and AppStart call
// install() before the app runs.
package com.belteto.iptv.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceKeyStore extends Provider {
  private static final Map<String, Key> keys = new ConcurrentHashMap<>();
  private static final Map<String, Certificate> certificates = new ConcurrentHashMap<>();

  private DeviceKeyStore() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.EC", Pairs.class.getName());
    put("KeyGenerator.AES", Secrets.class.getName());
  }

  /**
   * An empty key store, as on a fresh device. It replaces any earlier copy, since each Robolectric
   * sandbox has its own classes while the provider list is the JVM's.
   */
  public static void install() {
    keys.clear();
    certificates.clear();
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new DeviceKeyStore());
  }

  private static KeyGenParameterSpec spec(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    if (params instanceof KeyGenParameterSpec) return (KeyGenParameterSpec) params;
    throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
    @Override public Certificate engineGetCertificate(String alias) { return certificates.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = certificates.get(alias);
      return certificate == null ? null : new Certificate[]{certificate};
    }
    /**
     * The date is the time of this call, whereas the device store reports when the key was
     * created.
     */
    @Override public Date engineGetCreationDate(String alias) { return keys.containsKey(alias) ? new Date() : null; }
    /**
     * The device store can import keys and trusted certificates; here every set call throws.
     */
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException("Keys are generated in the key store");
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException("Keys are generated in the key store");
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate certificate) {
      throw new UnsupportedOperationException("Keys are generated in the key store");
    }
    @Override public void engineDeleteEntry(String alias) {
      keys.remove(alias);
      certificates.remove(alias);
    }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(keys.keySet())); }
    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
    @Override public int engineSize() { return keys.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
    /**
     * The device store can hold trusted-certificate entries; this one never does.
     */
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate certificate) {
      for (Map.Entry<String, Certificate> entry : certificates.entrySet())
        if (entry.getValue().equals(certificate)) return entry.getKey();
      return null;
    }
    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("The device key store is not exported");
    }
    @Override public void engineLoad(InputStream stream, char[] password) {
    }
  }

  public static final class Pairs extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override public void initialize(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      spec = spec(params);
    }

    @Override public KeyPair generateKeyPair() {
      if (spec == null) throw new IllegalStateException("Not initialized");
      try {
        KeyPairGenerator generator = null;
        for (Provider provider : Security.getProviders("KeyPairGenerator.EC")) {
          if (generator == null && !provider.getName().equals("AndroidKeyStore"))
            generator = KeyPairGenerator.getInstance("EC", provider);
        }
        if (generator == null) throw new ProviderException("No EC provider");
        if (spec.getAlgorithmParameterSpec() != null) generator.initialize(spec.getAlgorithmParameterSpec());
        else generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
        KeyPair pair = generator.generateKeyPair();
        // The private key comes from an ordinary EC provider, so its encoding can be read, unlike
        // a device key store key, whose getEncoded gives null.
        keys.put(spec.getKeystoreAlias(), pair.getPrivate());
        certificates.put(spec.getKeystoreAlias(), new KeyCertificate(pair.getPublic()));
        return pair;
      } catch (GeneralSecurityException error) {
        throw new ProviderException(error);
      }
    }
  }

  public static final class Secrets extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override protected void engineInit(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      spec = spec(params);
    }

    @Override protected SecretKey engineGenerateKey() {
      if (spec == null) throw new IllegalStateException("Not initialized");
      byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
      new SecureRandom().nextBytes(bytes);
      // The key's bytes can be read back through getEncoded, whereas a device AES key gives null.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      keys.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }

  /** The key store's certificate for a key pair: only its public key is real. */
  static final class KeyCertificate extends Certificate {
    private final PublicKey key;

    KeyCertificate(PublicKey key) {
      super("X.509");
      this.key = key;
    }

    @Override public PublicKey getPublicKey() { return key; }
    /**
     * The device store returns a self-signed X.509 certificate with a real encoding; this one has
     * none.
     */
    @Override public byte[] getEncoded() throws CertificateEncodingException {
      throw new CertificateEncodingException("A stand-in certificate has no encoding");
    }
    @Override public void verify(PublicKey key) throws SignatureException {
      throw new SignatureException("A stand-in certificate is not signed");
    }
    @Override public void verify(PublicKey key, String provider) throws SignatureException {
      throw new SignatureException("A stand-in certificate is not signed");
    }
    @Override public String toString() { return "Stand-in certificate for " + key.getAlgorithm() + " key"; }
  }
}
