package com.ibm.servicestation.discovery;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.TarArchiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Every public method is static synchronized on this class, so saving, linking, backup and restore
 * never interleave within one JVM. Files under /home/taddmusr are accessed through the root-based
 * FileHelper calls.
 */
public class ScopeSetSshKeyManager {


    /** Class logger. */
    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /** The home of the user taddmusr. */
    private static final String TADDMUSR_HOME = "/home/taddmusr";

    /** The home of the user tsa. */
    private static final String TSA_HOME = "/home/tsa";

    /** The path of the directory containing the SSH Keys and the symlinks to them. */
    private static final String SSH_KEY_DIR_PATH = TADDMUSR_HOME + File.separator + ".ssh";

    /** (Inner) path of the defunct global SSH Keys. */
    private static final String GLOBAL_KEY_DIR_PATH = SSH_KEY_DIR_PATH + File.separator + "tsa";

    /** (Inner) path of the scope sets SSH Keys. */
    private static final String SCOPESET_BASE_DIR_PATH = SSH_KEY_DIR_PATH + File.separator + "scopesets";

    /** File where the scope sets SSH Keys are backed up. */
    public static final File BACKUP_FILE = new File(TSA_HOME, "sshkeys.tar");

    /**
     * The type of SSH keys, with relative names of file to be used when creating symbolic
     * links stored in /home/taddmusr/.ssh
     */
    public enum KeyType
    {
        /** SSH1_RSA. */
        SSH1_RSA("identity"),

        /** SSH2_RSA. */
        SSH2_RSA("id_rsa"),

        /** SSH2_DSA. */
        SSH2_DSA("id_dsa");

        /** Path to the corresponding private key symlink. */
        private final String privateKeySymLink_;

        /** Path to the corresponding public key symlink. */
        private final String publicKeySymLink_;

        /** Constructor.
         * @param filenamePrivateKey the filename of the private key, part of the path of the symlinks to create.
         **/
        private KeyType(String filenamePrivateKey)
        {
            // Example: SSH2_RSA gives /home/taddmusr/.ssh/id_rsa and
            // /home/taddmusr/.ssh/id_rsa.pub when the separator is "/".
            this.privateKeySymLink_ = SSH_KEY_DIR_PATH + File.separator + filenamePrivateKey;
            this.publicKeySymLink_ = SSH_KEY_DIR_PATH + File.separator + filenamePrivateKey + ".pub";
        }

        /** Returns the path of the private key symlink element of the enum.
         *@return a string containing the path of the symlink.*/
        public String getPrivateKeySymLink()
        {
            return this.privateKeySymLink_;
        }

        /** Returns the path of the public key symlink element of the enum.
         *@return a string containing the path of the symlink.*/
        public String getPublicKeySymLink()
        {
            return this.publicKeySymLink_;
        }

    };

    /** Private key file permission. */
    private static final String SSH_KEY_FILE_PERMISSION = "600";

    /** Key directory permission. */
    private static final String SSH_KEY_DIR_PERMISSION = "700";

    /** Maximum size of a key file. */
    private static final int MAX_KEY_SIZE = 64 * 1024;

    /** Initialize the ssh keys folder. */
    static {
        // This runs once, when the class is first used. initDirStructure catches every exception
        // and only logs it, so class loading never fails here.
        initDirStructure();
    }

    /**
     * Builds the path of the key folder of a scope set, ensuring it lies inside the scope sets folder.
     * @param scopeSetName The name of the scope set.
     * @return The path of the scope set key folder.
     */
    private static String getScopeSetDirPath(String scopeSetName) {
        String dirPath = SCOPESET_BASE_DIR_PATH + File.separator + scopeSetName;
        Path base = Paths.get(SCOPESET_BASE_DIR_PATH).normalize();
        Path dir = Paths.get(dirPath).normalize();
        // normalize() folds "." and ".." segments, so a name such as "../x" resolves outside the
        // scope sets folder and is rejected. A name that resolves to the folder itself, such as
        // ".", is rejected too. Otherwise deleteSshKeys would remove every scope set's keys at
        // once. The returned string is the unnormalized path, which names the same place once this
        // check passes.
        if (dir.equals(base) || !dir.startsWith(base)) {
            throw new IllegalArgumentException("Invalid scope set name: \"" + scopeSetName + "\".");
        }
        return dirPath;
    }

