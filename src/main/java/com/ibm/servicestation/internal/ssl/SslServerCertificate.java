/*
 * Manages the HTTPS keystore of a local web server whose server.xml holds a keyStore element with
 * id defaultKeyStore. Public entry points either create a keystore with the JDK keytool (a
 * self-signed key, or a key pair plus CSR followed by CA certificate imports) or accept an
 * uploaded keystore. An uploaded keystore is validated before use. Each install then rewrites that
 * element's location and password and moves the keystore into place. Reads go the other way: the
 * location is parsed from server.xml to report certificate details or to copy the keystore into a
 * backup zip. The alive flag, set by activate and cleared by deactivate, guards the synchronized
 * entry points, and the pending flag blocks a second install once one has been made.
 */
package com.ibm.servicestation.internal.ssl;

import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.ssl.ICertificateInfo;
import com.ibm.servicestation.ssl.ISslServerCertificate;
import com.ibm.servicestation.utils.ConsoleInfo;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.NativeCommand;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts at once as the certificate service, an OSGi console command provider and a backup provider;
 * the public certificate operations that check alive and pending are synchronized on this object,
 * so only one install or generation runs at a time.
 */
public class SslServerCertificate implements ISslServerCertificate,
    CommandProvider, IBackupProvider {
  static final String COPYRIGHT
          = "Vendor Confidential" + "\n"
          + "Technical Support Appliance Version 2 Release 11 Modification 0" + "\n"
          + "(C) Copyright Vendor Corp. 2011, 2022";
  
  /** Logger. */
  private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

  
  /**
   * Final locations of the installed keystore: a generated self-signed keystore goes to the first
   * path, an imported customer keystore to the second; installCertificate writes the chosen one
   * into server.xml.
   */
  private static final String TSA_KEYSTORE_PATH = "/opt/ibm/servicestation/keystore/ibmtsa.jks";
  private static final String CUSTOMER_KEYSTORE_PATH = "/opt/ibm/servicestation/keystore/customertsa.jks";
  
  /**
   * Relative to the install root, which the helpers below prepend. These are working files: the
   * generated keystore before it is moved, the CSR output, and the key pair keystore used for CSR
   * generation and CA imports.
   */
  private static final String KEYSTORE_LIBERTY_TEMP_PATH = "keystore/temp.jks";
  private static final String CSRSTORE_LIBERTY_TEMP_PATH = "keystore/tsa.csr";
  private static final String CUSTOMER_CERTIFICATE_KEYSTORE_LIBERTY_TEMP_PATH = "keystore/customcert.jks";
  private static final String WEBCONTAINER_LIBERTY_PATH = "/tsa/server.xml";
  
  /**
   * Used only as keys in the Properties object that installCertificate fills and
   * storeWebContainerContent reads; nothing is written to a file under these names.
   */
  private static final String KEYSTORE_PROP = "com.ibm.ssl.keyStore.443";
  private static final String KEYSTORE_PASSW_PROP = "com.ibm.ssl.keyStorePassword.443";
  private static final String JKS = "JKS";
  
  /**
   * Message of the IllegalStateException thrown by generateCertificate and importCertificate once
   * pending is true.
   */
  private static final String PENDING_MSG = "Self-signed certificate install pending";
  
  private static final String SSL_BACKUP_PATH = "backup/ssl";
  /**
   * Prefix of the backup zip entry name; record appends the keystore's file name, so
   * customertsa.jks is stored as backup/ssl/customertsa.jks.
   */
  private static final String SSL_CERTIFICATE_FILE = "backup/ssl/";
  
  /**
   * DOM names used by getWebContainerContent to find the keyStore element whose id is
   * defaultKeyStore and read its location attribute.
   */
  private static final String KEYSTORE_LIBERTY_TAG = "keyStore";
  private static final String KEYSTORE_LIBERTY_DEFAULT = "defaultKeyStore";
  private static final String KEYSTORE_LIBERTY_ID = "id";
  private static final String KEYSTORE_LIBERTY_LOCATION = "location";
  
  /**
   * The tag pattern matches only a self-closing keyStore element whose first attribute is
   * id="defaultKeyStore". The attribute patterns each match a whole quoted value, and they are
   * applied only inside that matched tag.
   */
  private static final String KEYSTORE_REGEX_TAG = "<keyStore id=\"defaultKeyStore\"[^>]*/>";
  private static final String KEYSTORE_REGEX_PASSWORD = "password=\"[^\"]*\"";
  private static final String KEYSTORE_REGEX_LOCATION = "location=\"[^\"]*\"";
 
  /**
   * Attribute templates; the token is replaced with the literal value before the result is used as
   * a regex replacement.
   */
  private static final String KEYSTORE_REPLACE_PASSWORD = "password=\"$(PASSWORD)\"";
  private static final String KEYSTORE_REPLACE_PASSWORD_TOKEN = "$(PASSWORD)";
  private static final String KEYSTORE_REPLACE_LOCATION = "location=\"$(LOCATION)\"";
  private static final String KEYSTORE_REPLACE_LOCATION_TOKEN = "$(LOCATION)";
  
  /**
   * Absolute path of the temporary self-signed keystore made by generateCertificate.
   */
  private static String getLibertyTempKeyStorePath() {
	  return "/opt/ibm/servicestation" + File.separator + KEYSTORE_LIBERTY_TEMP_PATH; 
  }
  /**
   * Absolute path where generateCSR has keytool write the CSR and getCSRFile reads it back.
   */
  private static String getLibertyCSRCertStorePath() {
	  return "/opt/ibm/servicestation" + File.separator + CSRSTORE_LIBERTY_TEMP_PATH; 
  }
  /**
   * Absolute path of the key pair keystore created by generateCSR and copied by
   * importCACertificate.
   */
  private static String getLibertyCustomCertPath() {
	  return "/opt/ibm/servicestation" + File.separator + CUSTOMER_CERTIFICATE_KEYSTORE_LIBERTY_TEMP_PATH; 
  }
  /**
   * Absolute path of the server.xml that is parsed for the keystore location and rewritten on
   * install.
   */
  private static String getWebContainerPath() {
	  return "/opt/ibm/servicestation/liberty/usr/servers" + File.separator + "/tsa/server.xml";
  }

  /** Is the service active? */
  private boolean alive;
  
  /** Console information. */
  private ConsoleInfo console;
  
  /** Is a new certificate pending? */
  private boolean pending;

  /**
   * Console command listing the entries of the JVM's cacerts keystore. Not synchronized: the
   * console offers only methods whose sole modifier is public.
   * @param ci The command interpreter.
   * @throws Exception On error.
   */
  public void _sslinfo(CommandInterpreter ci) throws Exception {
    // This empty in-memory keystore only shows that a JKS instance can be created; the message
    // below prints even when that step threw.
    java.security.KeyStore store = null;
    
    try {
      store = java.security.KeyStore.getInstance("JKS");
      store.load(null, null);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    ci.println("Store loaded!");
    
    java.security.KeyStore cacerts = null;
    InputStream fis = null;
    
    try {
      cacerts = java.security.KeyStore.getInstance("JKS");
      // The JVM's own trust store under java.home; loading it with a null password reads the
      // entries without checking store integrity.
      String path = System.getProperty("java.home") + File.separator +
        "lib" + File.separator + "security" + File.separator + "cacerts";
      ci.println("PATH: " + path);
      fis = new FileInputStream(path);
      cacerts.load(fis, null);
      Enumeration<String> e = cacerts.aliases();
      while (e.hasMoreElements()) {
        String alias = e.nextElement();
        // Trusted certificate entries print their issuer DN; key entries print only the alias.
        if (cacerts.isCertificateEntry(alias)) {
          java.security.cert.Certificate cert = cacerts.getCertificate(alias);
          if (cert instanceof X509Certificate) {
            X509Certificate x509 = (X509Certificate) cert;
            ci.println("Alias: " + alias + " DN: " + x509.getIssuerDN());
          } else {
            ci.println("Unknown cert entry: " + cert);
          }
        } else {
          ci.println("Alias: " + alias);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (Exception ex) {
          // Ignore
        }
      }
    }
  }

  /**
   * Activate the service.
   * @param ctx The component context.
   */
  protected synchronized void activate(ComponentContext ctx) {
    // The console help is built here, so getHelp relies on activate having run first.
    alive = true;
    console = new ConsoleInfo();
    console.setCaption("SSL Certificate Service");
    console.addCommand("sslinfo", "Get SSL certificate info");
    if (logger.isDebugEnabled()) {
      logger.debug(NLS.bind(Messages.service_activate, this));
    }
  }
  
  /**
   * Check is service is alive.
   */
  protected final void checkAlive() {
    // Called first by the synchronized public operations so they fail with IllegalStateException
    // before activate or after deactivate.
    if (!alive) {
      throw new IllegalStateException(NLS.bind(
              Messages.no_service, this.getClass().getSimpleName()));
    }
  }
  
  /**
   * Commit a backup version of files.
   */
  @Override
  public void commit() {
    // Nothing is restored from the backup zip for this service; commit, prepare and rollback only
    // log their start and end.
    if (logger.isDebugEnabled()) {
      logger.debug(Messages.restore_commit_begin);
    }
    if (logger.isDebugEnabled()) {
      logger.debug(Messages.restore_commit_end);
    }
  }  
  
  /**
   * Deactivate the service.
   * @param ctx The component context.
   */
  protected void deactivate(ComponentContext ctx) {
    if (logger.isDebugEnabled()) {
      logger.debug(NLS.bind(Messages.service_deactivate, this));
    }
    // Later checked operations throw from checkAlive; the pending flag and the files on disk are
    // left as they are.
    alive = false;
  }
  
  /**
   * Generate a self-signed certificate and install it in the Liberty configuration.
   * @throws IOException On error.
   */
  @Override
  public synchronized void generateCertificate() throws IOException {
    checkAlive();
    
    // pending stays true for this instance after any successful install, since nothing in this
    // class resets it.
    if (pending) {
      logger.warn(PENDING_MSG);
      throw new IllegalStateException(PENDING_MSG);
    }
    
    File tmpKeyStoreFile = new File(getLibertyTempKeyStorePath());
    
    if (logger.isDebugEnabled()) {
      logger.debug("Self-signed certificate file: " + tmpKeyStoreFile);
    }
    
    try {
      // A leftover file from an earlier failed run is removed so keytool creates a new store
      // instead of finding an existing store or alias.
      tmpKeyStoreFile.delete(); // Delete any existing keystore
      
      // 32 random bytes encode to a 44-character Base64 string (11 groups of four, the last ending
      // in one '=' pad), used as both key and store password.
      SecureRandom random = new SecureRandom();
      byte[] passwordBytes = new byte[32];
      random.nextBytes(passwordBytes); 
      String encodedPassword = Base64.getEncoder().encodeToString(passwordBytes); 
      
      String host = null;
      // The canonical host name goes into the certificate DN; a fixed placeholder name is used
      // when the local host cannot be resolved.
      try {
        host = InetAddress.getLocalHost().getCanonicalHostName();
      } catch (UnknownHostException e) {
        host = "appliance.example";
      }
      String dn = X509CertificateInfo.createDN(host);
      if (logger.isDebugEnabled()) {
        logger.debug("DN: " + dn);
      }
      
      // keytool is taken from the running JVM's java.home, so its JKS output is readable by
      // loadKeyStore in the same JVM.
      IPath toolPath = new Path(System.getProperty("java.home")).append("bin/keytool");
      List<String> args = new ArrayList<String>();
      args.add(toolPath.toOSString());
      args.add("-genkey");
      args.add("-alias");
      args.add("tsakey");
      args.add("-keyalg");
      args.add("RSA");
      args.add("-keysize");
      args.add("2048");
      args.add("-sigalg");
      args.add("SHA256WithRSA");
      args.add("-dname");
      args.add(dn);
      args.add("-validity");
      // Validity is in days; 20000 days is about 55 years.
      args.add("20000");
      // Key and store share one password because installCertificate writes only a single password
      // attribute into server.xml.
      args.add("-keypass");
      args.add(encodedPassword);
      args.add("-keystore");
      args.add(tmpKeyStoreFile.getCanonicalPath());
      args.add("-storepass");
      args.add(encodedPassword);
      args.add("-storetype");
      args.add(JKS);
      
      int rc = 0;
      try {
        Process process = Runtime.getRuntime().exec(args.toArray(new String[args.size()]));
        boolean isInterrupted = true;
        
        // An interrupt while waiting is swallowed and the wait repeated, so the method does not go
        // on before keytool exits.
        while (isInterrupted == true) {
          try {
            rc = process.waitFor();
            isInterrupted = false;
          } catch (InterruptedException e) {
            // Try again ...
          }
        }
      } catch (IOException e) {
        logger.error("Error generating keystore: " + tmpKeyStoreFile, e);
        throw e;
      }
      
      if (logger.isDebugEnabled()) {
        logger.debug("Keytool completed, rc=" + rc);
      }
      
      // keytool's exit code is only logged; this load is the check that rejects a missing file, a
      // wrong password or a corrupt store, and every such failure leaves as IOException.
      try { // This throws an exception if the file is not good
        loadKeyStore(tmpKeyStoreFile, encodedPassword);
      } catch (IOException e) {
        logger.error("Error with keystore: " + tmpKeyStoreFile, e);
        throw e;
      } catch (Exception e) {
        logger.error("Error with keystore: " + tmpKeyStoreFile, e);
        throw new IOException(e.getMessage(), e);
      }
      
      // pending only becomes true after a complete install; an exception from installCertificate
      // leaves it unchanged.
      pending = installCertificate(TSA_KEYSTORE_PATH, tmpKeyStoreFile, encodedPassword);
      
    } finally { // Always delete the temporary file
      // After a successful install the file has already been renamed away, so this removes only
      // leftovers of a failed run, including its private key.
      tmpKeyStoreFile.delete();
    }
  }
  
  /**
   * Get installed certification information.
   * @return A certificate information object or null if no certificate installed.
   * @throws IOException On error.
   */
  @Override
  public synchronized ICertificateInfo getCertificateInfo() throws IOException {
    checkAlive();
    
    // The location comes from the defaultKeyStore element of server.xml; null is returned when
    // server.xml cannot be read or has no such element.
    File file = getInstalledCertificateFile();
    if (file != null) {
      return getCertificateInfo(file, JKS);
    }
    return null;
  }
  
  /**
   * Get certification information for a file with a given type.
   * @param file The keystore file.
   * @param type The type.
   * @return Certificate information or null if no certificate found.
   * @throws IOException On error.
   */
  private ICertificateInfo getCertificateInfo(File file, String type) throws IOException {
    java.security.KeyStore store = null;
    InputStream fis = null;
    
    try {
      store = java.security.KeyStore.getInstance(type);
      fis = new FileInputStream(file);
      // Loading with a null password skips the integrity check, so certificate chains can be read
      // without the store password; private keys are not read.
      store.load(fis, null);
      Enumeration<String> e = store.aliases();
      while (e.hasMoreElements()) {
        String alias = e.nextElement();
        // getCertificateChain returns null for trusted-certificate entries, so only key entries
        // count; the first one whose leaf is X.509 wins, in alias enumeration order.
        java.security.cert.Certificate[] chain = store.getCertificateChain(alias);
        if (chain != null) {
          java.security.cert.Certificate cert = chain[0];
          if (cert instanceof java.security.cert.X509Certificate) {
            return new X509CertificateInfo(alias, (X509Certificate) cert);
          }
        }
      }
    } catch (Exception e) {
      // Any failure, including a missing file, is logged and reported as null rather than thrown.
      logger.error("Error obtaing certificate info for: " + file, e);
      return null;
    } finally {
      if (fis != null) {
        try { fis.close(); } catch (Exception ex) { }
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug("No certificates found in: " + file);
    }
    return null;
  }
  
  /**
   * Get help information for interactive console.
   * @return Help information.
   */
  public String getHelp() {
    return console.getHelp();
  }
  
  /**
   * Get the installed certificate file.
   * @return The installed file.
   */
  private File getInstalledCertificateFile() {
    File file = new File(getWebContainerPath());
    if (logger.isTraceEnabled()) {
      logger.trace("Web container path: " + file);
    }
    Properties props = getWebContainerContent(file);
    // Only the location key can be present; it is absent when server.xml is missing, unparsable or
    // lacks a defaultKeyStore element, and then null is returned.
    String keyStore = props.getProperty(KEYSTORE_LIBERTY_LOCATION);
    if (logger.isTraceEnabled()) {
      logger.trace("Location liberty keystore: " + keyStore);
    }
    if (keyStore != null) {
      return new File(keyStore);
    }
    return null;
  }
 
  /**
   * Load the liberty web container configuration.
   * @param file The file to load.
   * @return A collection of properties.
   */
  private Properties getWebContainerContent(File file) {
	  InputStream is = null;
	  Properties props = new Properties();
	  
	  try {
		  is = new FileInputStream(file);
		  
		  DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		  // Do not resolve external entities or DTDs
		  dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		  DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		  Document doc = dBuilder.parse(is);
		  doc.getDocumentElement().normalize();
		  
		  // Elements come back in document order, so the first keyStore with id defaultKeyStore
		  // wins and the loop stops there.
		  NodeList nList = doc.getElementsByTagName(KEYSTORE_LIBERTY_TAG);
     
		  for (int idxNode = 0; idxNode < nList.getLength(); idxNode++) {
		      Node nNode = nList.item(idxNode);
		      if (nNode.getNodeType() == Node.ELEMENT_NODE) {
		    	  Element element = (Element) nNode;
		    	  if(KEYSTORE_LIBERTY_DEFAULT.equals(element.getAttribute(KEYSTORE_LIBERTY_ID))) {
		    		  props.put(KEYSTORE_LIBERTY_LOCATION, element.getAttribute(KEYSTORE_LIBERTY_LOCATION));
		    		  break;
		    	  }
		      }
		  }
	  } catch (Exception e) {
		  // Errors are logged and swallowed; the caller then gets an empty Properties.
		  logger.error("Error acquiring Liberty configuration content for: " + file, e);
	  } finally {
		  if (is != null) {
	    	  try { is.close(); } catch (IOException e) {}
	      }
	  }
	  
	  return props;
  }
  

  /**
   * Import a keystore.
   * @param is The input stream.
   * @param password The password for the store.
   * @throws IOException To indicate an error.
   */
  @Override
  public synchronized void importCertificate(InputStream is, String password) throws IOException {
    checkAlive();
    
    // First check if an install is already pending
    if (pending) {
      logger.warn(PENDING_MSG);
      throw new IllegalStateException(PENDING_MSG);
    }
    // Get a tmp file name for the install file
    File tmpKeyStoreFile = new File("/opt/ibm/servicestation" + File.separator + "keystore/tmpCert.jks");
    logger.debug("Install certificate file: " + tmpKeyStoreFile);
    
    try {
      // The stream is copied to disk so it can be validated and later renamed into place as the
      // installed keystore.
      FileHelper.copy(tmpKeyStoreFile, is);
      try { // This throws an exception if the file is not good
        // Uses the caller's password as given: a wrong password or non-JKS data fails here, before
        // server.xml is touched.
        loadKeyStore(tmpKeyStoreFile, password);
      } catch (IOException e) {
        logger.error("Error with keystore: " + tmpKeyStoreFile, e);
        throw e;
      } catch (Exception e) {
        logger.error("Error with keystore: " + tmpKeyStoreFile, e);
        throw new IOException(e.getMessage(), e);
      }
      
      // server.xml gets the securityUtility-encoded form when that command succeeds, otherwise the
      // plain password.
      String encodedPassword = getEncodedPassword(password);
      
      pending = installCertificate(CUSTOMER_KEYSTORE_PATH, tmpKeyStoreFile, encodedPassword);
      
    } finally { // Always delete the temporary file
      tmpKeyStoreFile.delete();
      if (is != null) {
        // The caller's stream is closed here in every case, so callers must not reuse it.
        is.close();
      }
    }
  }
  
  /**
   * Install a certificate from a keystore file.
   * @param keyStorePath The path to the keystore ibmtsa.jks/customertsa.jks
   * @param tmpKeyStoreFile The keystore file.
   * @param encodedPassword The secure password for the keystore file.
   * @return true on success.
   * @throws IOException On error.
   */
  private boolean installCertificate(
          String keyStorePath, 
          File tmpKeyStoreFile,
          String encodedPassword) throws IOException {
	  
    File keyStoreFile = new File(keyStorePath); 

    // XML escaping keeps characters such as &, < or " from breaking the password attribute; Base64
    // output from generateCertificate contains none of them and passes through unchanged.
    encodedPassword = StringEscapeUtils.escapeXml(encodedPassword);
    File xmlServer = new File(getWebContainerPath());
    
    // Of these properties storeWebContainerContent reads only the two added below; the location
    // parsed from the file is not consulted.
    Properties props = getWebContainerContent(xmlServer);
    // The configuration is pointed at the final keystore path, not the temp file, so the server
    // finds the keystore only after the rename below.
    props.put(KEYSTORE_PROP, keyStoreFile.getCanonicalPath());
    props.put(KEYSTORE_PASSW_PROP,encodedPassword);
    
    // server.xml is backed up before it is edited, so a copy of the previous configuration exists
    // if the rewrite fails.
    makeBackup(xmlServer);
    
    // This call also sets the temp keystore's mode to 640; doing it before the rename means the
    // installed file keeps that mode.
    storeWebContainerContent(tmpKeyStoreFile, xmlServer, props);
    
    // The old keystore is removed first so the rename has no existing target in its way.
    if (keyStoreFile.exists()) {
      keyStoreFile.delete();
    }

    tmpKeyStoreFile.renameTo(keyStoreFile);
    
    return true;
  }
  
  /**
   * Return true if a new certificate is pending a server reboot.
   * @return True if pending.
   */
  @Override
  public synchronized boolean isNewCertificatePending() {
    checkAlive();
    
    return pending;
  }
  
  /**
   * Load a keystore from a file with the given password.
   * @param keyFile The keystore file.
   * @param password The secure password.
   * @return A loaded keystore.
   * @throws KeyStoreException On error.
   * @throws NoSuchAlgorithmException On error.
   * @throws CertificateException On error.
   * @throws IOException On error.
   */
  private java.security.KeyStore loadKeyStore(File keyFile, String password)
          throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
    
    java.security.KeyStore store = null;
    InputStream is = null;
    try {
      is = new FileInputStream(keyFile);
      store = java.security.KeyStore.getInstance(JKS);
      // load checks the store's integrity against the password, so a wrong password, truncated
      // file or non-JKS data throws here; callers use this only as a validity check.
      store.load(is, password.toCharArray());
    
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    
    return store;
  }
  
  /**
   * Create, write and prune a backup file.
   * @param original The original file.
   * @throws IOException On error.
   */
  private void makeBackup(File original) throws IOException {
    try {
      // Nothing is copied when the original is missing, as on a first install.
      if (original.exists()) {
        File backup = FileHelper.createNextBackupFile(original);
        logger.debug("Writing backup file: " + backup);
        try {
          FileHelper.copy(backup, original);
        } catch (IOException e) {
          logger.error("Error writing backup file: " + backup);
          throw e;
        }
      }
    } finally {
      // Pruning runs in finally, so it happens even when the copy fails or there is no original.
      FileHelper.pruneBackupFiles(original, 3);
    }
  }
 
  /**
   * Prepare archived files for use.
   * @param zip The zip file to use.
   * @return A status.
   */
  @Override
  public IStatus prepare(ZipFile zip) {
    if (logger.isDebugEnabled()) {
      logger.debug(Messages.restore_prepare_begin);
    }
    // Always reports OK; the recorded keystore is not read back by this class.
    IStatus status = Status.OK_STATUS;
    if (logger.isDebugEnabled()) {
      logger.debug(Messages.restore_prepare_end);
    }
    return status;
  }
    
  /**
   * Record the installed certificate keystore file.
   * @param zip Zip file to write to.
   */
  @Override
  public void record(ZipOutputStream zip) throws Exception {
	  
	  if (logger.isDebugEnabled()) {
	      logger.debug(Messages.backup_record_begin);
	  }
	  
	  // The same server.xml lookup as getCertificateInfo picks the keystore to save; with no
	  // location or no file only a debug line is written and the zip is left unchanged.
	  File certFile = getInstalledCertificateFile();
	  if(certFile != null && certFile.exists()) {
		  FileInputStream fis = new FileInputStream(certFile);
		  
		  try {
			  ZipEntry certificateEntry = new ZipEntry(SSL_CERTIFICATE_FILE + certFile.getName());
			  zip.putNextEntry(certificateEntry);
		  		  
			  // The whole file goes into one buffer sized from its length and is written as a
			  // single entry.
			  byte[] bytesArray = new byte[(int) certFile.length()];
			  fis.read(bytesArray);
			  zip.write(bytesArray);
		  } catch (Exception e) {
			  logger.error(NLS.bind(Messages.backup_record_error, e));
			  // Errors are logged and rethrown so the backup caller sees the failure; the finally
			  // block still closes the input and the zip entry.
			  throw e;
		  }  finally {
		      try {
		    	  fis.close();
			      zip.closeEntry();
			  } catch (IOException e) {
		          // Ignore
		      }
		  }
	  	  
	  	  if (logger.isDebugEnabled()) {
	  		  logger.debug(Messages.backup_record_end);
	  	  }
	  } else {
		  logger.debug("SSL Certificate file does not exist");
	  }
  }
  
  /**
   * Rollback of a restore.
   */
  @Override
  public void rollback() {
    if (logger.isDebugEnabled()) {
      logger.debug(Messages.restore_rollback_begin);
    }
    if (logger.isDebugEnabled()) {
      logger.debug(Messages.restore_rollback_end);
    }
  }
  
  /**
   * Show certificate info.
   * @param cacerts The certificates.
   */
  private void showCert(java.security.KeyStore cacerts) {
    try {
      // Same listing as the sslinfo console command, written to standard output instead of the
      // interpreter.
      Enumeration<String> e = cacerts.aliases();
      while (e.hasMoreElements()) {
        String alias = e.nextElement();
        if (cacerts.isCertificateEntry(alias)) {
          java.security.cert.Certificate cert = cacerts.getCertificate(alias);
          if (cert instanceof X509Certificate) {
            X509Certificate x509 = (X509Certificate) cert;
            System.out.println("Alias: " + alias + " DN: " + x509.getIssuerDN());
          } else {
            System.out.println("Unknown cert entry: " + cert);
          }
        } else {
          System.out.println("Alias: " + alias);
        }
      }
    } catch (KeyStoreException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Encode the password with the Liberty security utility.
   * @param password The password to encode.
   * @return The encoded password, or the given password if the utility fails.
   */
  private String getEncodedPassword(String password) {
	  // securityUtility encode
	  String encodedPassword = password;
	  String securityUtilityPath = "/opt/ibm/taddm/dist/external/wlp/bin/securityUtility";
      // The command runs through sudo as root, with encode as the action and the password as its
      // last argument.
      String[] securityUtilityCmd = {"sudo", "-u", "root", securityUtilityPath, "encode", password};
      
	  // rc starts at 1 so a command that could not be launched counts as failed and the caller's
	  // password is returned unchanged.
	  int rc = 1;
	  String cmdOutput = "";
	  try {
		  ProcessBuilder builder = new ProcessBuilder(securityUtilityCmd);
		  // Standard error goes to this process's own standard error, leaving standard output as
		  // the only captured stream.
		  builder.redirectError(ProcessBuilder.Redirect.INHERIT);
		  Process process = builder.start();
		  ByteArrayOutputStream out = new ByteArrayOutputStream();
		  InputStream in = process.getInputStream();
		  try {
			  byte[] buffer = new byte[1024];
			  int count;
			  // Output is drained fully before waitFor, so the child cannot stall on a full pipe
			  // while this thread waits for it to exit.
			  while ((count = in.read(buffer)) != -1) {
				  out.write(buffer, 0, count);
			  }
		  } finally {
			  try { in.close(); } catch (IOException e) {}
		  }
		  cmdOutput = new String(out.toByteArray(), StandardCharsets.UTF_8);
		  boolean isInterrupted = true;
		  while (isInterrupted == true) {
			  try {
				  rc = process.waitFor();
				  isInterrupted = false;
			  } catch (InterruptedException e) {
				  // Try again ...
			  }
		  }
	  } catch (IOException e) {
		  logger.debug("Error executing command securityUtility: " + e.getMessage());
	  }
      
	  if (rc == 0) {
		  // Everything from the last newline on is dropped: output "ABC\n" gives index 3 and the
		  // value "ABC".
		  int index = cmdOutput.lastIndexOf("\n");
		  encodedPassword = cmdOutput.substring(0, index);
	  } else {
		  logger.debug("Error executing command securityUtility .. rc = " + rc);
	  }
	  
      return encodedPassword;
  }
  
  /**
   * Store the liberty web container configuration.
   * @param file The keystore file.
   * @param serverXML Server.xml.
   * @param props New properties.
   * @return true on success.
   * @throws IOException On error. 
   */
  private boolean storeWebContainerContent(File file, File serverXML, Properties props) throws IOException {
	  try {
		  java.nio.file.Path pathXmlServer = Paths.get(serverXML.getCanonicalPath()); 
		  byte[] bytesFromFile = Files.readAllBytes(pathXmlServer);
		  // ISO-8859-1 maps each byte to one char and back, so every byte outside the edited tag
		  // is written back unchanged, whatever the file's encoding.
		  String stringServerXml = new String(bytesFromFile, StandardCharsets.ISO_8859_1);
		  
		  String stringTagKeyStore = null;
		  Pattern pattern = Pattern.compile(KEYSTORE_REGEX_TAG);
		  Matcher matcher = pattern.matcher(stringServerXml);
		  
		  // Without a matching self-closing defaultKeyStore tag there is nothing to edit, so the
		  // method fails before writing.
		  if (matcher.find()) {
			  stringTagKeyStore = matcher.group();
		  } else {
			  logger.error("Error reading [" + serverXML.getCanonicalPath() + "]");
			  throw new IOException("Error reading [" + serverXML.getCanonicalPath() + "]");
		  }
		  
		  // The password is put into the template with a literal replace and then quoted, so a $
		  // or \ in it is kept as text instead of being read as a group reference.
		  String newTagKeyStore = stringTagKeyStore.replaceAll(
				  KEYSTORE_REGEX_PASSWORD, 
				  Matcher.quoteReplacement(KEYSTORE_REPLACE_PASSWORD.replace(KEYSTORE_REPLACE_PASSWORD_TOKEN, props.getProperty(KEYSTORE_PASSW_PROP))));
		  
		  newTagKeyStore = newTagKeyStore.replaceAll(
				  KEYSTORE_REGEX_LOCATION, 
				  Matcher.quoteReplacement(KEYSTORE_REPLACE_LOCATION.replace(KEYSTORE_REPLACE_LOCATION_TOKEN, props.getProperty(KEYSTORE_PROP))));
		  
		  // Only the tag text changes; the rest of the document is written back as read.
		  stringServerXml = stringServerXml.replace(stringTagKeyStore, newTagKeyStore);
		  // TRUNCATE_EXISTING overwrites the file in place, which exists since readAllBytes above
		  // succeeded.
		  Files.write(pathXmlServer, stringServerXml.getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.TRUNCATE_EXISTING);
		  
	  } catch (Exception e) {
		  logger.error("Error storing Liberty configuration content for: " + file, e);
		  throw e;
	  } 
	 
	  // file is the temp keystore, not server.xml; a nonzero chmod exit is raised as IOException
	  // after server.xml has already been rewritten.
	  int chmodExitCode = FileHelper.chmod(file, "640");
	  if (chmodExitCode != 0) {
		  String errorMessage = "Error chmod Liberty web container content for: " + file;
		  logger.error(errorMessage);
		  throw new IOException(errorMessage);
	  }
	  
	  return true;   
  }
  
  /**
   * Generate CSR File.
   * @param cnInfo Common Name.
   * @param orgUnit Organization Unit.
   * @param organization Organization Name.
   * @param city City.
   * @param state State.
   * @param country Country.
   * @param duration Duration.
   * @return The CSR content, or null on error.
   * @throws IOException On error. 
   */
  @Override
  public synchronized byte[] generateCSR(String cnInfo, String orgUnit, String organization, String city, String state, String country, String duration) throws IOException {
	  checkAlive();
	  byte[] result =  null;
	  File customCertFile = new File(getLibertyCustomCertPath());
	  
	  File csrFile = new File(getLibertyCSRCertStorePath());
	  try {

		  // Removing the old key pair keystore, CSR and CA working copy makes each CSR start a
		  // fresh chain; otherwise importCACertificate would keep using a copy made from the
		  // previous key.
		  customCertFile.delete(); // Delete any existing keystore
		  csrFile.delete(); // Delete any existing CSR file
		  new File("/opt/ibm/servicestation" + File.separator + "keystore/tmpcustomCert.jks").delete(); // and the previous round's imports
		  
		  IPath toolPath = new Path(System.getProperty("java.home")).append("bin/keytool");
		  
		  // The DN is built from the caller's values in the order CN, OU, O, L, ST, C; for example
		  // cnInfo "host1" and country "US" give "CN=host1, ..., C=US". duration is parsed as a
		  // number of days, such as "365"; a non-numeric value throws here and ends as a null
		  // result.
		  String[] keytoolArgs = {toolPath.toOSString(), 
               "-genkeypair",
               "-alias", "tsacert",
               "-keystore", customCertFile.toString(),
               "-storetype", "JKS",
               "-keypass", "customcert",
               "-storepass", "customcert",
               "-keyalg","RSA","-keysize", "2048",
               "-dname",  "CN="+cnInfo+", OU="+orgUnit+", O="+organization+", L="+city+", ST="+state+", C="+country,
               "-validity", Integer.parseInt(duration)+""
               };
		  // Both keytool runs use the same alias and the fixed password that importCACertificate
		  // later needs to open the store.
		  int rc = runKeytoolCmd(keytoolArgs);
		  
		  if (rc == 0) {
              // The CSR is requested only when the key pair was created, and its bytes are read
              // only when this second run succeeds; either failure returns null.
              keytoolArgs = new String[]{toolPath.toOSString(), "-certreq", "-alias", "tsacert", "-keyalg", "RSA", "-file",
            		  		csrFile.getAbsolutePath(), "-keystore", customCertFile.getAbsolutePath(), "-keypass", "customcert", "-storepass",
            		  		"customcert"};
              rc = runKeytoolCmd(keytoolArgs);
              if (rc == 0) {
    	            result = getCSRFile();
              }  
		  }    		  
	  }  catch (Exception e) {
		  // Every failure is logged and turned into a null result rather than an exception.
		  logger.error("Error generating CSR file: " + customCertFile, e);
	  } 
	  
	  return result;
  }
  
/**
 * import CA Certificate.
 * @param certType Type of Import Certificate.
 * @param file Input File.
 * @throws Exception On error. 
 */
  @Override
  public void importCACertificate(String certType, File file) throws Exception {
	  IPath toolPath = new Path(System.getProperty("java.home")).append("bin/keytool");
	  File customCertFile = new File(getLibertyCustomCertPath());
	  
	  File tmpCustomCertFile = new File("/opt/ibm/servicestation" + File.separator + "keystore/tmpcustomCert.jks");
	  // The first import after generateCSR copies the key pair keystore to a working copy; later
	  // calls reuse that copy, so root, intermediate and signed certificates accumulate in it
	  // across calls.
	  if (!tmpCustomCertFile.exists()) {
		  FileUtils.copyFile(customCertFile, tmpCustomCertFile); 
	  } 
	  
	  String customCertPath = tmpCustomCertFile.getAbsolutePath().toString();
	  String[] keytoolArgs = null;
	  // Root and intermediate certificates are added as trusted entries without a prompt; up to
	  // three intermediates get their own aliases, e.g. intermediateCert1 is stored as caintcert1.
	  if (certType.equals("rootCert")) {
		  keytoolArgs = new String[]{toolPath.toOSString(), "-import", "-v", "-noprompt", "-trustcacerts", "-alias", "carootcert", "-file", file.toString(),
					"-keystore", customCertPath, "-storepass", "customcert"};
	  } else if (certType.equals("intermediateCert0") || certType.equals("intermediateCert1") || certType.equals("intermediateCert2")) {
		  String aliasIntermitate = certType.equals("intermediateCert0") ? "caintcert0" : ((certType.equals("intermediateCert1") ? "caintcert1" : "caintcert2"));
		  keytoolArgs = new String[]{toolPath.toOSString(), "-import", "-v", "-noprompt", "-trustcacerts", "-alias", aliasIntermitate, "-file", file.toString(),
				"-keystore", customCertPath, "-storepass", "customcert"};
	  } else if (certType.equals("tsaCert")) {
		  // tsaCert imports the CA's reply under the alias of the generated key pair, which
		  // keytool treats as a certificate reply that replaces the self-signed certificate with
		  // the signed chain.
		  keytoolArgs = new String[]{toolPath.toOSString(), "-import", "-v", "-alias", "tsacert", "-file", file.toString(),
					"-keystore", customCertPath, "-keypass", "customcert", "-storepass", "customcert"};
	  } else {
		  // An unknown type only logs and returns, without running keytool or throwing.
		  logger.debug("Error Certificate type provided is not useful");
	  }
	  
	  if (keytoolArgs != null) {
		  int rc = runKeytoolCmd(keytoolArgs);
		  if (rc != 0) {
			  // A failed import deletes the working copy, so the next call starts again from the
			  // key pair keystore and earlier imports must be repeated.
			  tmpCustomCertFile.delete();
			  throw new KeyStoreException();
		  }
	  }
  }
  
  /**
   * Get CSR File.
   */
  private byte[] getCSRFile() throws IOException {
	  byte[] bytes = null;
	  File csrFile = new File(getLibertyCSRCertStorePath());
	  
	  // Returns null when the CSR file was not written; otherwise its complete contents.
	  if(csrFile.exists()) {
		  ByteArrayOutputStream stream = null;
		  
		  try {
			  stream = new ByteArrayOutputStream();
			  FileHelper.copy(stream, csrFile);
			  bytes = stream.toByteArray();
		  } finally {
			  if (stream != null) {
		          try { stream.close(); } catch (Exception e) {}
		      }
		  }
	  } else {
		  return null;
	  }
	  
	  return bytes;
  }
  /**
   * RunKeytool Command.
   * @return The rc.
   */
  private int runKeytoolCmd(String[] keytoolArgs) {
	  // rc starts at 1 so a launch failure returns nonzero; launch errors are logged, not thrown.
	  int rc = 1;
		try {
			   Process process = Runtime.getRuntime().exec(keytoolArgs);
			   boolean isInterrupted = true;
			   while (isInterrupted == true) {
	          try {
	              rc = process.waitFor();
	              isInterrupted = false;
	              
	              // The command's output is read and logged only with debug logging on; lines are
	              // appended without separators.
	              if (logger.isDebugEnabled()) {
	            	  StringBuffer buffer = new StringBuffer();
	            		
	            	  buffer.append("Keytool params used :\n" + Arrays.toString(keytoolArgs) + "\n");
	            	  BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
	          		  BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
	            		
	            	  buffer.append("Keytool standard output of the command:\n");
	    				
	            	  String line = null;
	            	  while ((line = stdInput.readLine()) != null) {
	            		  buffer.append(line);
	            	  }
	            		
	            	  buffer.append("Keytool standard error of the command:\n");
	            	  while ((line = stdError.readLine()) != null) {
	            		  buffer.append(line);
	            	  }
	    					
	            	  buffer.append("\nKeytool completed, rc=" + rc);
	                          
	            	  logger.debug(buffer.toString());
	              }
	              
	          } catch (InterruptedException e) {}
			}
		} catch (Exception e) {
			  logger.error("Error generating keystore: " + e.getMessage());
		}
	  
	  
	  return rc;
  }
}
