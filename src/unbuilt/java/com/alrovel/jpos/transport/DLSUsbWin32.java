/*
 * Drives a USB HID device through a native library loaded by JNI, as a DLSPort. The constructor
 * loads Win32Hid or Win64Hid; if that fails, it appends the working directory and its SupportJars
 * folder to the library path with JavaLibraryPath and tries once more. bLoaded records whether
 * loading worked, and each public method that reaches native code returns early without it.
 * openPort turns the vendor ID, product ID and usage into a device path and opens it; sendData,
 * the live-weight calls and closePort then act on that native connection. The on... and log...
 * methods log with the usage in hex and forward events and data through DLSPort's fire methods.
 */
package com.alrovel.jpos.transport;

import com.alrovel.jpos.common.DLSDeviceInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

/*
 *  Class Name:     DLSUsbWin32
 *
 *  Description:    USB IO functions for Microsoft Windows.
 *
 * 
 */
public class DLSUsbWin32 extends DLSPort
{
   private int nAttachment = 0;
   private String logData = null;
   private String sResult = null;
   
   /**
    * Set only after System.loadLibrary succeeds. openPort, closePort, sendData and both
    * live-weight methods check it first and return their failure value without touching native
    * code when it is false.
    */
   private boolean bLoaded = false;

   /*************************************************************************************
    * NATIVE METHODS
    *************************************************************************************/
   private native synchronized String nativeQueryDevice(int vendor, int product, int usage)throws Exception;
   /**
    * Every native entry point is synchronized on this object, so only one runs at a time per port.
    * A missing native symbol shows up as UnsatisfiedLinkError, which callers catch separately
    * because it is an Error, not an Exception.
    */
   private native synchronized boolean nativeOpenPort(String portName)throws Exception;
   private native synchronized boolean nativeClosePort()throws Exception;
   private native synchronized boolean nativeSendData(byte[] arrData, int byteCount)throws Exception;
   
   private native synchronized boolean nativeStartLiveWeight(byte[] arrData, int byteCount, int freq) throws Exception;
   private native synchronized boolean nativeStopLiveWeight() throws Exception;
   
   /******************************************************************
    *                          Constructor
    ******************************************************************/
   public DLSUsbWin32(DLSDeviceInfo info)
   {
      super(info);
      // Created up front so the fallback branch can extend the library search path.
      JavaLibraryPath jp = new JavaLibraryPath();
      
      try{
    	  String lib_path = System.getProperty("java.library.path");
    	  log.trace(this, "windows lib path: " + lib_path);
    	  // The library name is chosen from os.arch, and System.loadLibrary maps it to a platform
    	  // file name, such as Win32Hid.dll on Windows.
    	  if(System.getProperty("os.arch").contains("x86")){
			 log.trace(this, "Attempt to load Win32Hid.dll");
			 System.loadLibrary("Win32Hid");
          }else{
         	 log.trace(this, "Attempt to load Win64Hid.dll");
 			 System.loadLibrary("Win64Hid");	  
          }
         bLoaded = true;
     }catch (UnsatisfiedLinkError e ){
         log.error(this, "error: unable to load WinHid.dll from current library path, create new lib path");
         // The separator before SupportJars depends on os.name: a backslash when it contains
         // "windows", a forward slash otherwise.
         String os = System.getProperty("os.name");
         os = os.toLowerCase();
         // locate the lib
         if(os.contains("windows")){
        	 log.trace(this, "windows lib path: " + System.getProperty("user.dir") + ";" + System.getProperty("user.dir") + "\\SupportJars"  );
        	 try {
        		// Both directories are added in one try block, so if the first add throws, the
        		// second is skipped.
        		jp.add(System.getProperty("user.dir"));
				jp.add(System.getProperty("user.dir") + "\\SupportJars");
			} catch (Exception e1) {
				 log.error(this, e1.getLocalizedMessage());
			}
         }else{
     		try{ 		
  				 jp.add(System.getProperty("user.dir"));
  				 jp.add(System.getProperty("user.dir") + "/SupportJars");
              }catch(Exception ex ){
   				 log.error(this, ex.getLocalizedMessage());
             }
          }
         // There is only one retry. If it fails, bLoaded stays false and the object is still
         // built, but every native-backed call returns its failure value.
         try {
       	  if(System.getProperty("os.arch").contains("x86")){
   			 System.loadLibrary("Win32Hid");
          }else{
   			 System.loadLibrary("Win64Hid");
          }
          bLoaded = true;
         } catch (UnsatisfiedLinkError e2) {
			 log.error(this, "SEVERE error: unable to load Win32Hid.dll");
         }
      }
   }
   
