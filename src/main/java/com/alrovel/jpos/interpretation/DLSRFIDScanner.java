package com.alrovel.jpos.interpretation;

import com.datalogic.DLRFIDLibrary.DLRFIDException;
import com.datalogic.DLRFIDLibrary.DLRFIDLogicalSource;
import com.datalogic.DLRFIDLibrary.DLRFIDReader;
import com.datalogic.DLRFIDLibrary.DLRFIDReaderInfo;
import com.datalogic.DLRFIDLibrary.DLRFIDTag;
import com.alrovel.jpos.common.DLSCConfig;
import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSJposConst;
import com.alrovel.jpos.common.DLSObjectFactory;
import com.alrovel.jpos.common.DLSRFIDConfig;
import com.alrovel.jpos.common.DLSState;
import com.alrovel.jpos.common.DevWatcher;
import com.alrovel.jpos.common.FunctionLib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jpos.JposConst;
import jpos.RFIDScannerConst;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DLSRFIDScanner extends DLSDevice implements RFIDScannerConst {

  private DLRFIDReader reader = null;
  private DLRFIDLogicalSource source = null;
  private DLSRFIDConfig config = null;
  /**
   * Must be registered before claim for a worker to start. Each task is a list of outputID,
   * command code, then the command's parameters.
   */
  private LinkedBlockingQueue<ArrayList<Object>> taskQueue = null;
  private QueueWorker worker = null;
  /**
   * Continuous read period in milliseconds. setReadTimer stores negatives as 0, and starting
   * continuous read raises 0 to 1.
   */
  private int readTimer = 0;
  ArrayList<Object> outputReceivedListeners = null;
  ArrayList<Object> tagReceivedListeners = null;
  private static final short MEM_BANK_EPC = 1;
  private static final short MEM_BANK_TID = 2;
  private static final short MEM_BANK_USER_DATA = 3;
  private final int max_retry;
  private static final int MAX_BLOCK_SIZE = 16;
  /**
   * Written on the EXECUTOR thread by the untimed doTagWrite and read by the queue worker, hence
   * volatile.
   */
  private volatile int outputErrCode;
  private DevWatcher sdw = null;
  private Thread monitor = null;
  /**
   * Records that continuous read was requested. Device removal stops the scheduler but leaves this
   * set, so device arrival restarts it. disable clears it first, so nothing is restarted.
   */
  private volatile boolean bContinuousMode = false;
  private Runnable crThreadRunnable = null;
  private ScheduledFuture<?> continuousRead = null;
  /**
   * One thread shared by every instance, so timed tasks from all devices run one after another. A
   * task still running after its caller timed out delays every later one, including claim and
   * health checks.
   */
  private static final ExecutorService EXECUTOR = Executors
      .newSingleThreadExecutor();
  /**
   * Created anew each time continuous read starts and shut down each time it stops. It is null
   * until the first start.
   */
  private ScheduledExecutorService SCHEDULED_EXECUTOR;
  private static final Logger LOG = LogManager.getLogger(DLSRFIDScanner.class);

  /**
   * Class constructor
   */
  public DLSRFIDScanner() {
    outputReceivedListeners = new ArrayList<>();
    tagReceivedListeners = new ArrayList<>();
    max_retry = m_props.getRFIDMaxRetry();
  }

  /**
   * Adds OutputReceivedListener
   *
   * @param orl: OutputReceivedListener to add.
   */
  public void addOutputReceivedListener(OutputReceivedListener orl) {
    LOG.trace("addOutputReceivedListener (in)");
    outputReceivedListeners.add(orl);
    LOG.trace("addOutputReceivedListener (out)");
  }

  /**
   * Adds TagReceivedListener
   *
   * @param trl: TagReceivedListener to add.
   */
  public void addTagReceivedListener(TagReceivedListener trl) {
    LOG.trace("addTagReceivedListener (in)");
    tagReceivedListeners.add(trl);
    LOG.trace("addTagReceivedListener (out)");
  }

  /**
   * (Self)Claim device connection.
   *
   * @param lTimeout - timeout in milliseconds to wait for device to be ready
   */
  @Override
  public void claim(long lTimeout) throws DLSException {
    LOG.trace("claim (in): " + Long.toString(lTimeout));

    // Create Port
    port = DLSObjectFactory.createRFIDPort(getDeviceInfo(), reader);

    Future<Boolean> future = EXECUTOR.submit(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return port.openPort();
      }
    });

    boolean bConnected = false;

    try {
      // A timeout of 0 or less waits without limit. On a timeout or failure the open attempt is
      // not cancelled, and claim throws.
      if (lTimeout > 0) {
        bConnected = future.get(lTimeout, TimeUnit.MILLISECONDS);
      } else {
        bConnected = future.get();
      }

    } catch (InterruptedException oIe) {
      LOG.error("claim: Interrupted waiting for device connection, ", oIe);
    } catch (ExecutionException oEe) {
      LOG.error("claim: Execution exception waiting for device connection, ", oEe);
      oEe.printStackTrace(System.out);
    } catch (TimeoutException ex) {
      LOG.error("claim: Timeout waiting for device connection, ", ex);
    }

    if (!bConnected) {
      throw new DLSException(-2147483644, "Error claiming device");
    }

    try {
      source = reader.GetSource("Source_0");
    } catch (DLRFIDException ex) {
      LOG.error("claim: Could not get source, ", ex);
      throw new DLSException(-2147483644,
          "Error claiming device - " + ex.getMessage());
    }

    // The worker starts only if a queue was registered before this call. Registering one later
    // does not start it.
    if (taskQueue != null) {
      worker = new QueueWorker();
      worker.setQueue(taskQueue);

      Thread workerThread = new Thread(worker);
      workerThread.start();
    } else {
      LOG.error("claim: Task queue has not been initialized.");
    }

    // Start device watcher (SDW) - Windows only
    internalClaim();

    setState(DLSState.CLAIMED);
    port.addDeviceRemovedListener(this);
    port.addDeviceReattachedListener(this);

    LOG.trace("claim (out)");
  }

  /**
   * Close (and disconnect) (self).
   *
   */
  @Override
  public void close() throws DLSException {
    LOG.trace("close (in)");

    super.close();

    reader = null;

    if (worker != null) {
      // The worker is asked to stop but not joined. It exits after its current task, within one 10
      // ms poll.
      worker.stopWorker();
      worker = null;
    }

    LOG.trace("close (out)");
  }

  /**
   * Removes the task queue from the device.
   */
  public void deregisterTaskQueue() {
    taskQueue = null;
  }

  @Override
  public boolean detectResetFinish() {
    return false;
  }

  /**
   * Determines the correct block size for reading tag user data/EPC.
   * 
   * @param length
   * @return - the block size to use for the read.
   */
  private int determineBlockSize(int length) {
    // Doubles the block from 2 while length stays a multiple of twice the block, capped at
    // MAX_BLOCK_SIZE. Examples: 12 gives 4, 24 gives 8, and 32 or 0 gives 16. Any length not a
    // multiple of 4, including odd ones, gives 2.
    int block = 2;

    while ((length % (block * 2)) == 0 && block < MAX_BLOCK_SIZE) {
      block *= 2;
    }

    return block;
  }

  @Override
  public void directIO(int command, int[] data, Object object) throws DLSException {
    // Currently not supported.
  }

  /**
   * Disables self and stops continuous read mode if it is running.
   *
   */
  @Override
  public void disable() throws DLSException {
    LOG.trace("disable (in)");
    // During a firmware update the state is left as it is and continuous read keeps running.
    if (DLSJposConst.updateInProgress) {
      LOG.warn("disable: Firmware update in progress.");
      LOG.trace("disable (out)");
      return;
    }

    // The flag is cleared before stopping, so a later device arrival does not restart continuous
    // read.
    if (bContinuousMode) {
      bContinuousMode = false;
      stopContinuousReadMode();
    }

    setState(DLSState.DISABLED);
    LOG.trace("disable (out)");
  }

  /**
   * Disables a tag for further use.
   * 
   * @param params: an ArrayList containing the following params (In order): <br>
   *        byte[] tagID, int timeout, and byte[] password.
   *
   */
  private void disableTag(int outputID, ArrayList<Object> params) {
    LOG.trace("disableTag (in): " + Integer.toString(outputID));

    if (params.size() != 3) {
      LOG.error("disableTag: Invalid parameter list.");
      fireDeviceErrorEvent(-100);
      LOG.trace("disableTag (out)");
      return;
    }

    byte[] tagID = (byte[]) popObject(params);
    // Unboxing cast: the queued timeout must be an Integer. A negative value selects the untimed
    // kill, and 0 takes the timed path, which can time out at once.
    int timeout = (int) popObject(params);
    byte[] password = (byte[]) popObject(params);

    LOG.debug("disableTag: Attempting disable...");

    // No timeout
    if (timeout < 0) {
      doTagKill(outputID, tagID, password);
    } else {
      // With timeout
      doTagKill(outputID, tagID, password, timeout);
    }

    LOG.trace("disableTag (out)");
  }

  /**
   * Performs health check.
   *
   */
  @Override
  public boolean doHealthCheck(int timeout) throws DLSException {
    LOG.trace("doHealthCheck (in): " + Integer.toString(timeout));
    // During a firmware update the device is reported healthy without being contacted.
    if (DLSJposConst.updateInProgress) {
      LOG.warn("doHealthCheck: Firmware update in progress.");
      LOG.trace("doHealthCheck (out): " + Boolean.toString(true));
      return true;
    }

    // Stays false on interruption, timeout and any exception from the task. Unchecked ones from
    // isAlive arrive as ExecutionException.
    boolean bRet = false;

    // Runs on the shared EXECUTOR, so a pending timed task can push the check past its timeout.
    Future<Boolean> future = EXECUTOR.submit(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        try {
          return isAlive();
        } catch (DLSException ex) {
          return false;
        }
      }
    });

    try {
      bRet = future.get(timeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException oIe) {
      LOG.error("doHealthCheck: Interrupted waiting for health check, ", oIe);
    } catch (ExecutionException oEe) {
      LOG.error("doHealthCheck: Execution exception waiting for health check, ", oEe);
      oEe.printStackTrace(System.out);
    } catch (TimeoutException ex) {
      LOG.error("doHealthCheck: Timeout waiting for device connection, ", ex);
    }

    LOG.trace("doHealthCheck (out): " + Boolean.toString(bRet));
    return bRet;
  }

  @Override
  public void doSelfTest() throws DLSException {
    // Not supported.
  }

  /**
   * Helper function to actually do a tag kill without a timeout.
   * 
   * @param outputID: output ID to use when Output Completion Event is fired
   * @param tagID: byte array to represent the ID of the tag to kill
   * @param password: byte array containing the password for the tag.
   */
  private void doTagKill(int outputID, byte[] tagID, byte[] password) {
    LOG.trace("doTagKill (in)");

    short sPass = 0;
    boolean complete;

    // The password is parsed as decimal text into a short. Empty, non-numeric or out-of-range text
    // falls back to 0, which is still passed to the kill. Example: "1234" gives 1234, and "70000"
    // gives 0.
    if (password != null && password.length > 0) {
      try {
        sPass = Short.parseShort(new String(password));
      } catch (NumberFormatException nfe) {
        sPass = 0;
        LOG.warn("doTagKill: formatting exception on password - "
            + "must be of type 'short', ", nfe);
      }
    }

    try {
      DLRFIDTag t = new DLRFIDTag(tagID, (short) tagID.length, source);

      source.KillTag_EPC_C1G1(t, sPass);
      complete = true;
      fireOutputReceivedEvent(outputID);
    } catch (DLRFIDException dre) {
      LOG.error("doTagKill: User Data could not be written, ", dre);
      fireDeviceErrorEvent(-100);
      complete = false;
    }

    LOG.trace("doTagKill (out): " + Boolean.toString(complete));
  }

  /**
   * Helper function to actually do a tag kill with a specified timeout.
   * 
   * @param outputID: output ID to use when Output Completion Event is fired
   * @param tagID: byte array to represent the ID of the tag to kill
   * @param password: byte array containing the password for the tag.
   * @param timeout: the amount of time to attempt killing a tag before throwing an
   *        error.
   */
  private void doTagKill(int outputID, byte[] tagID, byte[] password, long timeout) {
    LOG.trace("doTagKill (in): " + Long.toString(timeout));
    boolean complete;

    // On timeout the kill is not cancelled. It may still reach the tag after -122 was reported,
    // and no output event follows.
    Future<Boolean> future = EXECUTOR.submit(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        short sPass = 0;

        if (password != null && password.length > 0) {
          try {
            sPass = Short.parseShort(new String(password));
          } catch (NumberFormatException nfe) {
            sPass = 0;
            LOG.warn("doTagKill: formatting exception on password - "
                + "must be of type 'short', ", nfe);
          }
        }

        try {
          DLRFIDTag t = new DLRFIDTag(tagID, (short) tagID.length, source);

          source.KillTag_EPC_C1G1(t, sPass);

          return true;
        } catch (DLRFIDException dre) {
          LOG.error("doTagKill: User Data could not be written, ", dre);
          return false;
        }
      }
    });

    try {
      complete = future.get(timeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException oIe) {
      LOG.error("doTagKill: Interrupted waiting for write, ", oIe);
      fireDeviceErrorEvent(-100);
      return;
    } catch (ExecutionException oEe) {
      LOG.error("doTagKill: Execution exception waiting for write, ", oEe);
      fireDeviceErrorEvent(-103);
      return;
    } catch (TimeoutException te) {
      LOG.error("doTagKill: Timeout waiting for write, ", te);
      fireDeviceErrorEvent(-122);
      return;
    }

    if (complete) {
      fireOutputReceivedEvent(outputID);
    } else {
      fireDeviceErrorEvent(-100);
    }

    LOG.trace("doTagWrite (out): " + Boolean.toString(complete));
  }

  /**
   * Helper function to actually do a tag lock without a timeout.
   * 
   * @param outputID: output ID to use when Output Completion Event is fired
   * @param tagID: byte array to represent the ID of the tag to lock
   * @param password: byte array containing the password for the tag.
   */
  private void doTagLock(int outputID, byte[] tagID, byte[] password) {
    LOG.trace("doTagWrite (in)");

    short sPass = 0;
    boolean usePass = true;
    boolean complete;

    // Unlike kill, a missing or unparsable password selects the LockTag_EPC_C1G2 overload without
    // one instead of sending 0.
    if (password == null || password.length == 0) {
      usePass = false;
    } else {
      try {
        sPass = Short.parseShort(new String(password));
      } catch (NumberFormatException nfe) {
        usePass = false;
        LOG.warn("doTagLock: formatting exception on password - must be of type 'short', ",
            nfe);
      }
    }

    // The timed variant holds its own copy of this payload; the two must match.
    int payload = 0x8822;

    try {
      DLRFIDTag t = new DLRFIDTag(tagID, (short) tagID.length, source);

      if (usePass) {
        source.LockTag_EPC_C1G2(t, payload, sPass);
      } else {
        source.LockTag_EPC_C1G2(t, payload);
      }

      complete = true;
      fireOutputReceivedEvent(outputID);
    } catch (DLRFIDException dre) {
      LOG.error("doTagLock: User Data could not be written, ", dre);
      fireDeviceErrorEvent(-100);
      complete = false;
    }

    LOG.trace("doTagLock (out): " + Boolean.toString(complete));
  }

  /**
   * Helper function to actually do a tag lock with a specified timeout.
   * 
   * @param outputID: output ID to use when Output Completion Event is fired
   * @param tagID: byte array to represent the ID of the tag to lock
   * @param password: byte array containing the password for the tag.
   * @param timeout: the amount of time to attempt locking a tag before throwing an
   *        error.
   */
  private void doTagLock(int outputID, byte[] tagID, byte[] password, long timeout) {
    LOG.trace("doTagLock (in): " + Long.toString(timeout));
    boolean complete;

    Future<Boolean> future = EXECUTOR.submit(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        short sPass = 0;
        boolean usePass = true;

        if (password == null || password.length == 0) {
          usePass = false;
        } else {
          try {
            sPass = Short.parseShort(new String(password));
          } catch (NumberFormatException nfe) {
            usePass = false;
            LOG.warn(
                "doTagLock: formatting exception on password - "
                    + "must be of type 'short', ", nfe);
          }
        }

        int payload = 0x8822;

        try {
          DLRFIDTag t = new DLRFIDTag(tagID, (short) tagID.length, source);

          if (usePass) {
            source.LockTag_EPC_C1G2(t, payload, sPass);
          } else {
            source.LockTag_EPC_C1G2(t, payload);
          }

          return true;
        } catch (DLRFIDException dre) {
          LOG.error("doTagLock: User Data could not be written, ", dre);
          return false;
        }
      }
    });

    try {
      complete = future.get(timeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException oIe) {
      LOG.error("doTagLock: Interrupted waiting for write, ", oIe);
      fireDeviceErrorEvent(-100);
      return;
    } catch (ExecutionException oEe) {
      LOG.error("doTagLock: Execution exception waiting for write, ", oEe);
      fireDeviceErrorEvent(-103);
      return;
    } catch (TimeoutException te) {
      LOG.error("doTagLock: Timeout waiting for write, ", te);
      fireDeviceErrorEvent(-122);
      return;
    }

    if (complete) {
      fireOutputReceivedEvent(outputID);
    } else {
      fireDeviceErrorEvent(-100);
    }

    LOG.trace("doTagLock (out): " + Boolean.toString(complete));
  }

  /**
   * Helper function to actually do a tag write in synchronous mode.
   * 
   * @param tagID: byte array to represent the ID of the tag to write
   * @param data: byte array containing the data to write to the tag.
   * @param memBank: the memory bank to write to.
   * @param start: integer representing the starting point in bytes for the write, only
   *        really valid for partial writes, but 0 can be used for a full write.
   * @param password: byte array containing the password for the tag.
   * 
   * @return Returns TRUE if the data was written successfully, FALSE otherwise
   */
  private boolean doTagWrite(byte[] tagID, byte[] data, short memBank, int start,
      byte[] password) {
    LOG.trace("doTagWrite (in)");

    boolean complete = false;

    try {
      // Any DLRFIDException, including one from the re-inventory inside writeWithRetry, gives
      // false with outputErrCode -100.
      DLRFIDTag tag = new DLRFIDTag(tagID, (short) tagID.length, source);

      if (writeWithRetry(tag, memBank, (short) start, data, password)) {
        complete = true;
      }
    } catch (DLRFIDException dre) {
      LOG.error("doTagWrite: Exception writing tag, " + dre.getMessage());
    }

    if (!complete) {
      outputErrCode = -100;
    }

    LOG.trace("doTagWrite (out): " + Boolean.toString(complete));
    return complete;
  }

  /**
   * Helper function to actually do a tag write in synchronous mode with a specified
   * timeout.
   * 
   * @param tagID: byte array to represent the ID of the tag to write
   * @param data: byte array containing the data to write to the tag.
   * @param memBank: the memory bank to write to.
   * @param start: integer representing the starting point in bytes for the write, only
   *        really valid for partial writes, but 0 can be used for a full write.
   * @param password: byte array containing the password for the tag.
   * @param timeout: the amount of time to attempt the write before throwing an
   *        error.
   * 
   * @return Returns TRUE if the data was written successfully, FALSE otherwise
   */
  private boolean doTagWrite(byte[] tagID, byte[] data, short memBank, int start,
      byte[] password, long timeout) {
    LOG.trace("doTagWrite (in): " + Long.toString(timeout));
    boolean complete = false;

    Future<Boolean> future = EXECUTOR.submit(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        // Runs the untimed write on the EXECUTOR thread. That call sets outputErrCode itself on
        // failure, and the catch blocks below set their own code.
        return doTagWrite(tagID, data, memBank, start, password);
      }
    });

    try {
      complete = future.get(timeout, TimeUnit.MILLISECONDS);

      if (!complete) {
        outputErrCode = -100;
      }

    } catch (InterruptedException oIe) {
      LOG.error("doTagWrite: Interrupted waiting for write, ", oIe);
      outputErrCode = -100;
    } catch (ExecutionException oEe) {
      LOG.error("doTagWrite: Execution exception waiting for write, ", oEe);
      outputErrCode = -103;
    } catch (TimeoutException te) {
      LOG.error("doTagWrite: Timeout waiting for write, ", te);
      outputErrCode = -122;
    }

    LOG.trace("doTagWrite (out): " + Boolean.toString(complete));
    return complete;
  }

  /**
   * Enables self for use.
   *
   */
  @Override
  public void enable() throws DLSException {
    LOG.trace("enable (in)");

    if (DLSJposConst.updateInProgress) {
      LOG.warn("enable: Firmware update in progress.");
      LOG.trace("enable (out)");
      return;
    }

    setState(DLSState.ENABLED);
    LOG.trace("enable (out)");
  }

  /**
   * Function to determine if a tag ID matches a filter under its mask.
   * 
   * @param fID: byte array containing the filter
   * @param mask: byte array containing the mask
   * @param tagID: byte array containing the tag ID to compare to
   * @return TRUE if the tag ID matches the filter, FALSE otherwise.
   */
  private boolean filterMatch(byte[] fID, byte[] mask, byte[] tagID) {
    LOG.trace("filterMatch (in): " + new String(tagID));

    if ((fID == null) || (mask == null)) {
      LOG.warn("filterMatch: filterID and/or filterMask are null, "
          + "returning tag without filtering.");
      return true;
    }

    // Only the first min(filter, mask, tag ID) bytes are compared. Example: filter {0x12, 0x34},
    // mask {0xFF} and ID {0x12, 0x99} match, since only byte 0 is compared. An empty filter or
    // mask matches every tag.
    int compareLen = fID.length;
    if (mask.length < compareLen) {
      compareLen = mask.length;
    }
    if (tagID.length < compareLen) {
      compareLen = tagID.length;
    }

    boolean match = true;

    for (int i = 0; i < compareLen; i++) {
      match = ((fID[i] & mask[i]) == (tagID[i] & mask[i]));
      if (!match) {
        break;
      }
    }

    LOG.trace("filterMatch (out): " + Boolean.toString(match));
    return match;
  }

  /**
   * Filters an array of tags using their tag ID.
   * 
   * @param tagArray: the array of DLRFIDTag objects to filter.
   * @param id: byte array containing the filter
   * @param mask: byte array containing the mask
   * 
   * @return Returns the filtered array.
   */
  private DLRFIDTag[] filterTags(DLRFIDTag[] tagArray, byte[] id, byte[] mask) {
    // Keeps the order of tagArray. The result may be empty, and getTags still fires it to
    // listeners.
    ArrayList<DLRFIDTag> filteredList = new ArrayList<>();

    for (DLRFIDTag t : tagArray) {
      if (filterMatch(id, mask, t.GetId())) {
        filteredList.add(t);
      }
    }

    int size = filteredList.size();
    DLRFIDTag[] retArray = new DLRFIDTag[size];

    for (int i = 0; i < size; i++) {
      retArray[i] = filteredList.get(i);
    }

    return retArray;
  }

  /**
   * Fires an OutputReceivedEvent to indicate that the Output Completion Event queue
   * should be emptied and processed.
   * 
   */
  protected void fireOutputReceivedEvent(int id) {
    LOG.trace("fireOutputReceivedEvent (in)");
    Enumeration e = Collections.enumeration(outputReceivedListeners);

    while (e.hasMoreElements()) {
      OutputReceivedListener listener = (OutputReceivedListener) e.nextElement();
      listener.onOutputReceived(id);
    }

    LOG.trace("fireOutputReceivedEvent (out)");
  }

  /**
   * Fires a TagReceivedEvent to indicate that the Information Completion Event queue
   * should be emptied and processed.
   * 
   * @param tags: Array of DLRFIDTag objects that represent the tag IDs that have been
   *        read or an empty array if no tags have been read.
   */
  protected void fireTagReceivedEvent(DLRFIDTag[] tags) {
    LOG.trace("fireTagReceivedEvent (in)");
    // Listeners are called in order of registration, on whichever thread fires the event.
    // The list is copied so that a release may remove a listener meanwhile.
    Enumeration e = Collections.enumeration(new ArrayList<>(tagReceivedListeners));

    while (e.hasMoreElements()) {
      TagReceivedListener listener = (TagReceivedListener) e.nextElement();
      listener.onTagReceived(tags);
    }

    LOG.trace("fireLabelReceivedEvent (out)");
  }

  /**
   * Returns indicator of firmware update capability.
   *
   * @return (boolean) always false; firmware update is not supported.
   */
  public boolean getCanUpdateFirmware() {
    if (null == config) {
      return false;
    } else {
      return false;
    }
  }

  /**
   * Returns indicator of capability for scanner to continuously read RFID tags.
   *
   * @return (boolean) true if the connected device can perform a continuous read
   */
  public boolean getCapContinuousRead() {
    if (null == config) {
      return false;
    } else {
      return config.getCapContinuousRead();
    }
  }

  /**
   * Returns indicator of capability for scanner to perform disable tag action.
   *
   * @return (boolean) true if the connected device can disable tags
   */
  public boolean getCapDisableTag() {
    if (null == config) {
      return false;
    } else {
      return config.getCapDisableTag();
    }
  }

  /**
   * Returns indicator of capability for scanner to perform lock tag action.
   *
   * @return (boolean) true if the connected device can lock tags
   */
  public boolean getCapLockTag() {
    if (null == config) {
      return false;
    } else {
      return config.getCapLockTag();
    }
  }

  /**
   * Returns the scanner's support for multiple RFID protocols.
   *
   * @return (int) the configured multiple protocols capability, 0 if no configuration
   */
  public int getCapMultipleProtocols() {
    if (null == config) {
      return 0;
    } else {
      return config.getCapMultipleProtocols();
    }
  }

  /**
   * Returns indicator of capability for scanner to utilize a read timer.
   *
   * @return (boolean) true if the connected device can use a read timer
   */
  public boolean getCapReadTimer() {
    if (null == config) {
      return false;
    } else {
      return config.getCapReadTimer();
    }
  }

  /**
   * Indicates if device supports real time data.
   *
   * @return (boolean) always false
   */
  public boolean getCapRealTimeData() {
    return false;
  }

  /**
   * Returns the scanner's support for the write tag action of the RFID Scanner.
   *
   * @return (int) the configured write tag capability, 0 if no configuration
   */
  public int getCapWriteTag() {
    if (null == config) {
      return 0;
    } else {
      return config.getCapWriteTag();
    }
  }

  /**
   * Returns pointer to configuration information for the connected device.
   *
   * @return pointer to DLSConfig object.
   */
  @Override
  public DLSCConfig getConfiguration() {
    return config;
  }

  /**
   * Returns indicator that continuous read mode is running.
   */
  public boolean isContinuousReadModeRunning() {
    return bContinuousMode;
  }

  /**
   * Returns current read timer setting.
   *
   * @return (int) timer setting in milliseconds
   */
  public int getReadTimer() {
    return readTimer;
  }

  /**
   * Reads tags in the RF Field.
   *
   * @param filterID: byte array containing the filter
   * @param filterMask: byte array containing the mask
   */
  private void getTags(byte[] filterID, byte[] filterMask) {
    LOG.trace("getTags (in)");

    DLRFIDTag[] drTags;
    boolean bRSSI = false;
    boolean framedData = false;
    boolean continuous = false;
    boolean compactData = true;
    boolean bTID = true;
    boolean eventTrigger = false;
    boolean bXPC = false;

    /**
     * RSSI (Received Signal Strength Indicator) - If enabled, the reader runs an
     * algorithm to retrieve RSSI information for the tag, this can be useful for radio
     * link optimization. The negative effect of enabling this flag is a slower inventory
     * speed.
     * 
     * Framed Data - Exclude for increased performance, may be useful for debug use
     * cases.
     * 
     * Continuous - cannot be used in conjunction with the Event Trigger flag. When all
     * tags in the RF field have been inventoried, the system suspends the SILENCE state
     * and repeats the procedure for looking for new tags in the RF Filed.
     * 
     * Compact Data - Compacts data in the output array. All the output data is put into
     * a byte array, each tag info is placed in an array of strings pointed to with an
     * index position.
     * 
     * TID Reading - If this flag is unset, the UID is read instead. Specific UID address
     * can be set if this flag is unset.
     * 
     * Event Trigger - cannot be used in conjunction with the Continuous flag. When all
     * tags in the RF field have been inventoried, the system releases EVENT_SOURCE_0.
     * 
     * XPC - If active, the reader shows that there are Extension Protocol Control bits
     * associated with the tag.
     */
    short flags = setFlags(bRSSI, framedData, continuous, compactData, bTID,
        eventTrigger, bXPC);

    try {
      // Inventories the EPC bank with only the compact-data and TID-reading flags set. The timed
      // getTags calls the no-argument InventoryTag and does not pass these flags.
      drTags = source.InventoryTag(MEM_BANK_EPC, new byte[0], (short) 0, flags);

      // A null inventory is treated as no tags, so listeners still receive an empty array.
      if (drTags == null) {
        drTags = new DLRFIDTag[0];
      }
    } catch (DLRFIDException dre) {
      LOG.error("getTags: Exception retrieving tag inventory, " + dre.getMessage());
      fireDeviceErrorEvent(-103);
      return;
    }

    if (drTags.length > 0) {
      drTags = filterTags(drTags, filterID, filterMask);
    }

    // Listeners run on the calling thread: the queue worker for readTags, or the scheduler thread
    // in continuous read mode.
    fireTagReceivedEvent(drTags);

    LOG.trace("getTags (out)");
  }

  /**
   * Reads tags in the RF Field with a specified timeout.
   *
   * @param filterID: byte array containing the filter
   * @param filterMask: byte array containing the mask
   * @param timeout: time in milliseconds to wait for the tag inventory
   */
  private void getTags(byte[] filterID, byte[] filterMask, long timeout) {
    LOG.trace("getTags (in): " + Long.toString(timeout));
    DLRFIDTag[] drTags;

    Future<DLRFIDTag[]> future = EXECUTOR.submit(new Callable<DLRFIDTag[]>() {
      @Override
      public DLRFIDTag[] call() throws Exception {
        try {
          DLRFIDTag[] tags = source.InventoryTag();

          if (tags == null) {
            tags = new DLRFIDTag[0];
          }

          return tags;
        } catch (DLRFIDException dre) {
          LOG.error("getTags.future: Exception retrieving tag inventory, ", dre);
          return null;
        }
      }
    });

    try {
      // On timeout the inventory is not cancelled and keeps the shared EXECUTOR busy until it
      // returns.
      drTags = future.get(timeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException oIe) {
      LOG.error("getTags: Interrupted waiting for tag inventory, ", oIe);
      fireDeviceErrorEvent(-100);
      return;
    } catch (ExecutionException oEe) {
      LOG.error("getTags: Execution exception waiting for tag inventory, ", oEe);
      fireDeviceErrorEvent(-103);
      return;
    } catch (TimeoutException te) {
      LOG.error("getTags: Timeout waiting for tag inventory, ", te);
      fireDeviceErrorEvent(-122);
      return;
    }

    // null means the task caught a DLRFIDException, which is reported as -103 like an execution
    // failure.
    if (drTags == null) {
      fireDeviceErrorEvent(-103);
      return;
    }

    if (drTags.length > 0) {
      drTags = filterTags(drTags, filterID, filterMask);
    }

    fireTagReceivedEvent(drTags);

    LOG.trace("getTags (out)");
  }

  /**
   * Starts the device watcher on Windows if it is not already running.
   */
  @Override
  void internalClaim() {
    LOG.trace("internalClaim (in)");

    // Create Device Watcher on Windows only
    if ((File.separatorChar == '\\') && (null == sdw)) {
      LOG.debug("internalClaim: Starting DevWatcher");
      sdw = new DevWatcher(this);
      LOG.debug("internalClaim: SDW:" + sdw + " Hash Code:" + sdw.hashCode());
      monitor = new Thread(sdw);
      monitor.start();
    }

    LOG.trace("internalClaim (out)");
  }

  /**
   * Stops the device watcher if it is running.
   */
  @Override
  void internalRelease() {
    LOG.trace("internalRelease (in)");

    if (null != sdw) {
      LOG.debug("Killing DevWatcher");
      sdw.CloseWindow();
      try {
        // Waits at most one second. The fields are cleared even if the watcher thread has not
        // ended.
        monitor.join(1000);
      } catch (InterruptedException ex) {
        LOG.error("internalRelease: Interrupted. ", ex);
      }

      monitor = null;
      sdw = null;
    }

    LOG.trace("internalRelease (out)");
  }

  /**
   * Indicates if the reader reports a serial number.
   *
   */
  @Override
  public boolean isAlive() throws DLSException {
    boolean bRet = false;
    String serialNumber;
    DLRFIDReaderInfo readerInfo;

    try {
      // The device counts as alive only with a non-empty serial number. Any DLRFIDException reads
      // as not alive rather than being thrown.
      readerInfo = reader.GetReaderInfo();
      serialNumber = readerInfo.GetSerialNumber();

      if ((null != serialNumber) && (!serialNumber.isEmpty())) {
        bRet = true;
      }
    } catch (DLRFIDException dre) {
      bRet = false;
    }

    return bRet;
  }

  /**
   * Lock output tag <br>
   * Executes a lock tag command taken from the output task queue.
   * 
   * @param params: an ArrayList containing the following params (In order): <br>
   *        byte[] tagID, int timeout, and byte[] password.
   */
  private void lockTag(int outputID, ArrayList<Object> params) {
    LOG.trace("lockTag (in): " + Integer.toString(outputID));

    if (params.size() != 3) {
      LOG.error("lockTag: Invalid parameter list.");
      fireDeviceErrorEvent(-100);
      LOG.trace("lockTag (out)");
      return;
    }

    byte[] tagID = (byte[]) popObject(params);
    int timeout = (int) popObject(params);
    byte[] password = (byte[]) popObject(params);

    LOG.debug("lockTag: Attempting disable...");

    // No timeout
    if (timeout < 0) {
      doTagLock(outputID, tagID, password);
    } else {
      // With timeout
      doTagLock(outputID, tagID, password, timeout);
    }

    LOG.trace("lockTag (out)");
  }

  /**
   * Performs processing/event firing that is appropriate when device is attached.
   */
  @Override
  public void onDeviceArrival() {
    LOG.trace("onDeviceArrival (in)");

    try {
      if (getDeviceEnabled()) {
        // "Reset" the state of the device
        setState(DLSState.DISABLED);
        LOG.debug("onDeviceArrival: Trying to enable.");
        enable();

        // Restarts only if continuous read is still requested. onDeviceRemoved stopped the
        // scheduler but left the flag set.
        if (bContinuousMode) {
          startContinuousReadMode();
        }
      }
    } catch (DLSException e) {
      LOG.error("onDeviceArrival: Device arrival exception: ", e);
    }

    // Fires whether or not re-enabling succeeded.
    fireDeviceStatusEvent(JposConst.JPOS_SUE_POWER_ONLINE);

    LOG.trace("onDeviceArrival (out)");
  }

  /**
   * Reestablish connection with the device.
   */
  @Override
  public void onDeviceReattached() {
    LOG.trace("onDeviceReattached (in)");
    if (port.openPort()) {
      // On Windows, arrival handling is not run from here.
      if (File.separatorChar != '\\') {
        onDeviceArrival();
      }
    } else {
      fireDeviceErrorEvent(-120);
    }
    LOG.trace("onDeviceReattached (out)");
  }

  /**
   * Performs processing/event firing that is appropriate when device is removed.
   */
  @Override
  public void onDeviceRemoved() {
    fireDeviceStatusEvent(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);

    // The flag stays set so onDeviceArrival can restart the same filtered read.
    if (bContinuousMode) {
      stopContinuousReadMode();
    }

    if (!port.closePort()) {
      LOG.warn("onDeviceRemoved: port could not be closed successfully.");
    }

    fireDeviceErrorEvent(-116);
  }

  /**
   * Open a connection to this device.
   *
   * @param strLogicalName the name used to look up the device configuration
   */
  @Override
  public void open(String strLogicalName) throws DLSException {
    LOG.trace("open (in): " + strLogicalName);
    super.open(strLogicalName);

    // The getCap methods return false or 0 until this has run.
    config = new DLSRFIDConfig();
    config.loadConfiguration(strLogicalName);

    reader = new DLRFIDReader();

    setState(DLSState.OPENED);
    LOG.trace("open (out)");
  }

  /**
   * Used by the Output Task Queue as it is a generic List, but the tasks are limited to
   * specific Objects. Pops the next object off the task being completed and removes it
   * from the structure.
   * 
   * @param list: the generic list.
   * @return Returns the popped Object.
   */
  private static Object popObject(ArrayList<Object> list) {
    // Removes from the front, so each task list is used up as it is read. An empty list throws
    // IndexOutOfBoundsException.
    Object obj = list.get(0);
    list.remove(0);

    return obj;
  }

  /**
   * Executes a read tags command taken from the output task queue.
   * 
   * @param params: an ArrayList containing the following params (In order): <br>
   *        int dataEventEnabled, byte[] filterID, byte[] filterMask, int offset,
   *        int readSize, and int timeout.
   */
  private void readTags(ArrayList<Object> params) {
    LOG.trace("readTags (in)");

    // Seven parameters are required though only six are popped; the last stays in the list unread.
    if (params.size() != 7) {
      LOG.error("readTags: Invalid parameter list.");
      fireDeviceErrorEvent(-100);
      LOG.trace("readTags (out)");
      return;
    }

    // Only byte[] filterID, byte[] filterMask, and an int timeout are used
    @SuppressWarnings("unused")
    int dataEventEnabled = (int) popObject(params);
    byte[] filterID = (byte[]) popObject(params);
    byte[] filterMask = (byte[]) popObject(params);
    @SuppressWarnings("unused")
    int offset = (int) popObject(params);
    @SuppressWarnings("unused")
    int readSize = (int) popObject(params);
    int timeout = (int) popObject(params);

    LOG.debug("readTags: Attempting to read tags.");
    // A negative timeout selects the untimed inventory; 0 or more goes to the timed one.
    if (timeout < 0) {
      getTags(filterID, filterMask);
    } else {
      getTags(filterID, filterMask, timeout);
    }

    LOG.trace("readTags (out)");
  }

  /**
   * Helper function to return a tag TID.
   * 
   * @param tag: DLRFIDTAG to read
   * @param password: byte array containing the tag password.
   * @return Returns a byte array containing the tag's TID.
   */
  public byte[] readTID(DLRFIDTag tag, byte[] password) {
    // Three reads of 8 bytes at offsets 0, 8 and 16 give 24 bytes of the TID bank, unless retries
    // run out first.
    byte[] data = readWithRetry(tag, MEM_BANK_TID, (short) 0, 8, 24, password);

    LOG.debug("readTID: TID = '" + new String(data) + "'");
    return data;
  }

  /**
   * Helper function to return the entire user data of a tag as a byte array.
   * 
   * @param tag: DLRFIDTAG to read
   * @param password: byte array containing the tag password.
   * @return Returns a byte array containing the tag's user data.
   */
  public byte[] readUserDataFull(DLRFIDTag tag, byte[] password) {
    // Length -1 reads 2-byte blocks until max_retry reads have failed. The size returned is
    // whatever was read before that.
    byte[] data = readWithRetry(tag, MEM_BANK_USER_DATA, (short) 0, 2, -1, password);

    LOG.debug("readUserDataFull: User Data = '" + new String(data) + "'");
    return data;
  }

  /**
   * Helper function to return part of the user data of a tag as a byte array.
   * 
   * @param tag: DLRFIDTAG to read
   * @param address: offset in bytes to start at (must be the edge of a block if the tag
   *        is not to be locked)
   * @param length: length in bytes of the read block (can be up to the 'length' as
   *        defined in the tag's memory map)
   * @param password: byte array containing the tag password.
   * @return Returns a byte array containing the tag's user data.
   */
  public byte[] readUserDataPart(DLRFIDTag tag, short address, int length,
      byte[] password) {
    // A block size above 2 always divides length exactly. Only block size 2 with an odd length
    // reads one byte more than asked.
    byte[] data =
        readWithRetry(tag, MEM_BANK_USER_DATA, address, determineBlockSize(length),
            length, password);

    LOG.debug("readUserDataPart: User Data = '" + new String(data) + "'");
    return data;
  }

  /**
   * Helper function for reading out data to a buffer block by block. Failed reads are
   * retried; reading stops once max_retry failures have occurred in total.
   * 
   * @param tag: a DLRFIDTag object representing the tag to read from.
   * @param memBank: the memory bank of the tag to read from.
   * @param address: offset in bytes to start at (must be the edge of a block if the tag
   *        is not to be locked)
   * @param blockSize: the aligned block size so the read will be successful.
   * @param length: length in bytes to read, or -1 to read until reading fails
   * @param password: byte array containing the tag password.
   * 
   * @return Returns a byte array containing the tag data.
   */
  private byte[] readWithRetry(DLRFIDTag tag, short memBank, short address,
      int blockSize, int length, byte[] password) {
    LOG.trace("readWithRetry (in)");

    short sPass = 0;
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    boolean usePass = true;
    boolean done = false;
    // With length -1 nothing but failures ends the loop, so a full read always ends with max_retry
    // failed reads.
    boolean checkLength = length > -1;

    int i = 0;
    // Counted across all blocks, not per block, so failures on earlier blocks leave fewer retries
    // for later ones.
    int retry_count = 0;
    byte[] data;

    if (password == null || password.length == 0) {
      usePass = false;
    } else {
      try {
        sPass = Short.parseShort(new String(password));
      } catch (NumberFormatException nfe) {
        usePass = false;
        LOG.warn("readWithRetry: formatting exception on password - "
            + "must be of type 'short', ", nfe);
      }
    }

    // Align to an even address by decrementing odd addresses by 1.
    if ((address % 2) != 0) {
      // Example: address 5 becomes 4, so the result starts one byte before the requested offset.
      --address;
    }

    while (!done) {
      boolean retry = true;

      while (retry) {
        try {
          if (usePass) {
            stream.write(source.ReadTagData_EPC_C1G2(tag, memBank, (short) (address
                + (i * blockSize)), (short) blockSize, sPass));
          } else {
            stream.write(source.ReadTagData_EPC_C1G2(tag, memBank, (short) (address
                + (i * blockSize)), (short) blockSize));
          }

          ++i;

          // Whole blocks are read, so the result can be longer than length. Example: length 5 with
          // block size 2 gives three reads and 6 bytes.
          if (checkLength && (i * blockSize) >= length) {
            done = true;
          }

          retry = false;
        } catch (DLRFIDException | IOException ex) {
          // IOException is caught because OutputStream.write(byte[]) declares it. It counts as a
          // failure like a device error.
          retry_count++;

          // On giving up, the bytes read so far are still returned. The result is never null but
          // may be empty.
          if (retry_count == max_retry) {
            LOG.debug("readWithRetry: Stopping read after getting "
                + Integer.toString(i * blockSize) + " bytes");

            if (checkLength && (i * blockSize) < length) {
              LOG.error("readWithRetry: Incomplete data, ", ex.getMessage());
            }

            retry = false;
            done = true;
          }
        }
      }
    }

    data = stream.toByteArray();
    try {
      stream.close();
    } catch (IOException ioe) {
      LOG.error("readWithRetry: Error closing stream, ", ioe);
    } finally {
      FunctionLib.cleanup(stream);
    }

    LOG.trace("readWithRetry (out)");
    return data;
  }

  /**
   * Registers a task queue with the object. The worker started on claim processes
   * tasks from this queue.
   * 
   * @param queue: the task queue to use
   */
  public void registerTaskQueue(LinkedBlockingQueue<ArrayList<Object>> queue) {
    taskQueue = queue;
  }

  /**
   * (Self)Release the device connection.
   *
   */
  @Override
  public void release() throws DLSException {
    LOG.trace("release (in)");
    if (port == null) {
      LOG.error("release: Member attribute 'port' is null.");
      LOG.trace("release (out)");
      return;
    }

    if (worker != null) {
      worker.stopWorker();
      worker = null;
    }

    if (port.isOpen()) {
      port.closePort();
    } else {
      port.removeInternalListeners();
    }

    // Stop device watcher - Windows Only
    internalRelease();

    port.removeDeviceRemovedListener(this);
    port.removeDeviceReattachedListener(this);
    setState(DLSState.RELEASED);

    LOG.trace("release (out)");
  }

  /**
   * Removes an OutputReceivedListener.
   * 
   * @param orl: OutputReceivedListener to remove.
   */
  public void removeOutputReceivedListener(OutputReceivedListener orl) {
    LOG.trace("removeOutputReceivedListener (in)");
    outputReceivedListeners.remove(orl);
    LOG.trace("removeOutputReceivedListener (out)");
  }

  /**
   * Removes a TagReceivedListener.
   * 
   * @param trl: TagReceivedListener to remove.
   */
  public void removeTagReceivedListener(TagReceivedListener trl) {
    LOG.trace("removeTagReceivedListener (in)");
    tagReceivedListeners.remove(trl);
    LOG.trace("removeTagReceivedListener (out)");
  }

  @Override
  public void reset() throws DLSException {
    // Not supported.
  }

  @Override
  public int sendJoin() {
    return 0;
  }

  /**
   * Sets the flags used by the RFIDScan object for the Inventory Tag command.
   * 
   * @param bRSSI: if true, enable Received Signal Strength Indicator
   * @param framedData: if true, enable framed data
   * @param continuous: if true, enable Continuous inventory mode
   * @param compactData: if true, enable compact output array
   * @param bTID: if true, enable tag TID reading
   * @param eventTrigger: if true, enable Event Trigger inventory mode
   * @param bXPC: if true, enable XPC inventory mode
   * 
   * @return Returns a short with flag information set to the appropriate value
   */
  private short setFlags(boolean bRSSI, boolean framedData, boolean continuous,
      boolean compactData, boolean bTID, boolean eventTrigger, boolean bXPC) {
    // Flags are combined by addition. Each must be added at most once, and the values must not
    // share bits for the sum to equal their bitwise OR.
    short flag = 0x0;

    if (bRSSI) {
      flag += DLRFIDLogicalSource.InventoryFlag.RSSI.getValue();
    }
    if (framedData) {
      flag += DLRFIDLogicalSource.InventoryFlag.FRAMED.getValue();
    }
    if (continuous) {
      flag += DLRFIDLogicalSource.InventoryFlag.CONTINUOS.getValue();
    }
    if (compactData) {
      flag += DLRFIDLogicalSource.InventoryFlag.COMPACT.getValue();
    }
    if (bTID) {
      flag += DLRFIDLogicalSource.InventoryFlag.TID_READING.getValue();
    }
    if (eventTrigger) {
      flag += DLRFIDLogicalSource.InventoryFlag.EVENT_TRIGGER.getValue();
    }
    if (bXPC) {
      flag += DLRFIDLogicalSource.InventoryFlag.XPC.getValue();
    }

    return flag;
  }

  /**
   * Sets read timer value.
   *
   * @param timer: timer setting in milliseconds
   */
  public void setReadTimer(int timer) {
    readTimer = (timer < 0 ? 0 : timer);
  }

  /**
   * Needs crThreadRunnable set by startReadTags. Runs on one thread never overlap, and a run
   * longer than readTimer delays the next one. An unchecked exception from a run suppresses all
   * further runs.
   */
  private void startContinuousReadMode() {
    SCHEDULED_EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    // scheduleAtFixedRate rejects a period of 0, so it is raised to 1 ms and stored.
    if (readTimer <= 0) {
      readTimer = 1;
    }

    continuousRead =
        SCHEDULED_EXECUTOR
            .scheduleAtFixedRate(crThreadRunnable, readTimer, readTimer,
                TimeUnit.MILLISECONDS);
  }

  /**
   * Start read tags <br>
   * Executes a start read tags command taken from the output task queue.
   */
  private void startReadTags(ArrayList<Object> params) {
    LOG.trace("startReadTags (in)");

    // Six parameters are required, but only dataEventEnabled, filterID and filterMask are popped.
    if (params.size() != 6) {
      LOG.error("startReadTags: Invalid parameter list.");
      fireDeviceErrorEvent(-100);
      LOG.trace("startReadTags (out)");
      return;
    }

    // Only byte[] filterID and byte[] filterMask are used
    @SuppressWarnings("unused")
    int dataEventEnabled = (int) popObject(params);
    byte[] filterID = (byte[]) popObject(params);
    byte[] filterMask = (byte[]) popObject(params);

    LOG.debug("startReadTags: starting Continuous Read mode.");
    crThreadRunnable = new ContinuousReadThread(filterID, filterMask);

    startContinuousReadMode();
    // Set only after scheduling returned, so a throw from scheduling leaves the mode unrecorded.
    bContinuousMode = true;

    LOG.trace("startReadTags (out)");
  }

  /**
   * Requires an earlier start, since continuousRead and SCHEDULED_EXECUTOR are null until then. A
   * run in progress is interrupted.
   */
  private void stopContinuousReadMode() {
    continuousRead.cancel(true);
    SCHEDULED_EXECUTOR.shutdownNow();
  }

  /**
   * Stop reading tags <br>
   * Executes a stop read tags command taken from the output task queue.
   */
  private void stopReadTags(ArrayList<Object> params) {
    LOG.trace("stopReadTags (in)");

    // Exactly one parameter must remain; it is not read.
    if (params.size() != 1) {
      LOG.error("stopReadTags: Invalid parameter list.");
      fireDeviceErrorEvent(-100);
      LOG.trace("stopReadTags (out)");
      return;
    }

    LOG.debug("stopReadTags: stopping Continuous Read mode.");
    bContinuousMode = false;

    stopContinuousReadMode();

    LOG.trace("stopReadTags (out)");
  }

  /**
   * Executes a write tag data command taken from the output task queue.
   * 
   * @param params: an ArrayList containing the following params (In order): <br>
   *        byte[] tagID, byte[] userdata, int start, int timeout, and byte[] password.
   */
  private void writeTagData(int outputID, ArrayList<Object> params) {
    LOG.trace("writeTagData (in): " + Integer.toString(outputID));

    if (params.size() != 5) {
      LOG.error("writeTagData: Invalid parameter list.");
      fireDeviceErrorEvent(-100);
      LOG.trace("writeTagData (out)");
      return;
    }

    byte[] tagID = (byte[]) popObject(params);
    byte[] userdata = (byte[]) popObject(params);
    // Narrowed to short by doTagWrite, and odd values are rounded down by the write.
    int start = (int) popObject(params);
    int timeout = (int) popObject(params);
    byte[] password = (byte[]) popObject(params);

    LOG.debug("writeTagData: Attempting write...");
    boolean success;

    if (timeout < 0) {
      success = doTagWrite(tagID, userdata, MEM_BANK_USER_DATA, start, password);
    } else {
      success =
          doTagWrite(tagID, userdata, MEM_BANK_USER_DATA, start, password, timeout);
    }

    if (success) {
      fireOutputReceivedEvent(outputID);
      LOG.debug("writeTagID: Write complete");
    } else {
      LOG.debug("writeTagID: Write failed");
      // Holds the code set by the doTagWrite that ran: -100, -103 or -122.
      fireDeviceErrorEvent(outputErrCode);
    }

    LOG.trace("writeTagData (out)");
  }

  /**
   * Executes a write tag ID command taken from the output task queue.
   * 
   * @param params: an ArrayList containing the following params (In order): <br>
   *        byte[] sourceID, byte[] destID, int timeout, and byte[] password.
   */
  private void writeTagID(int outputID, ArrayList<Object> params) {
    LOG.trace("writeTagID (in): " + Integer.toString(outputID));

    if (params.size() != 4) {
      LOG.error("writeTagID: Invalid parameter list.");
      fireDeviceErrorEvent(-100);
      LOG.trace("writeTagID (out)");
      return;
    }

    byte[] sourceID = (byte[]) popObject(params);
    byte[] destID = (byte[]) popObject(params);
    int timeout = (int) popObject(params);
    byte[] password = (byte[]) popObject(params);

    LOG.debug("writeTagID: Attempting write...");

    boolean success;

    if (timeout < 0) {
      // sourceID addresses the tag, and destID is written into the EPC bank from byte 4. Example:
      // a 12-byte destID becomes six 2-byte writes at 4, 6, 8, 10, 12 and 14.
      success = doTagWrite(sourceID, destID, MEM_BANK_EPC, 4, password);
    } else {
      success = doTagWrite(sourceID, destID, MEM_BANK_EPC, 4, password, timeout);
    }

    if (success) {
      fireOutputReceivedEvent(outputID);
      LOG.debug("writeTagID: Write complete");
    } else {
      LOG.debug("writeTagID: Write failed");
      fireDeviceErrorEvent(outputErrCode);
    }

    LOG.trace("writeTagID (out)");
  }

  /**
   * Helper function for writing data to a tag two bytes at a time. Each pair is
   * retried until it is written or max_retry failures have occurred.
   * 
   * @param tag: a DLRFIDTag object representing the tag to write to.
   * @param memBank: the memory bank of the tag to write to.
   * @param address: offset in bytes to start at (must be the edge of a block if the tag
   *        is not to be locked)
   * @param data: a byte array containing data to write to memory bank.
   * @param password: byte array containing the tag password.
   * 
   * @return Returns a boolean indicating if the write was successful.
   */
  public boolean writeWithRetry(DLRFIDTag tag, short memBank, short address, byte[] data,
      byte[] password) throws DLRFIDException {
    byte[] temp = new byte[2];
    short sPass = 0;
    boolean usePass = true;

    if (password == null || password.length == 0) {
      usePass = false;
    } else {
      try {
        sPass = Short.parseShort(new String(password));
      } catch (NumberFormatException nfe) {
        usePass = false;
        LOG.warn("readWithRetry: formatting exception on password - "
            + "must be of type 'short', ", nfe);
      }
    }

    // Align to an even address by decrementing odd addresses by 1.
    if ((address % 2) != 0) {
      // Example: address 7 becomes 6, so the write also covers the byte before the requested
      // start.
      --address;
    }

    // Pad out buffer if not on an even byte boundary
    if ((data.length % 2) == 1) {
      // Arrays.copyOf pads with a zero byte, so an odd-length write also writes one extra zero
      // byte. Example: 5 bytes at address 6 become three 2-byte writes at 6, 8 and 10.
      data = Arrays.copyOf(data, (data.length + 1));
    }

    for (int i = 0; i < (data.length / 2); i++) {
      boolean retry = true;
      // The count is per pair, and each pair gets up to max_retry attempts. Pairs written before a
      // failing one stay on the tag when false is returned.
      int retry_count = 0;

      System.arraycopy(data, (i * 2), temp, 0, 2);

      while (retry) {
        try {
          if (usePass) {
            source.WriteTagData_EPC_C1G2(tag, memBank, (short) (address + (i * 2)),
                (short) 2, temp, sPass);
          } else {
            source.WriteTagData_EPC_C1G2(tag, memBank, (short) (address + (i * 2)),
                (short) 2, temp);
          }

          // When rewriting the EPC, keep the local tag ID in step with the bytes just
          // written so the following writes address the tag by its new ID.
          if (((i * 2) + 1) < tag.GetLength() && memBank == MEM_BANK_EPC
              && address > 3 && data.length > 2 && i < ((data.length / 2) - 1)) {
            byte[] tagID = tag.GetId();
            tagID[i * 2] = temp[0];
            tagID[(i * 2) + 1] = temp[1];
            // The next pair is addressed with this rebuilt tag, so a failure later on uses the
            // partly rewritten ID.
            tag = new DLRFIDTag(tagID, (short) tagID.length, source);
          }

          retry = false;
        } catch (DLRFIDException err) {
          // After repeated failures while rewriting the EPC, re-inventory and look the
          // tag up by the bytes of its ID that are known.
          if (retry_count > 2 && memBank == MEM_BANK_EPC && address > 3
              && data.length > 2 && i <= ((data.length / 2) - 1)) {

            int tryRead = 0;
            DLRFIDTag[] tags = new DLRFIDTag[0];
            byte[] tArray = tag.GetId();
            byte[] fMask = new byte[tArray.length];
            int start;
            int end;

            // Set the filter based on which bytes were successfully written
            if ((i * 2) > 2) {
              start = 0;
              end = (i * 2);
            } else {
              start = (i * 2) + 2;
              end = tArray.length;
            }

            for (int j = start; j < end; j++) {
              // (byte) 0xFFFFFFFF is 0xFF, so every bit of a covered byte must match; bytes left
              // at 0 match anything.
              fMask[j] = (byte) 0xFFFFFFFF;
            }

            // Check to make sure we don't get a bad read here
            while (tags.length == 0 && tryRead <= max_retry) {
              tags = source.InventoryTag();

              if (tags == null) {
                tags = new DLRFIDTag[0];
              }

              tryRead++;
            }

            tags = filterTags(tags, tArray, fMask);

            // The first matching tag is taken. When none matches, the write keeps addressing the
            // old tag object.
            if (tags.length > 0) {
              tag = tags[0];
            }
          }

          retry_count++;

          if (retry_count == max_retry) {
            return false;
          }
        }
      }
    }

    return true;
  }

  /**
   * Inner class to handle continuous read mode. Each run performs one filtered tag
   * read.
   *
   */
  private class ContinuousReadThread implements Runnable {
    /**
     * Each run is one untimed getTags on the scheduler thread, so tag listeners are called from
     * that thread.
     */
    private final byte[] fID;
    private final byte[] fMask;

    /**
     * Simple constructor for ContinuousReadThread
     * 
     * @param filterID: byte array containing the filter
     * @param filterMask: byte array containing the mask
     */
    public ContinuousReadThread(byte[] filterID, byte[] filterMask) {
      fID = filterID;
      fMask = filterMask;
    }

    /**
     * Reads the tags in the RF field using the stored filter.
     */
    @Override
    public void run() {
      getTags(fID, fMask);
    }
  }

  /**
   * Inner class to handle the Output Command Queue. Calls appropriate function based on
   * the function attached to the current task.
   *
   */
  private class QueueWorker implements Runnable {
    /**
     * Runs on its own thread, started by claim. Each handler checks how many parameters remain
     * after outputID and command code are popped.
     */
    private LinkedBlockingQueue<ArrayList<Object>> outputQueue = null;
    private ArrayList<Object> task;
    private volatile boolean bRunning = false;

    @Override
    public void run() {
      LOG.trace("QueueWorker.run (in)");
      bRunning = true;
      int id;
      int cmd;

      while (bRunning) {
        try {
          // The 10 ms poll bounds how long an idle worker takes to see stopWorker.
          task = outputQueue.poll(10L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
          LOG.error("QueueWorker.run: poll operation interrupted, stopping worker... ",
              ie);
          bRunning = false;
        }

        if (task != null) {
          // Popped for every command, though readTags, startReadTags and stopReadTags do not use
          // it.
          id = (int) popObject(task);

          cmd = (int) popObject(task);
          switch (cmd) {
            case 4000:
              disableTag(id, task);
              break;
            case 4001:
              lockTag(id, task);
              break;
            case 4002:
              readTags(task);
              break;
            case 4003:
              startReadTags(task);
              break;
            case 4004:
              stopReadTags(task);
              break;
            case 4005:
              writeTagData(id, task);
              break;
            case 4006:
              writeTagID(id, task);
              break;
            default:
              LOG.error("QueueWorker.run: Unrecognized command - " + Integer.toString(cmd));
              fireDeviceErrorEvent(-100);
              break;
          }
        }
      }
      LOG.trace("QueueWorker.run (out)");
    }

    /**
     * Sets queue to handle.
     * 
     * @param queue: the task queue to use
     */
    public void setQueue(LinkedBlockingQueue<ArrayList<Object>> queue) {
      outputQueue = queue;
    }

    /**
     * Stops output worker thread.
     * 
     */
    public void stopWorker() {
      LOG.debug("QueueWorker.stopWorker: Stopping thread");
      bRunning = false;
    }
  }
}