    /**
     * Method that initializes and verifies the ssh keys directory structure
     * has been properly created.
     */
    private static synchronized void initDirStructure() {
        try{
            logger.debug("Verifying and initializing (if needed) the folder structure...");

            // Create the folder for the SSH Keys if missing.
            if ( ! FileHelper.existsUsingRoot(SSH_KEY_DIR_PATH) ){
                logger.debug("Folder for SSH Keys does not exist. It will be created.");
                FileHelper.mkdirUsingRoot(SSH_KEY_DIR_PATH, "taddmusr", "taddmusr");
            } else{
                logger.debug("Folder for SSH Keys exists.");
            }

            // Create the subfolder for the scope sets keys if missing.
            if ( ! FileHelper.existsUsingRoot(SCOPESET_BASE_DIR_PATH) ){
                logger.debug("Folder for Scope Set SSH Keys does not exist. It will be created.");
                FileHelper.mkdirUsingRoot(SCOPESET_BASE_DIR_PATH, "taddmusr", "taddmusr");
            } else{
                logger.debug("Folder for Scope Set SSH Keys exists.");
            }
            // The global folder is removed on every initialization. With no scope set,
            // prepareSshKeys then finds no target files and only clears the links.
            if ( FileHelper.existsUsingRoot(GLOBAL_KEY_DIR_PATH) ){
                logger.debug("Delete defunct folder for Global SSH Keys.");
                FileHelper.removeUsingRoot(GLOBAL_KEY_DIR_PATH);
            } else{
                logger.debug("Folder for Global SSH Keys no longer exists.");
            }

            logger.debug("...the folder structure has been verified/initialized.");

        }catch(Exception e){
            logger.error("Could not initialize folder structure.", e);
        }
    }






    /**
     * Method that takes a scope set, and prepares the symlinks i.e. /home/taddmusr/.ssh/id_rsa
     * targeting the real files containing the plain key data.
     * @param scopeSet An optional scope set. If it exists and has keys, its keys are linked.
     *                 If null, the global key folder is used as target.
     * @return true if the symlinks are created successfully, false if any error occurred.
     */
    public static synchronized boolean prepareSshKeys(ScopeSet scopeSet){

        boolean success = true; // will turn false if symlink creation failed.

        // Get the appropriate target directory with the key to be used, based on the scope set.
        boolean scopeSetHasKeys = false;
        String targetDirPath = null;
        String scopeSetDirPath = null; // Base Dir prior to determining whether there are actual keys or not.

        // If there is a scope set, get the directory with its keys *if there is one*
        if ( scopeSet != null ){
            logger.info("Preparing the SSH Keys: the keys of scope set \"" + scopeSet.getName() + "\" will be used.");
            // This call is outside the try below. An invalid name throws IllegalArgumentException
            // to the caller instead of returning false.
            scopeSetDirPath = getScopeSetDirPath(scopeSet.getName());
            if ( FileHelper.existsUsingRoot(scopeSetDirPath) && FileHelper.isDirectoryUsingRoot(scopeSetDirPath) ){
                targetDirPath = scopeSetDirPath;
                scopeSetHasKeys = true;
            }

        // If no scope set, use the global directory.
        }else{
            logger.info("Preparing the SSH Keys: the global SSH Keys will be used.");
            targetDirPath = GLOBAL_KEY_DIR_PATH;
        }

        // Try to create the symlinks of available keys in the target directory.
        try{

            // Prepare a StringBuffer with information regarding the currently prepared keys to be logged later.
            StringBuffer sshKeyInfo = new StringBuffer();

            // All six links (3 types × private/public) are deleted before any is recreated. A link
            // left by an earlier scope set therefore cannot survive when the new target lacks that
            // key type. Private links are done first, then public ones.
            for (boolean priv : new boolean[]{true, false}) {

                for (KeyType keyType : KeyType.values()){
                    String symlinkStringPath = priv ? keyType.getPrivateKeySymLink() : keyType.getPublicKeySymLink();

                    // Delete any old symlink, so it can be re-created properly
                    if (FileHelper.existsUsingRoot(symlinkStringPath)){
                        if(FileHelper.removeUsingRoot(symlinkStringPath)){
                            logger.info("Old symlink deleted (" + symlinkStringPath + ").");
                        }else{
                            logger.warn("Old symlink could not be deleted (" + symlinkStringPath + ").");
                        }
                    }

                    File symLinkFile = new File(symlinkStringPath);
                    // The link name and the target name are the same. Example: scope set "prod"
                    // links /home/taddmusr/.ssh/id_rsa to
                    // /home/taddmusr/.ssh/scopesets/prod/id_rsa.
                    String targetPath = targetDirPath + File.separator + symLinkFile.getName();

                    if (FileHelper.existsUsingRoot(targetPath)){
                        FileHelper.createSymbolicLinkUsingRoot(targetPath, symlinkStringPath);
                        FileHelper.changeOwnerLink(symlinkStringPath, "taddmusr", "taddmusr");
                        FileHelper.chmod(symlinkStringPath, "600");
                    }

                    // Collect the current state of the target and symlink, for log purposes.
                    sshKeyInfo.append("\n  " + keyType.name() + " " + (priv ? "Private" : "Public") + " Key: " +
                            targetPath + " (" + (FileHelper.existsUsingRoot(targetPath) ? "exists" : "does not exist") + "). " +
                            "Symlink: " + symlinkStringPath + " (" + (FileHelper.existsUsingRoot(symlinkStringPath) ? "exists" : "does not exist") + ").");
                }

            } // Outer loop (Private/Public Key).

            // getName() is only reached when scopeSetHasKeys is true, which implies scopeSet is
            // non-null.
            logger.info("The SSH Keys have been prepared " + (scopeSetHasKeys ? "(using scope set keys: \"" + scopeSet.getName() + "\")" : "(using generic keys)") + sshKeyInfo );
        }catch (Exception e){
            success = false;
            logger.error("The SSH Keys could not be prepared: symlink creation failed.", e);
        }




        return success;
    }








