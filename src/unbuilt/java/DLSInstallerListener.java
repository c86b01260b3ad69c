/*
 * Adjusts a Linux or Windows system after IzPack has copied the packs: it sets file modes, opens
 * USB and serial ports to all users, adds the installed jars to the class path and library path,
 * and links the versioned support libraries. beforeFile records each installed file and beforePack
 * raises one flag per optional pack name. afterPacks then stores the install path and progress
 * handler and runs only the flagged updates, in a fixed order. Every text-file edit goes through
 * findAndReplace, which rewrites a file line by line and keeps a .bak copy. Every mode change goes
 * through chmod, which shells out and does nothing on Windows.
 */
import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.common.DLSLogManager;
import com.alrovel.jpos.common.DLSScaleConfig;
import com.alrovel.jpos.common.DLSScannerConfig;
import com.izforge.izpack.Pack;
import com.izforge.izpack.PackFile;
import com.izforge.izpack.event.SimpleInstallerListener;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.util.AbstractUIProgressHandler;
import com.izforge.izpack.util.FileExecutor;
import com.izforge.izpack.util.OsVersion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Vector;

/**
 * IzPack builds one instance and calls it through the whole install, so the fields set by earlier
 * callbacks are still there when afterPacks runs.
 */
public class DLSInstallerListener extends SimpleInstallerListener
{
	/**
	 * A complete fstab line, ending in a newline, that findAndReplace writes in place of any
	 * /etc/fstab line starting with "usbfs".
	 */
	protected static final String strUsbfs = "usbfs                   /proc/bus/usb           usbfs   noauto,devmode=0666 0 0\n";
	protected static final String strSysInit = "[ -d /proc/bus/usb ] && mount usbfs\n";
    protected DLSLogManager log;
    /**
     * Number of serial devices updateLocal handles. With 4 it covers /dev/ttyS0 through
     * /dev/ttyS3.
     */
    protected int numCommPorts;
    protected String strInstallPath;
    /**
     * Holds every File passed to beforeFile, in install order. updateClassPath reads it later, so
     * it must be filled before afterPacks runs.
     */
    protected Vector fileList;
    protected AbstractUIProgressHandler handler;
    protected boolean bUpdateClasspath;
    protected boolean bUpdateComport;
    protected boolean bUpdateUsb;
    protected boolean bUpdateLibrarypath;
/**
 * On any platform other than Windows the constructor ends the whole JVM with status 1 unless
 * user.name is exactly "root". Any exception thrown during this check is swallowed, so the object
 * is still built.
 */
public DLSInstallerListener()
{
    log = DLSLogManager.getInstance();
    numCommPorts = 4;
    fileList = new Vector();
    bUpdateClasspath = false;
    bUpdateComport = false;
    bUpdateUsb = false;
    bUpdateLibrarypath = false;
    try 
    {
        String str = System.getProperty("os.name");
        str = str.toUpperCase();
        log.trace(this, "OS=" + str);

        // The root check is skipped on Windows because the Unix steps that follow write to /etc
        // and /dev.
        if (!OsVersion.IS_WINDOWS)
        {
            str = System.getProperty("user.name");
            log.trace(this, "User=" + str);
            if (!str.equals("root"))
            {
                System.out.print("\r\n" +
                                 "Sorry: " +
                                 str +
                                 ", but setup.jar must be run as root\r\n\r\n"); 
                log.error(this, "Exiting because of non-root user."); 
                System.exit(1);
            }
        }
        log.in(this, "Constructor");

    } catch (Exception e) { }
    log.out(this, "Constructor");
}

/**
 * Returning true makes IzPack call beforeFile, afterFile and afterDir for each unpacked entry.
 */
public boolean isFileListener()
{
	return true;
}

/**
 * Records only non-null files. Duplicates are kept, so a file unpacked twice shows up twice on the
 * class path.
 */
public void beforeFile(File file, PackFile pf) throws java.lang.Exception {

	if(file==null)
	    return;
    fileList.add(file);
}

/**
 * First applies the default mode, then an optional override read from the pack file's additionals.
 * A value is used only if it is an Integer stored under "chmod.file".
 */
public void afterFile(File fileIn, PackFile pf) throws Exception {

	if(fileIn==null)
	    return;
	// The int is printed in decimal digits, and the chmod command reads them as octal, so 644
	// gives owner read/write and read for everyone else.
	chmod(fileIn.getAbsolutePath(), 644);

	if(pf.getAdditionals()==null)
	    return;

	// Any value that is not an Integer, or no value at all, leaves fileVal at -1.
	Object file = pf.getAdditionals().get("chmod.file");
	int fileVal = -1;
	if(file!=null)
	    if(file instanceof Integer)
		    fileVal = ((Integer)file).intValue();

	chmod(fileIn.getAbsolutePath(), fileVal);
}

/**
 * Same pattern as afterFile: directories first get 755 so they can be traversed, then an optional
 * Integer override from "chmod.dir".
 */
public void afterDir(File dirPath, PackFile pf) throws Exception {

	if(dirPath==null)
	    return;
	chmod(dirPath.getAbsolutePath(), 755);

	if(pf.getAdditionals()==null)
	    return;

	Object file = pf.getAdditionals().get("chmod.dir");
	int fileVal = -1;
	if(file!=null)
	    if(file instanceof Integer)
		    fileVal = ((Integer)file).intValue();

	chmod(dirPath.getAbsolutePath(), fileVal);
}

/**
 * Turns each optional pack into a flag by matching its exact name, including case. A flag is only
 * ever set to true and never cleared, so skipping a pack just leaves its flag false.
 */
public void beforePack(Pack pack, Integer i, AbstractUIProgressHandler handler) throws Exception
{
    String str = pack.name;

    if (str != null)
    {
        if (str.equals("Update CLASSPATH"))
        {
            bUpdateClasspath = true;
        }
        else if (str.equals("Update COM port Access"))
        {
            bUpdateComport = true;
        }
        else if (str.equals("Update USB Access"))
        {
            bUpdateUsb = true;
        }
        else if (str.equals("Update LD_LIBRARY_PATH"))
        {
            bUpdateLibrarypath = true;
        }
    }
}

/**
 * Runs once after all packs are unpacked. It stores the install path first because every update
 * method builds paths from strInstallPath.
 */
public void afterPacks(AutomatedInstallData idata, AbstractUIProgressHandler handler) throws Exception
{
    log.in(this, "afterPacks, installPath= " + idata.getInstallPath());

    // updateClassPath and updateLibraryPath read this field, so it must be set before the flagged
    // updates below.
    strInstallPath = idata.getInstallPath();

    //  Save global handler, it will be used
    this.handler = handler;

    // The order is USB, COM ports, CLASSPATH, then LD_LIBRARY_PATH. The USB step also edits
    // rc.sysinit through updateSysInit.
    if (bUpdateUsb)
    {
        updateFSTab();
    }
    if (bUpdateComport)
    {
        updateLocal();
    }
    if (bUpdateClasspath)
    {
        updateClassPath();
    }
    if (bUpdateLibrarypath)
    {
        updateLibraryPath();
    }

    //  Let user know they need to log off or reboot.
    if (OsVersion.IS_WINDOWS) {
        // The notice depends only on the platform, not on which updates ran, so it is shown even
        // when no flag was set.
        handler.emitNotification("A system reboot is required for changes to take effect.");
    }
    else {
        handler.emitNotification("A Logoff and Logon is required for changes to take effect.");
    }
    
    //  Create links in the SupportJars directory.
    String[] params = { "ln", "-s", strInstallPath + "/SupportJars/libJavaxUsb.so.1.0.3",
                                    strInstallPath + "/SupportJars/libJavaxUsb.so" };
    // The link and fixfiles steps run on every platform. FileExecutor only captures their output
    // here and nothing checks it.
    String[] output = new String[2];
    FileExecutor fe = new FileExecutor();
    fe.executeCommand(params, output);
    String[] fixfiles = { "fixfiles", "restore", strInstallPath + "/SupportJars/libJavaxUsb-1.0.0.so" };
    fe.executeCommand(fixfiles, output);

    // params and fixfiles are reused for each library, so every slot is reset before each call.
    // Each pair makes an unversioned symlink to a versioned file and then runs fixfiles restore on
    // a SupportJars file.
    params[0] = "ln";
    params[1] = "-s";
    params[2] = strInstallPath + "/SupportJars/jsr80-1.0.2.jar";
    params[3] = strInstallPath + "/SupportJars/jsr80.jar";
    fe.executeCommand(params, output);
    fixfiles[0] = "fixfiles";
    fixfiles[1] = "restore";
    fixfiles[2] = strInstallPath + "/SupportJars/jsr80-1.0.2.jar";
    fe.executeCommand(fixfiles, output);

    params[0] = "ln";
    params[1] = "-s";
    params[2] = strInstallPath + "/SupportJars/jsr80_linux-1.0.3.jar";
    params[3] = strInstallPath + "/SupportJars/jsr80_linux.jar";
    fe.executeCommand(params, output);
    fixfiles[0] = "fixfiles";
    fixfiles[1] = "restore";
    fixfiles[2] = strInstallPath + "/SupportJars/jsr80_linux-1.0.3.jar";
    fe.executeCommand(fixfiles, output);

    params[0] = "ln";
    params[1] = "-s";
    params[2] = strInstallPath + "/SupportJars/jsr80_ri-1.0.2.jar";
    params[3] = strInstallPath + "/SupportJars/jsr80_ri.jar";
    fe.executeCommand(params, output);
    fixfiles[0] = "fixfiles";
    fixfiles[1] = "restore";
    fixfiles[2] = strInstallPath + "/SupportJars/jsr80_ri-1.0.2.jar";
    fe.executeCommand(fixfiles, output);

    log.out(this, "afterPacks");
}

/**
 * Makes USB device files under /proc/bus/usb usable by all users, both for now and after a reboot.
 * It fixes rc.sysinit first, then fstab, then remounts.
 */
protected void updateFSTab()
{
    if (OsVersion.IS_WINDOWS) return;

    log.in(this, "updateFSTab");

    //  Update the sysinit, it may not have these settings.
    updateSysInit();

    //  Add "devmode=0666" to the usbfs line in fstab.
    FileExecutor fe = new FileExecutor();
    String[] output = new String[2];
    // findAndReplace is called with false, so it only replaces a line that starts with "usbfs" and
    // never adds one. It also returns false when /etc/fstab does not exist.
    if (findAndReplace("/etc/fstab", "usbfs", strUsbfs, false))
    {
	    // After the fstab entry is replaced, unmounting and mounting by its name makes the new
	    // devmode option take effect.
	    String[] umount = { "umount", "usbfs" };
	    fe.executeCommand(umount, output);
	    String[] mount = { "mount", "usbfs" };
	    fe.executeCommand(mount, output);
    }
    else
    {
	    // With no fstab entry to use, the filesystem is remounted directly with devmode=0666. The
	    // -n flag keeps it out of /etc/mtab.
	    String[] umount = { "umount", "/proc/bus/usb" };
	    fe.executeCommand(umount, output);
	    String[] mount = { "mount", "-n", "-t", "usbfs", "-o", "devmode=0666", "/proc/bus/usb", "/proc/bus/usb" };
	    fe.executeCommand(mount, output);
    }

    // findAndReplace renames a new file into place, so the usual 644 mode is set again afterwards.
    chmod("/etc/fstab", 644);

    log.out(this, "updateFSTab");
}

/**
 * Sets serial ports ttyS0 to ttyS(numCommPorts-1) to raw mode and read/write for all users. It
 * does this now and also by adding matching lines to a boot-time script.
 */
protected void updateLocal()
{
    if (OsVersion.IS_WINDOWS) return;

    log.in(this, "updateLocal");

    if (new File("/etc/rc.d/boot.local").canWrite() == false)
    {
        log.out(this, "updateLocal");
    }
    String strFilename = null;

    // boot.local is used only if it exists and is writable. Otherwise rc.local is used, and if
    // rc.local is missing, findAndReplace writes nothing.
    File f = new File("/etc/rc.d/boot.local");
    if (f.exists() && f.canWrite())
    {
        strFilename = "/etc/rc.d/boot.local";
    }
    else
    {
        strFilename = "/etc/rc.d/rc.local";
    }
    // For i = 0 the two startup lines are "stty --file=/dev/ttyS0 raw" and "chmod a+rw
    // /dev/ttyS0". Each is added only when no existing line starts with it, so running again does
    // not add copies.
    for(int i=0; i<numCommPorts; i++)
    {
        String strFind = "stty --file=/dev/ttyS" + Integer.toString(i) + " raw";
        String strReplace = strFind + "\n";
        // The replacement is the same text plus a newline, so a matching line stays as it is and a
        // missing one is appended.
        findAndReplace(strFilename, strFind, strReplace, true);

        //  Set device current to raw mode.
        String[] params = { "stty", "--file=/dev/ttyS" + Integer.toString(i), "raw" };
        FileExecutor fe = new FileExecutor();
        String[] output = new String[2];
        // The setting is applied at once as well, so the ports work before the next boot.
        fe.executeCommand(params, output);
        strFind = "chmod a+rw /dev/ttyS" + Integer.toString(i);
        strReplace = strFind + "\n";
        findAndReplace(strFilename, strFind, strReplace, true);

        //  Make the com ports readable and writable by all.
        chmod("/dev/ttyS" + Integer.toString(i), 666);
    }
    //  Make "/etc/rc.d/*.local" executable by root.
    chmod(strFilename, 755);

    // The script gets 755 at the end because each findAndReplace call above may have replaced the
    // file.
    log.out(this, "updateLocal");
}

/**
 * Finds each rc.sysinit line that mounts usbfs without devmode=0666 and inserts "-o devmode=0666"
 * into it. The matching lines are collected in a first pass, and the file is rewritten in a second
 * pass.
 */
protected void updateSysInit()
{
    if (OsVersion.IS_WINDOWS) return;

    log.in(this, "updateSysInit");

    String strFilename = "/etc/rc.d/rc.sysinit";
    Vector v = new Vector();

    // Open the sysinit file and add all lines that contain "mount -n -t usbfs"
    // but do not contain "devmode=0666".
    try 
    {
        // If the file cannot be opened or read, the error is logged and v keeps whatever was read
        // so far, possibly nothing, so the rewrite loop may do no work.
        FileInputStream fis = new FileInputStream(strFilename);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String str = br.readLine();
        while(str!=null)
        {
            // A line that already has devmode=0666 is skipped, so running this again changes
            // nothing.
            if(    str.indexOf("mount -n -t usbfs") >= 0 
                && str.indexOf("devmode=0666") < 0 )
            {
                v.add(str);
            }
            str = br.readLine();
        }
    } catch(NullPointerException npe) {
        log.error(this, "NullPointerException: " + npe.getMessage());
    } catch(FileNotFoundException fnfe) {
        log.error(this, "FileNotFoundException: " + fnfe.getMessage());
    } catch(IOException ioe) {
        log.error(this, "IOExcepiton: " + ioe.getMessage());
    }
    int pos = 0;
    String strTmp;
    Iterator it = v.iterator();
    while(it.hasNext())
    {
        String str = (String)it.next();
        // The search text is 17 characters long, so pos+18 also keeps the character after "usbfs".
        pos = str.indexOf("mount -n -t usbfs");
        if(pos >= 0)
        {
	        try
	        {
	            // Example: "mount -n -t usbfs /proc/bus/usb /proc/bus/usb" becomes "mount -n -t
	            // usbfs -o devmode=0666 /proc/bus/usb /proc/bus/usb". A line that ends right after
	            // "usbfs" throws here, and the catch below logs it.
	            strTmp = str.substring(0,pos+18) + 
	                                "-o devmode=0666 " +
	                                str.substring(pos+18) + 
	                                "\n"; 
	            // The whole original line is the prefix to match, so only lines that start with
	            // that exact text are replaced, and with no append.
	            findAndReplace( strFilename, 
	                            str,
	                            strTmp,
	                            false );
	        }
	        catch(Exception e)
	        {
	            log.error(this, "Exception in updateSysInit: " + e.getMessage());
	        }
        }
    }

    //  Make "/etc/rc.d/rc.sysinit" executable by root.
    chmod("/etc/rc.d/rc.sysinit", 755);

    log.out(this, "updateSysInit");
}

/**
 * Rewrites the exported .reg file and puts strHexValue in place of the entry named strEnv. Any
 * continuation lines of the old entry are dropped, and the new value is wrapped to the .reg line
 * style.
 */
protected void addHexClassPath(String strFilename, String strEnv, String strHexValue)
{
    log.in(this, "addHexClassPath");
    try
    {
        Vector list = new Vector();
        String str = "";

        FileInputStream fis = new FileInputStream(strFilename);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        // The whole file is read into memory first, because it is deleted and written again under
        // the same name.
        str = br.readLine();
        while(str!=null)
        {
            list.add(str);
            str = br.readLine();
        }
        br.close();
        fis.close();

        File delFile = new File(strFilename);
        delFile.delete();

        FileOutputStream fos = new FileOutputStream(strFilename);
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
        Iterator it = list.iterator();
        while(it.hasNext())
        {
            str = (String)it.next();
            String strTmp = str.toUpperCase();

		    // Counts the output column. It starts at 12, the width of "CLASSPATH" with its quotes
		    // and the equals sign, whichever name is written.
		    int pos = 12;
            // The line is matched in upper case against strEnv as given, so strEnv must be upper
            // case to match.
            if(strTmp.indexOf("\"" + strEnv + "\"") == 0 )
            {
	            //  If str ends in \, this is a multi-line entry. Keep reading until we get the last line.
	            while(it.hasNext() && str.charAt(str.length()-1) == '\\')
	            {
	                // Skips every line of the old value that ends in a backslash, and then the
	                // final line too, so none of the old entry is copied.
	                str = (String)it.next();
	            }
	            bw.write("\"" + strEnv + "\"=");
		        // Each character moves the column on by one. Once the column passes 78, the next
		        // comma ends the line with a backslash and the next line starts with two spaces at
		        // column 2. For CLASSPATH the first break comes at the first comma after 67 value
		        // characters.
		        for(int i=0; i<strHexValue.length(); i++)
		        {
		            pos++;
		            bw.write(strHexValue.charAt(i));
		            if(pos>78 && strHexValue.charAt(i)==',')
		            {
		                pos = 2;
			            bw.write("\\\n  ");
		            }
		        }
		        bw.write("\n");
            }
            else
                bw.write(str + "\n");
        }
        bw.close();
    }
    catch(Exception e)
    {
        log.error(this, "Error in addHexClassPath:" + e.getMessage());
    }
    log.out(this, "addHexClassPath");
}

/**
 * Adds a reference to strDLSEnv to the Windows system variable strEnv and sets strDLSEnv to
 * strPath. It does this by exporting the registry Environment key to a .reg file, editing that
 * file, and importing it again.
 */
protected void updateWindowsPath(String strEnv, String strDLSEnv, String strPath)
{
    log.in(this, "updateWindowsPath");
    try 
    {
		boolean bFound = false;  // found the environment variable. i.e. CLASSPATH or PATH.
		int pos = 0;
		// The export file sits at a fixed path on drive C, and each findAndReplace call below
		// leaves a .bak copy next to it.
		String strClassPathReg = "c:\\ClassPath.reg";
		String strHex = "";
		
        //  Export registry entries so we can modify classpath.
        String[] params = { "regedit", 
                                "/E:A", 
                                strClassPathReg, 
                                "\"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment\"" };
        String[] output = new String[2];
        FileExecutor fe = new FileExecutor();
        // /E:A exports the key as a single-byte text file, which the byte-based parsing below
        // depends on.
        fe.executeCommand(params, output);

        //  Open the exported file.
        FileInputStream fis = new FileInputStream(strClassPathReg);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));

