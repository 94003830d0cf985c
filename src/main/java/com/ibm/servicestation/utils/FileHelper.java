package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

/**
 * Static file helpers. The UsingRoot, chmod and chown methods run a fixed command under "sudo -u
 * root" and judge it only by its exit code. The copy methods work in-process with the caller's own
 * rights.
 */
public class FileHelper {
    
    static final String COPYRIGHT = "Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
    private static Log logger = Log.getLog( MethodHandles.lookup().lookupClass() );
    /**
     * Size of the read buffer in the copy loops. It is counted in bytes for streams and in chars
     * for readers.
     */
    private static final int BUFSZ = 4096;
    /**
     * Exit code that the root command helpers treat as success.
     */
    public static final int SUCCESS = 0;

    /**
     * Returns -1 when the canonical path cannot be resolved, before any command runs; otherwise
     * returns chmod's exit code as given by execWait.
     */
    public static int chmod(File file, String mode) {
        String filePath;
        try {
            filePath = file.getCanonicalPath();
        } catch (IOException e) {
            logger.error( "Unable to access file" );
            return -1;
        }
        return chmod( filePath, mode );
    }

    public static int chmod(String path, String mode) {

        // The mode goes to chmod unchanged, so both octal forms like "644" and symbolic forms like
        // "u+x" are accepted.
        String[] commandArgs = { "sudo", "-u", "root", "/usr/bin/chmod", mode, path };

        NativeCommand nativeCommand = new NativeCommand();
        return nativeCommand.execWait(commandArgs);
    }

    /**
     * Grants read, write and execute to owner, group and others.
     */
    public static int chmodRWX(File file) {
        return chmod( file, "777" );
    }

    public static int chmodRecursive(String path, String mode) {

        // With -R the mode applies to the path and to everything beneath it.
        String[] commandArgs = { "sudo", "-u", "root", "/usr/bin/chmod", "-R", mode, path };

        NativeCommand nativeCommand = new NativeCommand();
        return nativeCommand.execWait(commandArgs);
    }

    public static boolean existsUsingRoot(String path) {

        // Any non-zero exit from ls is reported as absent, not only a missing path.
        String[] commandArgs = { "sudo", "-u", "root", "/usr/bin/ls", "-l", path };

        NativeCommand nativeCommand = new NativeCommand();
        int exitCode = nativeCommand.execWait(commandArgs);
        if (exitCode == 0) {
            return true;
        }
        return false;
    }

    public static boolean isDirectoryUsingRoot(String path) {

        // test -d follows symbolic links, so a link to a directory counts as a directory.
        String[] commandArgs = { "sudo", "-u", "root", "/usr/bin/test", "-d", path };

        NativeCommand nativeCommand = new NativeCommand();
        int exitCode = nativeCommand.execWait(commandArgs);
        if (exitCode == 0) {
            return true;
        }
        return false;
    }

    public static boolean mkdirUsingRoot(String path) {

        // Without -p the parent must already exist, and an existing path makes mkdir fail.
        String[] commandArgs = { "sudo", "-u", "root", "/usr/bin/mkdir", path };

        NativeCommand nativeCommand = new NativeCommand();
        int exitCode = nativeCommand.execWait(commandArgs);
        if (exitCode == 0) {
            return true;
        }
        return false;
    }

    public static boolean mkdirUsingRoot(String path, String owner, String group) {

        boolean success = mkdirUsingRoot( path );
        if (!success) {
            return false;
        }

        // Ownership is changed only after mkdir succeeded. If chown fails, the new directory stays
        // in place and false is returned.
        success = changeOwner( path, owner, group );

        return success;
    }

    public static boolean createSymbolicLinkUsingRoot(String existingFilePath, String newSymbolicLinkPath) {

        // ln -s stores existingFilePath as given, so a relative path is resolved from the link's
        // own directory. An existing newSymbolicLinkPath makes ln fail.
        String[] commandArgs = { "sudo", "-u", "root", "/usr/bin/ln", "-s", existingFilePath, newSymbolicLinkPath };

        NativeCommand nativeCommand = new NativeCommand();
        int exitCode = nativeCommand.execWait(commandArgs);
        if (exitCode == 0) {
            return true;
        }
        return false;
    }