    /** Determines whether a given file is an SSH Key in putty format.
     * @param keyData The file to be checked.
     * @return true if it seems to be an SSH Key in putty format.
     */
    public static boolean isPuttyKey(byte[] keyData){
        final String PUTTY_SIGNATURE = "PuTTY-User-Key-File";
        boolean result = false;
        try{
            // Decoding with US-ASCII replaces non-ASCII bytes instead of throwing, so binary data
            // is scanned too. A null array throws NullPointerException, which is caught, and the
            // result stays false.
            String asciiKeyData = new String(keyData, StandardCharsets.US_ASCII);
            result = asciiKeyData.indexOf(PUTTY_SIGNATURE) >= 0;
        }catch(Exception e){
            // Deliberate silent exit, keeps returning false.
        }

        return result;
    }

    /**
     * Auxiliary method that uses the tool puttygen to convert a
     * Putty key into the open-ssh format.
     *
     * @param puttyKeyData Original Putty key.
     * @param passphrase (optional) Passphrase, if it is encrypted.
     * @return Converted file data, in the open-ssh format.
     * @throws IOException In case of an error.
     */
    public static synchronized byte[] convertPuttyToOpenSsh(byte[] puttyKeyData, String passphrase) throws  IOException{

        // Prepare the byte array buffer for the return data.
        byte[] result = null;

        logger.debug("Attempting to convert a putty key file to the open-ssh format...");

        // Some data should be provided. Otherwise exit.
        if (puttyKeyData == null){
            throw new NullPointerException("Putty Key data is null.");
        }

        // Create temp file with the received data, and a temp file to write the results to.
        File ppkFile = File.createTempFile("tempConvert", ".ppk");
        File sshFile = File.createTempFile("tempConvert", ".ssh");
        FileHelper.chmod(ppkFile, "600");
        FileHelper.chmod(sshFile, "600");

        // Use try-with-resources to ensure the streams are closed.
        try (FileOutputStream fileOutputStream = new FileOutputStream(ppkFile)) {
            fileOutputStream.write(puttyKeyData);

            // Execute the putty command to convert the file, and obtain a process object.
            String[] cmd = { "puttygen", ppkFile.getPath(), "-O", "private-openssh", "-o", sshFile.getPath() };
            ProcessBuilder procBuilder = new ProcessBuilder(cmd);
            Process proc = procBuilder.start();

            OutputStream stdInput = proc.getOutputStream();
            InputStream stdOutput = proc.getInputStream();
            InputStream errOutput = proc.getErrorStream();

            // Initialize the variables to copy the process output/error, if any.
            Integer exitValue = null;
            String procOutput = null;
            String procError = null;

            // If there is a passphrase to be used, write it to the process'
            // standard input, followed by a newline.
            if (passphrase != null && passphrase.length() > 0){
                stdInput.write(passphrase.getBytes(StandardCharsets.UTF_8));
                stdInput.write('\n');
                stdInput.flush();
                stdInput.close();
            }

            // Wait for termination.
            try {
                // Wait 5 seconds for the process to finish.
                // If it finishes, either exit value, or error output...
                if( proc.waitFor(5, TimeUnit.SECONDS) ){
                    exitValue = proc.exitValue();
                    procOutput = IOUtils.toString(stdOutput);
                    procError = IOUtils.toString(errOutput);
                    // Close streams just as a best practice.
                    stdOutput.close();
                    errOutput.close();

                    logger.debug("Conversion finished with exit code: " + exitValue + " (" + (exitValue == 0 ? "succeeded" : "failed") + ")." +
                            (procOutput.length() > 0 ? "\n  ===== Std. Output (length: " + procOutput.length() + " characters): =====\n  " + procOutput :"") +
                            (procError.length() > 0 ? "\n  ===== Std. Error (length: " + procError.length() + " characters): =====\n  " + procError :""));

                }else{
                    // It expired.
                    logger.warn("Aborting the conversion process: maximum waiting time exceeded.");
                }
            } catch (InterruptedException ie) {
                // If the process was terminated anyway, at least get the return code.
                if(!proc.isAlive()){
                    exitValue = proc.exitValue();
                }
            // If when going out of the try block the process is still running
            // (even if it was not by waitFor above), make sure to clean it up.
            }finally{
                if (proc.isAlive()){
                    proc.destroyForcibly();
                }
            }

            // Short-circuit evaluation checks null before the Integer is unboxed for the
            // comparison.
            if (exitValue == null || exitValue != 0){
                logger.warn("Could not convert putty key to the open-ssh format.");
                throw new IOException("Putty key could not be converted to the open-ssh format.");
            }

            // File does not exist in case of some unhandled error.
            if (!sshFile.exists()){
                logger.warn("Unexpected error: the resulting open-ssh key file does not exist.");
                throw new IOException("The open-ssh key file was not generated.");
            }

            // Read the result.
            try (FileInputStream fileInputStream = new FileInputStream(sshFile)){
                result = IOUtils.toByteArray(fileInputStream);
                logger.debug("Putty key successfully converted to the open ssh-format.");

            }

        }finally{
            // First file.
            try{
                // Both temp files are removed on every path, including failure. The first holds
                // the uploaded key and the second the converted one.
                if(ppkFile.exists()){
                    ppkFile.delete();
                }
            }catch (Exception e){
                // Deliberately leaving it empty to avoid any exceptions here.
            }

            // Second file.
            try{
                if(sshFile.exists()){
                    sshFile.delete();
                }
            }catch (Exception e){
                // Deliberately leaving it empty to avoid any exceptions here.
            }
        }

        return result;

    }


















