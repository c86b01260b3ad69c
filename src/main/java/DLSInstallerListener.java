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
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Installer listener that records installed files, applies Unix permissions, and, after all packs,
 * runs the system changes for each optional pack that was selected.
 */
public class DLSInstallerListener extends SimpleInstallerListener 
{
	protected static final String strUsbfs = "usbfs                   /proc/bus/usb           usbfs   noauto,devmode=0666 0 0\n";
	protected static final String strSysInit = "[ -d /proc/bus/usb ] && mount usbfs\n";
	protected int numCommPorts = 4;
	protected String strInstallPath;

	public DLSInstallerListener()
	{
		try {
			String str = System.getProperty("os.name");
			str = str.toUpperCase();
			if (!OsVersion.IS_WINDOWS) {
				str = System.getProperty("user.name");
				// On every platform except Windows, setup must run as root because it edits files
				// under /etc and changes device permissions. Any other user gets a message and the
				// process exits. Exceptions here are swallowed, so a missing property does not
				// stop the install.
				if (!str.equals("root"))
				{
					System.out.print("\r\nSorry: "+ str + ", but setup.jar must be run as root\r\n\r\n");
					System.exit(1);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Creates a new <tt>FileOutputStream</tt> object with the 
	 * specified name.  Files will be created in overwrite mode and will NOT
	 * be appended to.
	 *
	 * @param  fileName - Location of the file in a filesystem
	 * @return a FileOutputStream object
	 */
	private FileOutputStream getOutputStream(String fileName)
	{	FileOutputStream		outputStream = null;

		// create a new output stream
		try
		{				outputStream = new FileOutputStream (fileName);				}
		catch (FileNotFoundException fnf) {	outputStream = null;   			}
		catch (SecurityException se) {	outputStream = null;	}
		// Null means the file could not be opened or access was denied, so callers must check
		// before writing.
		return outputStream;
	}

	protected ArrayList<File> fileList = new ArrayList<File>();

	/**
	 * Returning true makes the installer call beforeFile, afterFile and afterDir for each pack
	 * file.
	 */
	@Override
	public boolean isFileListener() {return true;}
	@Override
	public void beforeFile(File file,PackFile packFile) throws Exception
	{
		if (file != null) {
			// The collected files are read later by updateClassPath to build the jar list.
			fileList.add(file);
		}
	}

	@Override
	public void afterFile(File fileIn,PackFile pf) throws Exception
	{
		if (fileIn == null) return;
	    // A default of 644 is applied first. A per-file "chmod.file" Integer in the pack
	    // additionals then overrides it.
	    chmod(fileIn.getAbsolutePath(),644);

	    if (pf.getAdditionals() == null) return;
	    Object chmodValue = pf.getAdditionals().get("chmod.file");
	    int fileVal = -1;
	    if (chmodValue != null && chmodValue instanceof Integer) {
	    	fileVal = (Integer) chmodValue;
	    }
	    chmod(fileIn.getAbsolutePath(),fileVal);
	}

	@Override
	public void afterDir(File dirPath,PackFile pf) throws Exception
	{
		if (dirPath == null) return;
	    // Directories default to 755 and can be overridden by a "chmod.dir" Integer.
	    chmod(dirPath.getAbsolutePath(),755);
	    
	    if (pf.getAdditionals() == null) return;
	    Object chmodValue = pf.getAdditionals().get("chmod.dir");
	    int fileVal = -1;
	    if (chmodValue != null && chmodValue instanceof Integer) {
	    	fileVal = (Integer) chmodValue;
	    }
	    chmod(dirPath.getAbsolutePath(),fileVal);
	}

	protected AbstractUIProgressHandler handler;
	protected boolean bUpdateClasspath = false;
	protected boolean bUpdateComport = false;
	protected boolean bUpdateUsb = false;
	protected boolean bUpdateLibrarypath = false;
	@Override
	public void beforePack(Pack pack,Integer packNumber,
			  AbstractUIProgressHandler handler)  throws Exception
	{
		String str = pack.name;
		if (str != null)
		{
			// Pack names must match exactly. Each match only sets a flag, and the work happens in
			// afterPacks once the install path is known.
			if (str.equals("Update CLASSPATH"))  bUpdateClasspath = true;
			else if (str.equals("Update COM port Access")) bUpdateComport = true;
			else if (str.equals("Update USB Access")) bUpdateUsb = true;
			else if (str.equals("Update LD_LIBRARY_PATH")) bUpdateLibrarypath = true;
		}
	}

	@Override
	public void afterPacks(AutomatedInstallData idata,AbstractUIProgressHandler handler) throws Exception
	{
		strInstallPath = idata.getInstallPath();
		this.handler = handler;
		// The install path and handler must be set before these run, because the update methods
		// read them.
		if (bUpdateUsb)	updateFSTab();		// Add line to /etc/fstab for usb
		if (bUpdateComport) updateLocal();		// Set access to com ports
		if (bUpdateClasspath) updateClassPath();	// add install jars to the CLASSPATH
		if (bUpdateLibrarypath) updateLibraryPath();	// add install so files to the LD_LIBRARY_PATH

		if (OsVersion.IS_WINDOWS)
			handler.emitNotification("A system reboot is required for changes to take effect.");
		else
			handler.emitNotification("A Logoff and Logon is required for changes to take effect.");

		FileExecutor fe = null;
		String[] output = null;

		// Create the symbolic link from libJavaxUsb*.so to libJavaxUsb.so
		if (System.getProperty("sun.arch.data.model").contains("32")) {
			// The data model decides which native library the fixed name libJavaxUsb.so links to,
			// for example libJavaxUsb64.so on a 64-bit JVM.
			String[] params = new String[] {
					"ln", 
					"-s", 
					strInstallPath + "/SupportJars/libJavaxUsb32.so",
					strInstallPath + "/SupportJars/libJavaxUsb.so"};
			output = new String[2];
			fe = new FileExecutor();
			fe.executeCommand(params,output);
		}
		else {
			String[] params = new String[] {
					"ln", 
					"-s", 
					strInstallPath + "/SupportJars/libJavaxUsb64.so",
					strInstallPath + "/SupportJars/libJavaxUsb.so"};
			output = new String[2];
			fe = new FileExecutor();
			fe.executeCommand(params,output);
		}

		cleanup();
	}

	protected void cleanup()
	{
		// Signals the application installer is complete.
		// This method enables cleanup of any allocated resources
		
	}

	protected void updateFSTab()
	{
		if (OsVersion.IS_WINDOWS) return;
		updateSysInit();

		/* **********************************************************************
		 *	If USB option is chosen, update the fstab line for /proc/bus/usb
		 *		usbfs                   /proc/bus/usb           usbfs   noauto,devmode=0666 0 0
		 *
		 *	If the line is there, remount usbfs; otherwise mount
		 *	/proc/bus/usb directly with devmode=0666.
		 **********************************************************************  */
		FileExecutor fe = new FileExecutor();
		String[] output = new String[2];

		// A "usbfs" line is rewritten in fstab only if one already exists (false means never
		// append). With the entry present, usbfs is remounted by name. Otherwise /proc/bus/usb is
		// mounted directly with -n, so mtab is not written.
		if (findAndReplace("/etc/fstab","usbfs",strUsbfs,false)) {
			String[] umount = new String[] {"umount","usbfs"};
			fe.executeCommand(umount,output);
			String[] mount = new String[] {"mount","usbfs"};
			fe.executeCommand(mount,output);
		} else {
			String[] umount = new String[] {"umount","/proc/bus/usb"};
			fe.executeCommand(umount,output);
			String[] mount = new String[] {"mount","-n","-t","usbfs","-o","devmode=0666","/proc/bus/usb","/proc/bus/usb"};
			fe.executeCommand(mount,output);
		}

		chmod("/etc/fstab",644);
	}

	protected void updateLocal()
	{
		if (OsVersion.IS_WINDOWS) return;
		boolean bTemp = (new File("/etc/rc.d/boot.local")).canWrite();
		// Set the /dev/ttyS? ports to be raw and readable/writable
		File f;
		String strFilename = "/etc/rc.d/boot.local";
		f = new File(strFilename);
		// boot.local is used only when it exists and is writable; otherwise rc.local is edited.
		if (f.exists() && f.canWrite()) {
			strFilename = "/etc/rc.d/boot.local";
		} else {
			strFilename = "/etc/rc.d/rc.local";
		}
		int i;
		// For ttyS0 through ttyS(numCommPorts-1), the stty and chmod lines are added to the
		// startup script for later boots. They are also applied now, so the ports work before a
		// reboot.
		for (i=0; i<numCommPorts; i++)
		{
			String strFind = "stty --file=/dev/ttyS" + Integer.toString(i) + " raw";
			String strReplace = strFind + "\n";
			findAndReplace(strFilename,strFind,strReplace,true);
			String[] params = new String[] {
					"stty",
					"--file=/dev/ttyS" + Integer.toString(i),
					"raw"
			};
			FileExecutor fe = new FileExecutor();
			String[] output = new String[2];
			fe.executeCommand(params,output);

			strFind = "chmod a+rw /dev/ttyS" + Integer.toString(i);
			strReplace = strFind + "\n";
			findAndReplace(strFilename,strFind,strReplace,true);
			chmod("/dev/ttyS" + Integer.toString(i),666);
		}

		// 755 keeps the startup script executable.
		chmod(strFilename,755);
	}

	protected void updateSysInit()
	{
		if (OsVersion.IS_WINDOWS) return;
		String strFilename = "/etc/rc.d/rc.sysinit";
		ArrayList<String> v = new ArrayList<String>();
		String line;
		try {
			FileInputStream fis = new FileInputStream(strFilename);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			line = br.readLine();
			while (line != null)
			{
				// Only usbfs mount lines that lack devmode=0666 are collected, so a second run
				// leaves the file unchanged.
				if (line.indexOf("mount -n -t usbfs") >= 0 && line.indexOf("devmode=0666") < 0) v.add(line);
				line = br.readLine();
			}
		} catch (NullPointerException npe) {
		} catch (FileNotFoundException fnfe) {
		} catch (IOException ioe) {
		}
		Iterator it = v.iterator();
		int pos = 0;
		while (it.hasNext())
		{
			line = (String)it.next();
			pos = line.indexOf("mount -n -t usbfs");
			if (pos >= 0)
			{
				try {
					// The offset 18 is the 17 characters of "mount -n -t usbfs" plus the following
					// space. For example, "mount -n -t usbfs /proc/bus/usb /proc/bus/usb" becomes
					// "mount -n -t usbfs -o devmode=0666 /proc/bus/usb /proc/bus/usb". A line that
					// ends right at "usbfs" throws here and is left as it was.
					String strTmp = line.substring(0,pos+18) + "-o devmode=0666 " + line.substring(pos+18) + "\n";
					findAndReplace(strFilename,line,strTmp,false);
				} catch (Exception ex) {}
			}
		}
		chmod("/etc/rc.d/rc.sysinit",755);
	}

	protected void addHexClassPath(String strFilename,String strEnv,String strHexValue)
	{
		try {
			ArrayList<String> list = new ArrayList<String>();
			String line = "";
			FileInputStream fis = new FileInputStream(strFilename);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));

			line = br.readLine();
			while (line != null)
			{
				list.add(line);
				line = br.readLine();
			}
			br.close();
			fis.close();

			// remove the old file
			File delFile = new File(strFilename);
			delFile.delete();
			FileOutputStream fos = new FileOutputStream(strFilename);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
			Iterator it = list.iterator();
			while (it.hasNext())
			{
				line = (String)it.next();
				String strTmp = line.toUpperCase();
				// 12 is taken as the column where the value starts after the quoted name. Once
				// past column 78, the output breaks after a comma with "\" plus an indented new
				// line, and the count restarts at 2.
				int pos = 12;
				// strEnv must be uppercase, because only the line is uppercased for the
				// comparison.
				if (strTmp.indexOf("\"" + strEnv + "\"") == 0)
				{	// write a reg file with the value to be added to CLASSPATH
					// check if the current classpath is multiple lines
					// if so, skip reading them
					while (it.hasNext() && line.charAt(line.length()-1) == '\\') line = (String)it.next();
					// now, write out the new line
					bw.write("\"" + strEnv + "\"=");
					int i;
					for (i=0; i<strHexValue.length(); i++)
					{	pos++;
						bw.write(strHexValue.charAt(i));
						if (pos > 78 && strHexValue.charAt(i) == ',' )
						{	// write a \ here
							pos = 2;
							bw.write("\\\n  ");
						}
					}
					bw.write("\n");
				}
				else
					bw.write(line+"\n");
			}
			bw.close();
		} catch (Exception ex) {
		}
	}

	protected void updateWindowsPath(String strEnv,String strDLSEnv,String strPath)
	{
		try {
			boolean bFound = false;
			int pos = 0;
			String strHex = "";
			String strClassPathReg = "c:\\ClassPath.reg";

			// use regedit to extract the current CLASSPATH
			// if not there, then use the new CLASSPATH
			String[] params = new String[] {
					"regedit",
					"/E:A",
					strClassPathReg,
					"\"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment\""
			};
			String[] output = new String[2];
			FileExecutor fe = new FileExecutor();
			fe.executeCommand(params,output);

			// read the output file for CLASSPATH environment variable
			FileInputStream fis = new FileInputStream(strClassPathReg);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String strIn = br.readLine();
			while (strIn != null)
			{
				String upperIn = strIn.toUpperCase();
				// regedit /E:A exports the Environment key as an ANSI .reg file. strEnv must be
				// uppercase.
				if (upperIn.indexOf("\"" + strEnv + "\"=") == 0)
				{	// get the HEX value
					pos = strIn.indexOf("=");
					strHex = strIn.substring(pos+1);
					if (strHex.indexOf("hex(2):") != 0)
					{	// convert string to hex for REG file format
						char prvCh = ' ';  // prev char
						byte[] bIn = strHex.getBytes();
						strHex = "hex(2):";
						int i;
						// The range 1 to length-2 drops the surrounding quotes. A doubled
						// backslash, as the .reg format escapes it, becomes one byte. For example,
						// "C:\\a" gives hex(2):43,3a,5c,61, and the 00 terminator is appended
						// below.
						for (i=1; i<bIn.length-1; i++)
						{	// this converts the chars in string to hex for REG file
							// if both this char and prev are \ chars, ignore
							if (prvCh != '\\' || bIn[i] != '\\')
								strHex += (Integer.toHexString(bIn[i] & 0xff) + (bIn.length==i-1?"":","));
							prvCh = (char)bIn[i];
						}
						// add last NULL byte
						strHex += "00";
					}
					bFound = true;
					break;
				}
				else
				{	// skip over the rest of the "\" lines
					// Continuation lines ending in "\" are joined, so the next comparison sees a
					// full value line.
					strIn = br.readLine();
					String strTmp = strIn;
					while (strTmp != null && strTmp.length() != 0 && strTmp.charAt(strTmp.length()-1) == '\\')
					{	strTmp = br.readLine();
						if (strTmp != null && strTmp.length() != 0)
						{	strIn = strIn.substring(0,strIn.length()-1);
							strIn += strTmp.trim();
						}
					}
				}
			}
			br.close();
			fis.close();

			// convert the DLS CLASS PATH to HEX string for REG file format
			String strHexDLSEnv = "";
			for (int i=0; i<strDLSEnv.length(); i++)
			{	strHexDLSEnv += (Integer.toHexString(strDLSEnv.charAt(i)) + ",");	}
			if (bFound)
			{	// see if DLS_CLASSPATH is already in the CLASSPATH - if not, add it
				if (strHex.indexOf(strHexDLSEnv) < 0)
				{	String[] bytes = strHex.split(",");
					strHex = "";
					// Bytes are copied up to the first 00 terminator, then ";%name%" is added: 3b
					// is ';' and 25 is '%'. The result ends with a new 00.
					for (int i=0; i<bytes.length && !bytes[i].equals("00");i++)
					{	strHex += (bytes[i] + ",");	}
					// add ;%DLS_CLASSPATH% to the classpath value
					strHex += ("3b,25," + strHexDLSEnv + "25,00");
					addHexClassPath(strClassPathReg,strEnv,strHex);
				}
			} else
			{	// add the entire CLASSPATH environment
				// With no existing value, the variable is written as just %name% in hex(2) form,
				// which is expandable.
				findAndReplace(strClassPathReg,"\"" + strEnv + "\"=","\"" + strEnv + "\"=hex(2):25," + strHexDLSEnv + "25,00\n",true);
			}
			// need to add the DLS_CLASSPATH environment variable
			// convert any single \ to \\
			byte[] buf = strPath.getBytes();
			strPath = "";
			for (int i=0; i<buf.length; i++)
			{
				// Backslashes are doubled because plain string values in a .reg file use backslash
				// escapes.
				if (buf[i] == '\\') strPath += "\\\\";
				else strPath += (char)buf[i];
			}
			findAndReplace(strClassPathReg,"\"" + strDLSEnv + "\"=","\"" + strDLSEnv + "\"=" + "\"" + strPath + "\"\n",true);

			// set the CLASSPATH based on the CLASSPATH reg file
			String[] params2 = new String[] {
					"regedit",
					"/s",
					strClassPathReg
			};
			// The /s switch imports the edited file without prompting.
			fe.executeCommand(params2,output);
		} catch (FileNotFoundException fnfe) {
		} catch (IOException ioe) {
		}
	}

	protected void updateClassPath()
	{
		String strSep,strFSep;
		// Add jars to Classpath
		if (OsVersion.IS_WINDOWS)
		{	strSep = ";";
			strFSep = "\\";
		}
		else
		{	strSep = ":";
			strFSep = "/";
		}

		String strPath = null;
		String strTemp = null;
		// DLS added jars to the CLASSPATH
		String strClassPath = strInstallPath + strSep + strInstallPath + strFSep + "SupportJars" + strSep;
		String strEnvPath = strInstallPath + strSep + strInstallPath + strFSep + "SupportJars" + strSep;
		Iterator it = fileList.iterator();
		String	strSave =	"";
		while (it.hasNext())
		{
			File element = (File)it.next();
			strPath = element.getAbsolutePath();
			if (strPath != null)
			{
				// keep linux_comm.jar out of the classpath list
				strTemp = strPath.toUpperCase();
				if (strTemp.indexOf(".JAR") > 0)
				{
					// A jar whose path contains LINUX_COMM is kept out of the classpath list.
					if (strTemp.indexOf("LINUX_COMM") > 0) strSave = strPath + strSep;
					else strClassPath += (strPath + strSep);
				}
			}
		}
		if (OsVersion.IS_WINDOWS)
		{	// need to append new CLASSPATH to the current CLASSPATH
			updateWindowsPath("CLASSPATH","DLS_CLASSPATH",strClassPath);

			// need to append new PATH to the current PATH
			updateWindowsPath("PATH","DLS_PATH",strEnvPath);
		}
		else
		{	// add the jars to the CLASSPATH in /etc/profile: define, then extend and export
			findAndReplace("/etc/profile","DLS_CLASSPATH=","DLS_CLASSPATH=" + strClassPath + "\n",true);
			findAndReplace("/etc/profile","export CLASSPATH=$CLASSPATH:$DLS_CLASSPATH","export CLASSPATH=$CLASSPATH:$DLS_CLASSPATH\n",true);
			// change /etc/profile to 644 permissions
			chmod("/etc/profile",644);		}
	}

	protected void updateLibraryPath()
	{
		String strSep,strFSep;
		if (OsVersion.IS_WINDOWS) return;
		else
		{	strSep = ":";
			strFSep = "/";		}

		// DLS added shared libraries to the LD_LIBRARY_PATH
		String strSoPath = strInstallPath + strFSep + "SupportJars";
		// The order matters when lines are appended: the variable must be defined before it is
		// added to LD_LIBRARY_PATH, and that must come before the export. The last two replace a
		// matching line with identical text, so in effect they are only appended when missing.
		findAndReplace("/etc/profile","DLS_LD_LIBRARY_PATH=","DLS_LD_LIBRARY_PATH=" + strSoPath + "\n",true);
		findAndReplace("/etc/profile","LD_LIBRARY_PATH=$LD_LIBRARY_PATH:$DLS_LD_LIBRARY_PATH","LD_LIBRARY_PATH=$LD_LIBRARY_PATH:$DLS_LD_LIBRARY_PATH\n",true);
		findAndReplace("/etc/profile","export LD_LIBRARY_PATH","export LD_LIBRARY_PATH\n",true);
		chmod("/etc/profile",644);
	}

	protected boolean findAndReplace(String strFilename,String strFind,String strReplace,boolean bWriteIfNotFound)
	{	boolean bFound = false;
		File f = new File(strFilename);
		if (!f.exists() ) return bFound;

		String strTempExtension = "dls";
		String strBakExtension = "bak";

		try {
			File newFile = null;
			String line = "";
			File oldFile = new File(strFilename + "." + strTempExtension);
			oldFile.delete();
			oldFile = new File(strFilename + "." + strBakExtension);
			oldFile.delete();

			FileOutputStream fos = new FileOutputStream(strFilename + "." + strTempExtension);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
			FileInputStream fis = new FileInputStream(strFilename);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			try {
				line = br.readLine();
				while (line != null) {
					// Every line that starts with strFind is replaced whole. strReplace must carry
					// its own trailing newline.
					if (line.indexOf(strFind) == 0) {
						bFound = true;
						bw.write(strReplace);
					} else
						bw.write(line+"\n");
					line = br.readLine();
				}
			} catch (NullPointerException npe) {}
			// When nothing matched, the text is appended only if bWriteIfNotFound is set.
			if (!bFound && bWriteIfNotFound) {
				bw.write(strReplace);
				bFound = true;
			}
			bw.close();
			br.close();

			// The original is renamed to .bak, and then the .dls temp file takes its name. When
			// nothing was written, the original is left untouched and the temp file remains.
			if(bFound){
				oldFile = new File(strFilename);
				newFile = new File(strFilename + "." + strBakExtension);
				oldFile.renameTo(newFile);
				
				oldFile = new File(strFilename + "." + strTempExtension);
				newFile = new File(strFilename );
				oldFile.renameTo(newFile);				
			}
		} catch (FileNotFoundException fnfe) {
		} catch (IOException ioe) {	}

		return bFound;
	}

	protected void chmod(String strPath,int permissions)
	{
		if (OsVersion.IS_WINDOWS) return;
		if (strPath == null) return;
		try {
			File path = new File(strPath);
			if (!path.exists()) return;
			// The number is passed as its decimal digits, which chmod reads as an octal mode. For
			// example, 644 runs "chmod 644 path".
			String permStr = Integer.toString(permissions);
			String[] params = new String[]	{	"chmod", permStr, path.getAbsolutePath()		};
	       String[] output = new String[2];
		   FileExecutor fe = new FileExecutor();
		   fe.executeCommand(params,output);
		} catch (Exception ioe) {
		}
	}

    @Override
    public void setInstalldata(AutomatedInstallData idata)
    {
        // This overrides the application version shown by the installer.
        idata.info.setAppVersion("1.14.006");
    }
}