   /******************************************************************
    *                          Finalize()
    ******************************************************************/
   protected void finalize()
   {
      super.finalize();
   }


   /******************************************************************
    *                          openPort()
    ******************************************************************/
   public boolean openPort()
   {
	  if(!bLoaded){
		  log.error(this, "Win32Hid library not loaded....SEVERE error....");
		  return false;
	  }
      boolean bRc = true;
      log.in(this, Integer.toHexString(info.getUsage()) + " openPort");
      String strPath = "";
      
      try
      {
         // The native query turns the vendor ID, product ID and usage into a device path string,
         // which nativeOpenPort then takes.
         strPath = nativeQueryDevice(info.getVendorId(), info.getProductId(), info.getUsage());
         // An exception or a false result makes openPort return false, and in that case bOpen is
         // left unchanged.
         if (this.nativeOpenPort(strPath)) {
            log.trace(this, "Opened usb port: " + strPath);
            this.bOpen = true;
         } else {
            bRc = false;
         }
      }catch(Exception e){
         log.error(this, "Error: " + e.getMessage());
         bRc = false;
      }catch(UnsatisfiedLinkError e){
         log.error(this, "Unstatisfied link error: " + e.getMessage());
         bRc = false;
      }
      log.out(this, Integer.toHexString(info.getUsage()) + " openPort");
      return bRc;
   }
   
   
   /******************************************************************
    *                          closePort()
    ******************************************************************/
   public boolean closePort()
   {
      boolean bRc = true;
      if(!bLoaded){
		  log.error(this, "Win32Hid library not loaded....SEVERE error....");
		  return false;
	  }
      log.in(this, Integer.toHexString(info.getUsage()) + " closePort");
      try{
         bRc = this.nativeClosePort();
		} catch (Exception e) {
			log.error(this,"Exception on nativeClosePort: " +e.getMessage());
			bRc = false;
		}catch(UnsatisfiedLinkError e){
			log.error(this, "Unstatisfied link error: " + e.getMessage());
			bRc = false;
        }
      
      // bOpen is cleared even when the native close returns false or throws, as long as the
      // library was loaded.
      this.bOpen = false;
      log.out(this, Integer.toHexString(info.getUsage()) + " closePort");
      return bRc;
   }

   /******************************************************************
    *                          changeBaudRate()
    *
    *  DESCRIPTION: N/A for USB.
    ******************************************************************/
   public void changeBaudRate(int nBaud)
   {
   }

   /******************************************************************
    *                          startLiveWeight()
    ******************************************************************/
   public boolean startLiveWeight(byte[] liveWt, int byteCount, int freq)
   {
      if(!bLoaded){
		  log.error(this, "Win32Hid library not loaded....SEVERE error....");
		  return false;
	  }
      log.in(this, "startLiveWeight");
      // Returns the native result; a missing library or an exception gives false.
      boolean bRc = false;
      try
      {
    	  bRc = nativeStartLiveWeight(liveWt, byteCount, freq);
      } 
      catch (Exception e) 
      {
         log.error(this, "Error sending start live weight: " + e.getMessage());
      }catch(UnsatisfiedLinkError e){
		 log.error(this, "Unstatisfied link error: " + e.getMessage());
      }
      log.out(this, "startLiveWeight");
      
      return bRc;
   }
   
