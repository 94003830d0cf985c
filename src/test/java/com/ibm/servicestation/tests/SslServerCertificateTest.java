/*
 * Checks the component that installs the web server's HTTPS certificate through the
 * ISslServerCertificate service, against the real keystore folder and server.xml on disk. Before
 * each test the component is disabled and enabled again through the Service Component Runtime, and
 * every plain file in the keystore and server folders is read into memory. After each test, files
 * that were not there are deleted and the saved bytes are written back. Helpers read the keyStore
 * element of server.xml, load JKS stores, and run keytool and other commands as child processes
 * whose exit code must be zero.
 */
package com.ibm.servicestation.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.w3c.dom.Element;

import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.internal.ssl.SslServerCertificate;
import com.ibm.servicestation.ssl.CertificateType;
import com.ibm.servicestation.ssl.ICertificateInfo;
import com.ibm.servicestation.ssl.ISslServerCertificate;

/**
 * The HTTPS certificate of the appliance's web server, managed with keytool in the web server's
 * keystore folder and server.xml. Each test starts the component anew, as the appliance's next
 * start does (a new certificate stays pending until then), and puts the web server's files back
 * as it found them.
 */
@RunWith(OsgiRunner.class)
public class SslServerCertificateTest {

	/**
	 * Used both to look up the component description in the runtime and to filter the services the
	 * component registers by component.name.
	 */
	private static final String COMPONENT = SslServerCertificate.class.getName();
	/**
	 * Folder the component writes keystores into (ibmtsa.jks, customertsa.jks and the temporary
	 * ones); its plain files are part of what each test saves and restores.
	 */
	private static final File KEYSTORES = new File("/opt/ibm/servicestation/keystore");
	/**
	 * Web server folder, holding server.xml and its numbered copies.
	 */
	private static final File SERVER = new File("/opt/ibm/servicestation/liberty/usr/servers/tsa");
	private static final File SERVER_XML = new File(SERVER, "server.xml");
	/**
	 * Command used to compute the encoded password that the configuration must hold for an
	 * imported keystore.
	 */
	private static final String SECURITY_UTILITY = "/opt/ibm/taddm/dist/external/wlp/bin/securityUtility";

	/**
	 * Holds the CA and customer keystores and the signing files keytool makes; JUnit deletes it
	 * after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Contents of every file under KEYSTORES and SERVER as found after the restart in
	 * startAndKeepFiles, keyed by file; putFilesBack restores from it.
	 */
	private final Map<File, byte[]> saved = new HashMap<>();
	/**
	 * Service of the current component instance; restart replaces it, so the tests always call the
	 * newest instance.
	 */
	private ISslServerCertificate ssl;

	@Before
	public void startAndKeepFiles() throws Exception {
		// The restart comes before the snapshot, so each test starts with nothing pending and
		// whatever the start itself writes is part of the saved state.
		restart();
		for (File f : files())
			saved.put(f, Files.readAllBytes(f.toPath()));
	}

	@After
	public void putFilesBack() throws IOException {
		// Files the test created, such as a new keystore or a numbered server.xml copy, are not in
		// the snapshot and are deleted; files the test removed are recreated by the writing loop
		// below.
		for (File f : files()) {
			if (!saved.containsKey(f))
				f.delete();
		}
		for (Map.Entry<File, byte[]> e : saved.entrySet())
			Files.write(e.getKey().toPath(), e.getValue());
	}