        //  Read "classpath" entry.
        String strIn = br.readLine();
        // Each line read inside the loop is first joined with its backslash continuation lines, so
        // a multi-line hex value is tested as one string.
        while(strIn != null)
        {
            String str = strIn.toUpperCase();
            // The quote and equals sign in the search text keep PATH from matching a longer name
            // such as PATHEXT.
            if (str.indexOf("\"" + strEnv + "\"=") == 0)
            {
                //  We found the type of environment variable (i.e. CLASSPATH or PATH).
                log.trace(this, "Found PATH in: " + strIn);
                pos = strIn.indexOf("=");
                strHex = strIn.substring(pos+1);
                // A plain quoted string value is turned into the hex(2) form, so later steps only
                // ever deal with hex bytes.
                if(strHex.indexOf("hex(2):") != 0)
                {
                    byte[] bIn = strHex.getBytes();
                    char prvCh = ' ';
		            strHex = "hex(2):";
                    // The loop runs from 1 to length-2, which skips the surrounding quotes. A
                    // backslash right after another backslash is dropped, which undoes the .reg
                    // escaping. Example: "C:\\X" becomes hex(2):43,3a,5c,58,00.
                    for (int i=1; i<bIn.length-1; i++)
                    {
                        if (prvCh != '\\' || bIn[i] != (byte)'\\')
                            strHex += Integer.toHexString(bIn[i] & 0xff) + (bIn.length==i-1?"":",");
	                    prvCh = (char)bIn[i];
                    }
                    // Ends the value with the 00 byte that closes a hex(2) string.
                    strHex += "00";
                }
                
                bFound = true;
                log.trace(this, "Found PATH out: " + strIn);
                break;
            }
            else
                strIn = br.readLine();

            //  Join continuation lines that end in a backslash.
            String strTmp = strIn;
            // A trailing backslash marks a continuation. It is removed and the next line is added
            // with its leading indent trimmed.
            while(strTmp != null && strTmp.length() != 0 && strTmp.charAt(strTmp.length()-1) == '\\')
            {
                strTmp = br.readLine();
                if(strTmp != null && strTmp.length() != 0)
                {
                    strIn = strIn.substring(0, strIn.length() - 1);
                    strIn += strTmp.trim();
                }
            }
        }
        br.close();
        fis.close();

