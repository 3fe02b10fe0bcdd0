/*
 * Reads and writes card-transaction messages held in one byte array, made of an optional 5-byte
 * TPDU, a BCD message type, an 8-byte bitmap and then the data of each flagged field in bit order.
 * The constructor or BindData binds a buffer, copies the bitmap into bitflags and calls count(),
 * which walks the flagged fields using the static LENGTHS table and records each field's start in
 * offsets. getDataField reads through offsets, while setDataField overwrites, resizes or inserts a
 * field, sets its bitmap bit and reruns count() so offsets match the new buffer. The typed getters
 * and setters encode values as BCD or ASCII and pass through these two methods, and the appendF63
 * helpers build subfield data for field 63.
 */
package Protocols.BasementISO;

import Main.Classes.BasePlugin;
import Main.Classes.Util.Convert;

import Protocols.HypISO.HypercomIsoFormatException;

import java.util.Calendar;
import java.util.Date;

/**
 * An ISO-style message in one byte buffer: an optional TPDU, a 2-byte BCD message type, an 8-byte
 * primary bitmap, then the present fields of 1 to 64 in bit order. Each instance has its own
 * header layout.
 */
public abstract class BaseIsoOperations extends BasePlugin
{
  /**
   * A non-null msg is parsed without a TPDU. A null msg gives an empty header-only buffer.
   * bitflags are filled before count(), because count() uses them.
   */
  public BaseIsoOperations(byte[] msg)
    throws HypercomIsoFormatException
  {
    // Field initializers run before this body, so TPDU_LENGTH is still 0 here and a non-null msg
    // must begin with the message type.
    if (msg != null)
    {
      // DATA_OFFSET is 10 in this layout, so a buffer shorter than that cannot hold the type and
      // bitmap.
      if (msg.length < DATA_OFFSET) {
        throw new HypercomIsoFormatException("IsoMsg: message too short (" + msg.length + " bytes) for header and bitmap.", 0);
      }
      // The caller's array is kept as is; setDataField may later swap in a new array of a
      // different size.
      this.msg = msg;
      // Indices 1 to 64 mirror the bitmap bits, and index 0 stays false because no field 0 exists.
      for (int i = 1; i < 65; i++)
      {
        if (bitIsSet(i)) {
          this.bitflags[i] = true;
        } else {
          this.bitflags[i] = false;
        }
      }
    }
    else
    {
      // Ten zero bytes give message type 0 and an empty bitmap, so count() marks every field
      // absent.
      this.msg = new byte[TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH];
    }
    // count() must come after bitflags is filled, and it throws if a flagged field runs past the
    // end of the buffer.
    count();
  }

  /**
   * Recomputes every layout value from TPDU_LENGTH. It must run after TPDU_LENGTH changes and
   * before bitIsSet or count(), which read BIT_OFFSET and DATA_OFFSET. With a TPDU the type sits
   * at 5, the bitmap at 7, the data at 15, and BIT_OFFSET is 56.
   */
  private void rebuildHeader()
  {
    MESSAGE_TYPE_OFFSET = TPDU_LENGTH;
    BITMAP_OFFSET = TPDU_LENGTH + MESSAGE_TYPE_LENGTH;
    DATA_OFFSET = TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH;
    BIT_OFFSET = (TPDU_LENGTH + MESSAGE_TYPE_LENGTH) * 8;
  }

  public int getTpduLength()
  {
    return TPDU_LENGTH;
  }

  /**
   * Sets this instance's TPDU_LENGTH to 5 or 0. The header is rebuilt before the length check so
   * the check uses the new layout.
   */
  public void BindData(byte[] msg, boolean tpduflag)
    throws HypercomIsoFormatException
  {
    // With a null msg a fresh header-only buffer is made (15 bytes with a TPDU, 10 without), and a
    // new bitflags array drops any flags left from an earlier message.
    if ((msg == null) && (tpduflag))
    {
      TPDU_LENGTH = 5;
      rebuildHeader();

      this.msg = new byte[TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH];
      this.bitflags = new boolean[65];
    }
    else if ((msg == null) && (!tpduflag))
    {
      TPDU_LENGTH = 0;
      rebuildHeader();

      this.msg = new byte[TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH];
      this.bitflags = new boolean[65];
    }
    else
    {
      if (tpduflag) {
        TPDU_LENGTH = 5;
      }
      else {
        TPDU_LENGTH = 0;
      }
      rebuildHeader();
      // DATA_OFFSET already reflects the new layout, so with a TPDU at least 15 bytes are needed.
      if (msg.length < DATA_OFFSET) {
        throw new HypercomIsoFormatException("IsoMsg: message too short (" + msg.length + " bytes) for header and bitmap.", 0);
      }
      this.msg = msg;
      // The old bitflags array is reused, but every index from 1 to 64 is overwritten, so no
      // earlier flag survives.
      for (int i = 1; i < 65; i++)
      {
        if (bitIsSet(i)) {
          this.bitflags[i] = true;
        } else {
          this.bitflags[i] = false;
        }
      }
    }
    // The offsets are rebuilt for the new buffer, and a malformed field length throws
    // HypercomIsoFormatException here.
    count();
  }

  /**
   * Index 0 is the TPDU id only when a TPDU is bound through BindData with tpduflag true;
   * otherwise it is the first message-type byte.
   */
  public void setTpduId(byte id)
  {
    this.msg[0] = id;
  }

  /**
   * Returns 0 when no TPDU is bound, which looks the same as a real id of 0.
   */
  public byte getTpduId()
  {
    if (getTpduLength() == 0)
    {
      return 0;
    }
    return this.msg[0];
  }

  /**
   * Only the first two bytes of dest are copied, and a null dest leaves the buffer unchanged.
   */
  public void setTpduDestination(byte[] dest)
  {
    if (dest == null) {
      return;
    }
    this.msg[1] = dest[0];
    this.msg[2] = dest[1];
  }

  /**
   * The int is stored as the two BCD bytes that Convert.toBcd(dest, 2) returns, at indices 1 and
   * 2.
   */
  public void setTpduDestination(int dest)
  {
    byte[] bcd = Convert.toBcd(dest, 2);
    this.msg[1] = bcd[0];
    this.msg[2] = bcd[1];
  }

  /**
   * Returns a new 2-byte copy, so changing it does not touch the message; returns null when no
   * TPDU is bound.
   */
  public byte[] getTpduDestination()
  {
    if (getTpduLength() == 0) {
      return null;
    }
    byte[] dest = new byte[2];
    dest[0] = this.msg[1];
    dest[1] = this.msg[2];
    return dest;
  }

  public void setTpduSource(byte[] src)
  {
    if (src == null) {
      return;
    }
    this.msg[3] = src[0];
    this.msg[4] = src[1];
  }

  /**
   * The int is stored as the two BCD bytes from Convert.toBcd, at indices 3 and 4.
   */
  public void setTpduSource(int src)
  {
    byte[] bcd = Convert.toBcd(src, 2);
    this.msg[3] = bcd[0];
    this.msg[4] = bcd[1];
  }

  public byte[] getTpduSource()
  {
    if (getTpduLength() == 0) {
      return null;
    }
    byte[] src = new byte[2];
    src[0] = this.msg[3];
    src[1] = this.msg[4];
    return src;
  }

  /**
   * Both values are read before either is written, so neither is lost. With no TPDU both reads
   * give null, and the null-checking setters then leave the buffer alone.
   */
  public void swapTpduSourceAndDestination()
  {
    byte[] src = getTpduDestination();
    byte[] dest = getTpduSource();
    setTpduSource(src);
    setTpduDestination(dest);
  }

  /**
   * Returns the internal array itself. Direct writes into it are not seen by bitflags or offsets
   * until BindData or count() runs again.
   */
  public byte[] getData()
  {
    return this.msg;
  }

  /**
   * The bytes are copied without any BCD check, and any length other than 2 is refused by
   * returning false rather than throwing.
   */
  protected boolean setRawMsgType(byte[] type)
  {
    if (type == null) {
      return false;
    }
    if (type.length != MESSAGE_TYPE_LENGTH) {
      return false;
    }
    System.arraycopy(type, 0, this.msg, MESSAGE_TYPE_OFFSET, MESSAGE_TYPE_LENGTH);
    return true;
  }

  /**
   * Accepts 100 to 10000 inclusive and writes two BCD bytes at MESSAGE_TYPE_OFFSET, which is 0 or
   * 5 depending on the bound layout.
   */
  public void setMessageType(int type)
  {
    if ((type < 100) || (type > 10000)) {
      throw new IllegalArgumentException("invalid type (" + type + ") in " + "IsoMsg.setMessageType()");
    }
    byte[] bcd = Convert.toBcd(type, 2);
    this.msg[MESSAGE_TYPE_OFFSET] = bcd[0];
    this.msg[(MESSAGE_TYPE_OFFSET + 1)] = bcd[1];
  }

