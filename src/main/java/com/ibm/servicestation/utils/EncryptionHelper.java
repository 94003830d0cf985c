package com.ibm.servicestation.utils;

import com.ibm.servicestation.core.Activator;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts secrets that are stored in properties files, such as the discovery manager's password.
 * The text is encrypted with AES in GCM mode under the appliance's key, which is made once and kept
 * in the state folder (etc/encryption.key); the result is the Base64 form of the random IV followed
 * by the cipher text, so encrypting the same text twice gives two different values.
 */
public class EncryptionHelper {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	private static final String KEY_FILE_NAME = "encryption.key"; //$NON-NLS-1$
	private static final String ALGORITHM = "AES"; //$NON-NLS-1$
	private static final String TRANSFORMATION = "AES/GCM/NoPadding"; //$NON-NLS-1$
	private static final int KEY_BITS = 256;
	private static final int IV_BYTES = 12;
	private static final int TAG_BITS = 128;

	private static final SecureRandom random = new SecureRandom();

	private static SecretKey key;

	/**
	 * The appliance's key, read from the state folder, or made and written there the first time.
	 */
	private static synchronized SecretKey getKey() throws Exception {
		if (key == null) {
			File file = Activator.getStateDir().append("etc").append(KEY_FILE_NAME).toFile(); //$NON-NLS-1$
			if (file.exists()) {
				key = new SecretKeySpec(Base64.getDecoder().decode(Files.readAllBytes(file.toPath())), ALGORITHM);
			} else {
				KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
				generator.init(KEY_BITS, random);
				SecretKey k = generator.generateKey();
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), Base64.getEncoder().encode(k.getEncoded()));
				key = k;
			}
		}
		return key;
	}

	/**
	 * @param text the text to encrypt
	 * @return the encrypted text, in Base64
	 */
	public static String encrypt(String text) throws Exception {
		byte[] iv = new byte[IV_BYTES];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
	}

	/**
	 * @param text a text given by {@link #encrypt(String)}
	 * @return the original text
	 * @throws Exception if the text was not encrypted under this appliance's key, or was altered
	 */
	public static String decrypt(String text) throws Exception {
		byte[] data = Base64.getDecoder().decode(text);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
		return new String(cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES), StandardCharsets.UTF_8);
	}
}
