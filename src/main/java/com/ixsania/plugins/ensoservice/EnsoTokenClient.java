/*
 * Pairs one EnsoToken with a JSON object of variables for an exchange. A session starts from an
 * owner name and key, or from a received token or request message. Variables are then added with
 * addVar and sealed with the token's secret by getTokenTransferData or createEnsoSecureArray. A
 * sealed reply is opened with the same secret by loadEnsoSecureArray. The token's secret starts as
 * an empty string, so an init call has to set it before anything is sealed or opened.
 */
package com.ixsania.plugins.ensoservice;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class EnsoTokenClient
{
	
	/**
	 * Lifetime given to tokens started by initWithOwnerKey, in the unit EnsoShared.now() uses.
	 */
	private Long DEFAULT_DURATION_TIME = 60L;

	private EnsoToken ensoToken = new EnsoToken();
	/**
	 * Collects variables across addVar calls and is never cleared, so each transfer carries every
	 * variable added so far. Adding a key again replaces its earlier value.
	 */
	private JSONObject ensoPortableArray = new JSONObject();
	
	public boolean initWithNetworkToken(String networkToken, String secret) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException
	{
		return ensoToken.initWithNetworkToken(networkToken, secret);
	}
	
	/**
	 * Id and version keep the empty strings set by the EnsoToken constructor. The stored secret is
	 * the hash of ownerKey, not the key itself.
	 */
	public void initWithOwnerKey(String ownerName, String ownerKey) throws NoSuchAlgorithmException
	{
		ensoToken.setOwner(ownerName);
		ensoToken.setSecret(EnsoShared.hash(ownerKey));
		ensoToken.setIssuedTimestamp(EnsoShared.now());
		ensoToken.setDuration(DEFAULT_DURATION_TIME);
	}
	
	public String createNetworkToken() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
	{
		return ensoToken.createNetworkToken();
	}
	
	public void addVar(String key, String variable) throws JSONException
	{
		this.ensoPortableArray.put(key, EnsoShared.makePortableVar(variable));
	}
	
	public String createEnsoSecureArray() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException
	{
		return EnsoShared.makeSecureArray(this.ensoPortableArray.toString(), this.ensoToken.getSecret());
	}
	
	/**
	 * The message holds a network token and an encrypted secret. That secret is decrypted with the
	 * client's current secret, so a prior init must have set one. On success the token is rebuilt
	 * with the decrypted secret, which replaces the stored one for later sealing.
	 */
	public boolean initTokenRequestMessage(String requestMessage) throws InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		boolean success = false;

		String loginDataDecoded = new String(EnsoShared.networkDecode(requestMessage),"UTF-8");
		String[] args = loginDataDecoded.split(EnsoShared.getNetworkEncodeSafeChar());
		
		if(args.length == 2)
		{
			// The decrypt output is still network-encoded, so it is decoded once more and read as
			// UTF-8.
			String timeBaseSecret = new String( EnsoShared.networkDecode( EnsoShared.decrypt( EnsoShared.networkDecode(args[1]) ,EnsoShared.normalizeKey(this.ensoToken.getSecret()) ) ),"UTF-8");
			success = this.ensoToken.initWithNetworkToken(args[0], timeBaseSecret);
		}

		return success;
	}
	
	/**
	 * Returns two form fields: the token string and the variables sealed with the current secret.
	 */
	public List<NameValuePair> getTokenTransferData() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException
	{
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("ensoNetworkToken", this.createNetworkToken()));
		
		String ensoSecureArgs = EnsoShared.makeSecureArray(this.ensoPortableArray.toString(), this.ensoToken.getSecret());
		parameters.add(new BasicNameValuePair("ensoSecureArgs", ensoSecureArgs));
		
		return parameters;			
	}
	
	public JSONObject loadEnsoSecureArray(String ensoSecureArray) throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, UnsupportedEncodingException, JSONException
	{
		String ensoPortableArray = EnsoShared.decodeSecureArray(ensoSecureArray, this.ensoToken.getSecret());
		JSONObject varArray = new JSONObject(ensoPortableArray);
		String key;
		
		Iterator<String> iterator = varArray.keys();
		
		while(iterator.hasNext())
		{
			 key = iterator.next();
			 // Each stored value is network-decoded back to a UTF-8 string, replacing its entry
			 // under the same key.
			 varArray.put( key, new String( EnsoShared.networkDecode(varArray.get(key).toString()) ,"UTF-8") );
		}
		
		
		return varArray;
	}
	
	public String getTokenSecret()
	{
		return this.ensoToken.getSecret();
	}
	
	public Long getTokenIssuedTimestamp()
	{
		return this.ensoToken.getIssuedTimestamp();
	}
	
	public Long getTokenDuration()
	{
		return this.ensoToken.getDuration();
	}
	
}