        //  Determine if the PATH we are looking for exists in the hex value.
        //  Start with the "DLS" path.
        String strHexDLSEnv = "";
        // Encodes each character of strDLSEnv as lowercase hex followed by a comma. For example
        // "DLS_PATH" gives "44,4c,53,5f,50,41,54,48,". This matches how the bytes above are
        // written, so indexOf can find it.
        for (int i=0; i<strDLSEnv.length(); i++)
            strHexDLSEnv += Integer.toHexString(strDLSEnv.charAt(i)) + ",";

        if(bFound)
        {
            //  Add "DLS_PATH" if it doesn't already exist.
            if (strHex.indexOf(strHexDLSEnv) < 0)
            {
                // Copies bytes up to the first 00 token, then appends 3b, 25, the encoded name, 25
                // and a new 00 ending.
                String[] bytes = strHex.split(",");

                strHex = "";
                for(int i=0; i<bytes.length; i++)
                {
                    if(bytes[i].equals("00"))
                        break;
                    strHex += bytes[i] + ",";
                }
                strHex += "3b,25," + strHexDLSEnv + "25,00";
                addHexClassPath(strClassPathReg, strEnv, strHex);
            }
        }
        else
        {
            // When the variable does not exist, no line starts with the prefix, so a new hex(2)
            // entry holding only the reference is appended.
            findAndReplace( strClassPathReg,
    			            "\"" + strEnv + "\"=",
    			            "\"" + strEnv + "\"=hex(2):" +
    			                "25," + strHexDLSEnv + 
    			                "25,00\n",
                            true );
        }

