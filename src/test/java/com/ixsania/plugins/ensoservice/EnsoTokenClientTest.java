/*
 * Plain JUnit tests, without Robolectric, of EnsoToken and EnsoTokenClient. They cover the network
 * token round trip and its validity window, refusal of a token whose outer owner was changed, the
 * owner-key login message that carries a time-based secret, and sealed variable arrays. They also
 * check that the ensoservice and ensohelper copies of EnsoShared agree on hashing, network
 * encoding, key normalization and AES.
 */
package com.ixsania.plugins.ensoservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class EnsoTokenClientTest {

	private static final String SECRET = "test-secret-0001";
	/**
	 * The standard SHA-512 test vector for "abc", in hex.
	 */
	private static final String ABC_SHA512 = "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
			+ "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f";

	/**
	 * The id and version are fixed so the round trip can check them.
	 */
	private static EnsoToken token(String owner, long issued, long duration) {
		EnsoToken token = new EnsoToken();
		token.setId("t1");
		token.setVersion("2");
		token.setOwner(owner);
		token.setSecret(SECRET);
		token.setIssuedTimestamp(issued);
		token.setDuration(duration);
		return token;
	}

	private static String encode(String text) {
		return EnsoShared.networkEncode(text.getBytes());
	}

	@Test
	public void networkTokenRoundTripAndValidity() throws Exception {
		long now = EnsoShared.now();
		String networkToken = token("owner", now, 60).createNetworkToken();

		EnsoToken read = new EnsoToken();
		// Reading works only with the secret the token was created with.
		assertTrue(read.initWithNetworkToken(networkToken, SECRET));
		assertEquals("t1", read.getId());
		assertEquals("2", read.getVersion());
		assertEquals("owner", read.getOwner());
		assertEquals(now, (long) read.getIssuedTimestamp());
		assertTrue(read.isValid());
		// A fresh token with nothing set is invalid.
		assertFalse(new EnsoToken().isValid());
		// Issued 61 s ago with a 60 s duration, so it has just expired.
		assertFalse(token("owner", now - 61, 60).isValid());
		// Issued 10 s in the future, which is also refused.
		assertFalse(token("owner", now + 10, 60).isValid());

		EnsoTokenClient client = new EnsoTokenClient();
		assertTrue(client.initWithNetworkToken(networkToken, SECRET));
		assertEquals(SECRET, client.getTokenSecret());
		assertEquals(60L, (long) client.getTokenDuration());
	}

	@Test
	public void tokenWithAChangedOuterOwnerIsRefused() throws Exception {
		// The decoded token is split on the safe character. The first part is the encoded outer
		// owner, and the forgery swaps only that part.
		String[] parts = new String(EnsoShared.networkDecode(token("owner", EnsoShared.now(), 60).createNetworkToken()))
				.split(EnsoShared.getNetworkEncodeSafeChar());
		String forged = encode(encode("mallory") + EnsoShared.getNetworkEncodeSafeChar() + parts[1]);
		EnsoToken read = new EnsoToken();
		assertFalse(read.initWithNetworkToken(forged, SECRET));
		// A refused read leaves the owner empty, not the forged name.
		assertEquals("", read.getOwner());
		assertFalse(read.initWithNetworkToken(encode("only-one-part"), SECRET));
	}

	@Test
	public void ownerKeyLoginMessageGivesTheTimeBasedToken() throws Exception {
		String timeBaseSecret = "time-based-00001";
		EnsoToken issued = token("owner", EnsoShared.now(), 60);
		issued.setSecret(timeBaseSecret);
		byte[] ownerKey = EnsoShared.normalizeKey(EnsoShared.hash("owner-key"));
		// The message is a network token signed with the time-based secret, the safe character,
		// and that secret encrypted under the normalized hash of the owner key.
		String message = encode(issued.createNetworkToken() + EnsoShared.getNetworkEncodeSafeChar()
				+ EnsoShared.networkEncode(EnsoShared.encrypt(encode(timeBaseSecret), ownerKey)));

		EnsoTokenClient client = new EnsoTokenClient();
		client.initWithOwnerKey("owner", "owner-key");
		// Before the message is read, the client's secret is the hash of the owner key.
		assertEquals(EnsoShared.hash("owner-key"), client.getTokenSecret());
		assertTrue(client.initTokenRequestMessage(message));
		// Reading the message replaces that secret with the decrypted time-based one.
		assertEquals(timeBaseSecret, client.getTokenSecret());
		assertFalse(new EnsoTokenClient().initTokenRequestMessage(encode("no-second-part")));
	}

	@Test
	public void sealedVarsAndTransferData() throws Exception {
		EnsoTokenClient client = new EnsoTokenClient();
		assertTrue(client.initWithNetworkToken(token("owner", EnsoShared.now(), 60).createNetworkToken(), SECRET));
		client.addVar("fbId", "\"1\"");
		// The same name added twice keeps only the later value, so the array holds 2 vars.
		client.addVar("fbId", "\"100\"");
		client.addVar("note", "\u00e1 b");

		JSONObject vars = client.loadEnsoSecureArray(client.createEnsoSecureArray());
		assertEquals(2, vars.length());
		assertEquals("\"100\"", vars.getString("fbId"));
		assertEquals("\u00e1 b", vars.getString("note"));

		// The first transfer pair carries the network token. The second is the sealed array, which
		// can be opened with the token secret and holds values in portable form.
		assertEquals("ensoNetworkToken", client.getTokenTransferData().get(0).getName());
		String sealed = client.getTokenTransferData().get(1).getValue();
		assertEquals(EnsoShared.makePortableVar("\"100\""),
				new JSONObject(EnsoShared.decodeSecureArray(sealed, SECRET)).getString("fbId"));
	}

	@Test
	public void bothSharedHelpersAgreeOnHashKeysEncodingAndAes() throws Exception {
		assertEquals(ABC_SHA512, EnsoShared.hash("abc"));
		assertEquals(ABC_SHA512, com.ixsania.plugins.ensohelper.EnsoShared.hash("abc"));

		byte[] awkward = {(byte) 0xfb, (byte) 0xff};
		assertEquals("-_8:", EnsoShared.networkEncode(awkward));
		assertEquals("-_8:", com.ixsania.plugins.ensohelper.EnsoShared.networkEncode(awkward));
		// Both encoders give the same string for these bytes, and the helper's decoder gets the
		// bytes back.
		assertArrayEquals(awkward, com.ixsania.plugins.ensohelper.EnsoShared.networkDecode("-_8:"));

		for (String key : new String[] {"abc", SECRET, SECRET + "-longer"}) {
			assertArrayEquals(EnsoShared.normalizeKey(key), com.ixsania.plugins.ensohelper.EnsoShared.getKeyHash(key));
		}
		// A key shorter than 16 bytes is repeated to fill 16: "abc" five times, then "a".
		assertEquals("abcabcabcabcabca", new String(EnsoShared.normalizeKey("abc")));

		byte[] key = SECRET.getBytes();
		for (String text : new String[] {"hello", "exactly16chars!!", "ol\u00e1"}) {
			assertEquals(text, EnsoShared.decrypt(EnsoShared.encrypt(text, key), key));
			assertEquals(text, com.ixsania.plugins.ensohelper.EnsoShared.decrypt(
					com.ixsania.plugins.ensohelper.EnsoShared.encrypt(text, key), key));
		}
		// A 16-character input comes out as 32 bytes, so an exact block still grows by a whole
		// block.
		assertEquals(32, EnsoShared.encrypt("exactly16chars!!", key).length);
	}
}
