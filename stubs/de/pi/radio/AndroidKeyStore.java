/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider of that name
 * with an in-memory KeyStore and an AES KeyGenerator that takes a KeyGenParameterSpec (alias, key
 * size) and keeps the random key it makes under that alias. Only what Haupt.aes() calls.
 * Installed by Start and the tests with Security.addProvider.
 */
package de.pi.radio;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AndroidKeyStore extends Provider {
    static final Map<String, SecretKey> schluessel = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Speicher.class.getName());
        put("KeyGenerator.AES", Erzeuger.class.getName());
    }

    public static class Speicher extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] pw) { }
        @Override public boolean engineContainsAlias(String a) { return schluessel.containsKey(a); }
        @Override public Key engineGetKey(String a, char[] pw) { return schluessel.get(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(schluessel.keySet()); }
        @Override public int engineSize() { return schluessel.size(); }
        @Override public void engineDeleteEntry(String a) { schluessel.remove(a); }
        @Override public boolean engineIsKeyEntry(String a) { return schluessel.containsKey(a); }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public Date engineGetCreationDate(String a) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] pw, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream out, char[] pw) { throw new UnsupportedOperationException(); }
    }

    public static class Erzeuger extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom zufall = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) {
            spec = (KeyGenParameterSpec) p;
            if (r != null) zufall = r;
        }
        @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException("KeyGenParameterSpec needed"); }
        @Override protected void engineInit(int n, SecureRandom r) { throw new UnsupportedOperationException("KeyGenParameterSpec needed"); }
        @Override protected SecretKey engineGenerateKey() {
            // Only the alias and key size are read from the spec; purposes, block modes and
            // paddings are not enforced here, unlike Android's keystore.
            byte[] b = new byte[spec.getKeySize() / 8];
            zufall.nextBytes(b);
            // The key here is plain bytes held in memory, so getEncoded returns them and they are
            // lost when the JVM ends. Keys made by Android's keystore keep their material inside
            // it, return null from getEncoded and survive restarts.
            SecretKey k = new SecretKeySpec(b, "AES");
            schluessel.put(spec.getKeystoreAlias(), k);
            return k;
        }
    }
}