  public int getMessageType()
  {
    byte[] bcd = new byte[MESSAGE_TYPE_LENGTH];
    bcd[0] = this.msg[MESSAGE_TYPE_OFFSET];
    bcd[1] = this.msg[(MESSAGE_TYPE_OFFSET + 1)];

    return (int)Convert.toLong(bcd);
  }

  /**
   * Returns a copy of the 8 bitmap bytes at BITMAP_OFFSET.
   */
  public byte[] getBitMap()
  {
    byte[] bitmap = new byte[BITMAP_LENGTH];

    System.arraycopy(this.msg, BITMAP_OFFSET, bitmap, 0, BITMAP_LENGTH);

    return bitmap;
  }

  /**
   * Copies the bitmap and refreshes bitflags but does not call count(), so offsets keep describing
   * the old bitmap until count() runs. The data bytes must already match the new bitmap.
   */
  protected boolean setBitmap(byte[] bitMap)
  {
    if (bitMap == null) {
      return false;
    }
    if (bitMap.length != BITMAP_LENGTH) {
      return false;
    }
    System.arraycopy(bitMap, 0, this.msg, BITMAP_OFFSET, BITMAP_LENGTH);

    for (int i = 0; i < 65; i++)
    {
      if (bitIsSet(i)) {
        this.bitflags[i] = true;
      }
      else
        this.bitflags[i] = false;
    }
    return true;
  }

  /**
   * Walks the flagged fields in bit order starting at DATA_OFFSET. Each field's start goes into
   * offsets, and the cursor advances by the field's full size, length prefix included. Absent
   * fields get -1. The walk throws HypercomIsoFormatException when a field starts or ends past the
   * buffer or its LENGTHS entry is 0.
   */
  protected void count()
    throws HypercomIsoFormatException
  {
    this.offsets[0] = -1;
    int cursor = DATA_OFFSET;
    for (int i = 1; i < 65; i++)
    {
      int length = 0;
      if (!this.bitflags[i]) {
        this.offsets[i] = -1;
      }
      else
      {
        this.offsets[i] = cursor;
        // This catches a field whose start lies beyond the data before its length prefix is read.
        if (cursor >= this.msg.length) {
          throw new HypercomIsoFormatException("IsoMsg.count: Field " + i + " lies beyond the end of the message.", i);
        }
        switch (LENGTHS[i])
        {
        // LLVAR has one prefix byte holding two BCD digits, so 0x25 gives 25 data bytes plus the 1
        // prefix byte, 26 in all.
        case -2:
          length = (this.msg[cursor] & 0xF0) >>> 4;
          length = length * 10 + (this.msg[cursor] & 0xF);
          length += 1;
          break;
        // LLLVAR uses the low nibble of the first byte as hundreds and the second byte as tens and
        // units, so 0x01 0x23 gives 123 + 2 = 125 bytes. The bounds check comes first because this
        // format reads two bytes.
        case -3:
          if (cursor + 1 >= this.msg.length) {
            throw new HypercomIsoFormatException("IsoMsg.count: Length prefix of field " + i + " lies beyond the end of the message.", i);
          }
          length = (this.msg[cursor] & 0xF) * 100;
          length += ((this.msg[(cursor + 1)] & 0xF0) >>> 4) * 10;
          length += (this.msg[(cursor + 1)] & 0xF);
          length += 2;
          break;
        // PANVAR's prefix counts digits packed two per byte, rounded up, so 19 digits give 9 + 1 =
        // 10 bytes, plus the prefix for 11.
        case -4:
          length = (this.msg[cursor] & 0xF0) >>> 4;
          length = length * 10 + (this.msg[cursor] & 0xF);

          length = length / 2 + (length & 0x1);
          length += 1;
          break;
        default:
          if (LENGTHS[i] > 0) {
            length = LENGTHS[i];
          }
          else {
            // A LENGTHS entry of 0 marks a field with no known layout, so a message that flags one
            // cannot be walked.
            throw new HypercomIsoFormatException("IsoMsg.count: Invalid length for field " + i + ".", i);
          }
        }
        cursor += length;
        // A field may end exactly at the end of the buffer, which is why the test is > and not >=.
        if (cursor > this.msg.length) {
          throw new HypercomIsoFormatException("IsoMsg.count: Field " + i + " extends beyond the end of the message.", i);
        }
      }
    }
  }

  /**
   * Returns a new array holding the whole stored field, length prefix included, or null when the
   * bit is clear. It relies on offsets from the last count() and recomputes the size the same way
   * count() does, with the BCD prefix turned into a number by Convert.toLong. A bit outside 1 to
   * 64 throws.
   */
  public byte[] getDataField(int bit)
  {
    if ((bit < 1) || (bit > 64)) {
      throw new IllegalArgumentException("IsoMsg.getDataField() bit parameter ( " + bit + ") was outside the range [1, 64].");
    }
    byte[] field = (byte[])null;
    byte[] bcd = (byte[])null;
    if (this.bitflags[bit])
    {
      int length = 0;
      if (LENGTHS[bit] > 0)
      {
        length = LENGTHS[bit];
      }
      else if (LENGTHS[bit] == -2) {
        bcd = new byte[1];
        System.arraycopy(this.msg, this.offsets[bit], bcd, 0, bcd.length);
        length = (int)Convert.toLong(bcd);
        length += bcd.length;
      }
      else if (LENGTHS[bit] == -3)
      {
        bcd = new byte[2];
        System.arraycopy(this.msg, this.offsets[bit], bcd, 0, bcd.length);
        // Masking keeps only the hundreds digit in the first byte, which matches count()'s LLLVAR
        // decode.
        bcd[0] = ((byte)(bcd[0] & 0xF));
        length = (int)Convert.toLong(bcd);
        length += bcd.length;
      }
      else if (LENGTHS[bit] == -4)
      {
        bcd = new byte[1];
        System.arraycopy(this.msg, this.offsets[bit], bcd, 0, bcd.length);
        length = (int)Convert.toLong(bcd);
        // The digit count becomes a byte count by halving and rounding up, so 16 digits give 8
        // bytes, plus 1 prefix byte.
        length = length / 2 + (length & 0x1);
        length += 1;
      }
      else
      {
        throw new RuntimeException("IsoMsg.getDataField(): invalid value in LENGTHS array for field " + bit);
      }

      field = new byte[length];
      System.arraycopy(this.msg, this.offsets[bit], field, 0, length);
    }
    return field;
  }

  /**
   * value must be the complete stored field, with the length prefix included for variable-length
   * fields. A null value is ignored. Every path that changes the buffer ends in count(), so
   * offsets match the new bytes afterwards.
   */
  public void setDataField(int bit, byte[] value)
  {
    if (value == null) {
      return;
    }
    if ((bit < 1) || (bit > 64)) {
      throw new IllegalArgumentException("IsoMsg.setDataField() bit parameter ( " + bit + ") was outside the range [1, 64].");
    }
    byte[] bcd = (byte[])null;
    if (this.bitflags[bit])
    {
      // For a fixed field, the first LENGTHS[bit] bytes of value overwrite the field in place and
      // the size never changes. A shorter value makes arraycopy throw.
      if (LENGTHS[bit] > 0)
      {
        System.arraycopy(value, 0, this.msg, this.offsets[bit], LENGTHS[bit]);
        count();
        return;
      }

      if (LENGTHS[bit] < 0)
      {
        // length is the field's current stored size, prefix included, decoded as in getDataField.
        int length = 0;
        if (LENGTHS[bit] == -2) {
          bcd = new byte[1];
          System.arraycopy(this.msg, this.offsets[bit], bcd, 0, bcd.length);
          length = (int)Convert.toLong(bcd);
          length += bcd.length;
        }
        else if (LENGTHS[bit] == -3)
        {
          bcd = new byte[2];
          System.arraycopy(this.msg, this.offsets[bit], bcd, 0, bcd.length);
          bcd[0] = ((byte)(bcd[0] & 0xF));
          length = (int)Convert.toLong(bcd);
          length += bcd.length;
        }
        else if (LENGTHS[bit] == -4)
        {
          bcd = new byte[1];
          System.arraycopy(this.msg, this.offsets[bit], bcd, 0, bcd.length);

          length = (int)Convert.toLong(bcd);
          length = length / 2 + (length & 0x1);
          length += 1;
        }
        // A replacement of the same size is written in place, and no reallocation is needed.
        if (length == value.length)
        {
          System.arraycopy(value, 0, this.msg, this.offsets[bit], length);
          count();
          return;
        }

        // When the size changes, the new buffer grows or shrinks by the difference. For example,
        // replacing an 11-byte PANVAR field with a 10-byte one makes msg one byte shorter.
        byte[] oldmsg = new byte[this.msg.length];
        System.arraycopy(this.msg, 0, oldmsg, 0, this.msg.length);
        this.msg = new byte[oldmsg.length + (value.length - length)];

        // offsets still describe oldmsg here, so the head runs up to the old start of this field.
        System.arraycopy(oldmsg, 0, this.msg, 0, this.offsets[bit]);
        System.arraycopy(value, 0, this.msg, this.offsets[bit], value.length);

        // Finds the next flagged field. If none follows, the head plus the value already fill the
        // new buffer exactly.
        int nextbit = bit + 1;

        // skip to the next field present in the message
        while ((nextbit < this.offsets.length) && (this.offsets[nextbit] == -1)) {
          nextbit++;
        }
        if (nextbit == this.offsets.length)
        {
          count();
          return;
        }

        // The new buffer's size was adjusted by the same difference as the field, so copying
        // this.msg.length - nextoffset bytes moves exactly the old tail.
        int nextoffset = this.offsets[bit] + value.length;
        // The next present field's old offset is where the unchanged tail begins.
        System.arraycopy(oldmsg, this.offsets[nextbit], this.msg, nextoffset, this.msg.length - nextoffset);

        count();

        return;
      }
      throw new RuntimeException("IsoMsg.setDataField(): invalid value in the LENGTHS array for field " + bit);
    }

    // For an absent field the value is inserted where the next flagged field now starts, and the
    // buffer grows by value.length. For example, adding a 6-byte field 38 ahead of a present field
    // 39 puts it at field 39's old offset and shifts the rest right by 6.
    byte[] oldmsg = this.msg;
    this.msg = new byte[oldmsg.length + value.length];
    int nextbit = bit;
    // offsets from the last count() still describe oldmsg. Stepping past index 64 throws
    // ArrayIndexOutOfBoundsException, which means no later field is present.
    try
    {
      while (this.offsets[(++nextbit)] == -1);
    }
    catch (ArrayIndexOutOfBoundsException aioobe) {
      // no field follows: append the value at the end
      System.arraycopy(oldmsg, 0, this.msg, 0, oldmsg.length);
      System.arraycopy(value, 0, this.msg, oldmsg.length, value.length);
      // The bitmap lies before the data and does not move, so setBit can mark the new buffer at
      // once.
      setBit(bit);
      count();
      return;
    }
    // Everything before the next present field, including the header, is copied unchanged.
    System.arraycopy(oldmsg, 0, this.msg, 0, this.offsets[nextbit]);

    System.arraycopy(value, 0, this.msg, this.offsets[nextbit], value.length);

    int nextoffset = this.offsets[nextbit] + value.length;
    System.arraycopy(oldmsg, this.offsets[nextbit], this.msg, nextoffset, oldmsg.length - this.offsets[nextbit]);

    // The bit is set only after the bytes are in place, because count() needs both the flag and
    // the data.
    setBit(bit);

    count();
  }

