/*
 * Encrypts and decrypts byte arrays with AES, ECB mode and PKCS7 padding, through the Bouncy
 * Castle provider. Both public methods wrap the raw key bytes the same way and differ only in the
 * cipher mode passed to init.
 */
package com.dramenex.lib.crypto;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AesCipher
{

	/**
	 * The key length picks the AES variant; a length other than 16, 24 or 32 bytes is rejected by
	 * cipher.init with InvalidKeyException.
	 */
	private static Key toKey(byte[] key) {
		return new SecretKeySpec(key, "AES");
	}

	public static byte[] decrypt(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Key k = toKey(key);
		// Registers the provider before the "BC" lookup below, which resolves the name against
		// installed providers; adding an already installed provider leaves the list unchanged.
		Security.addProvider(new BouncyCastleProvider());
		Cipher cipher= Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
		cipher.init(Cipher.DECRYPT_MODE, k);
		// Decrypting data made with another key usually ends here with BadPaddingException.
		return cipher.doFinal(data);
	}

	public static byte[] encrypt(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Key k = toKey(key);
		Security.addProvider(new BouncyCastleProvider());
		Cipher cipher= Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
		cipher.init(Cipher.ENCRYPT_MODE, k);
		return cipher.doFinal(data);
	}

}
