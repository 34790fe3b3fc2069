/*
 * Round-trips text through the AES and PBE helpers of EncryptionUtils, both with a generated key
 * or salt carried in the result and with a key the caller supplies.
 */
package cn.synoza.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class EncryptionUtilsTest {
	@Test
	void aesRoundTrips() throws Exception {
		EncryptionUtils.AESResult generated = EncryptionUtils.AESEncode("secret text");
		assertEquals("secret text", EncryptionUtils.AESDecode(generated));

		// A 16-byte key, the length AES-128 takes.
		byte[] key = "0123456789abcdef".getBytes();
		String code = EncryptionUtils.AESEncode(key, "db password");
		assertNotEquals("db password", code);
		assertEquals("db password", EncryptionUtils.AESDecode(key, code));
	}

	@Test
	void pbeRoundTrips() throws Exception {
		assertEquals("secret text", EncryptionUtils.PBEDecode(EncryptionUtils.PBEEncode("secret text")));
		EncryptionUtils.PBEResult withKey = EncryptionUtils.PBEEncode("other", "my key");
		// Decoding with the caller's key also needs the salt that encoding produced.
		assertEquals("other", EncryptionUtils.PBEDecode("my key", withKey.salt, withKey.code));
	}
}
