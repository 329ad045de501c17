package com.ixsania.plugins.ensohelper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * EnsoShared
 * 
 * encryption helpers:
 * - encoding and decoding data in a network safe fashion
 * - encrypting data using a key (aes ecb)
 * - decrypting aes data also using that same key
 * 
 * note: if data is encrypted right then decrypted the result should be the same
 * 
 */
public class EnsoShared {

    private static final String NETWORK_ENCODE_SAFE_CHAR = " ";
    private static final int BLOCK_SIZE = 16;

    /**
     * getNetworkEncodeSafeChar
     * 
     */
    public static String getNetworkEncodeSafeChar() {
        return NETWORK_ENCODE_SAFE_CHAR;
    }

    /**
     * encrypt a string with a key
     * 
     * @param data
     *            -- string to encrypt
     * @param key
     *            -- key used for aes
     * @return -- encrypted data
     * @see {@link decrypt}
     */
    public static byte[] encrypt(String data, byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

        return cipher.doFinal(pad(data).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * decrypt aes encoded data with key
     * 
     * @param stringDecode
     *            -- encrypted data
     * @param key
     *            -- used to encrypt data
     * @return -- decrypted string
     * @see {@link encrypt}
     */
    public static String decrypt(byte[] stringDecode, byte[] key) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException{
        
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        
        byte[] decryptedArray = cipher.doFinal(stringDecode);
        int padLength = decryptedArray[decryptedArray.length-1];
        if (padLength < 1 || padLength > BLOCK_SIZE) {
            throw new BadPaddingException("invalid padding");
        }
        byte[] stringToReturn = new byte[decryptedArray.length - padLength];
        
        for(int i = 0; i < stringToReturn.length; i++)
        {
            stringToReturn[i] = decryptedArray[i];
        }
        
        return new String(stringToReturn, "UTF-8");
    }

    /**
     * networkEncode data to be network safe
     * 
     * @param stringEncrypt
     *            -- data to encode
     * @return -- base 64 encoded string safe for network
     * @see {@link networkDecode}
     */
    public static String networkEncode(byte[] stringEncrypt) {
        return EnsoShared.netUrlEncode(new String(Base64.encodeBase64(stringEncrypt)));
    }

    /**
     * networkDecode
     * 
     * @param data
     *            -- url safe base 64
     * @return -- decoded bytes
     * @see {@link networkEncode}
     */
    public static byte[] networkDecode(String data) {
        return Base64.decodeBase64(EnsoShared.netUrlDecode(data).getBytes());
    }

    /**
     * hash
     * 
     * hashes data with SHA-512, returning 128 lowercase hex chars
     * 
     * @param data
     *            --- string that needs to be hashed
     * @return -- hex string of the hash
     */
    public static String hash(String data) throws NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance("SHA-512");

        md.update(data.getBytes());

        byte[] digest = md.digest();
        String s = null;
        String out = "";

        for (int i = 0; i < digest.length; i++) {
            s = Integer.toHexString(digest[i]);
            while (s.length() < 2) {
                s = "0" + s;
            }
            s = s.substring(s.length() - 2);
            out += s;
        }
        return out.toLowerCase();
    }

    /**
     * getKeyHash
     * 
     * takes init and make it key
     * 
     * @param initHash
     * 
     * @return byte[]
     */
    public static byte[] getKeyHash(String initHash) {
        byte[] keyBytes = null;

        if (!"".equals(initHash)) {
            // least special case
            if (initHash.length() == BLOCK_SIZE) {
                keyBytes = initHash.getBytes();
            }
            // repeat the clear up to 16
            else if (initHash.length() < BLOCK_SIZE) {
                while (initHash.length() < BLOCK_SIZE) {
                    initHash += initHash;
                }
                keyBytes = (initHash.substring(0, BLOCK_SIZE)).getBytes();
            }
            // truncate clear to 16
            else if (initHash.length() > BLOCK_SIZE) {
                keyBytes = initHash.substring(0, BLOCK_SIZE).getBytes();
            }
        }

        return keyBytes;
    }

    /**
     * now
     * 
     * how many seconds since start of epoch -- 1/1/1970
     * 
     * @return long
     */
    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * nowMillis
     * 
     * how many milliseconds since start of epoch -- 1/1/1970
     * 
     * @return long
     */
    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * pad
     * 
     * make its UTF-8 bytes a mod 16 array
     * 
     * @param data
     * 
     * @return String
     */
    private static String pad(String data) {
        int pad = BLOCK_SIZE - (data.getBytes(StandardCharsets.UTF_8).length % BLOCK_SIZE);

        for (int i = 0; i < pad; i++) {
            data = data + (char) pad;
        }

        return data;
    }

    /**
     * netUrlEncode
     * 
     * replace '+','/','=' for same with link safe char
     * 
     * @param data
     * 
     * @return String
     */
    private static String netUrlEncode(String data) {
        return data.replace('+', '-').replace('/', '_').replace('=', ':');
    }

    /**
     * netUrlDecode
     * 
     * replace '-','_',':' with this same so it can get deciphered as base 64
     * 
     * @param data
     * 
     * @return String
     */
    private static String netUrlDecode(String data) {
        return data.replace('-', '+').replace('_', '/').replace(':', '=');
    }
}
