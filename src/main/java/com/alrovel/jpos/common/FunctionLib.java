package com.alrovel.jpos.common;

import com.alrovel.jpos.interpretation.DLSScanner;
import com.alrovel.jpos.interpretation.DLSSerialScanner;
import com.alrovel.jpos.interpretation.DLSUSBScanner;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xerces.impl.dv.util.Base64;

/**
 * Static helpers for logging bytes, hex and Base64 conversion, and waiting for a scanner to
 * return.
 */
public class FunctionLib {

	private static final Logger m_log = LogManager.getLogger(FunctionLib.class);
	
	/**
	 * Formats a byte array for viewing in log files.
	 * @param data The byte array to be included in a log statement.
	 * @return `String' The byte array converted to string form for viewing.
	 */
	public static String byteArrayToString(byte[] data) {

		// Output starts with the length in brackets: {0x01, 0xAB} gives "[2] 0x01 0xAB". A
		// non-empty array holding only zero bytes is reported as invalid with length 0 instead of
		// its bytes.
		String logData = "";
		String sResult = "";
		String sRawData = "";
		StringBuilder oSb = new StringBuilder();
		boolean discard = true;

		if (data != null && data.length > 0) {

			// Logs the data as hex bytes.

			for (int i = 0; i < data.length; i++) {

				sResult = String.format(" 0x%02X", data[i]);
				oSb.append(sResult);

				if (data[i] != 0) {
					discard = false;
				}
			}

			logData += oSb.toString();

			if (discard) {
				sRawData = "[" + 0 + "] **invalid packet - contained all nulls.";
			} else {
				sRawData = "[" + data.length + "]" + logData;
			}
		} else if (data == null) {
			sRawData = "[0] **invalid packet - byte array is null)";
		} else {
			sRawData = "[0] **invalid packet - byte array is empty)";
		}

		return sRawData;
	}

	public static byte[] hexStringToByteArray(String s) {

		// Each pair of hex digits becomes one byte, so "0AFF" gives {0x0A, 0xFF}. Non-hex
		// characters are not rejected; Character.digit returns -1 for them, and that value goes
		// into the byte.
		if (s == null || (s.length() % 2) != 0) {
			throw new IllegalArgumentException();
		}

		char[] chars = s.toCharArray();
		int len = chars.length;
		byte[] data = new byte[len / 2];

		for (int i = 0; i < len; i+= 2) {
			data[i / 2] = (byte) ((Character.digit(chars[i], 16) << 4) + Character.digit(chars[i+1], 16));
		}

		return data;
	}

	/**
	 * Drops the directory using only the platform separator, then drops the last extension:
	 * "dir/a.b.txt" gives "a.b" and ".cfg" gives "". A null argument throws.
	 */
	public static String removeExtension(String s) {

		String separator = System.getProperty("file.separator");
		String filename = "";

		// Remove the path upto the filename.
		int lastSeparatorIndex = s.lastIndexOf(separator);
		if (lastSeparatorIndex == -1) {
			filename = s;
		} else {
			filename = s.substring(lastSeparatorIndex + 1);
		}

		// Remove the extension.
		int extensionIndex = filename.lastIndexOf(".");
		if (extensionIndex == -1) {
			return filename;
		}

		return filename.substring(0, extensionIndex);
	}

	public static String byteArrayToStringImage(byte[] array) {

		StringBuilder result = new StringBuilder();

		for (int i = 0; i < array.length; i++) {

			// Bytes 0-9 are written as their decimal digit; all other
			// bytes are appended as characters.

			if (array[i] >= 0x0000 && array[i] <= 0x0009) {
				String format = String.format("%d", array[i]);
				result.append(format);
			} else {
				result.append((char)array[i]);
			}
		}

		return result.toString();
	}

	public static byte[] decodeImage(String imageDataString) {

		return Base64.decode(imageDataString);
	}

	public static String encodeImage(byte[] imageByteArray) {

		return Base64.encode(imageByteArray);
	}

	/*This method will generate a delay that will not continue until the given
	 * device is back on the bus or the timeout has passed.
	 */
	public static void waitForReturn(DLSScanner scanner)  {
		//poll the device every sleepDuration ms until it
		//returns or the timeout is reached.
		boolean deviceRemoved = true;
		// Polls every 10 s for up to 180 s, which is at most 18 sleeps.
		int timeElapsed = 0;
		int sleepDuration = 10000;
		int timeout = 180000;

		// A scanner that is neither serial nor USB skips the wait and is logged as returned after
		// 0 seconds.
		if (scanner instanceof DLSSerialScanner) {

			DLSSerialScanner serialScanner = (DLSSerialScanner)scanner;
			deviceRemoved = !serialScanner.findPort();

			// Await change in power status here.
			m_log.debug("Waiting for scanner to return...");
			while (deviceRemoved && timeElapsed < timeout) {

				try {

					// Time is added before sleeping, so an interrupted sleep still counts as a
					// full interval.
					timeElapsed = timeElapsed + sleepDuration;
					Thread.sleep(sleepDuration);
					// Sleep a bit and then check port.
					deviceRemoved = !serialScanner.findPort();

				} catch (InterruptedException ex) {
					m_log.error("InterruptedException in FunctionLib.waitForReturn(): ", ex);
				} catch (Exception e) {
					m_log.error("Exception in FunctionLib.waitForReturn(): ", e);
				}
			}

		}

		else if (scanner instanceof DLSUSBScanner) {
			DLSUSBScanner usbScanner = (DLSUSBScanner)scanner;

			try {
				deviceRemoved = !usbScanner.doHealthCheck();
			} catch (DLSException ex) {
				m_log.error("DLSException in FunctionLib.waitForReturn(): ", ex);
			}
			
			m_log.debug("Waiting for scanner to return...");
			while (deviceRemoved && timeElapsed < timeout) {

				try {
					timeElapsed = timeElapsed + sleepDuration;
					Thread.sleep(sleepDuration);
					deviceRemoved = !usbScanner.doHealthCheck();

				} catch(InterruptedException ex) {
					m_log.error("InterruptedException in FunctionLib.waitForReturn(): ", ex);
				} catch(DLSException de){
					m_log.error("DLSException in FunctionLib.waitForReturn(): ", de);
				} catch (Exception e) {
					m_log.error("Exception in FunctionLib.waitForReturn(): ", e);
				}
			}
		}

		// This checks elapsed time, not deviceRemoved. A device found on the 18th poll reaches
		// 180000 and is logged as a timeout.
		if (timeElapsed < timeout) {
			m_log.debug("Scanner returned to the bus after about " + timeElapsed / 1000 + " seconds.");
		} else {
			m_log.debug("Scanner waitForReturn timeout after device did not return in " + timeout / 1000 + " seconds.");
		}
	}

	/**
	 * Closes a stream, reader or writer, if there is one; a failure to close is only logged.
	 */
	public static void cleanup(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				m_log.error("cleanup: ", e);
			}
		}
	}

	public static boolean isWindows() {
		return File.separatorChar == '\\';
	}

	public static boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().contains("linux");
	}
}