    /** Method that deploys an SSH Key for the given scope set.
     * @param scopeSet Scope set whom the ssh keys will be deployed. Cannot be null.
     * @param keyData Binary key data.
     * @param passphrase An optional pass phrase in case it is a Putty key.
     * @return The SSH Private Key file.
     * @throws IOException If the key cannot be written, or if the previous key cannot be deleted
     * before trying to replace it.
     */
    public static synchronized File saveScopeSetSshKey(ScopeSet scopeSet, byte[] keyData, String passphrase) throws IOException{

        // Scope sets store only a private key, so null is passed as the public key data.
        boolean success = (scopeSet != null);
        File sshKeyFile = null;

        if (success){
            sshKeyFile = internalSaveSshKey(scopeSet, keyData, null, passphrase);
        }else{
            throw new NullPointerException("Unable to save SSH Key: null scope set.");
        }


        return sshKeyFile;
    }


    /** Deploys an SSH Key for a given scope set or global key. If a new key is uploaded and there
     * is an old one, the old one will be removed completely.
     * @param scopeSet Optional scope set whom the ssh keys will be deployed.
     *                 If null, it refers to the global keys of TSA.
     * @param privateKeyData Binary private key data.
     * @param publicKeyData Binary public key data. Only used (and required) when uploading
     *                      the global keys of TSA.
     * @param passphrase An optional pass phrase in case it is a Putty key.
     * @return The SSH Private Key file.
     * @throws IOException If the key cannot be written, or if the previous key cannot be deleted
     *                     before trying to replace it, or if its folder cannot be created.
     */
    private static synchronized File internalSaveSshKey(ScopeSet scopeSet, byte[] privateKeyData, byte[] publicKeyData, String passphrase) throws IOException{
        // Pre-constants with some info to facilitate behavior.
        boolean isGlobal = (scopeSet == null);

        boolean success = true; // Used to report if something goes wrong.
        File sshPrivateKeyFile = null;  // Will store a reference to the deployed private key.

        // Mark the beginning of the attempt to save the SSH Key.
        logger.info("Saving SSH Key (ScopeSet: " + (!isGlobal ? "\"" + scopeSet.getDisplayName() + "\"" : "none (Global SSH Key pair)") + ")...");

        // Check the given private key data (private key data is always expected).
        success  = privateKeyData != null && privateKeyData.length > 0;
        // The exception type tells apart null data (NullPointerException) and empty data
        // (IllegalArgumentException).
        if (success == false){
            if (privateKeyData == null){
                throw new NullPointerException("Unable to save SSH Private Key: null data.");
            }
            if (privateKeyData.length <= 0){
                throw new IllegalArgumentException("Unable to save SSH Private Key: empty data.");
            }
        }

        // Check the provided public key data (only required when uploading a global key).
        if (success == true && isGlobal){
            success  = publicKeyData != null && publicKeyData.length > 0;
            if (success == false){
                if (publicKeyData == null){
                    throw new NullPointerException("Unable to save SSH Public Key: null data.");
                }
                if (publicKeyData.length <= 0){
                    throw new IllegalArgumentException("Unable to save SSH Public Key: empty data.");
                }
            }
        }

        // Check data doesn't exceed the maximum length.
        if (success == true){
            // The 65536-byte limit (64 * 1024) applies to the data as uploaded. It is checked
            // before any Putty conversion, so converted output is never measured against it.
            success  =  privateKeyData.length <= MAX_KEY_SIZE &&
                        (!isGlobal || publicKeyData.length <= MAX_KEY_SIZE);
            if (success == false){
                throw new UnsupportedOperationException("Key files above " + MAX_KEY_SIZE + " bytes are not supported.");
            }
        }

        // Check the key file format is supported (only open-ssh no putty). If putty, attempt to convert.
        if (success == true && isPuttyKey(privateKeyData)){
            try{
                logger.debug("The SSH key is in Putty format; it will be converted to the open-ssh format...");
                privateKeyData = convertPuttyToOpenSsh(privateKeyData, passphrase);
            }catch(IOException ioe){
                logger.warn("The SSH key could not be converted to the open-ssh format.", ioe);
                // A failed conversion only clears success. Every later step is skipped, and the
                // method ends in the RuntimeException at the bottom instead of an IOException.
                success = false;
            }
        }

        // Before going further, delete any previous SSH Key pair of the scope set
        // (global keys are not deleted here).
        if (success == true && !isGlobal){
            // The whole scope set folder is removed before the new key is written. The key type is
            // checked first, so unrecognized data leaves the old key in place. If a later step
            // throws (move failed), the scope set is left with no key at all. A failed Putty
            // conversion skips this step, so the old key survives that case.
            if (detectPrivateKeyType(privateKeyData) == null){
                throw new IllegalArgumentException("Unable to save SSH Private Key: the key type could not be identified.");
            }
            success = deleteSshKeys(scopeSet);
            if (success == false){
                throw new IOException("Unable to save SSH Key: previous key could not be deleted.");
            }
        }

        // The key files can now be saved. First, determine the target directory containing them,
        // creating the scope set folder if needed.
        String sshKeyDirPath = null;
        if (success == true){
            if (isGlobal){
                sshKeyDirPath = GLOBAL_KEY_DIR_PATH;
            }else{
                // The folder gets mode 700 only when it is created here. Because deleteSshKeys
                // removed it just before, in practice it is always recreated.
                sshKeyDirPath = getScopeSetDirPath(scopeSet.getName());
                if ( ! FileHelper.existsUsingRoot(sshKeyDirPath) ){
                    FileHelper.mkdirUsingRoot(sshKeyDirPath, "taddmusr", "taddmusr");
                    FileHelper.chmod(sshKeyDirPath, "700");
                }
            }
            success = FileHelper.existsUsingRoot(sshKeyDirPath) && FileHelper.isDirectoryUsingRoot(sshKeyDirPath);
            if (success == false){
                logger.error("Unexpected error when creating the folder to store the SSH Key (" + sshKeyDirPath + ").");
                throw new IOException("Unable to save SSH Key: containing folder couldn't be created.");
            }
        }

        // Write the Key files.
        if (success == true){
            boolean priv = true;
            KeyType keyType = null; // Only for private keys.
            // The first pass handles the private key and the second the public key, because priv
            // turns false after the first pass. The public key reuses the type found for the
            // private key, so it is stored as e.g. id_rsa.pub next to id_rsa. Scope sets pass null
            // public data, which this guard skips.
            for (byte[] keyData : new byte[][]{privateKeyData, publicKeyData} ){
                if(priv || isGlobal){ // Scope sets do not store a public key.
                    // The key is written to a temp file as the running user. Its owner and mode
                    // 600 are set before it is moved into the key folder with root, so the file
                    // arrives there with those settings. moveUsingRoot takes the destination first
                    // and the source second.
                    File tempFile = File.createTempFile("temp", "key");
                    String tempFilePath = tempFile.getCanonicalPath();
                    try{
                        FileHelper.chmod(tempFilePath, "600");
                    }catch(Exception e){
                        tempFile.delete();
                        throw e;
                    }

                    // Save data in the temp file.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                        fileOutputStream.write(keyData);
                    }catch(Exception e){
                        tempFile.delete();
                        throw new IOException("Unexpected error when writing SSH " + (priv ? "Private" : "Public") + " Key file.", e);
                    }


                    if(priv){
                        // The file name is chosen from the key contents, not from the caller.
                        // Unrecognized data throws here; for scope sets it was already rejected
                        // before the previous key was deleted.
                        keyType = getPrivateKeyType(tempFile);
                        if(keyType == null){
                            tempFile.delete();
                            throw new IllegalArgumentException("Unable to save SSH Private Key: the key type could not be identified.");
                        }
                    }

                    File symlink = new File(priv ? keyType.getPrivateKeySymLink() : keyType.getPublicKeySymLink());
                    File symLinkDestFile = new File(sshKeyDirPath, symlink.getName());

                    try{
                        FileHelper.changeOwner(tempFilePath, "taddmusr", "taddmusr");
                        FileHelper.chmod(tempFilePath, "600");
                    }catch(Exception e){
                        tempFile.delete();
                        throw e;
                    }

                    // Move the temp file into the corresponding name.
                    boolean moveSuccess = FileHelper.moveUsingRoot(symLinkDestFile.getCanonicalPath(), tempFilePath);

                    // Cleanup removes both the temp file and a private key already moved into
                    // place, so no half-written pair is left behind.
                    if (moveSuccess == false){
                        // The useless temporary file can be deleted, as well as the previously
                        // generated one for the private key (in the case it was stored).
                        tempFile.delete(); tempFile = null;
                        if(sshPrivateKeyFile != null){
                            sshPrivateKeyFile.delete();
                            sshPrivateKeyFile = null;
                        }
                        throw new IOException("Unable to save SSH " + (priv ? "Private" : "Public") + " Key: the file could not be renamed.");
                    }else{
                        // The key file was properly generated. Assign reference if it was
                        // the private key.
                        if (priv){
                            sshPrivateKeyFile = symLinkDestFile;
                        }
                    }
                }
                priv = false;
            }
        }

