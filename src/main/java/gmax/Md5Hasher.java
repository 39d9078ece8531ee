/*
 * Computes the MD5 digest of a string's bytes, taken in the platform default encoding, as 32
 * lowercase hex digits. The constructor feeds the bytes to update, which fills the 64-byte buffer
 * of context and runs transform on each full block. hexDigest then pads an Md5Context built from
 * context and reads out its four state words byte by byte.
 */
package gmax;

/**
 * MD5 (RFC 1321) of a string, computed over an Md5Context.
 */
final class Md5Hasher {
	private static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
	private static final int[] SINES = new int[64];
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	static {
		for (int i = 0; i < 64; i++) {
			// Each constant is floor(|sin(i+1)| * 2^32). Going through long keeps the low 32 bits
			// of values above the int range.
			SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
		}
	}

	private Md5Context context = new Md5Context();

	public Md5Hasher(String text) {
		update(context, text.getBytes());
	}

	public String hexDigest() {
		Md5Context last = new Md5Context(context);
		long bitCount = last.byteCount << 3;
		// Padding brings the length to 56 mod 64 ahead of the 8 length bytes. For 3 bytes, (116 &
		// 63) + 1 = 53, and 3 + 53 + 8 = 64.
		byte[] padding = new byte[(int) (((119 - last.byteCount) & 63) + 1)];
		byte[] length = new byte[8];

		padding[0] = (byte) 0x80;
		for (int i = 0; i < 8; i++) {
			length[i] = (byte) (bitCount >>> (i << 3));
		}
		update(last, padding);
		update(last, length);

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < 16; i++) {
			// State words come out low byte first, the same order the length went in.
			int value = last.state[i >> 2] >>> ((i & 3) << 3);

			buffer.append(HEX_DIGITS[(value >> 4) & 15]);
			buffer.append(HEX_DIGITS[value & 15]);
		}
		return buffer.toString();
	}

	private static void update(Md5Context context, byte[] data) {
		for (int i = 0; i < data.length; i++) {
			context.buffer[(int) (context.byteCount & 63)] = data[i];
			context.byteCount++;
			if ((context.byteCount & 63) == 0) {
				transform(context);
			}
		}
	}

	private static void transform(Md5Context context) {
		int[] words = new int[16];
		int a = context.state[0];
		int b = context.state[1];
		int c = context.state[2];
		int d = context.state[3];

		for (int i = 0; i < 64; i++) {
			words[i >> 2] |= (context.buffer[i] & 255) << ((i & 3) << 3);
		}
		for (int i = 0; i < 64; i++) {
			int f;
			int g;

			if (i < 16) {
				f = (b & c) | (~b & d);
				g = i;
			} else if (i < 32) {
				f = (d & b) | (~d & c);
				g = (5 * i + 1) & 15;
			} else if (i < 48) {
				f = b ^ c ^ d;
				g = (3 * i + 5) & 15;
			} else {
				f = c ^ (b | ~d);
				g = (7 * i) & 15;
			}

			int sum = a + f + SINES[i] + words[g];
			// For example, i = 21 is round 1, column 1, so the shift is SHIFTS[5] = 9.
			int shift = SHIFTS[((i >> 4) << 2) + (i & 3)];

			a = d;
			d = c;
			c = b;
			b += (sum << shift) | (sum >>> (32 - shift));
		}
		context.state[0] += a;
		context.state[1] += b;
		context.state[2] += c;
		context.state[3] += d;
	}
}
