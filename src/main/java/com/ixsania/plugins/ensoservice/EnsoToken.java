/*
 * Holds one token's id, version, owner, issue time and duration, plus the secret that seals it,
 * and converts the token to and from a network string. createNetworkToken writes two layers joined
 * by EnsoShared's safe separator: the encoded owner in the clear, then a body encrypted with a key
 * derived from the secret. initWithNetworkToken reverses both layers and fills the fields only
 * when the clear owner matches the owner inside the body. isValid checks the issue time and
 * duration against EnsoShared.now().
 */
package com.ixsania.plugins.ensoservice;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class EnsoToken
{
	private String id;
	private String version;
	private String owner;
	private Long issuedTimestamp;
	private Long duration;
	
	private String secret;
	
	/**
	 * Every field starts non-null (empty strings and zeros), so createNetworkToken can call
	 * toString and getBytes before any init has run.
	 */
	public EnsoToken()
	{
		this.setOwner("");
		this.setSecret("");
		
		this.setId("");
		this.setVersion("");
		this.setIssuedTimestamp(0L);
		this.setDuration(0L);
	}
	
	/**
	 * Returns false and leaves the fields unchanged on a null argument, a wrong part count or an
	 * owner mismatch. Decode and decrypt failures propagate as the declared exceptions. A
	 * non-numeric timestamp or duration throws NumberFormatException after id, version and owner
	 * are already set.
	 */
	public boolean initWithNetworkToken(String networkToken, String secret) throws UnsupportedEncodingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		boolean success = false;
		
		if(networkToken != null && secret != null)
		{
			String networkTokenDec = new String(EnsoShared.networkDecode(networkToken),"UTF-8");
			String[] networkTokenArgs = networkTokenDec.split(EnsoShared.getNetworkEncodeSafeChar());
			
			// The outer layer must be exactly the encoded owner and the encrypted body.
			if(networkTokenArgs.length == 2)
			{
				String outsideOwner = new String(EnsoShared.networkDecode(networkTokenArgs[0]),"UTF-8");
				
				byte[] tokenKey = EnsoShared.normalizeKey(secret);
				
				String internalNetworkToken = EnsoShared.decrypt(EnsoShared.networkDecode(networkTokenArgs[1]),tokenKey);
				
				String[] tokenArgs = internalNetworkToken.split(EnsoShared.getNetworkEncodeSafeChar());
				
				// Five parts in the order createNetworkToken writes them: id, version, owner,
				// issued timestamp, duration.
				if(tokenArgs.length==5)
				{
					String insideOwner = new String(EnsoShared.networkDecode(tokenArgs[2]),"UTF-8");
					
					// The clear outer owner is accepted only if it equals the owner sealed inside
					// the encrypted body.
					if(outsideOwner.compareTo(insideOwner)==0)
					{
						this.setId(new String(EnsoShared.networkDecode(tokenArgs[0]),"UTF-8"));
						this.setVersion(new String(EnsoShared.networkDecode(tokenArgs[1]),"UTF-8"));
						this.setOwner(insideOwner);
						this.setIssuedTimestamp(Long.parseLong(new String(EnsoShared.networkDecode(tokenArgs[3]),"UTF-8")));
						this.setDuration(Long.parseLong(new String(EnsoShared.networkDecode(tokenArgs[4]),"UTF-8")));
						// Keeping the secret lets createNetworkToken re-seal the token with the
						// same key.
						this.setSecret(secret);
						success=true;
					}
				}
			}
		}
		
		return success;
	}
	
	public String createNetworkToken() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
	{
		return EnsoShared.networkEncode(
				(
				EnsoShared.networkEncode(this.getOwner().getBytes()) //encode outside owner
				+ EnsoShared.getNetworkEncodeSafeChar()
				+ //encrypt internal body
				EnsoShared.networkEncode(
						EnsoShared.encrypt( 
								EnsoShared.networkEncode(this.getId().getBytes()) //encode id
								+ EnsoShared.getNetworkEncodeSafeChar()
								+ EnsoShared.networkEncode(this.getVersion().getBytes()) //encode version
								+ EnsoShared.getNetworkEncodeSafeChar()
								+ EnsoShared.networkEncode(this.getOwner().getBytes()) //encode inside owner
								+ EnsoShared.getNetworkEncodeSafeChar()
								+ EnsoShared.networkEncode(this.getIssuedTimestamp().toString().getBytes()) //encode issuedTimestamp
								+ EnsoShared.getNetworkEncodeSafeChar()
								+ EnsoShared.networkEncode(this.getDuration().toString().getBytes()) //encode duration
								,EnsoShared.normalizeKey(this.getSecret())
						)
				)
				).getBytes());//encode complete body
	}
	
	/**
	 * The window includes both ends. For example, with issuedTimestamp 1000 and duration 60, the
	 * token is valid while now() is between 1000 and 1060, and invalid at 1061. The null checks
	 * come before each unboxing, so a null field gives false instead of an exception.
	 */
	public boolean isValid()
	{
		return (
				id != null
				&& owner != null 
				&& issuedTimestamp != null && issuedTimestamp <= EnsoShared.now() 
				&& duration != null && issuedTimestamp + duration >= EnsoShared.now()
				);
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public Long getIssuedTimestamp() {
		return issuedTimestamp;
	}
	public void setIssuedTimestamp(Long issuedTimestamp) {
		this.issuedTimestamp = issuedTimestamp;
	}
	public Long getDuration() {
		return duration;
	}
	public void setDuration(Long duration) {
		this.duration = duration;
	}
	public String getSecret() {
		return secret;
	}
	public void setSecret(String secret) {
		this.secret = secret;
	}
}
