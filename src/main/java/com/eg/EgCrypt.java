package com.eg;

import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of short texts (proxy passwords, upgrade checksums, the push header).
 * Mode 1 is AES, mode 0 the older cipher, DES. The results are hex, so they can serve as file
 * and zip entry names, and the same text always gives the same result.
 */
public class EgCrypt {

	private static final byte[] AES_KEY = HexFormat.of().parseHex("0c5bef828524857308ff86f0ad3ee894");
	private static final byte[] DES_KEY = HexFormat.of().parseHex("17896c0c7c467866");

	/**
	 * The mode is static and shared, so setCryptMode changes encrypt and decrypt for every caller.
	 */
	private static int cryptMode = 0;

	public static void setCryptMode(int mode) {
		cryptMode = mode;
	}

	public static String encrypt(String text) {
		return encrypt(text, cryptMode);
	}

	/** Always the older cipher, whatever the mode. */
	public static String oldencrypt(String text) {
		return encrypt(text, 0);
	}

	public static String decrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			// decrypt always uses the current mode, so text from oldencrypt decrypts only while
			// the mode is 0.
			byte[] plain = cipher(cryptMode, Cipher.DECRYPT_MODE).doFinal(HexFormat.of().parseHex(text.trim()));
			return new String(plain, "UTF-8");
		} catch (Exception e) {
			// Text that is not hex, or not made with this key and mode, throws instead of
			// returning null.
			throw new IllegalArgumentException("cannot decrypt " + text, e);
		}
	}

	private static String encrypt(String text, int mode) {
		if (text == null) {
			return null;
		}
		try {
			// The output is lowercase hex, two characters per byte. AES pads to 16-byte blocks, so
			// a 5-byte text gives 32 characters; DES gives 16.
			return HexFormat.of().formatHex(cipher(mode, Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Cipher cipher(int mode, int operation) throws Exception {
		String algorithm = (mode == 1) ? "AES" : "DES";
		// ECB uses no IV, which is what makes the same text always give the same result.
		Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
		cipher.init(operation, new SecretKeySpec((mode == 1) ? AES_KEY : DES_KEY, algorithm));
		return cipher;
	}
}