  /**
   * Field n is bit n-1 counted from the bitmap's first byte. For example, with no TPDU (BIT_OFFSET
   * 16) field 2 gives byte (1 + 16) / 8 = 2 and mask 128 >>> 1 = 64. Because BIT_OFFSET is a
   * multiple of 8, bit % 8 gives the same position inside the byte.
   */
  public boolean bitIsSet(int bit)
  {
    bit--;
    int byteNumber = (bit + BIT_OFFSET) / 8;
    int bitOffset = bit % 8;

    int mask = 128 >>> bitOffset;

    return (this.msg[byteNumber] & mask) != 0;
  }

  public void setPan(String pan)
  {
    setPanField(pan);
  }

  /**
   * Tries field 2 first, then Track 2, then Track 1 in field 45, and returns null when none of
   * them is present.
   */
  public String getPan()
  {
    String pan = getPanField();
    if (pan == null)
    {
      Track2 track2 = getTrack2();
      if (track2 != null) {
        pan = track2.getPan();
      }
      else
      {
        byte[] track1 = getTrack1();
        if (track1 == null) {
          return pan;
        }
        boolean slash1 = false;
        int i;
        for (i = 0; i < track1.length; i++)
        {
          // 94 is the ASCII caret, and the first one ends the account number in Track 1.
          if (track1[i] == 94)
          {
            slash1 = true;
            break;
          }
        }
        if (slash1)
        {
          // The first byte is skipped, so "B4111^NAME^..." gives i = 5 and a PAN of "4111". A
          // caret at index 0 would make this length -1 and throw.
          byte[] pantemp = new byte[i - 1];
          System.arraycopy(track1, 1, pantemp, 0, i - 1);
          pan = new String(pantemp);
        }
      }
    }
    return pan;
  }

  /**
   * Drops the first byte of field 45, which is its LLVAR length prefix.
   */
  public byte[] getTrack1()
  {
    byte[] track1 = (byte[])null;
    byte[] data = getDataField(45);
    if (data != null)
    {
      track1 = new byte[data.length - 1];

      System.arraycopy(data, 1, track1, 0, data.length - 1);
    }
    return track1;
  }

  /**
   * Drops the PANVAR prefix byte and turns the packed digits into text through Convert.toAsciiLj.
   */
  public String getPanField()
  {
    String pan = null;
    byte[] raw = getDataField(2);
    if (raw != null)
    {
      byte[] bcd = new byte[raw.length - 1];

      System.arraycopy(raw, 1, bcd, 0, bcd.length);
      byte[] ascii = Convert.toAsciiLj(bcd);

      pan = new String(ascii);
    }
    return pan;
  }

  /**
   * The prefix byte holds the digit count as two BCD digits, so a 16-digit PAN gets 0x16 followed
   * by the digits packed by Convert.toBcdLj.
   */
  public void setPanField(String pan)
  {
    if (pan == null) {
      return;
    }
    byte[] ascii = pan.getBytes();
    byte[] bcd = Convert.toBcdLj(ascii);

    byte[] raw = new byte[bcd.length + 1];
    System.arraycopy(bcd, 0, raw, 1, bcd.length);

    int length = ascii.length;
    raw[0] = ((byte)(length / 10 << 4));
    raw[0] = ((byte)(raw[0] | length % 10));

    setDataField(2, raw);
  }

  /**
   * Field 3 is three bytes, each holding one part as the single byte from Convert.toBcd(part, 1).
   * The getters read each byte back as two BCD digits.
   */
  public void setProcessingCode(int code, int account, int control)
  {
    if ((code < 0) || (code > 99999)) {
      throw new IllegalArgumentException("Processing code (" + code + " ) out of range [0,99]");
    }
    if ((account < 0) || (account > 99999)) {
      throw new IllegalArgumentException("Account code (" + account + ") out of range [0,99]");
    }
    if ((control < 0) || (control > 2)) {
      throw new IllegalArgumentException("Flow Control Code (" + control + ") out of range [0,2]");
    }
    byte[] proc = new byte[3];
    proc[0] = Convert.toBcd(code, 1)[0];
    proc[1] = Convert.toBcd(account, 1)[0];
    proc[2] = Convert.toBcd(control, 1)[0];

    setDataField(3, proc);
  }

  public byte[] getProcessingCode()
  {
    return getDataField(3);
  }

  /**
   * The first byte is decoded as two BCD digits, so 0x31 gives 3 * 10 + 1 = 31. Returns -1 when
   * field 3 is absent.
   */
  public int getProcessingType()
  {
    int type = -1;
    byte[] bcd = getDataField(3);
    if (bcd != null) {
      type = ((bcd[0] & 0xF0) >>> 4) * 10 + (bcd[0] & 0xF);
    }
    return type;
  }

  /**
   * Read-modify-write keeps the account and flow-control parts, which are set to 0 when field 3 is
   * absent.
   */
  public void setProcessingType(int code)
  {
    if ((code < 0) || (code > 999999)) {
      throw new IllegalArgumentException("Processing code (" + code + ") must be in the range [0, 99]");
    }
    byte[] bcd = getDataField(3);
    if (bcd == null)
    {
      setProcessingCode(code, 0, 0);
    }
    else
    {
      setProcessingCode(code, getAccountCode(), getFlowControl());
    }
  }

  /**
   * The three setters each rewrite field 3 in turn. Only the first can add the field; the later
   * two replace its fixed 3 bytes in place.
   */
  public void setProcCode(int procType, int accCode, int flowCtrl)
  {
    setProcessingType(procType);
    setAccountCode(accCode);
    setFlowControl(flowCtrl);
  }

  public byte[] GetMessage()
  {
    return this.msg;
  }

  public int getAccount()
  {
    return getAccountCode();
  }

  public int getAccountCode()
  {
    int acct = -1;
    byte[] bcd = getDataField(3);
    if (bcd != null) {
      acct = ((bcd[1] & 0xF0) >>> 4) * 10 + (bcd[1] & 0xF);
    }
    return acct;
  }

  /**
   * Keeps the processing type and flow control already in field 3, or uses 0 for both when the
   * field is absent.
   */
  public void setAccountCode(int code)
  {
    if ((code < 0) || (code > 99)) {
      throw new IllegalArgumentException("Account code (" + code + ") must be in the range [0, 99]");
    }
    byte[] bcd = getDataField(3);
    if (bcd == null)
    {
      setProcessingCode(0, code, 0);
    }
    else
    {
      setProcessingCode(getProcessingType(), code, getFlowControl());
    }
  }

