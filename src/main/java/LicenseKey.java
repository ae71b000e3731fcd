/*
 * Builds a 64-bit hash by feeding the bits of every network hardware address, then the alphabet
 * string, through a shift register with feedback, and toString renders it as hyphen-grouped
 * alphabet characters. The two-argument constructor continues the same hash with a text and a
 * decoded code, and storeKey publishes the result in the static key. Because every step shifts the
 * register, the order of interfaces and inputs changes the hash.
 */
import java.net.NetworkInterface;
import java.util.Enumeration;

final class LicenseKey {
	// 先頭57文字が数字、続く文字が検査文字．
	private static String alphabet =
				//123456789012345678901234567890123456789012345678901234567890
				"cmYs3xR8t4CiAPfJK7yrzQhkV6UeZ9BoNS5vgEjunXpWDdFHGwTMb2aqL01OlI";

	private long hash;

	public LicenseKey() { generateHashcode(); }
	// hash of all hardware addresses and the alphabet
	private void generateHashcode() {
		// Interfaces without a hardware address are skipped; if enumeration throws, the bytes
		// mixed so far still count and the alphabet is mixed anyway.
		hash = 0;
		try {
			Enumeration getInf = NetworkInterface.getNetworkInterfaces();
			while (getInf.hasMoreElements()) {
      			NetworkInterface netIf = (NetworkInterface) getInf.nextElement();
				byte[] mac;
				if ((mac = netIf.getHardwareAddress()) != null) mixBytes(mac);
			}
		} catch (Exception e) {
			System.out.println("Error in ID().");
			e.printStackTrace();
		}
		mixString(alphabet);
	}

	public LicenseKey(final String text, final String code) {
		generateHashcode(); mixString(text); mixBits(decodeCode(code));
	}

	// the check character separates two encodings of the same value
	private static long decodeCode(final String code) {
		int ch = 57, n;
		long code1 = 0;
		// Reads leftwards from the end, skipping characters not in the alphabet such as hyphens;
		// digits accumulate as 56 minus their index until a check character stops the scan.
		for (n = code.length(); n > 0; ) {
			if ((ch = alphabet.indexOf(code.charAt(--n), 0)) < 0) continue;
			if (ch < 57) code1 = code1 * 57 - ch + 56;
			else break;
		}
		// After the 32-bit halves are swapped, the check character must equal 57 plus the low two
		// bits, and the characters to its left, read as plain base-57 digits, must give the same
		// value, else -1.
		code1 = (code1 >>> 32) + (code1 << 32);
		if ((int) (code1 & 3) + 57 != ch) return -1;
		long code2 = 0;
		while (--n >= 0) if ((ch = alphabet.indexOf(code.charAt(n), 0)) >= 0)
			if (ch < 57) code2 = code2 * 57 + ch;
			else return -1;
		if (code1 != code2) return -1;
		return code1;
	}

	public static boolean isValidCode(final String code) {
		int ch = 57, n;
		long code1 = 0;
		for (n = code.length(); n > 0; ) {
			if ((ch = alphabet.indexOf(code.charAt(--n), 0)) < 0) continue;
			if (ch < 57) code1 = code1 * 57 - ch + 56;
			else break;
		}
		code1 = (code1 >>> 32) + (code1 << 32);
		if ((int) (code1 & 3) + 57 != ch) return false;
		long code2 = 0;
		while (--n >= 0) if ((ch = alphabet.indexOf(code.charAt(n), 0)) >= 0)
			if (ch < 57) code2 = code2 * 57 + ch;
			else return false;
		if (code1 != code2) return false;
		return true;
	}

	/* 64 bits coding */
	private static final int BIT_ENCODING_SIZE = 64;
	/**
	 * Feeds bits from the most significant end; when a bit differs from the top bit of hash, the
	 * shifted hash is XORed with 0x1b.
	 */
	private void mixBits(long bits) {
		for (int i = 0; i < BIT_ENCODING_SIZE; i++) {
			boolean ovflow = (bits < 0) ? true : false;
			if (hash < 0) ovflow = !ovflow;
			hash <<= 1;
			if (ovflow) hash ^= 0x1b;
			bits <<= 1;
		}
	}

	private void mixBytes(byte[] array) {
		for (int n = 0; n < array.length; n++) {
			byte bits = array[n];
			boolean ovflow;
			for (int i = 0; i < 8; i++) {
				ovflow = ((bits & 1) == 1) ? true : false;
				if (hash < 0) ovflow = !ovflow;
				hash <<= 1;
				if (ovflow) hash ^= 0x1b;
				bits >>= 1;
			}
		}
	}

	private void mixString(final String text) {
		mixBytes(text.getBytes());
	}

	public final String toString() {
		int n = 0; char[] code = new char[32];
		long hash100 = hash >>> 32, hash010 = hash & 0xffffffffL;
		while (true) {
			long code1 = hash010 + (hash100 % 57 << 32);
			hash100 /= 57;
			code[n++] = alphabet.charAt((int) (code1 % 57));
			if ((hash010 = code1 / 57) == 0 && hash100 == 0) break;
			if (n % 6 == 5) code[n++] = '-';
		}
		// A check character at index 57 plus the low two bits of hash separates the two digit
		// runs; the second run writes each digit as 56 minus its value.
		code[n++] = alphabet.charAt(57 + (int) (hash & 3));
		if (n % 6 == 5) code[n++] = '-';
		long hash001 = hash >>> 32, hash000 = hash & 0xffffffffL;
		while (true) {
			long code1 = hash001 + (hash000 % 57 << 32);
			hash000 /= 57;
			code[n++] = alphabet.charAt(56 - (int) (code1 % 57));
			if ((hash001 = code1 / 57) == 0 && hash000 == 0) return new String(code, 0, n);
			if (n % 6 == 5) code[n++] = '-';
		}
	}

	public final void storeKey() { key = hash ^ 0x10a3e4c97e8b5f6dL; }
	public static long key;
}
