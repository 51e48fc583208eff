/*
 * Checks that hash gives the lowercase hex MD5 digest, here of "abc", and that fromHex reads hex
 * back in either case. fromHex returns null for null, empty, odd-length or non-hex text.
 */
package com.ixlevex.fitqr.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The digests and hex codes that the licence check compares. */
public class LicenseCryptoTest {

	@Test
	public void hashIsTheMd5InHexAndFromHexReadsItBack() throws Exception {
		String hash = new LicenseCrypto().hash("abc");
		assertEquals("900150983cd24fb0d6963f7d28e17f72", hash);
		byte[] bytes = LicenseCrypto.fromHex(hash);
		assertEquals(16, bytes.length);
		assertEquals((byte) 0x90, bytes[0]);
		assertEquals((byte) 0x72, bytes[15]);
		assertArrayEquals(new byte[] {(byte) 0xAB, 0x01}, LicenseCrypto.fromHex("Ab01"));
	}

	@Test
	public void fromHexRefusesMissingOrMalformedText() {
		assertNull(LicenseCrypto.fromHex(null));
		assertNull(LicenseCrypto.fromHex(""));
		assertNull(LicenseCrypto.fromHex("abc"));
		assertNull(LicenseCrypto.fromHex("zz00"));
	}
}
