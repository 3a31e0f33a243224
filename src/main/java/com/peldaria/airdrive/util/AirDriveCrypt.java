/*
 * Encrypts strings to Base64 text and back with AES in CBC mode and PKCS7 padding, under one key
 * and IV that every instance shares. The constructor sets up an encrypting and a decrypting cipher
 * once, and the synchronized encrypt and decrypt methods reuse them.
 */
package com.peldaria.airdrive.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.Key;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AirDriveCrypt {

    private static final String ENCRYPTION_KEY = "YOUR_AES_KEY_16B";
    private static Key _secret_key_spec = new SecretKeySpec(ENCRYPTION_KEY.getBytes(), "AES");
    private static IvParameterSpec _iv_parameter_spec = new IvParameterSpec("1234567890123456".getBytes());

    private Cipher _cipher;
    private Cipher _decipher;

    /**
     * @brief Initialize Encrypt Engine
     */
    private boolean initCrypt() {
        boolean ret = true;
        try {
            _cipher =    Cipher.getInstance("AES/CBC/PKCS7Padding");
            _cipher.init(Cipher.ENCRYPT_MODE, _secret_key_spec, _iv_parameter_spec);
            _decipher =  Cipher.getInstance("AES/CBC/PKCS7Padding");
            _decipher.init(Cipher.DECRYPT_MODE, _secret_key_spec, _iv_parameter_spec);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * @brief constructor
     */
    public AirDriveCrypt() {
        // The boolean from initCrypt is discarded, so a failed setup shows up only when encrypt or
        // decrypt is later called.
        initCrypt();
    }

    /**
     * @brief encrypt
     * @param in plain data
     * @return encrypted string
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public synchronized String encrypt(String in) throws IllegalBlockSizeException, BadPaddingException {
        // The DEFAULT Base64 flags insert line breaks, and decrypt decodes with the same flags.
        // doFinal resets the cipher to its initialized IV, so equal inputs always give equal
        // outputs.
        return Base64.encodeToString(_cipher.doFinal(in.getBytes()), Base64.DEFAULT);
    }

    /**
     * @brief decrypt
     * @param in encrypted string
     * @return plain data
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws UnsupportedEncodingException
     */
    public synchronized String decrypt(String in) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        byte[] encryptedResponseData = Base64.decode(in, Base64.DEFAULT);
        // Input that is not a multiple of 16 bytes throws IllegalBlockSizeException, and a wrong
        // key or altered data usually throws BadPaddingException.
        byte[] responseData = _decipher.doFinal(encryptedResponseData);
        return new String(responseData, "UTF8");
    }
}