    public static boolean createHardLinkUsingRoot(String existingFilePath, String newHardLinkPath) {

        // A hard link needs both paths on the same file system, and ln fails if newHardLinkPath
        // already exists.
        String[] commandArgs = { "sudo", "-u", "root", "/usr/bin/ln", existingFilePath, newHardLinkPath };

        NativeCommand nativeCommand = new NativeCommand();
        int exitCode = nativeCommand.execWait(commandArgs);
        if (exitCode == 0) {
            return true;
        }
        return false;
    }

    public static boolean unlinkSymbolicLinkUsingRoot(String linkPath) {

        String[] commandArgs = { "sudo", "-u", "root", "/usr/bin/unlink", linkPath };

        NativeCommand nativeCommand = new NativeCommand();
        int exitCode = nativeCommand.execWait(commandArgs);

        // Only a failure is logged, together with the command output.
        if (exitCode != FileHelper.SUCCESS) {
            logger.error( "Unable to unlink the symbolic link: "    + exitCode + 
                                                             "    link path: "    + linkPath +
                                                             "    commandOutput: "    + nativeCommand.getCommandOutput() );
            return false;
        }
        return true;
    }

    /**
     * The arguments run destination first, which is the reverse of cp's own order.
     */
    public static void copyUsingRoot(String destinationPath, String sourcePath) throws IOException {

        String[] commandArgs = { "sudo", "-u", "root", "/usr/bin/cp", sourcePath, destinationPath };

        NativeCommand nativeCommand = new NativeCommand();
        int exitCode = nativeCommand.execWait(commandArgs);
        if (exitCode != FileHelper.SUCCESS) {
            throw new IOException( "cp command failed: " + String.join( " ", commandArgs ) );
        }
    }

    public static void copyUsingRoot(String destinationPath, String sourcePath, String newUser, String newGroup) throws IOException {

        // A failed cp throws before chown is tried. A failed chown leaves the copy in place, made
        // by a cp run as root.
        copyUsingRoot( destinationPath, sourcePath );

        boolean success = changeOwner( destinationPath, newUser, newGroup );

        if (!success) {
            throw new IOException( "Unable to change file owner - file: "    + destinationPath +
                                                                     "    user: "    + newUser +
                                                                     "    group: "    + newGroup );
        }
    }

    /**
     * The stream is written to a temp file with the caller's rights, then moved into place as
     * root. Failures are logged, not thrown. The stream itself is not closed here.
     */
    public static void copyUsingRoot(String destinationPath, InputStream source) {

        File tmpFile;
        try {
            tmpFile = File.createTempFile( "sshKey", ".key" );
            FileHelper.copy( tmpFile, source );
        } catch (IOException e) {
            logger.error( "Unable to create temp file or copy into it", e );
            return;
        }

        try {
            String tmpFilePath = tmpFile.getCanonicalPath();
            if (!moveUsingRoot( destinationPath, tmpFilePath )) {
                logger.error( "Unable to move temp file to: " + destinationPath );
                tmpFile.delete();
            }
        } catch (IOException e) {
            logger.error( "Unable to move temp file", e );
        }
    }

    public static void copyDirectoryUsingRoot(String destinationPath, String sourcePath) throws IOException {

        // If destinationPath is an existing directory, cp -R puts the source inside it rather than
        // in its place.
        String[] commandArgs = { "sudo", "-u", "root", "/usr/bin/cp", "-R", sourcePath, destinationPath };

        NativeCommand nativeCommand = new NativeCommand();
        int exitCode = nativeCommand.execWait(commandArgs);
        if (exitCode != FileHelper.SUCCESS) {
            throw new IOException( "cp command failed: " + String.join(" ", commandArgs) );
        }
    }

