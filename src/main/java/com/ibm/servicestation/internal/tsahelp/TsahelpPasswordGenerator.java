package com.ibm.servicestation.internal.tsahelp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the password of the tsahelp user for one day: the same entity id and date always give the
 * same password, so support can work it out for the appliance and the day, while another day or
 * another appliance gives another one.
 * <p>
 * The password is 12 characters taken from the SHA-256 digest of the entity id and the date. It
 * holds at least one letter and one digit and none of ';' and '/', so it passes the appliance's
 * password rules.
 * </p>
 */
public class TsahelpPasswordGenerator {

	static final String COPYRIGHT =
    "Example Systems Confidential\n" +
    "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
    "(C) Copyright Example Systems 2011, 2022";

	private static final int LENGTH = 12;

	/** 52 letters, 10 digits and two signs: 64 characters, one for each 6-bit value. */
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+=";
	private static final int LETTERS = 52;
	private static final int DIGITS = 10;

	private TsahelpPasswordGenerator() {
	}

	/**
	 * @param entityId the entity id of the appliance
	 * @param date the day, as MM/dd/yyyy
	 * @return the password of the tsahelp user for that appliance and day
	 */
	public static String generatePassword(String entityId, String date) {
		byte[] digest;
		try {
			// The date has a fixed form without '|', so the text gives back both inputs.
			digest = MessageDigest.getInstance("SHA-256").digest((entityId + "|" + date).getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}

		char[] password = new char[LENGTH];
		for (int i = 0; i < LENGTH; i++) {
			password[i] = ALPHABET.charAt(digest[i] & 0x3F);
		}

		// One place gets a letter and another a digit, both chosen from further bytes of the digest.
		int letterAt = (digest[LENGTH] & 0xFF) % LENGTH;
		int digitAt = (letterAt + 1 + (digest[LENGTH + 1] & 0xFF) % (LENGTH - 1)) % LENGTH;
		password[letterAt] = ALPHABET.charAt((digest[LENGTH + 2] & 0xFF) % LETTERS);
		password[digitAt] = ALPHABET.charAt(LETTERS + (digest[LENGTH + 3] & 0xFF) % DIGITS);
		return new String(password);
	}
}
