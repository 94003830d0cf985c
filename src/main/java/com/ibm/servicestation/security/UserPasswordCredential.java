package com.ibm.servicestation.security;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The password credential of a user: a salted hash of the password, never the password itself.<br>
 * <br>
 * Two credentials are equal when they belong to the same user PID and hold the same hash made with the same salt and algorithm. A clear password is therefore checked by building a credential from
 * it with the stored credential as template and comparing the two with {@link #equals(Object)}.
 */
public class UserPasswordCredential implements Serializable {
    static final String COPYRIGHT = "Sample Vendor Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Sample Vendor Ltd. 2011, 2022";
    private static final long serialVersionUID = 1L;

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 10000;
    private static final int SALT_LENGTH = 16;
    private static final int HASH_LENGTH = 256;

    private static final SecureRandom random = new SecureRandom();

    private final String pid;
    private final String algorithm;
    private final int iterations;
    private final byte[] salt;
    private final byte[] hash;

    /**
     * Creates a new credential for the user with a fresh random salt.
     * 
     * @param pid The PID of the user the credential belongs to.
     * @param clearPassword The password in clear text. It is not kept.
     */
    public UserPasswordCredential(final String pid, final String clearPassword) {
        this(pid, ALGORITHM, ITERATIONS, newSalt(), clearPassword);
    }

    /**
     * Creates a credential with the salt and algorithm of the template, so that it equals the template exactly when the password is the one the template was made from.
     * 
     * @param template The credential whose salt and algorithm are used.
     * @param pid The PID of the user the credential belongs to.
     * @param clearPassword The password in clear text. It is not kept.
     */
    public UserPasswordCredential(final UserPasswordCredential template, final String pid, final String clearPassword) {
        this(pid, template.algorithm, template.iterations, template.salt, clearPassword);
    }

    private UserPasswordCredential(final String pid, final String algorithm, final int iterations, final byte[] salt, final String clearPassword) {
        this.pid = pid;
        this.algorithm = algorithm;
        this.iterations = iterations;
        this.salt = salt;
        this.hash = hash(algorithm, iterations, salt, clearPassword);
    }

    private static byte[] newSalt() {
        final byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        return salt;
    }

    private static byte[] hash(final String algorithm, final int iterations, final byte[] salt, final String clearPassword) {
        final PBEKeySpec spec = new PBEKeySpec(clearPassword.toCharArray(), salt, iterations, HASH_LENGTH);
        try {
            return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("Cannot hash password with " + algorithm, e);
        } finally {
            spec.clearPassword();
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        final UserPasswordCredential other = (UserPasswordCredential) obj;
        return Objects.equals(this.pid, other.pid) && this.algorithm.equals(other.algorithm) && this.iterations == other.iterations && Arrays.equals(this.salt, other.salt)
            && MessageDigest.isEqual(this.hash, other.hash);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hash(this.pid, this.algorithm) + Arrays.hashCode(this.hash);
    }
}