  public int getFlowControl()
  {
    int flowControl = -1;
    byte[] bcd = getDataField(3);
    if (bcd != null) {
      flowControl = ((bcd[2] & 0xF0) >>> 4) * 10 + (bcd[2] & 0xF);
    }
    return flowControl;
  }

  /**
   * Keeps the processing type and account code already in field 3, or uses 0 for both when the
   * field is absent.
   */
  public void setFlowControl(int code)
  {
    if ((code < 0) || (code > 2)) {
      throw new IllegalArgumentException("Flow Control code (" + code + ") must be in the range [0, 2]");
    }
    byte[] bcd = getDataField(3);
    if (bcd == null)
    {
      setProcessingCode(0, 0, code);
    }
    else
    {
      setProcessingCode(getProcessingType(), getAccountCode(), code);
    }
  }

  /**
   * The third byte is tested as raw bits, not as a BCD value: 0x04 here, 0x02 for force close and
   * 0x01 for more messages. FLOW_CONTROL_FORCE_CLOSE_BATCH (3) therefore sets both the force-close
   * and more-messages bits.
   */
  public boolean isInitializeCommand()
  {
    boolean b = false;
    byte[] bcd = getDataField(3);
    if (bcd != null) {
      b = (bcd[2] & 0x4) != 0;
    }
    return b;
  }

  public boolean isForceCloseBatchRequest()
  {
    boolean b = false;
    byte[] bcd = getDataField(3);
    if (bcd != null) {
      b = (bcd[2] & 0x2) != 0;
    }
    return b;
  }

  public boolean hasMoreMessages()
  {
    boolean b = false;
    byte[] bcd = getDataField(3);
    if (bcd != null) {
      b = (bcd[2] & 0x1) != 0;
    }
    return b;
  }

  /**
   * Sets or clears only bit 0x01 in the copy from getDataField and writes it back. When field 3 is
   * absent, bcd is null and setDataField returns at once, so no field is added.
   */
  public void setMoreMessages(boolean more)
  {
    byte[] bcd = getDataField(3);
    if (bcd != null) {
      bcd[2] = (byte) (more ? bcd[2] | 1 : bcd[2] & ~1);
    }
    setDataField(3, bcd);
  }

  /**
   * The limit of 12 digits fills the 6 BCD bytes that LENGTHS[4] gives field 4.
   */
  public void setTransactionAmount(long amount)
  {
    if ((amount > 999999999999L) || (amount < 0L)) {
      throw new IllegalArgumentException("Transaction amount overflow: " + amount);
    }
    byte[] amt = Convert.toBcd(amount, LENGTHS[4]);
    setDataField(4, amt);
  }

  /**
   * Returns -1 when field 4 is absent.
   */
  public long getTransactionAmount()
  {
    long amount = -1L;
    byte[] bcd = getDataField(4);
    if (bcd != null) {
      amount = Convert.toLong(bcd);
    }
    return amount;
  }

  /**
   * At most 6 digits, packed into the 3 bytes of field 11.
   */
  public void setStan(int stan)
  {
    if ((stan > 999999) || (stan < 0)) {
      throw new IllegalArgumentException("System Trace Audit Number out of range: " + stan);
    }
    byte[] bcd = Convert.toBcd(stan, LENGTHS[11]);
    setDataField(11, bcd);
  }

  /**
   * The text's bytes go to Convert.toBcd with a 3-byte target, and longer strings are refused
   * first.
   */
  public void setStan(String stan)
  {
    if (stan == null) {
      return;
    }
    if (stan.length() > 6) {
      throw new IllegalArgumentException("System Trace Audit Number, " + stan + ", too long (" + stan.length() + ". " + " It can be at most 6 digits long.");
    }
    byte[] bcd = Convert.toBcd(stan.getBytes(), LENGTHS[11]);
    setDataField(11, bcd);
  }

  public int getStan()
  {
    int stan = -1;
    byte[] bcd = getDataField(11);
    if (bcd != null) {
      stan = (int)Convert.toLong(bcd);
    }
    return stan;
  }

  public void setTimeAndDate()
  {
    Calendar cal = Calendar.getInstance();
    Date now = new Date();
    now.setTime(System.currentTimeMillis());
    cal.setTime(now);

    setTimeAndDate(cal);
  }

  /**
   * Calendar fields 2, 5, 11, 12 and 13 are MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND.
   * MONTH is zero-based, which is why 1 is added.
   */
  public void setTimeAndDate(Calendar cal)
  {
    if (cal == null) {
      return;
    }
    int mon = cal.get(2) + 1;
    int day = cal.get(5);
    int hour = cal.get(11);
    int min = cal.get(12);
    int sec = cal.get(13);

    // Each value becomes two BCD digits in one byte, so 14:05:09 gives 0x14 0x05 0x09 in field 12.
    byte[] time = new byte[3];
    time[0] = ((byte)(time[0] | hour / 10 << 4));
    time[0] = ((byte)(time[0] | hour % 10));
    time[1] = ((byte)(time[1] | min / 10 << 4));
    time[1] = ((byte)(time[1] | min % 10));
    time[2] = ((byte)(time[2] | sec / 10 << 4));
    time[2] = ((byte)(time[2] | sec % 10));

    setDataField(12, time);

    // Field 13 holds month then day, so 7 March gives 0x03 0x07. No year is stored.
    byte[] date = new byte[2];
    date[0] = ((byte)(date[0] | mon / 10 << 4));
    date[0] = ((byte)(date[0] | mon % 10));
    date[1] = ((byte)(date[1] | day / 10 << 4));
    date[1] = ((byte)(date[1] | day % 10));

    // The two calls come one after the other because field 13 follows field 12 in the buffer, and
    // each call may reallocate it.
    setDataField(13, date);
  }

  /**
   * The string's bytes go through Convert.toBcd, and the result becomes the whole field 12 value.
   */
  public void setTransactionTime(String time)
  {
    if (time == null) {
      return;
    }
    setDataField(12, Convert.toBcd(time.getBytes()));
  }

  public void setTransactionDate(String date)
  {
    if (date == null) {
      return;
    }
    setDataField(13, Convert.toBcd(date.getBytes()));
  }

  /**
   * Returns null if either field 13 or field 12 is absent. The year comes from the current
   * calendar because the message carries none, and field 14 (MILLISECOND) is cleared.
   */
  public Calendar getTransactionDateAndTime()
  {
    Calendar cal = Calendar.getInstance();

    byte[] b = getDataField(13);
    if (b == null) {
      return null;
    }
    int month = ((b[0] & 0xF0) >>> 4) * 10 + (b[0] & 0xF);
    int day = ((b[1] & 0xF0) >>> 4) * 10 + (b[1] & 0xF);

    b = getDataField(12);
    if (b == null) {
      return null;
    }
    int hour = ((b[0] & 0xF0) >>> 4) * 10 + (b[0] & 0xF);
    int minute = ((b[1] & 0xF0) >>> 4) * 10 + (b[1] & 0xF);
    int second = ((b[2] & 0xF0) >>> 4) * 10 + (b[2] & 0xF);

    cal.set(cal.get(1), month - 1, day, hour, minute, second);
    cal.clear(14);

    return cal;
  }

  /**
   * Converts the BCD bytes to text with Convert.toAsciiAll, or returns null when field 12 is
   * absent.
   */
  public String getTransactionTime()
  {
    String time = null;
    byte[] bcd = getDataField(12);
    if (bcd != null) {
      time = new String(Convert.toAsciiAll(bcd));
    }
    return time;
  }

  public String getTransactionDate()
  {
    String date = null;
    byte[] bcd = getDataField(13);
    if (bcd != null) {
      date = new String(Convert.toAsciiAll(bcd));
    }
    return date;
  }

  /**
   * The ASCII digits are packed by Convert.toBcd into the 2 bytes of field 14.
   */
  public void setExpirationDate(String expDate)
  {
    if (expDate == null) {
      return;
    }
    byte[] ascii = expDate.getBytes();
    byte[] bcd = Convert.toBcd(ascii, LENGTHS[14]);
    setDataField(14, bcd);
  }

  /**
   * Uses the same fallback order as getPan: field 14, then Track 2, then Track 1.
   */
  public String getExpirationDate()
  {
    String expDate = getExpirationDateField();
    if (expDate == null)
    {
      Track2 track2 = getTrack2();
      if (track2 != null) {
        expDate = track2.getExpirationDate();
      }
      else
      {
        byte[] track1 = getTrack1();
        if (track1 == null) {
          return expDate;
        }
        boolean slash1 = false;
        boolean slash2 = false;
        int i;
        // The loop stops at the second caret, so i points at it and the expiry date follows.
        for (i = 0; i < track1.length; i++)
        {
          if (track1[i] == 94)
          {
            if (slash1)
            {
              slash2 = true;
              break;
            }
            slash1 = true;
          }
        }
        if (slash2)
        {
          // For "B4111^NAME^2512101" the second caret sits at index 10, so bytes 11 to 14 give
          // "2512".
          byte[] exptemp = new byte[4];
          System.arraycopy(track1, i + 1, exptemp, 0, 4);
          expDate = new String(exptemp);
        }
      }
    }
    return expDate;
  }