        //  Point "DLS_PATH" / "DLS_CLASSPATH" to our install path.
        byte[] buf = strPath.getBytes();
        // Doubles each backslash so the path is written as a valid .reg string. For example C:\App
        // becomes C:\\App.
        strPath = "";
        for (int i=0; i<buf.length; i++)
            if(buf[i] == (byte)'\\')
                strPath += "\\\\";
            else
                strPath += (char)buf[i];
        // The DLS variable line is replaced if it is there, or appended if not, so it always
        // points at the current install path.
        findAndReplace( strClassPathReg,
			            "\"" + strDLSEnv + "\"=",
			            "\"" + strDLSEnv + "\"=" +
			                "\"" + strPath + "\"" +
			                "\n",
                        true );

        //  Update registry with modified entries.
        String[] params2 = { "regedit", "/s", strClassPathReg };
        // /s imports the edited file without asking. A FileNotFoundException or IOException
        // anywhere above skips this import.
        fe.executeCommand(params2, output);
    }
    catch (FileNotFoundException fnfe)
    {
        log.error(this, "updateWindowsPath error: " + fnfe.getMessage());
    }
    catch (IOException ioe)
    {
        log.error(this, "updateWindowsPath error: " + ioe.getMessage());
    }
    log.out(this, "updateWindowsPath");
}

