package de.mirorix.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the titles that in-app links carry, and decrypts them again. The result is AES with
 * the app's own key, written in URL-safe Base64 without padding, so it holds only letters,
 * digits, '-' and '_' and stays one path segment of a link.
 */
public class CryptoUtils {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final byte[] KEY = "mirorixLinkTitle".getBytes(UTF8);
	private static final byte[] IV = "alpregioTitleIv0".getBytes(UTF8);
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	private static CryptoUtils sInstance;

	public static synchronized CryptoUtils getInstance() {
		if (sInstance == null) {
			sInstance = new CryptoUtils();
		}
		return sInstance;
	}

	private CryptoUtils() {
	}

	public String encryptString(String text) throws Exception {
		byte[] encrypted = createCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(UTF8));
		return Base64.encodeToString(encrypted, BASE64_FLAGS);
	}

	public String decryptString(String encryptedText) throws Exception {
		byte[] decrypted = createCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encryptedText, BASE64_FLAGS));
		return new String(decrypted, UTF8);
	}

	private Cipher createCipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return cipher;
	}
}