	@Test
	public void sslinfoListsTheCertificatesOfTheJavaTrustStore() throws Exception {
		// The console command must be registered before its output is checked.
		String help = Services.console("help sslinfo");
		assertTrue(help, help.contains("sslinfo - Get SSL certificate info"));
		// \R splits on any line break, so LF and CRLF output give the same lines.
		List<String> lines = Arrays.asList(Services.console("sslinfo").split("\\R"));

		// The store sslinfo is expected to read is the cacerts file of the JVM that runs the
		// tests.
		String path = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security"
				+ File.separator + "cacerts";
		KeyStore cacerts = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(path)) {
			// A null password loads the entries without checking the store's integrity, which is
			// enough to list aliases and certificates.
			cacerts.load(in, null);
		}
		Set<String> expected = new HashSet<>();
		for (Enumeration<String> e = cacerts.aliases(); e.hasMoreElements();) {
			String alias = e.nextElement();
			Certificate cert = cacerts.getCertificate(alias);
			// A trusted-certificate entry is expected as its alias plus the issuer DN; any other
			// entry, such as a key entry, is expected as the alias alone.
			expected.add(cacerts.isCertificateEntry(alias)
					? "Alias: " + alias + " DN: " + ((X509Certificate) cert).getIssuerDN() : "Alias: " + alias);
		}
		// Guards against an empty cacerts, where the comparisons below would pass with nothing
		// listed.
		assertTrue(expected.size() > 0);
		assertEquals("Store loaded!", lines.get(0));
		assertEquals("PATH: " + path, lines.get(1));
		// Two header lines come first, then one line per alias; comparing the count as well as the
		// set catches duplicate lines that the set would merge.
		assertEquals(expected.size(), lines.size() - 2);
		assertEquals(expected, new HashSet<>(lines.subList(2, lines.size())));
	}

	@Test
	public void aSelfSignedCertificateIsInstalledPendingAndBackedUp() throws Exception {
		// Generation only stages the certificate; it stays pending until the component next
		// starts.
		ssl.generateCertificate();
		assertTrue(ssl.isNewCertificatePending());
		File installed = new File(KEYSTORES, "ibmtsa.jks");
		// The defaultKeyStore in server.xml already points at the new file and holds its password,
		// which must open both the store and its tsakey private key.
		assertEquals(installed.getPath(), keyStoreAttribute("location"));
		String password = keyStoreAttribute("password");
		assertNotNull(load(installed, password).getKey("tsakey", password.toCharArray()));
		// Owner may read and write, group may read, others get nothing.
		assertEquals(PosixFilePermissions.fromString("rw-r-----"), Files.getPosixFilePermissions(installed.toPath()));
		// No temp.jks is left in the keystore folder.
		assertFalse(new File(KEYSTORES, "temp.jks").exists());

		// The backup provider of this same component writes into an in-memory zip; its first entry
		// must be the installed keystore, byte for byte.
		ByteArrayOutputStream backup = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(backup)) {
			service(IBackupProvider.class).record(zip);
		}
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(backup.toByteArray()))) {
			ZipEntry entry = zip.getNextEntry();
			assertEquals("backup/ssl/ibmtsa.jks", entry.getName());
			assertArrayEquals(Files.readAllBytes(installed.toPath()), zip.readAllBytes());
		}

		// Until the next start no other certificate is taken.
		try {
			ssl.generateCertificate();
			fail("second certificate generated while one is pending");
		} catch (IllegalStateException expected) {
		}
		try {
			// An empty stream is enough here, because the pending check must refuse before any
			// data is read.
			ssl.importCertificate(new ByteArrayInputStream(new byte[0]), "secret");
			fail("keystore imported while a certificate is pending");
		} catch (IllegalStateException expected) {
		}

		// Each install first keeps a numbered copy of server.xml as it was, the newest three of them.
		String previous = null;
		// Three restart-and-generate rounds follow the first generation, four installs in all;
		// previous ends as the password that was in server.xml before the last install.
		for (int i = 0; i < 3; i++) {
			// Restarting clears the pending state, so generateCertificate is accepted again.
			restart();
			previous = keyStoreAttribute("password");
			ssl.generateCertificate();
		}
		// Only names of the form server.xml followed by a dot and digits count; four installs were
		// made, but only three copies may remain.
		File[] copies = SERVER.listFiles((dir, name) -> name.matches("server\\.xml\\.\\d+"));
		assertEquals(3, copies.length);
		boolean kept = false;
		for (File copy : copies) {
			// ISO-8859-1 maps every byte to a character, so the search works whatever the file's
			// encoding.
			String text = new String(Files.readAllBytes(copy.toPath()), StandardCharsets.ISO_8859_1);
			// One copy must hold the password from just before the last install; no copy may hold
			// the current one.
			kept |= text.contains("password=\"" + previous + "\"");
			assertFalse(text.contains("password=\"" + keyStoreAttribute("password") + "\""));
		}
		assertTrue(kept);
	}

	@Test
	public void aCustomerKeystoreIsImportedWithItsPassword() throws Exception {
		// keyStoreAttribute parses server.xml, so the assertions below also require the file to
		// stay well-formed XML after a password containing & is written into it.
		File keyStore = customerKeyStore("cust&pass");
		ssl.importCertificate(new FileInputStream(keyStore), "cust&pass");
		assertTrue(ssl.isNewCertificatePending());
		File installed = new File(KEYSTORES, "customertsa.jks");
		// The uploaded keystore is installed as customertsa.jks unchanged, byte for byte.
		assertArrayEquals(Files.readAllBytes(keyStore.toPath()), Files.readAllBytes(installed.toPath()));
		assertEquals(installed.getPath(), keyStoreAttribute("location"));
		// The web server's configuration holds the password as the server's securityUtility encodes it.
		assertEquals(run(SECURITY_UTILITY, "encode", "cust&pass").trim(), keyStoreAttribute("password"));
		// No tmpCert.jks remains after the import.
		assertFalse(new File(KEYSTORES, "tmpCert.jks").exists());

		ICertificateInfo info = ssl.getCertificateInfo();
		assertEquals(CertificateType.CUSTOMER_SUPPLIED, info.getType());
		// keytool was given the DN with a space after the comma; the reported subject is expected
		// without it.
		assertEquals("CN=customer.example,O=Customer", info.getSubjectDN());
	}

	@Test
	public void aSigningRequestIsAnsweredWithTheCAsCertificates() throws Exception {
		// The first six arguments reappear as the CN, OU, O, L, ST and C of the signed
		// certificate's subject, checked below.
		byte[] csr = ssl.generateCSR("appliance.example", "Support", "Example", "Springfield", "Illinois", "US", "365");
		// The request comes back as PEM text.
		assertTrue(new String(csr, StandardCharsets.US_ASCII).startsWith("-----BEGIN NEW CERTIFICATE REQUEST-----"));

		File ca = new File(tmp.getRoot(), "ca.p12");
		File root = new File(tmp.getRoot(), "ca.crt");
		File request = new File(tmp.getRoot(), "tsa.csr");
		File answer = new File(tmp.getRoot(), "tsa.crt");
		// A throwaway CA whose certificate gets the basic constraints extension with the CA flag
		// set (bc:c).
		keytool("-genkeypair", "-alias", "ca", "-dname", "CN=Test CA", "-keyalg", "RSA", "-keysize", "2048", "-ext",
				"bc:c", "-validity", "30", "-keystore", ca.getPath(), "-storepass", "capass");
		// The CA's own certificate in PEM form, imported below as the root.
		keytool("-exportcert", "-alias", "ca", "-rfc", "-file", root.getPath(), "-keystore", ca.getPath(), "-storepass",
				"capass");
		Files.write(request.toPath(), csr);
		// The CA signs the component's request, which gives the answer for the request's key.
		keytool("-gencert", "-alias", "ca", "-rfc", "-validity", "30", "-infile", request.getPath(), "-outfile",
				answer.getPath(), "-keystore", ca.getPath(), "-storepass", "capass");

		// The root goes in first, and the chain of the answer checked below ends in that root
		// entry.
		ssl.importCACertificate("rootCert", root);
		ssl.importCACertificate("tsaCert", answer);
		// The keystore that the two imports build, opened here with its password.
		File signed = new File(KEYSTORES, "tmpcustomCert.jks");
		KeyStore store = KeyStore.getInstance(signed, "customcert".toCharArray());
		// The rootCert import is stored under the alias carootcert and the tsaCert import under
		// tsacert.
		assertTrue(store.isCertificateEntry("carootcert"));
		Certificate[] chain = store.getCertificateChain("tsacert");
		// The chain has two entries: the appliance certificate signed by the CA, then the CA root
		// itself.
		assertEquals(2, chain.length);
		X509Certificate cert = (X509Certificate) chain[0];
		assertEquals("CN=appliance.example,OU=Support,O=Example,L=Springfield,ST=Illinois,C=US",
				cert.getSubjectX500Principal().getName());
		assertEquals("CN=Test CA", cert.getIssuerX500Principal().getName());
		assertEquals(store.getCertificate("carootcert"), chain[1]);
		// The signed keystore is then installed like any customer keystore.
		ssl.importCertificate(new FileInputStream(signed), "customcert");
		ICertificateInfo info = ssl.getCertificateInfo();
		assertNotNull(info);
		assertEquals("CN=Test CA", info.getIssuerDN());

		// An answer that is not for the request's key is refused, and the keystore made for it dropped.
		try {
			// The root certificate does not carry the request's public key, so answering with it
			// must fail.
			ssl.importCACertificate("tsaCert", root);
			fail("certificate for another key imported");
		} catch (Exception expected) {
		}
		assertFalse(signed.exists());
	}

	@Test
	public void theCertificateInUseIsDescribed() throws Exception {
		// The info is compared with the certificate in the keystore that server.xml now names.
		ssl.generateCertificate();
		String password = keyStoreAttribute("password");
		X509Certificate cert = (X509Certificate) load(new File(keyStoreAttribute("location")), password)
				.getCertificate("tsakey");

		ICertificateInfo info = ssl.getCertificateInfo();
		assertEquals(CertificateType.SELF_SIGNED, info.getType());
		assertEquals(cert.getSubjectX500Principal().getName(), info.getSubjectDN());
		// Expects a validity span of 20000 days; toDays truncates, so the span must be at least
		// 20000 and under 20001 days.
		assertEquals(20000, TimeUnit.MILLISECONDS.toDays(info.getNotAfter().getTime() - info.getNotBefore().getTime()));
	}

	@Test
	public void aKeystoreWithAWrongPasswordIsRefused() throws Exception {
		// The store is made with rightpass, so importing it with wrongpass fails when the keystore
		// is loaded.
		File keyStore = customerKeyStore("rightpass");
		try {
			ssl.importCertificate(new FileInputStream(keyStore), "wrongpass");
			fail("keystore imported with a wrong password");
		} catch (IOException expected) {
		}
		try {
			// Bytes that are not a keystore also fail with IOException.
			ssl.importCertificate(new ByteArrayInputStream("no keystore".getBytes(StandardCharsets.US_ASCII)), "rightpass");
			fail("no keystore imported");
		} catch (IOException expected) {
		}
		// A refused import leaves nothing pending.
		assertFalse(ssl.isNewCertificatePending());
		// Nothing of the web server's was changed, and the uploaded file was removed.
		assertEquals(saved.keySet(), new HashSet<>(files()));
		// Same file set and same bytes as the snapshot; a failure reports the file's path.
		for (File f : files())
			assertArrayEquals(f.getPath(), saved.get(f), Files.readAllBytes(f.toPath()));
	}

	/** Starts the component anew, as the appliance's next start does. */
	private void restart() throws Exception {
		// Disabling and then enabling the description makes the runtime build a new component
		// instance; getValue waits on each returned promise, so the enable starts only after the
		// disable is done.
		ServiceComponentRuntime scr = Services.get(ServiceComponentRuntime.class);
		Bundle core = FrameworkUtil.getBundle(SslServerCertificate.class);
		ComponentDescriptionDTO description = scr.getComponentDescriptionDTO(core, COMPONENT);
		scr.disableComponent(description).getValue();
		scr.enableComponent(description).getValue();
		// Fetched again because the old instance is gone.
		ssl = Services.get(ISslServerCertificate.class);
	}

	/** The component's service of that type. */
	private static <T> T service(Class<T> type) throws Exception {
		// Filtering on component.name picks this component's registration of the type even if
		// other components offer the same interface; the first match is returned.
		for (ServiceReference<T> ref : Services.context().getServiceReferences(type,
				"(component.name=" + COMPONENT + ")"))
			return Services.context().getService(ref);
		throw new AssertionError("No " + type.getName() + " of " + COMPONENT);
	}

	/** The web server's keystore files and configuration files. */
	private static List<File> files() {
		List<File> files = new ArrayList<>();
		for (File dir : new File[] { KEYSTORES, SERVER }) {
			// Only plain files at the top of each folder are taken; subfolders and their contents
			// are not part of the snapshot.
			for (File f : dir.listFiles()) {
				if (f.isFile())
					files.add(f);
			}
		}
		return files;
	}

	/**
	 * Reads an attribute of the first keyStore element in server.xml, after checking that the
	 * element has the id defaultKeyStore; DOM getAttribute gives an empty string for a missing
	 * attribute.
	 */
	private static String keyStoreAttribute(String name) throws Exception {
		Element keyStore = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(SERVER_XML)
				.getElementsByTagName("keyStore").item(0);
		assertEquals("defaultKeyStore", keyStore.getAttribute("id"));
		return keyStore.getAttribute(name);
	}

	/**
	 * Opens a JKS file with the given store password; a wrong password makes load throw.
	 */
	private static KeyStore load(File file, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(file)) {
			store.load(in, password.toCharArray());
		}
		return store;
	}

	/** A JKS keystore as a customer supplies it, with one key for customer.example. */
	private File customerKeyStore(String password) throws Exception {
		File file = new File(tmp.getRoot(), "customer.jks");
		// The file is created once per test's temporary folder; a second call returns it as it is,
		// with the password of the first call.
		if (!file.exists())
			keytool("-genkeypair", "-alias", "customer", "-dname", "CN=customer.example, O=Customer", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "30", "-storetype", "JKS", "-keystore", file.getPath(),
					"-storepass", password, "-keypass", password);
		return file;
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>();
		// Uses the keytool found in the running JVM's home.
		command.add(System.getProperty("java.home") + "/bin/keytool");
		for (String arg : args)
			command.add(arg);
		run(command.toArray(new String[0]));
	}

	private static String run(String... command) throws Exception {
		// Error output is merged into standard output, so one read drains both and the process
		// cannot block on a full error pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Closing stdin gives any command that reads input an immediate end of input instead of a
		// wait.
		process.getOutputStream().close();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output is the failure message, so a failing command shows what it printed.
		assertEquals(out, 0, process.waitFor());
		return out;
	}
}
