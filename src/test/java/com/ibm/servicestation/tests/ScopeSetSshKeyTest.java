package com.ibm.servicestation.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.ibm.servicestation.discovery.ScopeSetSshKeyManager;
import com.ibm.servicestation.discovery.ScopeSetSshKeyManager.KeyType;
import com.ibm.servicestation.model.ScopeSet;

/**
 * The scope sets' SSH keys in the folders of the discovery user taddmusr, reached through sudo:
 * stored, found and deleted, made the discovery user's default keys, backed up to and restored
 * from the folder of tsa. Needs the accounts taddmusr and tsa (group tsagroup) and puttygen.
 */
@RunWith(OsgiRunner.class)
public class ScopeSetSshKeyTest {

	private static final String SSH = "/home/taddmusr/.ssh";

	private static final String PUTTY_PASSPHRASE = "Putty-Pass1";

	/** An ECDSA key in PuTTY's format, encrypted with PUTTY_PASSPHRASE. */
	private static final String PUTTY_KEY = """
			PuTTY-User-Key-File-3: ecdsa-sha2-nistp256
			Encryption: aes256-cbc
			Comment: scope set key
			Public-Lines: 3
			AAAAE2VjZHNhLXNoYTItbmlzdHAyNTYAAAAIbmlzdHAyNTYAAABBBH8wjaFCT7GD
			S2bz+yNJEWz2hkUv/9/hxYt1AP6a3vTjRl0jYDWtLyT0usjiOv2r0pjo327kecdx
			Y6Ye7MHo8AY=
			Key-Derivation: Argon2id
			Argon2-Memory: 8192
			Argon2-Passes: 13
			Argon2-Parallelism: 1
			Argon2-Salt: a1a942c55d01bf96d5739d52fc1eb8de
			Private-Lines: 1
			V04+HKPfi/L1/z9R77diHEZSADgOsg0035hNQq6I9452DQgBsu3aDaHvvtnGpMid
			Private-MAC: fdf97514bdd5932cb7fa13efe8a4161391c848da7c413632ee99fd0c82f0b79e
			""";

	private interface Work {
		void run(List<ScopeSet> sets) throws Exception;
	}

	/** Runs the work, then deletes the keys of the scope sets it made and clears the links. */
	private static void withKeys(Work work) throws Exception {
		List<ScopeSet> sets = new ArrayList<ScopeSet>();
		try {
			work.run(sets);
		} finally {
			for (ScopeSet s : sets)
				ScopeSetSshKeyManager.deleteSshKeys(s);
			ScopeSetSshKeyManager.prepareSshKeys(null);
		}
	}

	private static ScopeSet scopeSet(List<ScopeSet> sets, String name) {
		ScopeSet set = new ScopeSet();
		set.setName(name);
		set.setDisplayName(name);
		sets.add(set);
		return set;
	}

	private static byte[] key(String type, String body) {
		return ("-----BEGIN " + type + " PRIVATE KEY-----\n" + body + "\n-----END " + type + " PRIVATE KEY-----\n")
				.getBytes(StandardCharsets.US_ASCII);
	}