/**
 * Builds a class path string: the install directory, its SupportJars folder, then every recorded
 * file whose path contains ".JAR". Each entry is followed by the platform separator.
 */
protected void updateClassPath()
{
	String strSep;
	String strFSep;
	if ( OsVersion.IS_WINDOWS )
	{
	    strSep = ";";
	    strFSep = "\\";
	}
	else
	{
	    strSep = ":";
	    strFSep = "/";
	}

    String strPath = null;
    String strTemp = null;
    // Example on Unix with install path /opt/app: the string starts as
    // "/opt/app:/opt/app/SupportJars:", and a recorded /opt/app/x.jar then adds "/opt/app/x.jar:".
    String strClassPath =   strInstallPath + strSep +
                            strInstallPath + strFSep + "SupportJars" + strSep;
    String strEnvPath = strInstallPath + strSep +
                        strInstallPath + strFSep + "SupportJars" + strSep;

    log.in(this, "updateClassPath");
    Iterator it = fileList.iterator();
    String strSave = "";
    while(it.hasNext())
    {
        File element = (File)it.next();
        strPath = element.getAbsolutePath();

        if(strPath != null)
        {
            strTemp = strPath.toUpperCase();
            // Matching is done in upper case and needs ".JAR" after the first character, so .jar
            // and .JAR files both count. A match in a directory name also counts.
            if (strTemp.indexOf(".JAR") > 0)
            {
                //  linux_comm jars are kept out of the classpath.
                if (strTemp.indexOf("LINUX_COMM") > 0)
                {
                    // Paths containing LINUX_COMM are not added to strClassPath. strSave keeps
                    // only the last one.
                    strSave = strPath + strSep;
                }
                else
                {
                    strClassPath += strPath + strSep;
                }
            }
        }
    }

	if ( OsVersion.IS_WINDOWS )
    {
        // CLASSPATH gets the full jar list. PATH gets only the install directory and SupportJars,
        // through DLS_PATH.
        updateWindowsPath("CLASSPATH", "DLS_CLASSPATH", strClassPath);
        updateWindowsPath("PATH", "DLS_PATH", strEnvPath);
    }
	else
	{
        // On Unix the class path is defined, then added to CLASSPATH and exported in /etc/profile.
        findAndReplace("/etc/profile", "DLS_CLASSPATH=", "DLS_CLASSPATH=" + strClassPath + "\n", true);
        // The define line is handled first, so that when neither line exists the definition is
        // appended above the export that uses it.
        findAndReplace("/etc/profile", "export CLASSPATH=$CLASSPATH:$DLS_CLASSPATH", "export CLASSPATH=$CLASSPATH:$DLS_CLASSPATH\n", true);
        chmod("/etc/profile", 644);
    }
    log.out(this, "updateClassPath");
}

/**
 * Unix only. Adds SupportJars to LD_LIBRARY_PATH through /etc/profile. The three lines are handled
 * in order, so that if all are missing they are appended as define, extend, then export.
 */
protected void updateLibraryPath()
{
    if ( OsVersion.IS_WINDOWS )
        return;

	String strSep;
	String strFSep;
    strSep = ":";
    strFSep = "/";
    log.in(this, "updateLibraryPath");

    // Only the SupportJars directory is added. The separator variables above are not used here.
    String strSoPath = strInstallPath + strFSep + "SupportJars";
    
    findAndReplace("/etc/profile", "DLS_LD_LIBRARY_PATH=", "DLS_LD_LIBRARY_PATH=" + strSoPath + "\n", true);
    // The whole line is both the search text and the replacement, so an existing line stays and a
    // missing one is appended.
    findAndReplace("/etc/profile", "LD_LIBRARY_PATH=$LD_LIBRARY_PATH:$DLS_LD_LIBRARY_PATH", "LD_LIBRARY_PATH=$LD_LIBRARY_PATH:$DLS_LD_LIBRARY_PATH\n", true);
    findAndReplace("/etc/profile", "export LD_LIBRARY_PATH", "export LD_LIBRARY_PATH\n", true);
    chmod("/etc/profile", 644);

    log.out(this, "updateLibraryPath");
}

/**
 * Writes strFilename.dls, putting strReplace in place of every line that starts with strFind, and
 * copies other lines with a "\n" ending. strReplace must carry its own newline. The method returns
 * true only if a line was replaced or strReplace was appended. In that case the original becomes
 * strFilename.bak and the .dls file takes its name. An empty strFind matches every line.
 */