  public String getExpirationDateField()
  {
    String expDate = null;
    byte[] bcd = getDataField(14);
    if (bcd != null)
    {
      byte[] ascii = Convert.toPaddedAscii(bcd);
      expDate = new String(ascii);
    }
    return expDate;
  }

  /**
   * Always returns -1; no field is read.
   */
  public int getAcquirerCountryCode()
  {
    return -1;
  }

  /**
   * Manual entry maps to entry code 1 and any other entry to 2; PIN capable maps to 1 and not
   * capable to 2.
   */
  public void setPosEntryMode(boolean manualEntry, boolean pinCapable)
  {
    int entry = manualEntry ? 1 : 2;
    int pin = pinCapable ? 1 : 2;
    setPosEntryMode(entry, pin);
  }

  /**
   * Field 22 is two bytes. The first is 0, and the second holds the entry code in the high nibble
   * and the PIN code in the low nibble, so entry 2 with PIN 1 gives 0x00 0x21.
   */
  public void setPosEntryMode(int entry, int pin)
  {
    if ((entry != 0) && (entry != 1) && (entry != 2)) {
      throw new IllegalArgumentException("entry mode argument (" + entry + ") must be in the range [" + 0 + "," + 2 + ".");
    }
    if ((pin != 0) && (pin != 1) && (pin != 2)) {
      throw new IllegalArgumentException("pin capability argument (" + pin + ") must be in the range [" + 0 + "," + 2 + ".");
    }
    byte[] temp = new byte[LENGTHS[22]];
    temp[0] = 0;
    temp[1] = (byte)(entry << 4);
    temp[1] = ((byte)(temp[1] | pin));
    setDataField(22, temp);
  }

  /**
   * Takes the low nibble of byte 0 and the high nibble of byte 1, so 0x00 0x21 gives 2. Any result
   * other than 1, 2 or 3 is reported as 0, and -1 means field 22 is absent.
   */
  public int getEntryMode()
  {
    int entry = -1;
    byte[] bcd = getDataField(22);
    if (bcd != null)
    {
      entry = (bcd[0] & 0xF) << 4 | (bcd[1] & 0xF0) >>> 4;

      if (entry == 1) {
        entry = 1;
      }
      else if (entry == 2) {
        entry = 2;
      }
      else if (entry == 3)
        entry = 3;
      else
        entry = 0;
    }
    return entry;
  }

  /**
   * The low nibble of byte 1 is the PIN code. Values other than 1 and 2 become 0, and -1 means
   * field 22 is absent.
   */
  public int getPinCapability()
  {
    int pin = -1;
    byte[] bcd = getDataField(22);
    if (bcd != null)
    {
      pin = bcd[1] & 0xF;

      if (pin == 1) {
        pin = 1;
      }
      else if (pin == 2)
        pin = 2;
      else {
        pin = 0;
      }
    }
    return pin;
  }

  /**
   * convert(byte[]) throws IllegalArgumentException when the stored second byte is not 0xFF.
   */
  public int getIssueNumber()
  {
    int issueNumber = -1;
    byte[] num = getDataField(23);
    if (num != null) {
      issueNumber = convert(num);
    }
    return issueNumber;
  }

  /**
   * With a null or empty string, convert returns null and setDataField ignores it, so the message
   * is left unchanged.
   */
  public void setIssueNumber(String issuenum)
  {
    if ((issuenum != null) && (issuenum.length() > LENGTHS[23])) {
      throw new IllegalArgumentException("Invalid issue number: " + issuenum + ".  It can be at most " + LENGTHS[23] + " digits long.");
    }

    setDataField(23, convert(issuenum));
  }

  public void setIssueNumber(int issuenum)
  {
    if ((issuenum < 0) || (issuenum > 99)) {
      throw new IllegalArgumentException("Invalid issue number, " + issuenum + ".  It must be between 0 and 99.");
    }

    setDataField(23, convert(issuenum));
  }

  /**
   * The two bytes are stored exactly as given, with no check on their content.
   */
  public void setIssueNumber(byte[] issuenum)
  {
    if ((issuenum == null) || (issuenum.length != LENGTHS[23])) {
      throw new IllegalArgumentException("Invalid issue number, " + issuenum + ".  It must be between 0 and 99.");
    }

    setDataField(23, issuenum);
  }

  /**
   * The second byte is always 0xFF. A single digit moves to the high nibble with an 0xF filler, so
   * 7 gives 0x07, which becomes 0x7F.
   */
  private byte[] convert(int issuenum)
  {
    int len = LENGTHS[23];
    byte[] num = new byte[len];
    num[1] = -1;
    num[0] = Convert.toBcd(issuenum, 1)[0];
    if ((num[0] & 0xF0) == 0)
    {
      num[0] = ((byte)(num[0] << 4));
      num[0] = ((byte)(num[0] | 0xF));
    }
    return num;
  }

  /**
   * Text that does not parse as an int gives 0x0F in the first byte, still followed by 0xFF.
   */
  private byte[] convert(String issuenum)
  {
    if ((issuenum == null) || (issuenum.length() == 0)) {
      return null;
    }
    int len = LENGTHS[23];
    byte[] num = new byte[len];
    num[1] = -1;
    try
    {
      num[0] = Convert.toBcd(Integer.parseInt(issuenum), 1)[0];
      if ((num[0] & 0xF0) == 0)
      {
        num[0] = ((byte)(num[0] << 4));
        num[0] = ((byte)(num[0] | 0xF));
      }
    }
    catch (NumberFormatException nfe)
    {
      num[0] = 15;
    }
    catch (NullPointerException npe)
    {
      num[0] = 15;
    }
    return num;
  }

  /**
   * A low nibble of 0xF marks a single digit held in the high nibble, so 0x7F gives 7. Otherwise
   * the whole byte goes through Convert.toInt.
   */
  private int convert(byte[] issuenum)
  {
    if (issuenum == null) {
      throw new IllegalArgumentException("issue number is empty");
    }
    if (issuenum.length != LENGTHS[23]) {
      throw new IllegalArgumentException("issue number length (" + issuenum.length + ") must be " + LENGTHS[23] + " bytes.");
    }

    if (issuenum[1] != -1) {
      throw new IllegalArgumentException("issue number's 2nd byte (" + issuenum[1] + ") must be 0xFF.");
    }

    int nibble = (byte)(issuenum[0] & 0xF);
    int num = 0;
    if (nibble == 15)
    {
      num = (byte)((issuenum[0] & 0xF0) >>> 4);
    } else {
      byte[] b = new byte[1];
      b[0] = issuenum[0];
      num = Convert.toInt(b);
    }
    return num;
  }

  /**
   * The three NII setters write the same field 24 with the same 2-byte BCD encoding, limited to 3
   * digits.
   */
  public void setNII(int nii)
  {
    if ((nii < 0) || (nii > 999)) {
      throw new IllegalArgumentException("NII invalid: " + nii + ".  Must be in range 0 - 999.");
    }
    byte[] bcd = Convert.toBcd(nii, LENGTHS[24]);
    setDataField(24, bcd);
  }

  public void setFINANCIALNII(int nii)
  {
    if ((nii < 0) || (nii > 999)) {
      throw new IllegalArgumentException("NII invalid: " + nii + ".  Must be in range 0 - 999.");
    }
    byte[] bcd = Convert.toBcd(nii, LENGTHS[24]);
    setDataField(24, bcd);
  }

  public void setERCNII(int nii)
  {
    if ((nii < 0) || (nii > 999)) {
      throw new IllegalArgumentException("NII invalid: " + nii + ".  Must be in range 0 - 999.");
    }
    byte[] bcd = Convert.toBcd(nii, LENGTHS[24]);
    setDataField(24, bcd);
  }

  /**
   * The three NII getters read the same field 24 and return -1 when it is absent.
   */
  public int getNii()
  {
    int nii = -1;
    byte[] bcd = getDataField(24);
    if (bcd != null) {
      nii = (int)Convert.toLong(bcd);
    }
    return nii;
  }

  public int getercNii()
  {
    int ercnii = -1;
    byte[] bcd = getDataField(24);
    if (bcd != null) {
      ercnii = (int)Convert.toLong(bcd);
    }
    return ercnii;
  }

  public int getfinancialNii()
  {
    int financialnii = -1;
    byte[] bcd = getDataField(24);
    if (bcd != null) {
      financialnii = (int)Convert.toLong(bcd);
    }
    return financialnii;
  }

  /**
   * The value takes one BCD byte, so only 0 to 99 fit.
   */
  public void setPosConditionCode(int code)
  {
    if ((code < 0) || (code > 99)) {
      throw new IllegalArgumentException("POS Condition Code overflow: " + code);
    }
    byte[] bcd = Convert.toBcd(code, 1);
    setDataField(25, bcd);
  }