    /**
     * Returns the number of bytes transferred. The target must have a parent path; missing parent
     * directories are created first.
     */
    public static long copy(File target, File source) throws IOException {
        if (target.exists() == false) {
            File dir = target.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
        	// Runs only when the target does not exist yet, and before the file is created.
        	FileAccessControlList.setRecursive(target.getParent(), "tsa", "rw");
            target.createNewFile();
        }
        FileChannel sc = null;
        FileChannel tc = null;
        // Opening the output stream truncates an existing target, so no bytes from the old content
        // remain past the new length.
        try (FileInputStream sourceFIS = new FileInputStream(source); FileOutputStream targetFOS = new FileOutputStream(target);){
            sc = sourceFIS.getChannel();
            tc = targetFOS.getChannel();
            // Transfers from position 0 for the whole source size; the return value is the count
            // actually moved.
            return tc.transferFrom( sc, 0, sc.size() );
        } finally {
            // Close errors are ignored. The try-with-resources then closes the streams as well,
            // and a second close of a file stream has no effect.
            if (sc != null) try {
                sc.close();
            } catch (Exception e) {
            }
            if (tc != null) try {
                tc.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies the specified InputStream into the target File.  Throws an IOException if
     * the copy could not be completed.
     * 
     * @param target the File target
     * @param source the InputStream containing the file source
     * @throws IOException
     */
    public static int copy(File target, InputStream source) throws IOException {
        // The source stream is left open and stays owned by the caller.
        File dir = target.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        OutputStream bos = null;
        OutputStream fos = null;

        try {
            fos = new FileOutputStream( target );
            bos = new BufferedOutputStream( fos );
            return copy( bos, source );
        } finally {
            // The buffered stream is closed first so its pending bytes are flushed into fos before
            // fos closes.
            if (bos != null) try {
                bos.close();
            } catch (Exception e) {
            }
            if (fos != null) try {
                fos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Copies the specified Reader into the target File.  Throws an IOException if
     * the copy could not be completed.
     * 
     * @param target the target file
     * @param source the Reader containing the file source
     * @throws IOException
     */
    public static int copy(File target, Reader source) throws IOException {
        // Encodes with the platform default charset, so the bytes written depend on the JVM's
        // configuration.
        return copy( target, source, Charset.defaultCharset().name() );
    }

    /**
     * Copies the specified Reader into the target File.  Throws an IOException if
     * the copy could not be completed.
     * 
     * @param target the target file
     * @param targetCharsetName the name of the charset to encode the target data
     * @param source the Reader containing the file source
     * @throws IOException
     */
    public static int copy(File target, Reader source, String targetCharsetName) throws IOException {
        File dir = target.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        OutputStream    fos = null;
        Writer          osw = null;
        Writer          bw = null;

        try {
            fos = new FileOutputStream( target );
            // An unknown targetCharsetName fails here, after the target was already opened and
            // truncated.
            osw = new OutputStreamWriter( fos, targetCharsetName );
            bw = new BufferedWriter( osw );
            // Returns the number of chars read, not bytes written; with a multi-byte charset the
            // file is larger.
            return copy( bw, source );
        } finally {
            if (bw != null) try {
                bw.close();
            } catch (Exception e) {
            }
            if (osw != null) try {
                osw.close();
            } catch (Exception e) {
            }
            if (fos != null) try {
                fos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Copies the specified URL into the target File.  Throws an IOException if
     * the copy could not be completed.  The stream opened from the URL will be
     * closed upon completion of the copy.
     * 
     * @param target the File target
     * @param source the URL containing the file source
     * @throws IOException
     */
    public static int copy(File target, URL source) throws IOException {
        // Unlike the InputStream overload, the stream opened from the URL is closed here.
        File dir = target.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        InputStream   is = null;
        OutputStream  fos = null;
        OutputStream  bos = null;

        try {
            is = source.openStream();
            fos = new FileOutputStream( target );
            bos = new BufferedOutputStream( fos );

            return copy( bos, is );
        } finally {
            if (bos != null) try {
                bos.close();
            } catch (Exception e) {
            }
            if (fos != null) try {
                fos.close();
            } catch (IOException e) {
            }
            if (is != null) try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Copies the specified File into the target OutputStream.  Throws an IOException if
     * the copy could not be completed.
     * 
     * @param target the OutputStream target
     * @param source the File source
     * @throws IOException
     */
    public static int copy(OutputStream target, File source) throws IOException {
        // The target stream is neither flushed nor closed; only the streams opened here are
        // closed.
        InputStream   is = null;
        InputStream   bis = null;

        try {
            is = new FileInputStream( source );
            bis = new BufferedInputStream( is );

            return copy( target, bis );
        } finally {
            if (bis != null) try {
                bis.close();
            } catch (IOException e) {
            }
            if (is != null) try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Copies the specified InputStream into the target OutputStream.  Throws an IOException if
     * the copy could not be completed.
     * 
     * @param target the OutputStream target
     * @param source the InputStream source
     * @throws IOException
     */
    public static int copy(OutputStream target, InputStream source) throws IOException {
        // The caller's streams are neither flushed nor closed. An empty source writes nothing and
        // returns 0.
        int     nbytes;
        // The count is an int, so it is exact only below 2 GiB.
        int     total = 0;
        byte[]  buffer = new byte[BUFSZ];

        while( (nbytes = source.read( buffer )) != -1 ){
            target.write( buffer, 0, nbytes );
            total += nbytes;
        }

        return total;
    }

    /**
     * Copies the specified URL into the target OutputStream.  Throws an IOException if
     * the copy could not be completed.
     * 
     * @param target the OutputStream target
     * @param source the URL source
     * @throws IOException
     */
    public static int copy(OutputStream target, URL source) throws IOException {
        InputStream   is = null;

        try {
            is = source.openStream();
            return copy( target, is );
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Copies the specified File into the target Writer.  Throws an IOException if
     * the copy could not be completed.
     * 
     * @param target the Writer target
     * @param source the File source
     * @throws IOException
     */
    public static int copy(Writer target, File source) throws IOException {
        // Decodes with the platform default charset.
        return copy( target, source, Charset.defaultCharset().name() );
    }

    /**
     * Copies the specified File into the target Writer.  Throws an IOException if
     * the copy could not be completed.
     * 
     * @param target the Writer target
     * @param sourceCharsetName the name of the charset encoding of the source data
     * @param source the File source
     * @throws IOException
     */
    public static int copy(Writer target, File source, String sourceCharsetName) throws IOException {
        InputStream   is = null;
        Reader        isr = null;
        Reader        br = null;

        try {
            is = new FileInputStream( source );
            // An unknown sourceCharsetName fails here, after the file was opened; the finally
            // block still closes it.
            isr = new InputStreamReader( is, sourceCharsetName );
            br = new BufferedReader( isr );

            return copy( target, br );
        } finally {
            if (br != null) try {
                br.close();
            } catch (IOException e) {
            }
            if (isr != null) try {
                isr.close();
            } catch (IOException e) {
            }
            if (is != null) try {
                is.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Copies the specified InputStream into the target Writer.  Throws an IOException if
     * the copy could not be completed.
     * 
     * @param target the Writer target
     * @param source the InputStream source
     * @throws IOException
     */
    public static int copy(Writer target, InputStream source) throws IOException {
        Reader        isr = null;
        Reader        br = null;

        try {
            // Decodes with the platform default charset. Closing br below also closes the caller's
            // InputStream, unlike copy(File, InputStream).
            isr = new InputStreamReader( source );
            br = new BufferedReader( isr );

            return copy( target, br );
        } finally {
            if (br != null) try {
                br.close();
            } catch (IOException e) {
            }
            if (isr != null) try {
                isr.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Copies the specified Reader into the target Writer.  Throws an IOException if
     * the copy could not be completed.
     * 
     * @param target the Writer target
     * @param source the Reader source
     * @throws IOException
     */
    public static int copy(Writer target, Reader source) throws IOException {
        // Counts chars, not bytes. The caller's writer and reader stay open and unflushed.
        int     nbytes;
        int     total = 0;
        char[]  buffer = new char[BUFSZ];

        while( (nbytes = source.read( buffer )) != -1 ){
            target.write( buffer, 0, nbytes );
            total += nbytes;
        }

        return total;
    }

    /**
     * Copies the specified URL into the target Writer.  Throws an IOException if
     * the copy could not be completed.
     * 
     * @param target the Writer target
     * @param source the URL source
     * @throws IOException
     */
    public static int copy(Writer target, URL source) throws IOException {
        InputStream is = null;

        try {
            is = source.openStream();
            return copy( target, is );
        } finally {
            if (is != null) try {
                is.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Adds a directory located in a bundle to the file system.
     * @param fsPath  The path within the filesystem to add the directory path.
     * @param bundle The bundle containing the directory path to add to the file system.
     * @param localPath The path of the directory to add to the file system.
     */
    public static void copyDir(File fsPath, Bundle bundle, String localPath) {
        // OSGi returns null when the bundle has no entries under localPath. It returns only direct
        // children, as full bundle paths, and directory entries end with "/".
        Enumeration<String> paths = bundle.getEntryPaths( localPath );
        if (paths != null) {
            while (paths.hasMoreElements()) {
                String path = paths.nextElement();
                // Strips the localPath prefix. With localPath "web/", the entry "web/css/" gives
                // "css/" and "web/index.html" gives "index.html".
                String name = path.substring( localPath.length() );
                File target = new File( fsPath, name );
                if (path.endsWith( "/" )) {
                    copyDir( target, bundle, path );
                } else {
                    // A directory is made only when a file is written into it, so an empty bundle
                    // directory produces nothing on disk.
                    if (!fsPath.exists()) {
                        fsPath.mkdirs();
                    }
                    try {
                        FileHelper.copy( target, bundle.getEntry( path ) );
                    } catch (IOException e) {
                        // A failed file is printed to stderr, and the rest of the directory is
                        // still copied.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Copies the specified directory contents to a ZipOutputStream.
     * 
     * @param target ZipOutputStream target
     * @param source directory source
     * @param filter files to include
     * @return 0
     * @throws IOException
     */
    public static int copyDir(ZipOutputStream target, File source, FilenameFilter filter) throws IOException {
        // Throws IllegalArgumentException, not IOException, when source is not a directory.
        if (!source.isDirectory()) {
            throw new IllegalArgumentException( "Target is not a directory" );
        }

        // The filter also applies to subdirectories, so it must accept directory names for the
        // walk to reach their files.
        File[] files = source.listFiles( filter );
        for( File file : files ) {
            if (file.isDirectory()) {
                copyDir( target, file, filter );
            } else if (file.isFile()) {
                // Add a zip entry
                ZipEntry entry = new ZipEntry( file.toString() );
                entry.setComment( "A comment" );
                // putNextEntry closes any entry still open, so no closeEntry is needed between
                // files.
                target.putNextEntry( entry );

                try {
                    // A failed read is printed to stderr. The entry keeps whatever was already
                    // written, and the walk continues.
                    copy( target, file );
                } catch (Exception e) {
                    System.err.println( "Error: " + e.getMessage() );
                }
            }
        }

        // Always 0.
        return 0;
    }

    /**
     * Create a backup file that can be used for rotation.
     * 
     * @param file
     * @return a File object for the next iteration backup
     * @throws IOException 
     */
    public static File createNextBackupFile(File file) throws IOException {
        if (!file.exists()) {
            throw new IOException( "file does not exist: " + file.getCanonicalPath() );
        }
        return createNextBackupFile( file, listBackupFiles( file ) );
    }

    /**
     * Create a backup file for the specified file that can be used for rotation.
     * 
     * @param file
     * @param backups the existing backup files
     * @return a File object for the next iteration backup
     * @throws IOException 
     */
    public static File createNextBackupFile(File file, File[] backups) throws IOException {
        if (!file.exists()) {
            throw new IOException( "file does not exist: " + file.getCanonicalPath() );
        }

        // Starting at -1 makes the first backup ".0" when none exist.
        long max = -1;

        if (backups != null) {
            // Only the trailing digits of each name count; names without them are skipped.
            Pattern pattern = Pattern.compile( "\\d+$" );
            for( File backup : backups ) {
                String name = backup.getName();
                Matcher m = pattern.matcher( name );
                if (m.find())
                {
                    String ordinal = m.group();
                    try {
                        // Example: backups "app.log.0" and "app.log.3" give max 3 and the result
                        // "app.log.4"; gaps are never reused. Digits too long for a long are
                        // logged at debug level and skipped.
                        max = Math.max( max, Long.parseLong( ordinal ) );
                    } catch (Exception e) {
                        logger.debug( "Error parsing backup extension: " + ordinal );
                    }
                }
            }
        }

        // The backup is only named, not created. Its path is the canonical path of file plus the
        // next number.
        return new File( file.getCanonicalPath() + "." + (max + 1) );
    }

    /**
     * Returns a new temp file path in the java.io.tmpdir directory.
     * The file itself is not created.
     * 
     * @param prefix
     * @param suffix
     * @return a temp file
     */
    public static File createTempFile(String prefix, String suffix) {
        // Only the path is built. Uniqueness rests on the time and random parts from Guid.create.
        String root = System.getProperty( "java.io.tmpdir" );// returns something like: /tmp or /var/tmp
        String name = Guid.create( prefix );
        IPath p = new Path( root ).append( name );
        if (suffix != null) {
            p = new Path( root ).append( name + suffix );
        }
        return p.toFile();
    }

    /**
     * Lists all files contained in the parent directory of this file that
     * match the filename of this file with the following postfix:
     * ".number"  Where .number is the backup number for the file.
     * 
     * @param file
     * @return all backup files for this file.
     */
    public static File[] listBackupFiles(File file) {
        // file must have a parent path; for a bare name this is null.
        File fdir = file.getParentFile();
        // the file name is matched literally and must start the backup name
        final Pattern pattern = Pattern.compile( "^" + Pattern.quote( file.getName() ) + "\\.\\d+$" );
        File[] files = fdir.listFiles( new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                Matcher m = pattern.matcher( name );
                return m.find();
            }
        } );

        // listFiles returns null when the parent is not a readable directory, so an empty array is
        // returned instead.
        if (files == null) {
            return new File[] {};
        }

        // Sorted by path as strings, descending: "x.9", "x.3", "x.10", "x.1", "x.0". Once numbers
        // reach two digits, this is not numeric order.
        Arrays.sort( files, Collections.reverseOrder() );
        return files;
    }

    /**
     * Will delete the oldest backup files to only keep the numFilesToKeep number of
     * backup files selected.
     * @param file        The backup file to prune
     * @param files        The list of matching backup files
     * @param numFilesToKeep    The number of backup files to keep
     * @return the number of successfully pruned backup files
     */
    public static int pruneBackupFiles(File file, File[] files, int numFilesToKeep) {
        int npruned = 0;

        if (files != null) {
            // Sorts the caller's array in place, highest backup number first: the names share the
            // file's name, so a longer name holds a larger number ("x.10" before "x.9").
            // Entries from index numFilesToKeep on are deleted, so numFilesToKeep must not be
            // negative. With a keep of 2 and five files, the last three in that order go.
            Arrays.sort( files, Collections.reverseOrder( Comparator.comparingInt( (File f) -> f.getName().length() )
                    .thenComparing( File::getName ) ) );
            int sz = files.length;
            for( int i = numFilesToKeep; i < sz; i++ ) {
                // Failed deletes are not counted.
                if (files[i].delete()) {
                    npruned++;
                }
            }
        }
        return npruned;
    }

    /**
     * Will delete the oldest backup files to only keep the nfiles number of
     * backup files selected.
     * 
     * @param file the file to prune
     * @param nfiles the number of backup files to keep
     * @return the number of successfully pruned backup files
     */
    public static int pruneBackupFiles(File file, int nfiles) {
        File[] files = listBackupFiles( file );
        return pruneBackupFiles( file, files, nfiles );
    }

    public static boolean moveUsingRoot(String destinationPath, String sourcePath) {

        // Destination first, the reverse of mv's own order.
        String[] commandArgs = { "sudo", "-u", "root", "/usr/bin/mv", sourcePath, destinationPath };

        NativeCommand nativeCommand = new NativeCommand();
        int exitCode = nativeCommand.execWait(commandArgs);
        if (exitCode == 0) {
            return true;
        }

        return false;

    }
    
    /**
     * Deletes the provided file.  If the file is a directory, then everything under it is also deleted.
     * @param file The file/directory to delete.
     * @return true if the file/directory structure no longer exists, false if it does.
     */
    public static boolean remove(File file) {
        if (file == null) {
            return false;
        }

        // Children go first because File.delete refuses a non-empty directory.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for( File f : files ) {
                    remove( f );
                }
            }
        }
        try {
            // A failed delete is not reported here; the existence check below decides the result.
            file.delete();
        } catch (Throwable e) {
            // Do nothing
        }

        // Also true when the file did not exist to begin with.
        return !file.exists();
    }

    public static boolean removeUsingRoot(String deletePath) {
    	return removeUsingRoot(deletePath, false);
    }

    public static boolean removeUsingRoot(String deletePath, boolean silent) {

        // A missing path is logged and returns false even when silent is set. silent only mutes
        // the log for a failed rm.
        if (!existsUsingRoot(deletePath)) {
            logger.warn( "rm command file or directory does not exist: " + deletePath);
            return false;
        }

        String[] commandArgs = null;
        String[] removeDirectoryArgs = { "sudo", "-u", "root", "/usr/bin/rm", "-R", deletePath };
        String[] removeFileArgs = { "sudo", "-u", "root", "/usr/bin/rm", deletePath };

        NativeCommand nativeCommand = new NativeCommand();

        // A plain file is removed without -R, and a directory with -R.
        if (!isDirectoryUsingRoot(deletePath)) {
            commandArgs = removeFileArgs;
        } else {
            commandArgs = removeDirectoryArgs;
        }

        int exitCode = nativeCommand.execWait(commandArgs);

        if (exitCode != FileHelper.SUCCESS) {
        	if (!silent) {
                logger.warn( "rm command had non-zero exit code: " + exitCode + "    command: " + String.join( " ", commandArgs ) );
        	}
            return false;
        }
        return true;
    }

    public static List<File> getFiles(File directory, String[] extensions) {
        @SuppressWarnings("unchecked")
        List<File> files = (List<File>) FileUtils.listFiles( directory, extensions, false );
        return files;
    }

    /**
     * Create a temp directory
     * 
     * @return a temp directory
     * @throws IOException
     */
    public static File createTempDir() throws IOException {
        // The unique name reserved by createTempFile becomes a directory by deleting the file and
        // making a directory in its place.
        File tempDir = File.createTempFile( "Decrypted_Backup_", null );
        if (!tempDir.delete()) {
            throw new IOException( "Could not delete temp file: " + tempDir.getCanonicalPath() );
        }
        if (!tempDir.mkdir()) {
            throw new IOException( "Could not create temp directory: " + tempDir.getCanonicalPath() );
        }
        // Returned with its canonical path, so symbolic links in the temp root are resolved.
        return new File( tempDir.getCanonicalPath() );
    }

	public static File getStorageDir() {
		return CoreConfiguration.getInstance().getStorageDir();
	}

	/**
	 * Copy the file into the provided file cache.
	 * 
	 * @param storageDir the storage dir
	 * @param filename the target filename
	 * @param src the source file
	 * @throws IOException
	 */
	public static void copy(File storageDir, String filename, File src) throws IOException {
		// Goes through copy(File, File), which creates missing directories and truncates an
		// existing file.
		File target = new File( storageDir, filename );
		copy( target, src );
	}

    public static boolean changeOwner(String filePath, String newOwner, String newGroup) {

        // Owner and group are passed as one "owner:group" argument.
        String[] commandArgs = { "sudo", "-u", "root", "/usr/bin/chown", newOwner + ":" + newGroup, filePath };

        NativeCommand nativeCommand = new NativeCommand();
        int exitCode = nativeCommand.execWait(commandArgs);

        if (exitCode != FileHelper.SUCCESS) {
            logger.error( "Unable to change file owner: "    + exitCode + 
                                                      "    file path: "    + filePath +
                                                      "    commandOutput: "    + nativeCommand.getCommandOutput() );
            return false;
        }
        return true;
    }

    public static boolean changeOwnerDirectory(String filePath, String newOwner, String newGroup) {

        // -R changes the path and everything beneath it.
        String[] commandArgs = { "sudo", "-u", "root", "/usr/bin/chown", "-R", newOwner + ":" + newGroup, filePath };

        NativeCommand nativeCommand = new NativeCommand();
        int exitCode = nativeCommand.execWait(commandArgs);

        if (exitCode != FileHelper.SUCCESS) {
            logger.error( "Unable to change file owner recursively: "    + exitCode + 
                                                                  "    file path: "    + filePath +
                                                                  "    commandOutput: "    + nativeCommand.getCommandOutput() );
            return false;
        }
        return true;
    }

    public static boolean changeOwnerLink(String linkPath, String newOwner, String newGroup) {

        // -h changes the link itself rather than the file it points to.
        String[] commandArgs = { "sudo", "-u", "root", "/usr/bin/chown", "-h", newOwner + ":" + newGroup, linkPath };

        NativeCommand nativeCommand = new NativeCommand();
        int exitCode = nativeCommand.execWait(commandArgs);

        if (exitCode != FileHelper.SUCCESS) {
            logger.error( "Unable to change symbolic link owner: "    + exitCode + 
                                                               "    link path: "    + linkPath +
                                                               "    commandOutput: "    + nativeCommand.getCommandOutput() );
            return false;
        }
        return true;
    }

}