   /******************************************************************
    *                          stopLiveWeight()
    ******************************************************************/
   public void stopLiveWeight()
   {
      if(!bLoaded){
		  log.error(this, "Win32Hid library not loaded....SEVERE error....");
		  return ;
	  }
      try
      {
         // The native result is ignored, and failures are only logged.
         nativeStopLiveWeight();
      } 
      catch (Exception e) 
      {
         log.error(this, "Error sending stop live weight: " + e.getMessage());
      }catch(UnsatisfiedLinkError e){
		 log.error(this, "Unstatisfied link error: " + e.getMessage());
      }
      log.out(this, "stopLiveWeight");
   }   
   
   /***************************************************************
    *                          sendData()
    ******************************************************************/
   public int sendData(byte[] arrSendData, int byteCount)
   {
	  if(!bLoaded){
		  log.error(this, "Win32Hid library not loaded....SEVERE error....");
		  return 0;
	  }
      log.in(this, Integer.toHexString(info.getUsage()) + " sendData");
      
      // sendData returns 1 only when the native send reports success; a false result, an
      // exception or a missing library gives 0.
      int nSent = 0;
      try{
         nSent = this.nativeSendData(arrSendData, byteCount) ? 1 : 0;
      }catch(Exception e){
    	 log.error(this, "Error sending data to port: " + e.getMessage());
      }catch(UnsatisfiedLinkError e){
		 log.error(this, "Unstatisfied link error, check dll version and location: " + e.getMessage());
      }

      
      // Each of the first byteCount bytes becomes " 0x" plus two hex digits, and a Byte is
      // formatted as unsigned, so {0x02, -1} with byteCount 2 logs " 0x02 0xFF". This runs after
      // the send whether or not it succeeded, and byteCount must not exceed the array length or
      // the loop throws.
      int i = 0;
      String logData = "";
      String sResult = "";
      //convert the bytes to hex values
      for (i=0; i< byteCount; i++ )
      {
         sResult = String.format(" 0x%02X", new Byte(arrSendData[i]));
         logData += sResult;
      }

      log.log(this, "" + Integer.toHexString(info.getUsage()) + " # raw bytes sent["+ byteCount+"]" + logData);
      logData = null;
      sResult = null;

      log.out(this, Integer.toHexString(info.getUsage()) + " sendData");

      return nSent;
   }

   /******************************************************************
    *                          onDeviceRemoved()
    ******************************************************************/
   public void onDeviceRemoved()
   {
	   log.trace(this, "" + Integer.toHexString(info.getUsage() )+  " Device Removed: " + Integer.toHexString( info.getVendorId()) + "," + Integer.toHexString( info.getProductId()) );
	   // Logs the usage and IDs in hex, then forwards through fireDeviceRemovedEvent.
	   this.fireDeviceRemovedEvent();

   }

   /******************************************************************
    *                          onDeviceReattached()
    ******************************************************************/
   public void onDeviceReattached()
   {
	   log.trace(this, "" + Integer.toHexString(info.getUsage()) + " Device Reattached: " + Integer.toHexString( info.getVendorId()) + "," + Integer.toHexString( info.getProductId()) );
      // Same pattern as onDeviceRemoved, forwarding through fireDeviceReattachedEvent.
      this.fireDeviceReattachedEvent();
   }

   /******************************************************************
    *                          onDataReceived()
    ******************************************************************/
   public void onDataReceived(byte[] arrData, int byteCount)
   {
      int i = 0;
      String logData = "";
      String sResult = "";
      // Same hex dump as sendData, taken before the bytes are forwarded, so byteCount must not
      // exceed arrData.length.
      for (i=0; i< byteCount; i++ )
      {
         sResult = String.format(" 0x%02X", new Byte(arrData[i]));
         logData += sResult;
      }
     
      log.log(this, "" + Integer.toHexString(info.getUsage()) + " onDataReceived() # raw bytes received["+byteCount+"]" + logData);
      logData = null;
      sResult = null;
      // The array and count are passed on unchanged.
      this.fireDataReceivedEvent(arrData, byteCount);
   }