	private static String mode(Path path) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(path));
	}

	/** The links in the discovery user's .ssh folder, as "link -> target". */
	private static List<String> links() throws Exception {
		List<String> links = new ArrayList<String>();
		for (KeyType type : KeyType.values()) {
			for (String link : new String[] { type.getPrivateKeySymLink(), type.getPublicKeySymLink() }) {
				Path path = Paths.get(link);
				if (Files.exists(path, LinkOption.NOFOLLOW_LINKS))
					links.add(path.getFileName() + " -> " + Files.readSymbolicLink(path));
			}
		}
		return links;
	}

	@Test
	public void aScopeSetsKeyIsStoredUnderItsTypeFoundAndDeleted() throws Exception {
		String n = String.valueOf(System.nanoTime());
		withKeys(sets -> {
			ScopeSet set = scopeSet(sets, "keys " + n);
			byte[] rsa = key("RSA", "rsa " + n);
			File saved = ScopeSetSshKeyManager.saveScopeSetSshKey(set, rsa, null);
			assertEquals(new File(SSH + "/scopesets/keys " + n + "/id_rsa"), saved);
			assertArrayEquals(rsa, Files.readAllBytes(saved.toPath()));
			assertEquals("rw-------", mode(saved.toPath()));
			assertEquals("rwx------", mode(saved.toPath().getParent()));
			assertEquals("taddmusr", Files.getOwner(saved.toPath()).getName());
			assertEquals(saved, ScopeSetSshKeyManager.getScopeSetPrivateKey(set));

			// a new key replaces the old one, whatever its type
			File dsa = ScopeSetSshKeyManager.saveScopeSetSshKey(set, key("DSA", "dsa " + n), null);
			assertEquals("id_dsa", dsa.getName());
			assertFalse(saved.exists());
			assertEquals(dsa, ScopeSetSshKeyManager.getScopeSetPrivateKey(set));
			// data of no known type is refused, and the key stays
			try {
				ScopeSetSshKeyManager.saveScopeSetSshKey(set, key("ENCRYPTED", n), null);
				fail("saved a key of no known type");
			} catch (IllegalArgumentException expected) {
			}
			assertEquals(dsa, ScopeSetSshKeyManager.getScopeSetPrivateKey(set));

			assertTrue(ScopeSetSshKeyManager.deleteSshKeys(set));
			assertFalse(dsa.getParentFile().exists());
			assertNull(ScopeSetSshKeyManager.getScopeSetPrivateKey(set));
			assertTrue(ScopeSetSshKeyManager.deleteSshKeys(set));

			Object[][] refused = { { new byte[0], IllegalArgumentException.class },
					{ new byte[64 * 1024 + 1], UnsupportedOperationException.class } };
			for (Object[] r : refused) {
				try {
					ScopeSetSshKeyManager.saveScopeSetSshKey(set, (byte[]) r[0], null);
					fail("saved " + ((byte[]) r[0]).length + " bytes");
				} catch (RuntimeException expected) {
					assertEquals(r[1], expected.getClass());
				}
			}
			for (String name : new String[] { "../" + n, "." }) {
				ScopeSet outside = scopeSet(new ArrayList<ScopeSet>(), name);
				try {
					ScopeSetSshKeyManager.saveScopeSetSshKey(outside, rsa, null);
					fail("saved for " + name);
				} catch (IllegalArgumentException expected) {
				}
				try {
					ScopeSetSshKeyManager.deleteSshKeys(outside);
					fail("deleted for " + name);
				} catch (IllegalArgumentException expected) {
				}
			}
			assertTrue(new File(SSH + "/scopesets").isDirectory());
		});
	}

	@Test
	public void theKeyOfTheScopeSetDiscoveredBecomesTheDiscoveryUsersDefaultKey() throws Exception {
		String n = String.valueOf(System.nanoTime());
		withKeys(sets -> {
			ScopeSet rsa = scopeSet(sets, "rsa " + n);
			ScopeSet ssh1 = scopeSet(sets, "ssh1 " + n);
			ScopeSet none = scopeSet(sets, "none " + n);
			ScopeSetSshKeyManager.saveScopeSetSshKey(rsa, key("RSA", "rsa " + n), null);
			ScopeSetSshKeyManager.saveScopeSetSshKey(ssh1, ("SSH PRIVATE KEY FILE FORMAT 1.1\n" + n).getBytes(StandardCharsets.US_ASCII), null);

			assertTrue(ScopeSetSshKeyManager.prepareSshKeys(rsa));
			assertEquals(List.of("id_rsa -> " + SSH + "/scopesets/rsa " + n + "/id_rsa"), links());
			assertEquals("rsa " + n, Files.readAllLines(Paths.get(SSH, "id_rsa")).get(1));

			assertTrue(ScopeSetSshKeyManager.prepareSshKeys(ssh1));
			assertEquals(List.of("identity -> " + SSH + "/scopesets/ssh1 " + n + "/identity"), links());

			assertTrue(ScopeSetSshKeyManager.prepareSshKeys(none));
			assertEquals(List.of(), links());
			ScopeSetSshKeyManager.prepareSshKeys(rsa);
			assertTrue(ScopeSetSshKeyManager.prepareSshKeys(null));
			assertEquals(List.of(), links());
		});
	}

	@Test
	public void allKeysAreBackedUpToTheFolderOfTsaAndRestored() throws Exception {
		String n = String.valueOf(System.nanoTime());
		try (FixedFile backup = new FixedFile(ScopeSetSshKeyManager.BACKUP_FILE, "")) {
			withKeys(sets -> {
				ScopeSet set = scopeSet(sets, "backup " + n);
				byte[] rsa = key("RSA", "backup " + n);
				File saved = ScopeSetSshKeyManager.saveScopeSetSshKey(set, rsa, null);
				ScopeSetSshKeyManager.backup();
				assertTrue(backup.file().length() > 0);
				assertEquals("tsa", Files.getOwner(backup.file().toPath()).getName());

				ScopeSetSshKeyManager.deleteSshKeys(set);
				ScopeSetSshKeyManager.restore(false);
				assertArrayEquals(rsa, Files.readAllBytes(saved.toPath()));
				assertEquals("rw-------", mode(saved.toPath()));
				assertTrue(backup.file().exists());

				ScopeSetSshKeyManager.deleteSshKeys(set);
				ScopeSetSshKeyManager.restore(true);
				assertEquals(saved, ScopeSetSshKeyManager.getScopeSetPrivateKey(set));
				assertFalse(backup.file().exists());
			});
		}
	}

	@Test
	public void aPuttyKeyIsStoredConvertedWithItsPassphraseAndKeptOnAWrongOne() throws Exception {
		String n = String.valueOf(System.nanoTime());
		byte[] putty = PUTTY_KEY.getBytes(StandardCharsets.US_ASCII);
		assertTrue(ScopeSetSshKeyManager.isPuttyKey(putty));
		assertFalse(ScopeSetSshKeyManager.isPuttyKey(key("RSA", n)));
		withKeys(sets -> {
			ScopeSet set = scopeSet(sets, "putty " + n);
			File rsa = ScopeSetSshKeyManager.saveScopeSetSshKey(set, key("RSA", "rsa " + n), null);
			try {
				ScopeSetSshKeyManager.saveScopeSetSshKey(set, putty, "wrong");
				fail("saved with a wrong passphrase");
			} catch (RuntimeException expected) {
			}
			assertEquals(rsa, ScopeSetSshKeyManager.getScopeSetPrivateKey(set));

			File ec = ScopeSetSshKeyManager.saveScopeSetSshKey(set, putty, PUTTY_PASSPHRASE);
			assertEquals("id_dsa", ec.getName());
			assertTrue(new String(Files.readAllBytes(ec.toPath()), StandardCharsets.US_ASCII).startsWith("-----BEGIN EC PRIVATE KEY-----"));
			assertFalse(rsa.exists());
		});
	}

	@Test
	public void theKeyTypeComesFromTheKeyFilesContent() throws Exception {
		String n = String.valueOf(System.nanoTime());
		File file = File.createTempFile("key", null);
		try {
			Object[][] cases = { { key("RSA", n), KeyType.SSH2_RSA }, { key("DSA", n), KeyType.SSH2_DSA },
					{ key("EC", n), KeyType.SSH2_DSA }, { key("OPENSSH", n), KeyType.SSH2_RSA },
					{ ("SSH PRIVATE KEY FILE FORMAT 1.1\n" + n).getBytes(StandardCharsets.US_ASCII), KeyType.SSH1_RSA },
					{ key("ENCRYPTED", n), null }, { PUTTY_KEY.getBytes(StandardCharsets.US_ASCII), null } };
			for (Object[] c : cases) {
				Files.write(file.toPath(), (byte[]) c[0]);
				assertEquals(new String((byte[]) c[0], StandardCharsets.US_ASCII), c[1], ScopeSetSshKeyManager.getPrivateKeyType(file));
			}
			file.delete();
			assertNull(ScopeSetSshKeyManager.getPrivateKeyType(file));
		} finally {
			file.delete();
		}
		withKeys(sets -> {
			try {
				ScopeSetSshKeyManager.saveScopeSetSshKey(scopeSet(sets, "unknown " + n), key("ENCRYPTED", n), null);
				fail("saved a key of no known type");
			} catch (IllegalArgumentException expected) {
			}
		});
	}
}
