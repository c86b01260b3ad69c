// Stand-in for the RFID reader library that the RFID classes import; no registry serves it.
// The logical source of the one simulated reader. Its field holds three EPC Class 1 Gen 2 tags
// kept in memory and shared by every reader object in the JVM, so a change made through one
// object is seen by all.
// Banks: 1 EPC (16 bytes: CRC word, PC word, then the 12-byte tag ID from byte 4), 2 TID
// (24 bytes, read-only), 3 User (32 bytes). Addresses and lengths are in bytes and must be even
// (whole 16-bit words). Calls fail with DLRFIDException when the reader is not connected, the tag
// is not in the field, the bank does not exist, or the range is odd or passes the bank's end.
package com.datalogic.DLRFIDLibrary;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DLRFIDLogicalSource {

  /** Inventory options; the simulated reader answers every inventory the same way. */
  public enum InventoryFlag {
    RSSI(0x01),
    FRAMED(0x02),
    CONTINUOS(0x04),
    COMPACT(0x08),
    TID_READING(0x10),
    EVENT_TRIGGER(0x20),
    XPC(0x40);

    private final short value;

    InventoryFlag(int value) {
      this.value = (short) value;
    }

    public short getValue() {
      return value;
    }
  }

  private static final int EPC_BANK = 1;
  private static final int TID_BANK = 2;
  private static final int USER_BANK = 3;
  private static final int ID_START = 4;
  private static final List<Tag> FIELD = new ArrayList<>();

  static {
    for (int n = 1; n <= 3; n++) {
      FIELD.add(new Tag(n));
    }
  }

  private final DLRFIDReader reader;

  DLRFIDLogicalSource(DLRFIDReader reader) {
    this.reader = reader;
  }

  public DLRFIDTag[] InventoryTag() throws DLRFIDException {
    return InventoryTag((short) EPC_BANK, new byte[0], (short) 0, (short) 0);
  }

  /**
   * Returns the tags in the field whose bank memBank holds mask at byte address; an empty mask
   * selects every tag.
   */
  public DLRFIDTag[] InventoryTag(short memBank, byte[] mask, short address, short flags)
      throws DLRFIDException {
    synchronized (FIELD) {
      reader.checkConnected();
      List<DLRFIDTag> found = new ArrayList<>();
      for (Tag t : FIELD) {
        byte[] bank = t.bank(memBank);
        int end = address + mask.length;
        if (address >= 0 && end <= bank.length
            && Arrays.equals(mask, 0, mask.length, bank, address, end)) {
          byte[] id = t.id();
          found.add(new DLRFIDTag(id, (short) id.length, this));
        }
      }
      return found.toArray(new DLRFIDTag[0]);
    }
  }

  /** Reads need no password. */
  public byte[] ReadTagData_EPC_C1G2(DLRFIDTag tag, short memBank, short address, short length)
      throws DLRFIDException {
    synchronized (FIELD) {
      byte[] bank = find(tag).bank(memBank);
      checkRange(bank, address, length);
      return Arrays.copyOfRange(bank, address, address + length);
    }
  }

  public byte[] ReadTagData_EPC_C1G2(DLRFIDTag tag, short memBank, short address, short length,
      short password) throws DLRFIDException {
    return ReadTagData_EPC_C1G2(tag, memBank, address, length);
  }

  public void WriteTagData_EPC_C1G2(DLRFIDTag tag, short memBank, short address, short length,
      byte[] data) throws DLRFIDException {
    WriteTagData_EPC_C1G2(tag, memBank, address, length, data, (short) 0);
  }

  /**
   * Writes length bytes of data. A bank locked for writing takes only the tag's access password
   * (no password counts as 0).
   */
  public void WriteTagData_EPC_C1G2(DLRFIDTag tag, short memBank, short address, short length,
      byte[] data, short password) throws DLRFIDException {
    synchronized (FIELD) {
      Tag t = find(tag);
      byte[] bank = t.bank(memBank);
      checkRange(bank, address, length);
      if (memBank == TID_BANK) {
        throw new DLRFIDException("TID bank is read-only");
      }
      if (t.writeLocked[memBank] && password != t.accessPassword) {
        throw new DLRFIDException("Bank " + memBank + " is locked");
      }
      if (data.length < length) {
        throw new DLRFIDException("Data shorter than length");
      }
      System.arraycopy(data, 0, bank, address, length);
    }
  }

  public void LockTag_EPC_C1G2(DLRFIDTag tag, int payload) throws DLRFIDException {
    LockTag_EPC_C1G2(tag, payload, (short) 0);
  }

  /**
   * Applies a Gen 2 lock payload (bits 19-10 mask, 9-0 action) to the write locks of the EPC, TID
   * and User banks. The password must match the tag's access password unless that is still 0; it
   * then becomes the access password.
   */
  public void LockTag_EPC_C1G2(DLRFIDTag tag, int payload, short password)
      throws DLRFIDException {
    synchronized (FIELD) {
      Tag t = find(tag);
      if (t.accessPassword != 0 && password != t.accessPassword) {
        throw new DLRFIDException("Wrong access password");
      }
      t.accessPassword = password;
      for (int b = EPC_BANK; b <= USER_BANK; b++) {
        // The password-write bit of bank b; its mask bit is 10 bits higher.
        int bit = 2 * (USER_BANK - b) + 1;
        if ((payload & (1 << (bit + 10))) != 0) {
          t.writeLocked[b] = (payload & (1 << bit)) != 0;
        }
      }
    }
  }

  /** Removes the tag from the field for good if password is its kill password. */
  public void KillTag_EPC_C1G1(DLRFIDTag tag, short password) throws DLRFIDException {
    synchronized (FIELD) {
      Tag t = find(tag);
      if (password != t.killPassword) {
        throw new DLRFIDException("Wrong kill password");
      }
      FIELD.remove(t);
    }
  }

  /** Must be called holding the FIELD lock. */
  private Tag find(DLRFIDTag tag) throws DLRFIDException {
    reader.checkConnected();
    for (Tag t : FIELD) {
      if (Arrays.equals(t.id(), tag.GetId())) {
        return t;
      }
    }
    throw new DLRFIDException("Tag not in the field");
  }

  private static void checkRange(byte[] bank, int address, int length) throws DLRFIDException {
    if (address < 0 || length <= 0 || address % 2 != 0 || length % 2 != 0
        || address + length > bank.length) {
      throw new DLRFIDException("Bad range " + address + "+" + length);
    }
  }

  /** The memory of one simulated tag. */
  private static final class Tag {

    private final byte[][] banks = new byte[USER_BANK + 1][];
    private final boolean[] writeLocked = new boolean[USER_BANK + 1];
    private short accessPassword = 0;
    private final short killPassword = 0;

    Tag(int n) {
      byte[] epc = new byte[ID_START + 12];
      epc[2] = 0x30;                  // PC word: a 6-word EPC
      epc[ID_START] = 0x30;
      epc[epc.length - 1] = (byte) n; // ID 30 00 .. 00 0n
      byte[] tid = new byte[24];
      tid[0] = (byte) 0xE2;
      tid[tid.length - 1] = (byte) n;
      byte[] text = ("user data of tag " + n).getBytes(StandardCharsets.US_ASCII);
      banks[EPC_BANK] = epc;
      banks[TID_BANK] = tid;
      banks[USER_BANK] = Arrays.copyOf(text, 32);
    }

    byte[] id() {
      return Arrays.copyOfRange(banks[EPC_BANK], ID_START, banks[EPC_BANK].length);
    }

    byte[] bank(int memBank) throws DLRFIDException {
      if (memBank < EPC_BANK || memBank > USER_BANK) {
        throw new DLRFIDException("No memory bank " + memBank);
      }
      return banks[memBank];
    }
  }
}