   /******************************************************************
    *                             logLog()
    *
    *  Description:  Records some logging information to the log
    ******************************************************************/
   public void logLog(String strMsg)
   {
     // Each message is prefixed with the usage in hex and " C++: ", so usage 42 gives "2a C++: "
     // followed by the message; the three methods below use the same prefix.
     log.log(this, (Integer.toHexString(info.getUsage()) + " C++: ")+ strMsg);
   }
   
   /******************************************************************
    *                             logError()
    *
    *  Description:  Records some Error logging information sent from c++
    ******************************************************************/
   public void logError(String strMsg)
   {
       log.error(this, (Integer.toHexString(info.getUsage()) + " C++: ")+ strMsg);
   }
   
   /******************************************************************
    *                             logIn()
    *
    *  Description:  Records some "in function" logging information sent from c++
    ******************************************************************/
   public void logIn(String strMsg)
   {
	   log.in(this, (Integer.toHexString(info.getUsage()) + " C++: ")+ strMsg);
   }
   
   /******************************************************************
    *                             logOut()
    *
    *  Description:  Records some "out function" logging information sent from c++
    ******************************************************************/
   public void logOut(String strMsg)
   {
      log.out(this, (Integer.toHexString(info.getUsage()) + " C++: ")+ strMsg);
   }
   
   /******************************************************************
    *                          FWBusy()
    ******************************************************************/
   public boolean FWBusy()
   {
       // Returns the log manager's getFWBusy() value unchanged.
       return log.getFWBusy();
   }
   
   /**
    * Extends the native library search path at run time by using reflection on private JDK fields,
    * so a later System.loadLibrary in this JVM can look in the added directory.
    */
   public  class JavaLibraryPath 
   {
       public void add( File path ) throws Exception {
         String newLibraryPath;
         String currentLibraryPath =
           System.getProperty("java.library.path");
         // An unset or empty property becomes just the new path; otherwise the new path is
         // appended after File.pathSeparator, so "C:\lib" plus D:\app gives "C:\lib;D:\app" on
         // Windows.
         if ( currentLibraryPath == null ||
           currentLibraryPath.length() < 1 ) {
           newLibraryPath = path.getCanonicalPath();
         }
         else {
           newLibraryPath = currentLibraryPath +
           File.pathSeparator + path.getCanonicalPath();
         }

         // update system property
         Field f = System.class.getDeclaredField( "props" );
         // setAccessible opens System's private static props field, and f.get(null) returns the
         // live Properties object, so the put changes java.library.path directly.
         f.setAccessible( true );
         Properties props = (Properties)f.get( null );
         props.put( "java.library.path", newLibraryPath );

         // append to the class loader's native search path list
         Field usr_pathsField = ClassLoader.class.getDeclaredField( "usr_paths" );
         // usr_paths is static too, so the get and set use null as the target.
         usr_pathsField.setAccessible( true );
         String[] usr_paths = (String[]) usr_pathsField.get( null );
         // The copy is one element longer and the new directory goes last, so existing entries
         // keep their search order; a null array yields a one-element array. The array gets the
         // absolute path, while the property above gets the canonical path.
         String[] newUsr_paths = new String[
           usr_paths==null?1:usr_paths.length + 1 ];
         if( usr_paths != null ) {
           System.arraycopy(
             usr_paths, 0,
             newUsr_paths, 0,
             usr_paths.length );
         }

         // add new path
         newUsr_paths[ newUsr_paths.length - 1 ] =
         path.getAbsolutePath();

         // set path list
         usr_pathsField.set( null, newUsr_paths );

         } 
       /**
        * The string is wrapped in a File, which resolves against the working directory if it is
        * not absolute, and passed to add(File).
        */
       public void add( String sPath ) throws Exception {
          File path = new File(sPath);
          this.add(path);
       }
   }

}
