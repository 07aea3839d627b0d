/*
 * Encrypts and decrypts strings and bytes with AES in ECB mode using a text key, and with an RSA
 * public key given as PEM or Base64 text, moving ciphertext around as Base64. The one-argument
 * encrypt and decrypt use a static key that setEncryptKey must set first; the other methods take
 * the key per call. Decrypting the resource key reads a public key from the app's assets and
 * passes it to the RSA decrypt path. Failures are logged or printed and reported as a null result
 * rather than thrown.
 */
package com.cydevik.efly.utils;

import android.util.Base64;

import com.syvinix.http.okgoclient.utils.Base64Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.Nullable;

public class EncryptUtil {
	/**
	 * Shared by every caller of the one-argument encrypt and decrypt; it stays null until
	 * setEncryptKey is called, and those calls then return null.
	 */
	public static String encryptKey;

	/**
	 * ECB uses no IV, so the same plaintext and key always give the same ciphertext; the key's
	 * UTF-8 bytes are used directly, so they must be 16, 24 or 32 bytes long or cipher init throws
	 * and the methods return null.
	 */
	private static final String DEFAULT_CIPHER_ALGORITHM = "AES/ECB/PKCS7Padding";
	private static final String KEY_ALGORITHM = "AES";
	private static final String CODE = "utf-8";

	public static String encrypt(String encryptStr) {
		return encrypt(encryptStr, encryptKey);
	}  

	/**
	 * Strips the PEM header, footer and newlines, decodes the rest as an X.509 public key and
	 * returns the RSA ciphertext as Base64.
	 */
	public static String encryptWithPubKey(String encryptStr, String publicKeyBase64) {
		if (publicKeyBase64 == null) {
			CLogger.e("EncryptUtil", "Please must to set encryptKey before decrypt");
			return null;
		}

		try {
			publicKeyBase64 = publicKeyBase64
					.replace("-----BEGIN PUBLIC KEY-----", "")
					.replace("\n", "")
					.replace("-----END PUBLIC KEY-----", "");
			byte[] publicKeyBytes = Base64Utils.decode(publicKeyBase64);

			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");

			RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);

			Cipher cipher = Cipher.getInstance("RSA");

			cipher.init(Cipher.ENCRYPT_MODE, publicKey);

			// doFinal encrypts a single RSA block, so plaintext longer than the key size allows
			// makes it throw and the method return null.
			byte[] encryptBytes = cipher.doFinal(encryptStr.getBytes("utf-8"));

			return Base64Utils.encode(encryptBytes);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Nullable
	public static byte[] encrypt2bytes(String encryptStr, String key) {
		try {
			if (key == null) {
				CLogger.e("EncryptUtil", "Please must to set encryptKey before encrypt");
				return null;
			}
			// The UTF-8 bytes of the key string become the raw AES key without hashing or padding.
			byte[] keyByte = key.getBytes(CODE);
			SecretKey secretKey = new SecretKeySpec(keyByte, KEY_ALGORITHM);
			Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);

			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			return cipher.doFinal(encryptStr.getBytes(CODE));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Takes Base64 ciphertext and returns the raw decrypted bytes, without decoding them as text.
	 */
	public static byte[] decryptToByteArray(String decryptStr, String key) {
		if (key == null) {
			CLogger.e("EncryptUtil", "Please must to set encryptKey before decrypt");
			return null;
		}
		try {
			byte[] encryptBytes = Base64Utils.decode(decryptStr);
			byte[] keyByte = key.getBytes(CODE);
			SecretKey secretKey = new SecretKeySpec(keyByte, KEY_ALGORITHM);
			Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);

			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			return cipher.doFinal(encryptBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Nullable
	public static String encrypt(String encryptStr, String key) {
		try {
			// A null from encrypt2bytes is passed straight to the Base64 encoder, and any
			// exception there is caught so the method returns null.
			return Base64Utils.encode(encrypt2bytes(encryptStr, key));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the whole asset "pub.key" into memory, decodes it as UTF-8 and uses it as the public
	 * key for decryptWithPubKey; the asset stream is closed by try-with-resources.
	 */
	public static String decryptResourceKey(String decryptStr) {
		try (InputStream inputStream = ContextUtils.getContext().getAssets().open("pub.key")) {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			do {
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				read = inputStream.read(buffer);
				if (read == -1) {
					break;
				}
				outputStream.write(buffer, 0, read);

			}
			while (true);

			return decryptWithPubKey(decryptStr, outputStream.toString(StandardCharsets.UTF_8.name()));
		} catch (Exception e) {
			CLogger.e("EncryptUtil", "解密资源包密钥失败,错误信息=====>" + e.getMessage());
			return null;
		}
	}

	/**
	 * Same as the two-argument form but with the shared static key.
	 */
	public static String decrypt(String decryptStr) {
		try {
			return decrypt(decryptStr, encryptKey);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decrypts data that was encrypted with the matching private key, using the public key parsed
	 * the same way as in encryptWithPubKey, and decodes the result as UTF-8.
	 */
	public static String decryptWithPubKey(String decryptStr, String publicKeyBase64) {
		if (publicKeyBase64 == null) {
			CLogger.e("EncryptUtil", "Please must to set encryptKey before decrypt");
			return null;
		}

		try {
			byte[] dataBytes = Base64Utils.decode(decryptStr);

			byte[] keyBytes = Base64Utils.decode(publicKeyBase64
					.replace("-----BEGIN PUBLIC KEY-----", "")
					.replace("\n", "")
					.replace("-----END PUBLIC KEY-----", ""));

			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
			KeyFactory keyFactory  = KeyFactory.getInstance("RSA");
			PublicKey     publicKey = keyFactory.generatePublic(x509KeySpec);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			byte[] outputBytes = cipher.doFinal(dataBytes);
			return new String(outputBytes, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Base64-decodes the text, AES-decrypts it with the given key and decodes the plaintext as
	 * UTF-8.
	 */
	public static String decrypt(String decryptStr, String key) {
		if (key == null) {
			CLogger.e("EncryptUtil", "Please must to set encryptKey before decrypt");
			return null;
		}

		try {
			byte[] encryptBytes = Base64Utils.decode(decryptStr);

			byte[] keyByte = key.getBytes(CODE);
			SecretKey secretKey = new SecretKeySpec(keyByte, KEY_ALGORITHM);
			Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);

			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			byte[] decryByte = cipher.doFinal(encryptBytes);
			return new String(decryByte, CODE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] decrypt(byte[] encryptBytes, String key) {
		if (key == null) {
			CLogger.e("EncryptUtil", "Please must to set encryptKey before decrypt");
			return null;
		}

		try {
			// Unlike the string variants, this one decodes the Base64 bytes with the platform
			// Base64 class in DEFAULT mode and returns raw bytes.
			byte[] base64deCode = Base64.decode(encryptBytes, Base64.DEFAULT);

			byte[] keyByte = key.getBytes(CODE);
			SecretKey secretKey = new SecretKeySpec(keyByte, KEY_ALGORITHM);
			Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);

			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			return cipher.doFinal(base64deCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getEncryptKey() {
		return encryptKey;
	}

	/**
	 * Must run before the one-argument encrypt or decrypt is used; the new key replaces the old
	 * one for every caller.
	 */
	public static void setEncryptKey(String encryptKey) {
		EncryptUtil.encryptKey = encryptKey;
	}
}