  public int getPosConditionCode()
  {
    int code = -1;
    byte[] bcd = getDataField(25);
    if (bcd != null) {
      code = (int)Convert.toLong(bcd);
    }
    return code;
  }

  /**
   * Always returns null; no field is read.
   */
  public String getAcquirerId()
  {
    return null;
  }

  /**
   * Track2.getData() must return the whole field 35 value, PANVAR prefix included, because
   * setDataField stores value as given.
   */
  public void setTrack2(Track2 track2)
  {
    if (track2 == null) {
      return;
    }
    setDataField(35, track2.getData());
  }

  /**
   * The whole field, prefix included, is handed to the Track2 constructor.
   */
  public Track2 getTrack2()
  {
    Track2 track2 = null;
    byte[] data = getDataField(35);
    if (data != null) {
      track2 = new Track2(data);
    }
    return track2;
  }

  /**
   * The length check counts characters, while getBytes uses the platform default charset, so only
   * single-byte characters keep the field at 12 bytes.
   */
  public void setRrn(String rrn)
  {
    if (rrn == null) {
      return;
    }
    if (rrn.length() != LENGTHS[37]) {
      throw new IllegalArgumentException("The rrn field (" + rrn + ") must be " + LENGTHS[37] + " bytes long.");
    }
    byte[] b = rrn.getBytes();
    setDataField(37, b);
  }

  public String getRrn()
  {
    String rrn = null;

    byte[] ascii = getDataField(37);
    if (ascii != null) {
      rrn = new String(ascii);
    }
    return rrn;
  }

  /**
   * Field 38 is fixed at 6 bytes, so the text must be exactly that long.
   */
  public void setAuthCode(String authCode)
  {
    if (authCode == null) {
      return;
    }
    if (authCode.length() != LENGTHS[38]) {
      throw new IllegalArgumentException("authorization code must be " + LENGTHS[38] + " characters long.");
    }
    byte[] b = authCode.getBytes();

    setDataField(38, b);
  }

  public String getAuthCode()
  {
    String code = null;
    byte[] ascii = getDataField(38);
    if (ascii != null) {
      code = new String(ascii);
    }
    return code;
  }

  public void setResponseCode(String respCode)
  {
    if (respCode == null) {
      return;
    }
    if (respCode.length() != LENGTHS[39]) {
      throw new IllegalArgumentException("response code must be " + LENGTHS[39] + " characters long.");
    }
    byte[] b = respCode.getBytes();

    setDataField(39, b);
  }

  /**
   * Writes two ASCII digits, so 5 becomes '0' '5'.
   */
  public void setResponseCode(int respCode)
  {
    if ((respCode < 0) || (respCode > 99)) {
      throw new IllegalArgumentException("response code must be in the range [0, 99].");
    }

    byte[] b = new byte[2];
    b[0] = ((byte)(48 + respCode / 10));
    b[1] = ((byte)(48 + respCode % 10));

    setDataField(39, b);
  }

  public String getResponseCode()
  {
    String code = null;
    byte[] ascii = getDataField(39);
    if (ascii != null) {
      code = new String(ascii);
    }
    return code;
  }

  /**
   * Decodes two ASCII digits, so "05" gives 5. Returns -1 when field 39 is absent.
   */
  public int getIntResponseCode()
  {
    int code = -1;
    byte[] b = getDataField(39);
    if ((b != null) && (b.length == 2)) {
      code = (b[0] - 48) * 10 + (b[1] - 48);
    }
    return code;
  }

  /**
   * Null or any length other than 8 characters throws, since field 41 is a fixed 8 bytes.
   */
  public void setTerminalId(String termId)
  {
    if (termId == null) {
      throw new IllegalArgumentException("Terminal ID must not be null");
    }
    if (termId.length() != 8) {
      throw new IllegalArgumentException("Terminal ID (" + termId + ") must be " + LENGTHS[41] + " bytes long.");
    }
    byte[] temp = termId.getBytes();
    setDataField(41, temp);
  }

  public String getTerminalId()
  {
    String id = null;
    byte[] ascii = getDataField(41);
    if (ascii != null) {
      id = new String(ascii);
    }
    return id;
  }

  /**
   * Accepts 1 to 15 characters and pads the rest with spaces (ASCII 32), so "SHOP1" is stored as 5
   * characters plus 10 spaces.
   */
  public void setCardAcquirerId(String merchantId)
  {
    if (merchantId == null) {
      throw new IllegalArgumentException("Card Acquirer (merchant) id must not be null");
    }
    if ((merchantId.length() < 1) || (merchantId.length() > LENGTHS[42])) {
      throw new IllegalArgumentException("Card Acquirer (merchant) id (" + merchantId + ") must be " + LENGTHS[42] + " chacracters long. It has a length of " + merchantId.length());
    }
    byte[] temp = new byte[LENGTHS[42]];
    byte[] temp1 = merchantId.getBytes();
    for (int i = 0; i < temp1.length; i++)
    {
      temp[i] = temp1[i];
    }
    for (int i = temp1.length; i < LENGTHS[42]; i++)
    {
      temp[i] = 32;
    }
    setDataField(42, temp);
  }

  /**
   * trim removes the space padding that setCardAcquirerId adds.
   */
  public String getCardAcceptorId()
  {
    String id = null;
    byte[] ascii = getDataField(42);
    if (ascii != null) {
      id = new String(ascii).trim();
    }
    return id;
  }

  public String getCardAcceptorName()
  {
    String name = null;
    byte[] ascii = getDataField(43);
    if (ascii != null) {
      name = new String(ascii);
    }
    return name;
  }

  public long getSecurityCtrlInfo()
  {
    long security = -1L;
    byte[] bcd = getDataField(53);
    if (bcd != null) {
      security = Convert.toLong(bcd);
    }
    return security;
  }

  /**
   * Field 54 is LLLVAR, so its 2-byte prefix is decoded as in count(). Up to 12 characters after
   * it are parsed as a decimal number; for example 0x00 0x05 followed by "00150" gives 150. A
   * length outside 1 to 12 or an absent field gives 0.
   */
  public long getAdditionalAmounts()
  {
    int length = 0;

    byte[] b = getDataField(54);
    if (b == null) {
      return 0L;
    }
    length = (b[0] & 0xF) * 100;
    length += ((b[1] & 0xF0) >>> 4) * 10;
    length += (b[1] & 0xF);

    if ((length > 12) || (length < 1)) {
      return 0L;
    }
    String amtString = new String(b, 2, length);
    return Long.parseLong(amtString);
  }

  /**
   * Always returns -1; no field is read.
   */
  public long getOriginalAmount()
  {
    return -1L;
  }

  /**
   * The stored value is 8 bytes: an LLLVAR prefix of 0x00 0x06, then the 6 ASCII bytes from
   * Convert.toAscii(n, 6).
   */
  public void setBatchNumber(int n)
  {
    if ((n < 0) || (n > 999999)) {
      throw new IllegalArgumentException("batch number out of range: " + n);
    }
    byte[] batch = new byte[8];
    batch[0] = 0;
    batch[1] = 6;

    byte[] ascii = Convert.toAscii(n, 6);

    System.arraycopy(ascii, 0, batch, 2, ascii.length);

    setDataField(60, batch);
  }

  /**
   * Skips the 2-byte prefix and parses the 6 ASCII bytes with Convert.toLongA.
   */
  public int getBatchNumber()
  {
    int batchNumber = -1;
    byte[] batch = getDataField(60);
    if (batch != null)
    {
      byte[] ascii = new byte[6];

      System.arraycopy(batch, 2, ascii, 0, 6);

      batchNumber = (int)Convert.toLongA(ascii);
    }
    return batchNumber;
  }

  public byte[] getField60()
  {
    return getFieldN(60);
  }

  /**
   * Returns a copy of the full stored field, length prefix included, or null when absent.
   */
  public byte[] getFieldN(int N)
  {
    byte[] bytes = getDataField(N);
    byte[] data = (byte[])null;
    if (bytes != null)
    {
      data = new byte[bytes.length];

      System.arraycopy(bytes, 0, data, 0, bytes.length);
    }
    return data;
  }

  /**
   * Prepends a 2-byte BCD length, which suits the LLLVAR fields. A 7-byte input becomes a 9-byte
   * field value.
   */
  public void setFieldN(byte[] data, int N)
  {
    if (data == null) {
      throw new IllegalArgumentException("Setting null into ISO field is not allwed");
    }
    byte[] bytes = new byte[data.length + 2];

    System.arraycopy(data, 0, bytes, 2, data.length);

    byte[] bcd = Convert.toBcd(data.length, 2);

    System.arraycopy(bcd, 0, bytes, 0, bcd.length);

    setDataField(N, bytes);
  }

  public byte[] getField63()
  {
    return getFieldN(63);
  }