protected boolean findAndReplace( String strFilename,
						          String strFind, 
					              String strReplace,
						          boolean bWriteIfNotFound)
{
    log.in(this, "findAndReplace: " + strFilename + ", " + strFind + ", " + strReplace);
    boolean bFound = false;

    File f = new File(strFilename);
    if(!f.exists())
    {
        log.out(this, "findAndReplace: File not found: " + strFilename);
        return bFound;
    }

    String strTempExtension = "dls";
    String strBakExtension = "bak";

    try
    {
        File oldFile;
        File newFile = null;
        String str = "";

        // Old .dls and .bak files from an earlier run are deleted first, so the renames below do
        // not fail because the name is taken.
        oldFile = new File(strFilename + "." + strTempExtension);
        oldFile.delete();
        oldFile = new File(strFilename + "." + strBakExtension);
        oldFile.delete();

        FileOutputStream fos = new FileOutputStream(strFilename + "." + strTempExtension);
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
        FileInputStream fis = new FileInputStream(strFilename);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        try 
        {
            str = br.readLine();
            while(str!=null)
            {
                // Only a match at the start of the line counts. Text found later in a line is left
                // alone.
                if(str.indexOf(strFind) == 0)
                {
                    bFound = true;
                    bw.write(strReplace);
                }
                else
                    bw.write(str + "\n");
                str = br.readLine();
            }
        }
        catch(NullPointerException npe) { }

        // With bWriteIfNotFound, a missing line is appended at the end of the file.
        if (bFound == false && bWriteIfNotFound == true)
        {
            bw.write(strReplace);
            bFound = true;
        }
        
        bw.close();
        br.close();

        // When nothing changed, the original file stays as it is and only the .dls copy is left
        // behind.
        if (bFound == true)
        {
            //  Now backup the original file, then rename the new one to the original name.
            oldFile = new File(strFilename);
            newFile = new File(strFilename + "." + strBakExtension);
            oldFile.renameTo(newFile);
            oldFile = new File(strFilename + "." + strTempExtension);
            newFile = new File(strFilename);
            oldFile.renameTo(newFile);
        }
    }
    catch(FileNotFoundException fnfe)
    {
        log.error(this, "Error in findAndReplace: " + fnfe.getMessage());
    }
    catch(IOException ioe)
    {
        log.error(this, "Error in findAndReplace: " + ioe.getMessage());
    }
    log.out(this, "findAndReplace");
    return bFound;
}

/**
 * Sets the device-info fields shared by every scale entry. The bus defaults to USB, and callers
 * overwrite it for RS232 entries.
 */
protected void setCommonScaleDi(DLSDeviceInfo dlsDeviceInfo)
{
    dlsDeviceInfo.setServiceInstanceFactoryClass("com.alrovel.jpos.service.DLSScaleInstanceFactory");
    dlsDeviceInfo.setServiceClass("com.alrovel.jpos.service.DLSScaleService");
    dlsDeviceInfo.setVendorName("Example Devices Inc.");
    dlsDeviceInfo.setVendorURL("http://www.device-vendor.example");
    dlsDeviceInfo.setDeviceCategory("Scale");
    dlsDeviceInfo.setJposVersion("1.13");
    dlsDeviceInfo.setProductName("ScaleService");
    dlsDeviceInfo.setProductDescription("ScaleService");
    dlsDeviceInfo.setProductURL("http://www.device-vendor.example");
    dlsDeviceInfo.setDeviceBus("USB");
}

protected void setCommonScannerDi(DLSDeviceInfo dlsDeviceInfo)
{
    dlsDeviceInfo.setServiceInstanceFactoryClass("com.alrovel.jpos.service.DLSScannerInstanceFactory");
    dlsDeviceInfo.setServiceClass("com.alrovel.jpos.service.DLSScannerService");
    dlsDeviceInfo.setVendorName("Example Devices Inc.");
    dlsDeviceInfo.setVendorURL("http://www.device-vendor.example");
    dlsDeviceInfo.setDeviceCategory("Scanner");
    dlsDeviceInfo.setJposVersion("1.13");
    dlsDeviceInfo.setProductName("ScannerService");
    dlsDeviceInfo.setProductDescription("ScannerService");
    dlsDeviceInfo.setProductURL("http://www.device-vendor.example");
    dlsDeviceInfo.setDeviceBus("USB");
}

/**
 * For each logical name that has no saved configuration, it fills one shared DLSDeviceInfo with
 * defaults and saves both the device info and its scanner or scale config. It then moves jpos.xml
 * from the working directory into the install path.
 */
