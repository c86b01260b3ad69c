/*
 * Extends the native library search path of the running JVM with the working directory and its
 * SupportJars subdirectory, all during construction. The constructor picks the subdirectory
 * separator, logs the property before and after, and calls the String overload of add, which wraps
 * the path in a File for the File overload. That overload rewrites both the java.library.path
 * system property and ClassLoader's private usr_paths array through reflection, so native loads
 * made afterwards can search the added directories.
 */
package com.alrovel.jpos.common;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

/*******************************************************************************
 * DESCRIPTION: Allow java programming to add to the library.path
 * 
 * Adds the working directory and its SupportJars subdirectory to the
 * java.library.path of the running JVM.
 * @see Branding
*******************************************************************************/
public class JavaLibraryPath {

    protected DLSLogManager log;

    /**
     * Updates java.library.path using the platform's path separator.
     */
    public JavaLibraryPath() {
        log = DLSLogManager.getInstance();
        System.getProperty("os.name").toLowerCase();

        // A backslash separator selects the Windows form of the subdirectory path; both branches
        // otherwise run the same steps.
        if (File.separatorChar == '\\') {
            log.trace(this, "java.library.path[BEFORE UPDATE]: " + System.getProperty("java.library.path"));
            try {
                add(System.getProperty("user.dir"));
                add(System.getProperty("user.dir") + "\\SupportJars");
            } catch (Exception ex) {
                log.error(this, ex.getLocalizedMessage());
            }
            log.trace(this, "java.library.path[AFTER UPDATE]: " + System.getProperty("java.library.path"));
        } else {
                log.trace(this, "java.library.path[BEFORE UPDATE]: " + System.getProperty("java.library.path"));
                try {
                    add(System.getProperty("user.dir"));
                    add(System.getProperty("user.dir") + "/SupportJars");
                } catch (Exception ex) {
                    log.error(this, ex.getLocalizedMessage());
                }
                log.trace(this, "java.library.path[AFTER UPDATE]: " + System.getProperty("java.library.path"));
        }
    }

    private void add(File path)
            throws Exception {
        String newLibraryPath = System.getProperty("java.library.path");

        // An unset or empty property becomes just this path, avoiding a leading separator;
        // otherwise the path is appended, so "C:\lib" plus "D:\app" gives "C:\lib;D:\app" on
        // Windows.
        if (newLibraryPath == null || newLibraryPath.length() < 1) {
            newLibraryPath = path.getCanonicalPath();
        } else {
            newLibraryPath += File.pathSeparator + path.getCanonicalPath();
        }
        // update the system property through the internal properties table
        Field f = System.class.getDeclaredField("props");
        f.setAccessible(true);
        Properties props = (Properties) f.get(null);
        props.put("java.library.path", newLibraryPath);

        // append the path to the class loader's cached user paths
        Field usr_pathsField = ClassLoader.class.getDeclaredField("usr_paths");
        usr_pathsField.setAccessible(true);
        String[] usr_paths = (String[]) usr_pathsField.get(null);

        // Builds an array one slot longer than the cached one, or a single slot when none is
        // cached, and puts the absolute path last; two cached entries give a three-entry array.
        String[] newUsr_paths = new String[usr_paths == null ? 1 : usr_paths.length + 1];
        if (usr_paths != null) {
            System.arraycopy(usr_paths, 0, newUsr_paths, 0, usr_paths.length);
        }
        newUsr_paths[(newUsr_paths.length - 1)] = path.getAbsolutePath();
        usr_pathsField.set(null, newUsr_paths);
    }

    private void add(String sPath) throws Exception {
        File path = new File(sPath);
        add(path);
    }
}