  /**
   * Does the same as setFieldN for field 63, except that a null input is ignored instead of
   * throwing.
   */
  public void setField63(byte[] data)
  {
    if (data == null) {
      return;
    }
    byte[] bytes = new byte[data.length + 2];

    System.arraycopy(data, 0, bytes, 2, data.length);

    byte[] bcd = Convert.toBcd(data.length, 2);

    System.arraycopy(bcd, 0, bytes, 0, bcd.length);

    setDataField(63, bytes);
  }

  /**
   * Marks both bitflags and the bitmap byte; the switch gives the same mask as 128 >>> bitOffset.
   * offsets is not updated, so callers run count() afterwards.
   */
  private final void setBit(int bit)
  {
    this.bitflags[bit] = true;
    bit--;

    int byteNumber = (bit + BIT_OFFSET) / 8;
    int bitOffset = bit % 8;

    int mask = 0;
    switch (bitOffset)
    {
    case 0:
      mask = 128;
      break;
    case 1:
      mask = 64;
      break;
    case 2:
      mask = 32;
      break;
    case 3:
      mask = 16;
      break;
    case 4:
      mask = 8;
      break;
    case 5:
      mask = 4;
      break;
    case 6:
      mask = 2;
      break;
    case 7:
      mask = 1;
    }

    this.msg[byteNumber] = ((byte)(this.msg[byteNumber] | mask));
  }

  /**
   * These header offsets belong to each instance and are rewritten by BindData. The initial values
   * assume no TPDU: the type at 0, the bitmap at 2, the data at 10, and BIT_OFFSET 16.
   */
  private int TPDU_LENGTH = 0;
  private int MESSAGE_TYPE_OFFSET = TPDU_LENGTH;
  private int MESSAGE_TYPE_LENGTH = 2;
  private int BITMAP_OFFSET = TPDU_LENGTH + MESSAGE_TYPE_LENGTH;
  private int BITMAP_LENGTH = 8;

  private int DATA_OFFSET = TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH;
  private int BIT_OFFSET = (TPDU_LENGTH + MESSAGE_TYPE_LENGTH) * 8;
  /**
   * The TPDU accessors use these same positions as literal indices.
   */
  private static final int TPDU_ID_INDEX = 0;
  private static final int TPDU_DEST_INDEX_0 = 1;
  private static final int TPDU_DEST_INDEX_1 = 2;
  private static final int TPDU_SRC_INDEX_0 = 3;
  private static final int TPDU_SRC_INDEX_1 = 4;
  /**
   * Several names share field 22 or field 24, so they all read and write the same bytes.
   */
  public static final int FIELD_PAN = 2;
  public static final int FIELD_PROCESSING_CODE = 3;
  public static final int FIELD_TRANSACTION_AMOUNT = 4;
  public static final int FIELD_STAN = 11;
  public static final int FIELD_TRANSMISSION_TIME = 12;
  public static final int FIELD_TRANSMISSION_DATE = 13;
  public static final int FIELD_EXPIRATION_DATE = 14;
  public static final int FIELD_POS_DATA_CODE = 22;
  public static final int FIELD_POS_ENTRY_MODE = 22;
  public static final int FIELD_POS_PIN_CAPABILITY = 22;
  public static final int FIELD_ISSUE_NUMBER = 23;
  public static final int FIELD_NII = 24;
  public static final int FIELD_FINANCIALNII = 24;
  public static final int FIELD_ERCNII = 24;
  public static final int FIELD_POS_CONDITION_CODE = 25;
  public static final int FIELD_TRACK_2 = 35;
  public static final int FIELD_RRN = 37;
  public static final int FIELD_AUTH_ID_RESPONSE = 38;
  public static final int FIELD_RESPONSE_CODE = 39;
  public static final int FIELD_TERMINAL_ID = 41;
  public static final int FIELD_CARD_ACQUIRER_ID = 42;
  public static final int FIELD_CARD_ACQUIRER_NAME = 43;
  public static final int FIELD_TRACK_1 = 45;
  public static final int FIELD_ADDITIONAL_DATA_48 = 48;
  public static final int FIELD_PIN_DATA = 52;
  public static final int FIELD_SECURITY_CONTROL_INFO = 53;
  public static final int FIELD_ADDITIONAL_AMOUNTS = 54;
  public static final int FIELD_PRIVATE_60 = 60;
  public static final int FIELD_PRIVATE_61 = 61;
  public static final int FIELD_PRIVATE_62 = 62;
  public static final int FIELD_PRIVATE_63 = 63;
  public static final int FIELD_MESSAGE_AUTH_CODE = 64;
  /**
   * These values match the negative cases in count(), getDataField and setDataField.
   */
  protected static final int LLVAR = -2;
  protected static final int LLLVAR = -3;
  protected static final int PANVAR = -4;
  protected static final int INVALID = 0;
  /**
   * Several names share one value, so a message type read back cannot tell them apart.
   */
  public static final int TYPE_AUTHORIZATION = 100;
  public static final int TYPE_AUTHORIZATION_RESPONSE = 110;
  public static final int TYPE_BATCH_UPLOAD = 320;
  public static final int TYPE_BATCH_UPLOAD_RESPONSE = 330;
  public static final int TYPE_CASH = 200;
  public static final int TYPE_CASH_RESPONSE = 210;
  public static final int TYPE_PLEASE_WAIT_RESPONSE = 830;
  public static final int TYPE_PRE_AUTHORIZATION = 100;
  public static final int TYPE_PRE_AUTHORIZATION_RESPONSE = 110;
  public static final int TYPE_REFUND = 200;
  public static final int TYPE_REFUND_RESPONSE = 210;
  public static final int TYPE_RE_AUTHORIZATION = 100;
  public static final int TYPE_RE_AUTHORIZATION_RESPONSE = 110;
  public static final int TYPE_REVERSAL = 400;
  public static final int TYPE_REVERSAL_RESPONSE = 410;
  public static final int TYPE_SALE = 200;
  public static final int TYPE_SALE_RESPONSE = 210;
  public static final int TYPE_SALE_COMPLETION = 220;
  public static final int TYPE_SALE_COMPLETION_RESPONSE = 230;
  public static final int TYPE_SETTLEMENT = 500;
  public static final int TYPE_SETTLEMENT_RESPONSE = 510;
  public static final int TYPE_SETTLEMENT_TRAILER_ = 500;
  public static final int TYPE_SETTLEMENT_TRAILER_RESPONSE = 510;
  public static final int TYPE_SIGNATURE_DATA = 320;
  public static final int TYPE_SIGNATURE_DATA_RESPONSE = 330;
  public static final int TYPE_INITIALIZATION = 800;
  public static final int TYPE_INITIALIZATION_RESPONSE = 810;
  public static final int TYPE_LOGON = 800;
  public static final int TYPE_LOGON_RESPONSE = 810;
  public static final int TYPE_STATISTICS = 800;
  public static final int TYPE_STATISTICS_RESPONSE = 810;
  public static final int TYPE_TEST = 800;
  public static final int TYPE_TEST_RESPONSE = 810;
  public static final int TYPE_VOID = 200;
  public static final int TYPE_VOID_RESPONSE = 210;

  /**
   * These are values for the first byte of field 3 as getProcessingType reads it, and several
   * names share one value.
   */
  public static final int PROC_CODE_SALE = 0;
  public static final int PROC_CODE_REFUND = 20;
  public static final int PROC_CODE_CASH = 1;
  public static final int PROC_CODE_SALE_CASH = 9;
  public static final int PROC_CODE_VOID = 2;
  public static final int PROC_CODE_VOID_REFUND = 22;
  public static final int PROC_CODE_AUTH = 0;
  public static final int PROC_CODE_PRE_AUTH = 30;
  public static final int PROC_CODE_BAL_INQ = 31;
  public static final int PROC_CODE_CHECK_VERIFY = 4;
  public static final int PROC_CODE_CARD_VERIFY = 38;
  public static final int PROC_CODE_RE_AUTH = 2;
  public static final int PROC_CODE_OFF_SALE = 0;
  public static final int PROC_CODE_OFF_REFUND = 20;
  public static final int PROC_CODE_SALES_COMPLETION = 0;
  public static final int PROC_CODE_ADJ_SALE = 2;
  public static final int PROC_CODE_ADJ_REFUND = 22;
  public static final int PROC_CODE_GUARANTEED_LATE = 90;
  public static final int PROC_CODE_SIGNATURE_DATA = 90;
  public static final int PROC_CODE_STATS = 91;
  public static final int PROC_CODE_LOGON = 92;
  public static final int PROC_CODE_INIT = 93;
  public static final int PROC_CODE_TEST = 99;

  public static final int PROC_CODE_EBT_FOOD_STAMPS = 0;
  public static final int PROC_CODE_EBT_CASH_CARD_PURCH = 0;
  public static final int PROC_CODE_EBT_CASH_BACK = 9;
  public static final int PROC_CODE_EBT_CASH_ONLY = 1;
  public static final int PROC_CODE_EBT_FOOD_STAMPS_RETURN = 20;
  public static final int PROC_CODE_EBT_BAL_INQ = 31;