protected void updateJavaPosRegistry()
{
    log.in(this, "updateJavaPosRegistry");

    DLSScaleConfig dlsScaleCfg = new DLSScaleConfig();
    DLSScannerConfig dlsScannerCfg = new DLSScannerConfig();
    DLSDeviceInfo dlsDeviceInfo = new DLSDeviceInfo();

    //      DLS N-Tech Scanner Sample.
    if (!dlsDeviceInfo.loadConfiguration("defaultScanner"))
    {
        // setCommonScannerDi must come first, because the calls after it overwrite some of its
        // values. In the RS232 blocks below, it sets the bus to USB and then setDeviceBus changes
        // it to RS232.
        setCommonScannerDi(dlsDeviceInfo);
        dlsDeviceInfo.setProductId(0x1102);
        dlsDeviceInfo.setVendorId(0x05f9);
        dlsDeviceInfo.setUsage(0x4a00);
        dlsScannerCfg.loadConfiguration(dlsDeviceInfo.getLogicalName());
        dlsDeviceInfo.saveConfiguration();
        dlsScannerCfg.saveConfiguration();
    }

    //      DLS 1000i USB Scanner Sample.
    if (!dlsDeviceInfo.loadConfiguration("DLS-1000i-USB-Scanner"))
    {
        setCommonScannerDi(dlsDeviceInfo);
        dlsDeviceInfo.setProductId(0x1601);
        dlsDeviceInfo.setVendorId(0x05f9);
        dlsDeviceInfo.setUsage(0x4a00);
        dlsScannerCfg.loadConfiguration(dlsDeviceInfo.getLogicalName());
        dlsDeviceInfo.saveConfiguration();
        dlsScannerCfg.saveConfiguration();
    }

    //      DLS 2500 USB Scanner Sample.
    if (!dlsDeviceInfo.loadConfiguration("DLS-2500-USB-Scanner"))
    {
        setCommonScannerDi(dlsDeviceInfo);
        dlsDeviceInfo.setProductId(0x0201);
        dlsDeviceInfo.setVendorId(0x05f9);
        dlsDeviceInfo.setUsage(0x4b00);
        dlsScannerCfg.loadConfiguration(dlsDeviceInfo.getLogicalName());
        dlsDeviceInfo.saveConfiguration();
        dlsScannerCfg.saveConfiguration();
    }

    //      DLS 6000 USB Scanner Sample.
    if (!dlsDeviceInfo.loadConfiguration("DLS-6000-USB-Scanner"))
    {
        setCommonScannerDi(dlsDeviceInfo);
        dlsDeviceInfo.setProductId(0x4902);
        dlsDeviceInfo.setVendorId(0x04b3);
        dlsDeviceInfo.setUsage(0x4b00);
        dlsScannerCfg.loadConfiguration(dlsDeviceInfo.getLogicalName());
        dlsDeviceInfo.saveConfiguration();
        dlsScannerCfg.saveConfiguration();
    }

    if (!dlsDeviceInfo.loadConfiguration("DLS-6500-USB-Scanner"))
    {
        setCommonScannerDi(dlsDeviceInfo);
        dlsDeviceInfo.setProductId(0x0202);
        dlsDeviceInfo.setVendorId(0x05f9);
        dlsDeviceInfo.setUsage(0x4b00);
        dlsScannerCfg.loadConfiguration(dlsDeviceInfo.getLogicalName());
        dlsDeviceInfo.saveConfiguration();
        dlsScannerCfg.saveConfiguration();
    }

    //      DLS 8400 USB Scanner Sample.
    if (!dlsDeviceInfo.loadConfiguration("DLS-8400-USB-Scanner"))
    {
        setCommonScannerDi(dlsDeviceInfo);
        dlsDeviceInfo.setProductId(0x1501);
        dlsDeviceInfo.setVendorId(0x05f9);
        dlsDeviceInfo.setUsage(0x4a00);
        dlsScannerCfg.loadConfiguration(dlsDeviceInfo.getLogicalName());
        dlsDeviceInfo.saveConfiguration();
        dlsScannerCfg.saveConfiguration();
    }

    //      DLS Magellan USB Scanner Sample.
    //  Configure a Magellan Scanner
    //  Leave all default values.
    if (!dlsDeviceInfo.loadConfiguration("DLS-Magellan-USB-Scanner"))
    {
        setCommonScannerDi(dlsDeviceInfo);
        dlsDeviceInfo.setProductId(0x0101);
        dlsDeviceInfo.setVendorId(0x05f9);
        dlsDeviceInfo.setUsage(0x4a00);
        dlsScannerCfg.loadConfiguration(dlsDeviceInfo.getLogicalName());
        dlsDeviceInfo.saveConfiguration();
        dlsScannerCfg.saveConfiguration();
    }

    if (!dlsDeviceInfo.loadConfiguration("DLS-Duet-USB-Scanner"))
    {
        setCommonScannerDi(dlsDeviceInfo);
        dlsDeviceInfo.setProductId(0x4902);
        dlsDeviceInfo.setVendorId(0x04b3);
        dlsDeviceInfo.setUsage(0x4b00);
        dlsScannerCfg.loadConfiguration(dlsDeviceInfo.getLogicalName());
        dlsDeviceInfo.saveConfiguration();
        dlsScannerCfg.saveConfiguration();
    }

    //      DLS 2500 RS-232 Scanner Sample.
    if (!dlsDeviceInfo.loadConfiguration("DLS-2500-RS232-Scanner"))
    {
        setCommonScannerDi(dlsDeviceInfo);
        // Serial entries set port and line settings in place of the USB product, vendor and usage
        // IDs.
        dlsDeviceInfo.setDeviceBus("RS232");
        dlsDeviceInfo.setPort(1);
        dlsDeviceInfo.setBaud(9600);
        dlsDeviceInfo.setDatabits(8);
        dlsDeviceInfo.setParity("None");
        dlsDeviceInfo.setStopbits(1);
        dlsDeviceInfo.setSingleCable(false);

        dlsScannerCfg.loadConfiguration(dlsDeviceInfo.getLogicalName());

        dlsDeviceInfo.saveConfiguration();
        dlsScannerCfg.saveConfiguration();
    }

    //      DLS 6000 RS-232 Scanner Sample.
    if (!dlsDeviceInfo.loadConfiguration("DLS-6000-RS232-Scanner"))
    {
        setCommonScannerDi(dlsDeviceInfo);
        dlsDeviceInfo.setDeviceBus("RS232");
        dlsDeviceInfo.setPort(1);
        dlsDeviceInfo.setBaud(9600);
        dlsDeviceInfo.setDatabits(8);
        dlsDeviceInfo.setParity("None");
        dlsDeviceInfo.setStopbits(1);
        dlsDeviceInfo.setSingleCable(false);

        dlsScannerCfg.loadConfiguration(dlsDeviceInfo.getLogicalName());

        dlsDeviceInfo.saveConfiguration();
        dlsScannerCfg.saveConfiguration();
    }

    if (!dlsDeviceInfo.loadConfiguration("DLS-6500-RS232-Scanner"))
    {
        setCommonScannerDi(dlsDeviceInfo);
        dlsDeviceInfo.setDeviceBus("RS232");
        dlsDeviceInfo.setPort(1);
        dlsDeviceInfo.setBaud(9600);
        dlsDeviceInfo.setDatabits(8);
        dlsDeviceInfo.setParity("None");
        dlsDeviceInfo.setStopbits(1);
        dlsDeviceInfo.setSingleCable(false);

        dlsScannerCfg.loadConfiguration(dlsDeviceInfo.getLogicalName());

        dlsDeviceInfo.saveConfiguration();
        dlsScannerCfg.saveConfiguration();
    }

    //      DLS Magellan RS-232 Scanner Sample.
    //  Configure a Magellan RS-232 Scanner
    //  If your scanner is using a single cable, make sure that the
    //  "isSingleCable" property is set to "true".  Be sure to configure the
    //  the values of the Scale.  For single cable devices the scanner and 
    //  scale must be on the same COM port and have matching RS232 configurations.
    if (!dlsDeviceInfo.loadConfiguration("DLS-Magellan-RS232-Scanner"))
    {
        setCommonScannerDi(dlsDeviceInfo);
        dlsDeviceInfo.setDeviceBus("RS232");
        dlsDeviceInfo.setPort(1);
        dlsDeviceInfo.setBaud(9600);
        dlsDeviceInfo.setDatabits(8);
        dlsDeviceInfo.setParity("None");
        dlsDeviceInfo.setStopbits(1);
        dlsDeviceInfo.setSingleCable(false);

        dlsScannerCfg.loadConfiguration(dlsDeviceInfo.getLogicalName());
        dlsScannerCfg.setCanAcceptStatisticsCmd(true);

        dlsDeviceInfo.saveConfiguration();
        dlsScannerCfg.saveConfiguration();
    }

    if (!dlsDeviceInfo.loadConfiguration("DLS-Magellan-RS232-Scanner-SingleCable"))
    {
        setCommonScannerDi(dlsDeviceInfo);
        dlsDeviceInfo.setDeviceBus("RS232");
        dlsDeviceInfo.setPort(3);
        dlsDeviceInfo.setBaud(9600);
        dlsDeviceInfo.setDatabits(7);
        dlsDeviceInfo.setParity("Odd");
        dlsDeviceInfo.setStopbits(1);
        dlsDeviceInfo.setSingleCable(true);

        dlsScannerCfg.loadConfiguration(dlsDeviceInfo.getLogicalName());

        dlsDeviceInfo.saveConfiguration();
        dlsScannerCfg.saveConfiguration();
    }

    //      DLS Magellan USB Scale Sample.
    //  Configure a Magellan Scale
    if (!dlsDeviceInfo.loadConfiguration("DLS-Magellan-USB-Scale"))
    {
        setCommonScaleDi(dlsDeviceInfo);
        dlsDeviceInfo.setProductId(0x0101);
        dlsDeviceInfo.setVendorId(0x05f9);
        dlsDeviceInfo.setUsage(0x6e00);

        dlsScaleCfg.loadConfiguration(dlsDeviceInfo.getLogicalName());

        dlsDeviceInfo.saveConfiguration();
        dlsScaleCfg.saveConfiguration();
    }

    if (!dlsDeviceInfo.loadConfiguration("defaultScale"))
    {
        setCommonScaleDi(dlsDeviceInfo);
        dlsDeviceInfo.setProductId(0x0101);
        dlsDeviceInfo.setVendorId(0x05f9);
        dlsDeviceInfo.setUsage(0x6e00);

        dlsScaleCfg.loadConfiguration(dlsDeviceInfo.getLogicalName());

        dlsDeviceInfo.saveConfiguration();
        dlsScaleCfg.saveConfiguration();
    }

    //      DLS Magellan RS-232 Scale Sample.
    //  Configure a Magellan Scale
    if (!dlsDeviceInfo.loadConfiguration("DLS-Magellan-RS232-Scale"))
    {
        setCommonScaleDi(dlsDeviceInfo);
        dlsDeviceInfo.setDeviceBus("RS232");
        dlsDeviceInfo.setPort(2);
        dlsDeviceInfo.setBaud(9600);
        dlsDeviceInfo.setDatabits(7);
        dlsDeviceInfo.setParity("Even");
        dlsDeviceInfo.setStopbits(1);
        dlsDeviceInfo.setSingleCable(false);

        dlsScaleCfg.loadConfiguration(dlsDeviceInfo.getLogicalName());

        dlsDeviceInfo.saveConfiguration();
        dlsScaleCfg.saveConfiguration();
    }

    if (!dlsDeviceInfo.loadConfiguration("DLS-Magellan-RS232-Scale-SingleCable"))
    {
        setCommonScaleDi(dlsDeviceInfo);
        dlsDeviceInfo.setDeviceBus("RS232");
        dlsDeviceInfo.setPort(3);
        dlsDeviceInfo.setBaud(9600);
        dlsDeviceInfo.setDatabits(7);
        dlsDeviceInfo.setParity("Odd");
        dlsDeviceInfo.setStopbits(1);
        dlsDeviceInfo.setSingleCable(true);

        dlsScaleCfg.loadConfiguration(dlsDeviceInfo.getLogicalName());

        dlsDeviceInfo.saveConfiguration();
        dlsScaleCfg.saveConfiguration();
    }

    File oldFile;
    File newFile = null;

    // The relative name resolves against the JVM's working directory. If no jpos.xml is there,
    // renameTo fails and the chmod below returns because the path does not exist.
    oldFile = new File("jpos.xml");
    newFile = new File(strInstallPath + File.separatorChar + "jpos.xml");
    oldFile.renameTo(newFile);

    //  Make "jpos.xml" readable and writable by all.
    chmod(newFile.getAbsolutePath(), 666);

    log.out(this, "updateJavaPosRegistry");
}

/**
 * Runs the chmod command on an existing path and does nothing on Windows, for a null path or for a
 * missing path. Failures are only logged.
 */
protected void chmod(String strPath, int permissions)
{
	if(OsVersion.IS_WINDOWS)
		return;

	if(strPath == null)
		return;
	try {
        File path = new File(strPath);
		if (!path.exists()) return;
	    // The decimal digits become the octal mode string the command expects. For example 755
	    // gives "755", which is rwxr-xr-x.
	    String permStr = Integer.toString(permissions);
	    String[] params = { "chmod", permStr, path.getAbsolutePath() };
	    String[] output = new String[2];
	    FileExecutor fe = new FileExecutor();
	    fe.executeCommand(params, output);
	} catch (Exception ioe) {
	    log.error(this, "chmod error for: " + strPath + "," + permissions + "," + ioe.getMessage());
	}
	return;
}
	
/**
 * Sets the application version recorded in the IzPack install data to "1.13.00".
 */
public void setInstalldata(AutomatedInstallData data)
{
    //  App version.
    data.info.setAppVersion("1.13.00");
}

}
