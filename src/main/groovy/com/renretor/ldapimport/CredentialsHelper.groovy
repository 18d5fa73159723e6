/*
 * Keeps the ldap password and the api token, each encrypted with AES/GCM, in one properties file
 * in the working directory. The key is generated when the first value is stored and is kept in the
 * same file, so the values are not readable as plain text there. Each value is stored as
 * base64(iv):base64(ciphertext).
 */
package com.renretor.ldapimport

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.security.SecureRandom

class CredentialsHelper {
    enum Type { AD_PASS, TOKEN }

    static final String CREDENTIALS_FILE = 'credentials.properties'

    /**
     * Returns a map from Type to the stored value, decrypted when decrypt is true. A value that was
     * never stored has no entry, so callers fall back to the config file.
     */
    static getCredentials(boolean decrypt) {
        def stored = load()
        def credentials = [:]
        Type.values().each { Type type ->
            String value = stored.getProperty(type.name())
            if (value) {
                credentials[type] = decrypt ? decryptValue(stored, value) : value
            }
        }
        credentials
    }

    /**
     * Reads the value hidden from a console, or as a plain line from standard input when there is
     * none, and stores it encrypted in place of the old one. The other stored value stays.
     */
    static promptUserForCredentials(Type type) {
        def name = type == Type.AD_PASS ? 'ldap password' : 'api token'
        def prompt = "Enter the $name: "
        String value
        if (System.console()) {
            value = new String(System.console().readPassword(prompt))
        } else {
            print(prompt)
            value = System.in.newReader().readLine()
        }
        def stored = load()
        if (!stored.getProperty('key')) {
            stored.setProperty('key', KeyGenerator.getInstance('AES').generateKey().encoded.encodeBase64().toString())
        }
        stored.setProperty(type.name(), encryptValue(stored, value))
        new File(CREDENTIALS_FILE).withOutputStream { stored.store(it, null) }
        println("Stored the $name in $CREDENTIALS_FILE")
    }

    private static Properties load() {
        def stored = new Properties()
        def file = new File(CREDENTIALS_FILE)
        if (file.exists()) {
            file.withInputStream { stored.load(it) }
        }
        stored
    }

    private static Cipher cipher(Properties stored, int mode, byte[] iv) {
        def cipher = Cipher.getInstance('AES/GCM/NoPadding')
        cipher.init(mode, new SecretKeySpec(stored.getProperty('key').decodeBase64(), 'AES'), new GCMParameterSpec(128, iv))
        cipher
    }

    private static String encryptValue(Properties stored, String value) {
        byte[] iv = new byte[12]
        new SecureRandom().nextBytes(iv)
        "${iv.encodeBase64()}:${cipher(stored, Cipher.ENCRYPT_MODE, iv).doFinal(value.getBytes('UTF-8')).encodeBase64()}"
    }

    private static String decryptValue(Properties stored, String value) {
        def parts = value.split(':')
        new String(cipher(stored, Cipher.DECRYPT_MODE, parts[0].decodeBase64()).doFinal(parts[1].decodeBase64()), 'UTF-8')
    }
}