  public static final int PROC_CODE_ACH_CHECK = 4;
  public static final int PROC_CODE_ACH_CHECK_REFUND = 24;
  public static final int PROC_CODE_ACH_CHECK_VOID = 6;
  public static final int PROC_CODE_ACH_CHECK_REFUND_VOID = 26;
  public static final int PROC_CODE_ACH_CHECK_OFFLINE = 4;

  public static final int PROC_CODE_SETTLEMENT = 92;
  public static final int PROC_CODE_SETTLEMENT_TRAILER = 96;
  public static final int PROC_CODE_BATCH_DOWN_LINE_LOAD = 95;

  /**
   * These are values for the second byte of field 3, as read by getAccountCode.
   */
  public static final int ACCOUNT_DEFAULT = 0;
  public static final int ACCOUNT_SAVINGS = 10;
  public static final int ACCOUNT_CHECKING = 20;
  public static final int ACCOUNT_CREDIT_FACILITY = 30;
  public static final int ACCOUNT_UNIVERSAL = 40;
  public static final int ACCOUNT_EBT_CASH = 96;
  public static final int ACCOUNT_FOOD_STAMP = 98;

  /**
   * These flags match the bit tests in hasMoreMessages (0x01) and isInitializeCommand (0x04); the
   * value 3 sets both 0x01 and 0x02.
   */
  public static final int FLOW_CONTROL_NONE = 0;
  public static final int FLOW_CONTROL_MORE_MESSAGES = 1;
  public static final int FLOW_CONTROL_FORCE_CLOSE_BATCH = 3;

  public static final int FLOW_CONTROL_INIT_AFTER_TRANSACTION = 4;
  public static final int FLOW_CONTROL_UNUSED = 8;

  /**
   * setResponseCode(int) writes these as two ASCII digits, and getIntResponseCode reads them back.
   */
  public static final int RESPONSE_APPROVED = 0;
  public static final int RESPONSE_REFER_TO_CARD_ISSUER = 1;
  public static final int RESPONSE_RCI_SPECIAL_CONDITIONS = 2;
  public static final int RESPONSE_INVALID_MERCHANT = 3;
  public static final int RESPONSE_DO_NOT_HONOR = 5;
  public static final int RESPONSE_ACCEPTED = 9;
  public static final int RESPONSE_INVALID_TRANSACTION = 12;
  public static final int RESPONSE_INVALID_AMOUNT = 13;
  public static final int RESPONSE_INVALID_CARD_READER = 14;
  public static final int RESPONSE_REENTER_TRANSACTION = 19;
  public static final int RESPONSE_UNABLE_TO_LOCATE_RECORD_ON_FILE = 25;
  public static final int RESPONSE_FORMAT_ERROR = 30;
  public static final int RESPONSE_BANK_NOT_SUPPORTED = 31;
  public static final int RESPONSE_LOST_CARD = 41;
  public static final int RESPONSE_STOLEN_CARD = 43;
  public static final int RESPONSE_INSUFFICIENT_FUNDS = 51;
  public static final int RESPONSE_EXPIRED_CARD = 54;
  public static final int RESPONSE_INCORRECT_PIN = 55;
  public static final int RESPONSE_TRANSACTION_NOT_PERMITTED = 58;
  public static final int RESPONSE_INVALID_PRODUCT_CODES = 76;
  public static final int RESPONSE_RECONCILE_ERROR = 77;
  public static final int RESPONSE_TRACE_NUMBER_NOT_FOUND = 78;
  public static final int RESPONSE_DECLINED_CVV2 = 79;
  public static final int RESPONSE_BATCH_NUMBER_NOT_FOUND = 80;
  public static final int RESPONSE_NO_CLOSED_SOC_CLOTS = 82;
  public static final int RESPONSE_NO_SUSPENDED_SOC_SLOTS = 83;
  public static final int RESPONSE_BATCH_NOT_FOUND = 85;
  public static final int RESPONSE_BAD_TERMINAL_ID = 89;
  public static final int RESPONSE_ISSUER_OR_SWITCH_INOPERATIVE = 91;
  public static final int RESPONSE_DUPLICATE_TRANSMISSION = 94;
  public static final int RESPONSE_BATCH_UPLOAD_READY = 95;
  public static final int RESPONSE_SYSTEM_MALFUNCTION = 96;

  public static final int PIN_ENTRY_UNSPECIFIED = 0;
  public static final int PIN_ENTRY_CAPABILITY = 1;
  public static final int PIN_ENTRY_NONE = 2;

  public static final int POS_ENTRY_UNSPECIFIED = 0;
  public static final int POS_ENTRY_MANUAL = 1;
  public static final int POS_ENTRY_MAGNETIC_STRIPE = 2;
  public static final int POS_ENTRY_MANUAL_CUSTOMER_NOT_PRESENT = 3;

  public static final int POS_NORMAL_PRESENTMENT = 0;
  public static final int POS_ECR_INTERFACE = 4;
  public static final int POS_CARD_NOT_PRESENT = 5;
  public static final int POS_PRE_AUTHORIZED_REQUEST = 6;
  public static final int POS_MAIL_OR_TELEPHONE_ORDER = 8;

  public static final int POS_OPEN_TAB = 51;

  public static final int POS_FREQUENCY_TRANSLATION = 52;

  /**
   * Indexed by field number, with index 0 unused. Kept in step with the bitmap by binding,
   * setBitmap and setBit.
   */
  private boolean[] bitflags = new boolean[65];

  /**
   * Start of each field in msg, or -1 when absent. Valid only for the buffer that count() last
   * walked.
   */
  private int[] offsets = new int[65];
  /**
   * The whole message, header and fields. setDataField replaces it with a new array whenever a
   * field's size changes or a field is added.
   */
  private byte[] msg;
  // per-field length: positive is fixed, negative marks a variable-length format, 0 is unsupported
  protected static int[] LENGTHS = {
    0, 1, -4, 3, 6, 0, 0, 0, 0, 0,
    0, 3, 3, 2, 2, 0, 0, 0, 0, 0,
    0, 0, 2, 2, 2, 1, 0, 0, 0, 0,
    0, 0, 0, 0, 0, -4, 0, 12, 6, 2,
    0, 8, 15, 40, 0, -2, 0, 0, -3, 2,
    0, 0, 8, 8, -3, 0, 0, 0, 0, 0,
    -3, -3, -3, -3, 8 };

  /**
   * Returns a fixed label and reads no message data.
   */
  @Override
  public String getShortName()
  {
    return "ISO Message";
  }

  /**
   * The string overload uses the platform default charset for both arguments.
   */
  public byte[] prepareSubfield63(String subfieldID, String data)
  {
    return prepareSubfield63(subfieldID.getBytes(), data.getBytes());
  }

  /**
   * Builds a 2-byte BCD length covering the ID and data, then the first 2 ID bytes, then the data.
   * ID "AB" with 3 data bytes gives length 5 and a 7-byte result; an ID shorter than 2 bytes makes
   * arraycopy throw.
   */
  public byte[] prepareSubfield63(byte[] subfieldID, byte[] data)
  {
    if (data == null) {
      throw new IllegalArgumentException("Setting null into subfields of ISO field 63 is not allwed");
    }
    if (subfieldID == null) {
      throw new IllegalArgumentException("Setting into null subfield is not allwed");
    }
    int len = data.length;
    int fullLen = 4 + len;
    byte[] fld = new byte[fullLen];

    System.arraycopy(Convert.toBcd(len + 2, 2), 0, fld, 0, 2);

    System.arraycopy(subfieldID, 0, fld, 2, 2);

    System.arraycopy(data, 0, fld, 4, len);
    return fld;
  }

  public byte[] appendF63(byte[] dst, String key, byte[] addition)
  {
    return appendF63(dst, key.getBytes(), addition);
  }

  public byte[] appendF63(byte[] dst, String key, String addition)
  {
    return appendF63(dst, key.getBytes(), addition.getBytes());
  }

  /**
   * Returns a new array: dst followed by one prepared subfield. The outer field-63 length prefix
   * is not added here; setField63 adds one.
   */
  public byte[] appendF63(byte[] dst, byte[] key, byte[] addition)
  {
    if ((key == null) || (key.length == 0)) {
      throw new IllegalArgumentException("Setting data for empty key into F63 is not allwed");
    }
    if (addition == null) {
      throw new IllegalArgumentException("Adding null data into F63 is not allwed");
    }
    int lenAdd = 4 + addition.length;
    int lenDst = 0;
    if (dst != null) {
      lenDst = dst.length;
    }
    byte[] res = new byte[lenAdd + lenDst];
    // A null or empty dst adds nothing, so the result is just the new subfield.
    if ((dst != null) && (dst.length > 0)) {
      System.arraycopy(dst, 0, res, 0, lenDst);
    }
    byte[] secPartPrepared = prepareSubfield63(key, addition);

    System.arraycopy(secPartPrepared, 0, res, lenDst, secPartPrepared.length);

    return res;
  }
}
