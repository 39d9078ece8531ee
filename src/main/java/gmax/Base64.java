/*
 * Encodes bytes into a 64-symbol text form, turning each group of three input bytes into four
 * output symbols, and builds an HTTP Basic authorization value from a user name and password by
 * encoding "user:password" and prefixing "Basic ".
 */
package gmax;

final class Base64 {
	private static final byte[] ALPHABET = new byte[] {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47, 61};

	private Base64() {
	}

	public static String basicAuth(String username, String password) {
		// getBytes() uses the platform default charset, so non-ASCII credentials encode according
		// to the device's encoding.
		return new StringBuffer().append("Basic ").append(new String(encode(new StringBuffer().append(username).append(":").append(password).toString().getBytes()))).toString();
	}

	public static byte[] encode(byte[] source) {
		int inputBytesRemaining = source.length;
		int byteIndex = 0;
		// The output is four symbols per started group of three input bytes, for example 5 input
		// bytes give ((5 + 2) / 3) * 4 = 8 output bytes.
		byte[] encoded = new byte[((source.length + 2) / 3) << 2];
		int outputOffset = 0;
		while (inputBytesRemaining > byteIndex) {
			// Packs up to three bytes into a 24-bit value; a missing second or third byte stays
			// zero so the shifts below still line up.
			int bits = (source[byteIndex] & 255) << 8;
			boolean hasByte2 = false;
			if (byteIndex + 1 < source.length) {
				bits |= source[byteIndex + 1] & 255;
				hasByte2 = true;
			}
			bits <<= 8;
			boolean hasByte3 = false;
			if (byteIndex + 2 < source.length) {
				bits |= source[byteIndex + 2] & 255;
				hasByte3 = true;
			}
			// Index 64 is the padding symbol; for a 1-byte tail both this and the next slot are
			// padding, and for a 2-byte tail only this one is.
			encoded[outputOffset + 3] = ALPHABET[hasByte3 ? bits & 63 : 64];
			bits >>= 6;
			encoded[outputOffset + 2] = ALPHABET[hasByte2 ? bits & 63 : 64];
			bits >>= 6;
			encoded[outputOffset + 1] = ALPHABET[bits & 63];
			// Takes the top six of the 24 bits after the two earlier 6-bit shifts.
			encoded[outputOffset] = ALPHABET[bits >> 6 & 63];
			byteIndex += 3;
			outputOffset += 4;
		}
		return encoded;
	}
}
