/*
 * Checks Md5Hasher's hexDigest against seven known digests, from the empty string to eighty
 * digits, as 32 lowercase hex digits.
 */
package gmax;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5HasherTest {

	@Test
	public void rfc1321TestSuite() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", new Md5Hasher("").hexDigest());
		assertEquals("0cc175b9c0f1b6a831c399e269772661", new Md5Hasher("a").hexDigest());
		assertEquals("900150983cd24fb0d6963f7d28e17f72", new Md5Hasher("abc").hexDigest());
		assertEquals("f96b697d7cb7938d525a2f31aaf161d0", new Md5Hasher("message digest").hexDigest());
		assertEquals("c3fcd3d76192e4007dfb496cca67e13b", new Md5Hasher("abcdefghijklmnopqrstuvwxyz").hexDigest());
		// The 62-byte input plus its padding byte and 8-byte length exceeds 64 bytes, so its
		// padding spills into a second block.
		assertEquals("d174ab98d277d9f5a5611c2c9f419d9f",
				new Md5Hasher("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789").hexDigest());
		assertEquals("57edf4a22be3c955ac49da2e2107b67a",
				new Md5Hasher("12345678901234567890123456789012345678901234567890123456789012345678901234567890").hexDigest());
	}
}