        if (success == false){
            throw new RuntimeException("Unable to save SSH Key: unexpected error.");
        }

        logger.info("...SSH Key saved (ScopeSet: " + (!isGlobal ? "\"" + scopeSet.getDisplayName() + "\"" : "GLOBAL") + ").");

        return sshPrivateKeyFile;
    }






    /**
     * Detects the type of private key data using a temporary file with mode 600.
     * @param keyData The private key data.
     * @return The key type, or null if unrecognized.
     * @throws IOException If the temporary file cannot be written.
     */
    private static KeyType detectPrivateKeyType(byte[] keyData) throws IOException {
        File tempFile = File.createTempFile("temp", "key");
        try {
            FileHelper.chmod(tempFile.getCanonicalPath(), "600");
            FileUtils.writeByteArrayToFile(tempFile, keyData);
            return getPrivateKeyType(tempFile);
        } finally {
            tempFile.delete();
        }
    }

    /**
     * Returns the file of the SSH Key stored for a given scope set, if any. To check the type
     * of the private key, see the getPrivateKeyType method, using the returned file, if not null.
     * @param scopeSet Scope set whom the ssh key will be checked. Cannot be null.
     * @return The path of the key if there are SSH Keys stored for the scope set. Returns null if not.
     */
    public static synchronized File getScopeSetPrivateKey(ScopeSet scopeSet){
        // Types are tried in declaration order: identity, id_rsa, id_dsa. The first file found is
        // returned. A missing folder gives null, and a null scope set throws.
        File sshKey = null;

        if(scopeSet != null){
            String sshKeyDirPath = getScopeSetDirPath(scopeSet.getName());

            if ( FileHelper.existsUsingRoot(sshKeyDirPath) && FileHelper.isDirectoryUsingRoot(sshKeyDirPath) ){
                for (KeyType keyType : KeyType.values()){
                    File symlnk = new File(keyType.getPrivateKeySymLink());
                    String testSshKey = sshKeyDirPath + File.separator + symlnk.getName();

                    if (FileHelper.existsUsingRoot(testSshKey)){
                        sshKey = new File(testSshKey);
                        break;
                    }
                }
            }

        }else{
            throw new NullPointerException("Could not get SSH Key: null scope set.");
        }

        return sshKey;
    }





    /**
     * Auxiliary method used to detect the type of a private key file i.e. SSH1_RSA.
     * @param sshPrivateKeyFile A reference to an SSH private key file i.e. /home/taddmusr/.ssh/id_rsa.
     * @return A KeyType enum object specifying the type of the key. It can be null if unrecognized.
     */
    public static synchronized KeyType getPrivateKeyType(File sshPrivateKeyFile){

        // Markers are tested in this order and the first match wins. The type only selects the
        // file name (identity, id_rsa or id_dsa). That is why EC keys are filed as SSH2_DSA and
        // "OPENSSH" format keys as SSH2_RSA. A missing file or a read error yields null rather
        // than an exception. Plain File access is used here, so the file must be readable by this
        // process.
        KeyType keyType = null;

        if (sshPrivateKeyFile != null){
            if (sshPrivateKeyFile.exists() && sshPrivateKeyFile.isFile()){

                try{
                    byte[] contents = FileUtils.readFileToByteArray(sshPrivateKeyFile);
                    if (contents != null){
                        String asciiContents = new String(contents, StandardCharsets.US_ASCII);
                        if (asciiContents.indexOf("SSH PRIVATE KEY FILE FORMAT 1") >= 0){ // -- SSH1_RSA
                            keyType = KeyType.SSH1_RSA;
                        }
                        else if(asciiContents.indexOf("BEGIN RSA PRIVATE KEY") >= 0){ // -- SSH2_RSA
                            keyType = KeyType.SSH2_RSA;
                        }
                        else if(asciiContents.indexOf("BEGIN DSA PRIVATE KEY") >= 0){ // -- SSH2_DSA
                            keyType = KeyType.SSH2_DSA;
                        }
                        else if(asciiContents.indexOf("BEGIN EC PRIVATE KEY") >= 0){ // -- SSH2_DSA
                            keyType = KeyType.SSH2_DSA;
                        }
                        else if(asciiContents.indexOf("BEGIN OPENSSH PRIVATE KEY") >= 0){ // -- SSH2_RSA
                            keyType = KeyType.SSH2_RSA;
                        }
                    }
                }catch(Exception e){
                    logger.error("Could not read SSH Private Key file (" + sshPrivateKeyFile.getPath() + ").", e);
                }

                logger.debug("Obtained SSH Private Key type: " + keyType + ".");

            }
            logger.debug("Obtained SSH Private Key type: " + keyType + ".");
        }else{
            throw new NullPointerException("Could not get SSH Private Key type: file reference is null.");
        }

        return keyType;
    }


















    /** Deletes the SSH Keys for the given scope set, if there are any.
     * @param scopeSet The scope set whose Keys are to be deleted.
     * @return true if the SSH Keys were properly deleted, or false if not.
     */
    public static synchronized boolean deleteSshKeys(ScopeSet scopeSet){

        // This returns true when there is nothing to delete. It returns false, without throwing,
        // for a null scope set or a null name. Only an exception from removeUsingRoot counts as a
        // failure; its boolean result is not checked.
        boolean success = true;

        if (scopeSet != null){
            logger.info("The SSH Keys of the scope set \"" + scopeSet.getName() + "\" will be deleted.");

            if (scopeSet.getName() != null){
                String scopeSetPath = getScopeSetDirPath(scopeSet.getName());
                if ( FileHelper.existsUsingRoot(scopeSetPath) && FileHelper.isDirectoryUsingRoot(scopeSetPath) ){
                    // Found directory with keys. Remove.
                    try{
                        FileHelper.removeUsingRoot(scopeSetPath);
                        logger.info("SSH Keys deleted (scope set: \"" + scopeSet.getName() + "\").");
                    }catch(Exception e){
                        logger.error("Unable to delete SSH Keys: unexpected error (scope set: \"" + scopeSet.getName() + "\").", e);
                        success = false;
                    }
                }else{
                    logger.info("The scope set does not have SSH Keys. Nothing to do.");
                }
            }else{
                logger.error("Unable to delete SSH Keys of scope set: its name is null.");
                success = false;
            }
        }else{
            logger.error("Unable to delete SSH Keys of scope set: null.");
            success = false;
        }

        return success;
    }




    /** Deletes all the scope sets keys stored in the /home/taddmusr/.ssh directory.
     * @throws IOException If an error occurs when deleting the directory of the keys.*/
    public static synchronized void removeKeys() throws IOException{

        logger.debug("Removing SSH Keys...");

        // In case the folder exists, it will be removed with its content.
        boolean removed = false;
        // Only the scopesets folder is removed. initDirStructure then recreates it empty.
        if (FileHelper.existsUsingRoot(SCOPESET_BASE_DIR_PATH)){
            logger.debug("...the folder containing the old scope sets' keys will be deleted...");
            FileHelper.removeUsingRoot(SCOPESET_BASE_DIR_PATH);
            removed = true;
        }

        // Re-create the folder structure if it was removed.
        if (removed) {
            initDirStructure(); // Re-create a new empty folder for the keys.
        }
    }


    /** Restores the scope sets keys into the /home/taddmusr/.ssh folder from the backup file.
     * @param deleteBackupFile If true, it will be deleted regardless of errors in the restoration.
     * @throws IOException If the key files cannot be restored.
     * @throws FileNotFoundException If the backup file cannot be found.
     * */
    public static synchronized void restore(boolean deleteBackupFile) throws FileNotFoundException, IOException{

        // It will change to true in the case of a successful restore.
        boolean success = false;

        logger.debug("Restoring SSH Keys from backup file...");

        try{
            // In case the folder exists, it will be removed with its content.
            if (FileHelper.existsUsingRoot(SCOPESET_BASE_DIR_PATH)){
                logger.debug("...the folder containing the old scope sets' keys will be deleted...");
                FileHelper.removeUsingRoot(SCOPESET_BASE_DIR_PATH);
            }

            // If there is a backup file, restore it.
            if( BACKUP_FILE.exists() && BACKUP_FILE.isFile()){
                logger.debug("...extracting the new keys from the backup file...");
                TarArchiver tarArchiver = new TarArchiver(BACKUP_FILE);
                // Extraction goes into .ssh, so the archive is expected to recreate the scopesets
                // folder itself.
                tarArchiver.extractUsingRoot(new File(SSH_KEY_DIR_PATH));
                logger.debug("...backup file extraction succeeded.");
                success = true;
            }else{
                logger.debug("...backup file does not exist; nothing to restore.");
                success = true;
            }

            // Verify the folder structure, re-creating what is missing.
            initDirStructure();

        }finally{

            // Delete backup file if required.
            if(deleteBackupFile){
                if (BACKUP_FILE.exists()){
                    if (BACKUP_FILE.delete()){
                        logger.debug("...the backup file has been successfully deleted.");
                    }else{
                        logger.warn("...the backup file could not be deleted!");
                    }
                }else{
                    logger.debug("...the request to delete the backup file will be ignored: the file does not exist.");
                }
            }else{
                if (BACKUP_FILE.exists()){
                    logger.debug("...the backup file will be preserved.");
                }
            }


            // success is false here only when an exception is propagating out of the try block.
            if (success == false){
                logger.error("...backup file extraction failed.");
            }
        }

    }

    /** Backs up the folder of scope sets keys into the backup file.
     * @throws IOException If an error occurs creating the .tar file or deleting the old one.
     * */
    public static synchronized void backup() throws IOException{

        // It will change to true in the case of a successful backup.
        boolean success = false;

        logger.debug("Creating backup file...");

        // If there is a file with the previous sshkeys.tar, delete it.
        if ( FileHelper.existsUsingRoot(BACKUP_FILE.getPath())){
            logger.warn("An old backup file will be deleted.");
            if (! FileHelper.removeUsingRoot(BACKUP_FILE.getPath()) ){
                throw new IOException("Old backup file could not be deleted.");
            }
        }

        try{
            // Backup the tar containing the ssh keys folder.
            TarArchiver tarArchiver = new TarArchiver(BACKUP_FILE);

            tarArchiver.createOrAppendUsingRoot(new File(SCOPESET_BASE_DIR_PATH), true);
            // Ownership moves to tsa:tsagroup only after the archive was created.
            FileHelper.changeOwner(BACKUP_FILE.getPath(), "tsa", "tsagroup");
            success = true;
        }finally{
            if (success == true){
                logger.debug("...backup file creation succeeded.");
            }else{
                logger.error("...backup file creation failed.");
            }
        }
    }



}
