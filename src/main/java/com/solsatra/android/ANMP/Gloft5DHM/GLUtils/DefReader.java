/*
 * Decrypts Base64 text with AES under a key made from the first 16 hex characters of the
 * passphrase's SHA-256 digest, giving 16 key bytes. One stateless instance is shared through
 * getInstance.
 */
package com.solsatra.android.ANMP.Gloft5DHM.GLUtils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DefReader
{
	private static DefReader instance;

	private byte[] keyBytes(String securityKey) {
		return sha256Hex(securityKey).getBytes();
	}

	// First 16 hex characters of the SHA-256 digest of the input.
	private String sha256Hex (String base) {

		StringBuffer hexString = new StringBuffer();
		try{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.reset();
			digest.update(base.getBytes("UTF-8"));
			byte[] hash =  digest.digest();
			for (int i = 0; i < hash.length; i++) {
				// Adding 0x100 forces three hex digits so substring(1) keeps a zero-padded pair:
				// 0x0a becomes 10a, then 0a.
				String hex = Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1);
				hexString.append(hex);
			}

		}
		catch(Exception ex){}
		return hexString.toString().substring(0, 16);
	}

	public static DefReader getInstance() {
		if(instance == null)
			instance = new DefReader();
		return instance;
	}

	public String decrypt(String cryptedIntPak, String securityKey) {
		String returned = null;
		try
		{
			SecretKeySpec cipherKey = new SecretKeySpec(keyBytes(securityKey), "AES");
			// Plain "AES" leaves mode and padding to the provider default.
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, cipherKey);
			returned = new String(cipher.doFinal(Base64Coder.decode(cryptedIntPak)));

		} catch (Exception e) {}

		// Null when anything fails, such as a wrong key or bad Base64.
		return returned;
	}
}
