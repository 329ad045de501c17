/*
 * Static helpers for the service's wire format: AES with manual block padding, Base64 with
 * character substitutions, SHA-512 hex hashing, key normalization and timestamps. makeSecureArray
 * chains pad, encrypt and networkEncode. decodeSecureArray reverses this with networkDecode and
 * decrypt, which strips the padding.
 */
package com.ixsania.plugins.ensoservice;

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

public class EnsoShared {
	
    private static final int BLOCK_SIZE = 16;
    private static final String NETWORK_ENCODE_SAFE_CHAR = " ";
    
    
    public static String getNetworkEncodeSafeChar() {
        return NETWORK_ENCODE_SAFE_CHAR;
    }
    
	public static byte[] encrypt(String data, byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
         // NoPadding requires the input to be a multiple of 16 bytes, which pad guarantees; the
         // key must be a valid AES key length or init throws InvalidKeyException.
         Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");         
         cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
         return cipher.doFinal(pad(data).getBytes(StandardCharsets.UTF_8));
    }
	
	public static String decrypt(byte[] stringDecode, byte[] key) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException{
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		byte[] decryptedArray = cipher.doFinal(stringDecode);
		// The last plaintext byte gives the pad length that pad added; values outside 1..16 are
		// rejected before any bytes are cut.
		int padLength = decryptedArray[decryptedArray.length-1];
		if (padLength < 1 || padLength > BLOCK_SIZE) {
			throw new BadPaddingException("invalid padding");
		}
 
		// Example: 32 decrypted bytes ending in 11 leave 21 bytes of text.
		byte[] stringToReturn = new byte[decryptedArray.length-padLength];       
		
		for(int i=0;i<stringToReturn.length;i++){
			stringToReturn[i]=decryptedArray[i];
		}
		
		return new String(stringToReturn,"UTF-8");
	}
	
	public static String networkEncode(byte[] stringEncrypt) {
        // Base64 output then has '+', '/' and '=' replaced by '-', '_' and ':'; networkDecode
        // swaps them back before decoding.
        return netUrlEncode(new String(Base64.encodeBase64(stringEncrypt)));
    }
	
    public static byte[] networkDecode(String data) {
    	return Base64.decodeBase64(netUrlDecode(data).getBytes());
    }
    
    public static String hash(String data) throws NoSuchAlgorithmException {
    	MessageDigest md = MessageDigest.getInstance("SHA-512");
         // getBytes here uses the platform default charset.
         md.update(data.getBytes());
 
         byte[] byteData = md.digest();    
         
         String out="";         
         
         for (int i = 0; i < byteData.length; i++) {
         	// Masking with 0xFF turns negative bytes into 0..255, and the loop pads each to two
         	// hex digits, so 64 digest bytes give 128 lowercase characters.
         	String s=Integer.toHexString(byteData[i] & 0xFF);
         	while (s.length() < 2){
         		s = "0" + s;
         	}
         	s = s.substring(s.length() - 2);
         	out=out+s;
 		}
         
         return out.toLowerCase();
    }
    
    public static byte[] normalizeKey(String initHash) {
    	byte[] keyBytes = null;
		// An empty string gives null; otherwise the result is built from exactly 16 characters.
		if (!"".equals(initHash)) {
			if (initHash.length() == BLOCK_SIZE) {
				 keyBytes = initHash.getBytes();
			}else if (initHash.length() < BLOCK_SIZE) {
				while(initHash.length() < BLOCK_SIZE) {
			       	// Doubling repeats the text until it is long enough; "abcde" becomes 20
			       	// characters, and the first 16 are "abcdeabcdeabcdea".
			       	initHash += initHash;
				}
				keyBytes = initHash.substring(0,BLOCK_SIZE).getBytes();
			}else if (initHash.length() > BLOCK_SIZE) {
				keyBytes = initHash.substring(0,BLOCK_SIZE).getBytes();
			}
		}		
		return keyBytes;
    }
    
	
	public static long now() {
		// Whole seconds since the epoch; integer division drops the milliseconds.
		return (System.currentTimeMillis()/1000L);
	}
	
	public static long nowMillis() {
		return System.currentTimeMillis();
	}

	private static String netUrlEncode(String data) {
        return data.replace('+', '-').replace('/', '_').replace('=', ':');
    }
 
    private static String netUrlDecode(String data) {
        return data.replace('-', '+').replace('_', '/').replace(':', '=');
    }
    
    private static String pad(String data)
    {
        // Always 1..16, counted in UTF-8 bytes: 5 bytes get eleven chars of value 11, and 16 bytes
        // get a full extra block of value 16. Each pad char encodes as one byte, so the total
        // becomes a multiple of 16.
        final int padChar = BLOCK_SIZE - (data.getBytes(StandardCharsets.UTF_8).length % BLOCK_SIZE);
        for(int i=0;i<padChar;i++){
        	data+=(char)padChar;
        }
        return data;
    }
	
	public static String makePortableVar(String variable) {
		// Only encoded, not encrypted: the plain bytes go through Base64 and the same character
		// swaps.
		return networkEncode(variable.getBytes());
	}
	
	public static byte[] decodePortableVar(String portableVar) {
		return networkDecode(portableVar);
	}
	
	public static String makeSecureArray(String ensoPortableArray,String key) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		// The key string's bytes are used as given, without normalizeKey, so its length must
		// already suit AES.
		return networkEncode(encrypt(ensoPortableArray,key.getBytes()));
	}
	
	public static String decodeSecureArray(String ensoSecureArray,String key) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException {
		return decrypt(networkDecode(ensoSecureArray),key.getBytes());
	}
}
