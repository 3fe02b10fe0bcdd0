/*
 * Reads, builds and edits ISO 8583 style messages held in one byte array, msg. The array holds an
 * optional 5-byte TPDU, a 4-byte message type and an 8-byte primary bitmap, then the present
 * fields in bit order. bitflags mirrors the bitmap and offsets holds each present field's start;
 * count() rebuilds both from the static LENGTHS table, where a positive entry is a fixed size and
 * a negative one an ASCII length prefix of two or three digits. Typed setters check and encode a
 * value, then pass the full field image to setDataField, which overwrites, resizes or inserts and
 * then calls count(); typed getters go through getDataField, which returns the body without its
 * prefix. The header layout belongs to each instance (no TPDU by default, or the one chosen in
 * BindData), and the field 63 helpers only build byte arrays for the caller without touching msg.
 */
package Protocols.smartvista;

import Main.Classes.Util.Convert;

import Protocols.HypISO.HypercomIsoFormatException;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Each instance carries mutable state (msg, bitflags, offsets, the header sizes and three
 * SimpleDateFormat objects), and every setter rewrites msg, so one instance should not be used by
 * two threads at once without outside locking. The LENGTHS table is static and shared by all
 * instances.
 */
public class SmartVistaMessage {
    /**
     * Starts from an empty header without a TPDU.
     */
    public SmartVistaMessage() {
        // Passing null takes the branch that allocates a zeroed 12-byte header (no TPDU, 4 type
        // bytes plus 8 bitmap bytes), so a new message starts with no bitmap bits and no fields.
        this(null);
    }

    /**
     * Keeps msg as it is, without copying. Writes that keep a field's size land in the caller's
     * array, while size changes replace msg with a new array. The header has no TPDU until this
     * instance calls BindData.
     */
    public SmartVistaMessage(byte[] msg) throws HypercomIsoFormatException {
        // A supplied array is read with the default layout of no TPDU, so the type starts at byte
        // 0, the bitmap at 4 and data at 12; an array that starts with a TPDU has to go through
        // BindData with tpduflag true instead.
        if(msg != null) {
            checkHeaderLength(msg);
            this.msg = msg;
            // Copies bitmap bits 1 to 64 into bitflags, because count(), getDataField and
            // setDataField consult bitflags rather than the bitmap bytes.
            for(int i = 1; i < 8 * BITMAP_LENGTH + 1; i++) {
                if(bitIsSet(i)) {
                    bitflags[i] = true;
                } else {
                    bitflags[i] = false;
                }
            }
        } else {
            this.msg = new byte[TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH];
        }
        // Computes every field offset now, so a set bit whose LENGTHS entry is 0, or a length
        // prefix that runs past the array, fails at construction.
        count();
    }

    /**
     * Has to run whenever TPDU_LENGTH changes; the field initializers compute the same values once
     * for TPDU_LENGTH 0.
     */
    private void rebuildHeader() {
        // With a 5-byte TPDU the message type is at 5, the bitmap at 9, the data at 17, and
        // BIT_OFFSET is 72.
        MESSAGE_TYPE_OFFSET = TPDU_LENGTH;
        BITMAP_OFFSET = TPDU_LENGTH + MESSAGE_TYPE_LENGTH;
        DATA_OFFSET = TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH;
        // BIT_OFFSET counts bits, not bytes; bitIsSet and setBit add it to the zero-based field
        // bit before dividing by 8.
        BIT_OFFSET = (TPDU_LENGTH + MESSAGE_TYPE_LENGTH) * 8;
    }

    private void checkHeaderLength(byte[] data) throws HypercomIsoFormatException {
        // Rejects arrays shorter than the header of the current layout, 12 bytes without a TPDU or
        // 17 with one; the bytes after the header are checked field by field in count().
        if (data.length < TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH) {
            throw new HypercomIsoFormatException("IsoMsg: message is shorter than its header.", 0);
        }
    }

    /**
     * Reads the ASCII decimal prefix of the given number of digits at cursor and returns the body
     * length it announces, without moving any cursor. Example: bytes "012" for an LLLVAR field
     * give 12, and the call succeeds only if cursor + 3 + 12 does not pass msg.length.
     */
    private int readLengthPrefix(int cursor, int digits, int field) throws HypercomIsoFormatException {
        // Guards the prefix bytes themselves, so the String built below never reads outside msg.
        if (cursor < 0 || cursor + digits > msg.length) {
            throw new HypercomIsoFormatException("IsoMsg.count: Length prefix of field " + field + " exceeds message.", field);
        }
        int length;
        try {
            // Decoded with the platform default charset; parseInt accepts a leading sign, so a
            // prefix such as "-1" parses and is caught by the negative check below.
            length = Integer.parseInt(new String(msg, cursor, digits));
        } catch (NumberFormatException e) {
            throw new HypercomIsoFormatException("IsoMsg.count: Invalid length prefix for field " + field + ".", field);
        }
        // A negative value, or a body that would end past the array, raises a format error naming
        // the field.
        if (length < 0 || cursor + digits + length > msg.length) {
            throw new HypercomIsoFormatException("IsoMsg.count: Length of field " + field + " exceeds message.", field);
        }
        return length;
    }

    /**
     * Rebinds this object to msg and picks the header layout: tpduflag true means a 5-byte TPDU in
     * front of the message type, false means none. A null msg gives an empty header of the chosen
     * layout. The layout belongs to this instance alone.
     */
    public void BindData(byte[] msg, boolean tpduflag) throws HypercomIsoFormatException {
        // Null array with a TPDU: allocate a blank 17-byte header and clear every flag, so count()
        // finds no fields.
        if (msg == null && tpduflag == true) {
            TPDU_LENGTH = 5;
            rebuildHeader();
            this.msg = new byte[TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH];
            Arrays.fill(bitflags, false);
        } else if ((msg != null || tpduflag == true)) {
            if (tpduflag == true) {
                TPDU_LENGTH = 5;
            } else {
                TPDU_LENGTH = 0;
            }
            // Offsets are rebuilt before checkHeaderLength and bitIsSet run, because both depend
            // on the TPDU size; with a TPDU the bitmap is read from bytes 9 to 16.
            rebuildHeader();
            if (msg == null) {
                this.msg = new byte[TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH];
            } else {
                checkHeaderLength(msg);
                // The caller's array is kept as msg, so later in-place writes appear in it.
                this.msg = msg;
            }
            // Every flag is rewritten from the bitmap under the new layout, so nothing from the
            // previous binding survives.
            for (int i = 1; i < 8 * BITMAP_LENGTH + 1; i++) {
                if (bitIsSet(i)) {
                    bitflags[i] = true;
                } else {
                    bitflags[i] = false;
                }
            }
        } else {
            // Null array without a TPDU: back to the 12-byte blank header of the default layout.
            TPDU_LENGTH = 0;
            rebuildHeader();
            this.msg = new byte[TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH];
            Arrays.fill(bitflags, false);
        }
        // If this throws, msg and the header layout have already been replaced by the new ones.
        count();
    }
    /**
     * Precondition for every TPDU accessor: the instance uses the TPDU layout; without it, index 0
     * and the following bytes are message-type bytes.
     */
    public void setTpduId(byte id) {
        msg[TPDU_ID_INDEX] = id;
    }

    public byte getTpduId() {
        return msg[TPDU_ID_INDEX];
    }

    //TPDU routing
    public void setTpduDestination(byte[] dest) {
        // A null array is ignored; a non-null one must hold at least two bytes, of which only the
        // first two are used.
        if (dest == null) {
            return;
        }
        msg[TPDU_DEST_INDEX_0] = dest[0];
        msg[TPDU_DEST_INDEX_1] = dest[1];
    }

    //TPDU routing
    public void setTpduDestination(int dest) {
        // The int form encodes dest through Convert.toBcd into two bytes, then writes them to TPDU
        // bytes 1 and 2 like the array form.
        byte[] bcd = Convert.toBcd(dest, 2);
        msg[TPDU_DEST_INDEX_0] = bcd[0];
        msg[TPDU_DEST_INDEX_1] = bcd[1];
    }

    /**
     * Returns a new two-byte array, so changing it does not alter msg.
     */
    public byte[] getTpduDestination() {
        byte[] dest = new byte[2];
        dest[0] = msg[TPDU_DEST_INDEX_0];
        dest[1] = msg[TPDU_DEST_INDEX_1];
        return dest;
    }

    /**
     * Same rules as the array form of setTpduDestination, written to TPDU bytes 3 and 4.
     */
    public void setTpduSource(byte[] src) {
        if (src == null) {
            return;
        }
        msg[TPDU_SRC_INDEX_0] = src[0];
        msg[TPDU_SRC_INDEX_1] = src[1];
    }

    /**
     * Same encoding as setTpduDestination(int), written to TPDU bytes 3 and 4.
     */
    public void setTpduSource(int src) {
        byte[] bcd = Convert.toBcd(src, 2);
        msg[TPDU_SRC_INDEX_0] = bcd[0];
        msg[TPDU_SRC_INDEX_1] = bcd[1];
    }

    public byte[] getTpduSource() {
        byte[] src = new byte[2];
        src[0] = msg[TPDU_SRC_INDEX_0];
        src[1] = msg[TPDU_SRC_INDEX_1];
        return src;
    }

    /**
     * Both pairs are copied out before anything is written, so the second write does not read a
     * byte the first one already changed.
     */
    public void swapTpduSourceAndDestination() {
        byte[] source = getTpduDestination();
        byte[] dest = getTpduSource();
        setTpduSource(source);
        setTpduDestination(dest);
    }

    /**
     * Returns the live array, not a copy; a size-changing setDataField replaces msg, after which
     * an array obtained here no longer reflects the message.
     */
    public byte[] getData() {
        return msg;
    }

    /**
     * Returns false and leaves msg untouched unless type is exactly MESSAGE_TYPE_LENGTH (4) bytes;
     * the bytes themselves are not checked.
     */
    protected boolean setRawMsgType(byte[] type) {
        if (type == null) {
            return false;
        }
        if (type.length != MESSAGE_TYPE_LENGTH) {
            return false;
        }

        System.arraycopy(type, 0, msg, MESSAGE_TYPE_OFFSET, MESSAGE_TYPE_LENGTH);
        return true;
    }

    public void setMessageType(int type) {
        // Accepts 100 through 10000 inclusive and throws otherwise.
        if(type < 100 || type > 10000) {
            throw new IllegalArgumentException("invalid type ("
                    + type + ") in IsoMsg.setMessageType()");
        }

        // Writes the bytes Convert.toAscii returns for type with width MESSAGE_TYPE_LENGTH over
        // the message-type area; the bitmap and fields are untouched, so count() is not needed.
        byte[] bcd = Convert.toAscii(type, MESSAGE_TYPE_LENGTH);
        for (int i = 0; i < bcd.length; i++) {
            msg[MESSAGE_TYPE_OFFSET + i] = bcd[i];
        }
    }

    /**
     * Copies the 4 type bytes and turns them into a number with Convert.toLongA, the same
     * conversion the numeric field getters use.
     */
    public int getMessageType() {
        byte[] type = new byte[MESSAGE_TYPE_LENGTH];
        System.arraycopy(msg, MESSAGE_TYPE_OFFSET, type, 0, MESSAGE_TYPE_LENGTH);
        return (int)Convert.toLongA(type);
    }

    /**
     * Returns a copy of the 8 bitmap bytes at BITMAP_OFFSET.
     */
    public byte[] getBitMap() {
        byte[] bitmap = new byte[BITMAP_LENGTH];
        System.arraycopy(msg, BITMAP_OFFSET, bitmap, 0, BITMAP_LENGTH);
        return bitmap;
    }

    /**
     * After the new bitmap is copied in, bitflags follow it but offsets are not recomputed; call
     * count(), or any setDataField, which ends with count(), before reading fields, or
     * getDataField uses offsets from the old bitmap.
     */
    protected boolean setBitmap(byte[] bitMap) {
        if(bitMap == null) {
            return false;
        }
        if (bitMap.length != BITMAP_LENGTH) {
            return false;
        }

        System.arraycopy(bitMap, 0, msg, BITMAP_OFFSET, BITMAP_LENGTH);
        for(int i = 0; i < 8 * BITMAP_LENGTH + 1; i++) {
            if(bitIsSet(i)) {
                bitflags[i] = true;
            } else {
                bitflags[i] = false;
            }
        }
        return true;
    }

    /**
     * Rebuilds offsets from bitflags and LENGTHS by walking fields 1 to 64 in bit order from
     * DATA_OFFSET; it reads bitflags, not the bitmap bytes, and writes nothing to msg.
     */
    protected void count() throws HypercomIsoFormatException {
        //this will compute offsets for all fields using LENGTHS[].
        offsets[0] = -1;

        //cursor will use to move throught the message.
        int cursor = DATA_OFFSET;
        int length = 0;

        //count the data fields offsets and length
        for (int i = 1; i < ((8 * BITMAP_LENGTH) + 1); ++i) {
            if(bitflags[i]) {
                // For a variable field the stored offset is where its length prefix starts, not
                // its body; getDataField and setDataField both rely on that.
                offsets[i] = cursor;

                //length can be LLVAR (-2), LLLVAR (-3), PANVAR (-4), or fixed (>0)
                length = 0;
                // Example without TPDU: bits 2, 3 and 4 set and field 2 holding "16" plus 16
                // digits puts field 2 at 12 (body 14 to 29), field 3 at 30 and field 4 at 36, and
                // the cursor ends at 48.
                switch(LENGTHS[i]) {
                    case LLVAR:
                        length = readLengthPrefix(cursor, 2, i);
                        cursor += 2;
                        break;
                    case LLLVAR:
                        length = readLengthPrefix(cursor, 3, i);
                        cursor += 3;
                        break;
                    // PANVAR is read exactly like LLVAR, with a 2-digit prefix.
                    case PANVAR:
                        length = readLengthPrefix(cursor, 2, i);
                        cursor += 2;
                        break;
                    default:
                        // When bit 23 is set, field 23 is given a fixed size of 2 by writing into
                        // the static LENGTHS table, so from then on that size holds for every
                        // instance.
                        if(i == 23) {
                            LENGTHS[i] = 2;
                        }
                        // Any set bit whose LENGTHS entry is 0, field 6 for example, makes the
                        // message unreadable; offsets of earlier fields are already updated, later
                        // ones still hold values from the previous count().
                        if (LENGTHS[i] <= 0) {
                            throw new HypercomIsoFormatException("IsoMsg.count: Invalid length for field " + i + ".", i);
                        }
                        length = LENGTHS[i];
                        break;
                }
                // Fixed fields have no prefix, so the cursor moves by their size alone; variable
                // ones moved past the prefix above.
                cursor += length;
            } else {
                // -1 marks an absent field; the search in setDataField for the next present field
                // depends on this marker.
                offsets[i] = -1;
            }

        }

    }

    /**
     * Returns a fresh copy of the body of field bit, without any length prefix, or null when the
     * bit is clear. It trusts the offsets from the last count() and does not rescan msg.
     */
    public byte[] getDataField(int bit) {
        if(bit < 1 || bit > 64) {
            throw new IllegalArgumentException(
                    "IsoMsg.getDataField() bit parameter ( "
                            + bit + ") was outside the range [1, 64].");
        }

        byte[] field = null;
        if(bitflags[bit]) {
            int length = 0;
            int offset = offsets[bit];

            //length can be LLVAR (-2), LLLVAR (-3), PANVAR (-4), or fixed (>0)
            byte[] bcd = (byte[])null;
            if(LENGTHS[bit] > 0) { //fixed
                length = LENGTHS[bit];
            //LLVAR
            } else if(LENGTHS[bit] == LLVAR) {
                bcd = new byte[2];
                System.arraycopy(msg, offsets[bit], bcd, 0, bcd.length);
                // Example: prefix bytes "16" give length 16, and the body starts two bytes after
                // offsets[bit].
                length = Integer.parseInt(new String(bcd));
                offset += 2;
            //LLLVAR
            } else if(LENGTHS[bit] == LLLVAR) {
                bcd = new byte[3];
                System.arraycopy(msg, offsets[bit], bcd, 0, bcd.length);
                length = Integer.parseInt(new String(bcd));
                offset += 3;
            //PAN
            } else if(LENGTHS[bit] == PANVAR) {
                bcd = new byte[2];
                System.arraycopy(msg, offsets[bit], bcd, 0, bcd.length);
                length = Integer.parseInt(new String(bcd));
                offset += 2;
            } else { //should not be reached
                throw new RuntimeException(
                        "IsoMsg.getDataField(): invalid value in LENGTHS"
                        + " array for field " + bit);
            }
            // Throws a format error instead of letting arraycopy fail when the computed body would
            // reach past msg.
            if(length < 0 || offset < 0 || offset + length > msg.length) {
                throw new HypercomIsoFormatException(
                        "IsoMsg.getDataField: Length of field " + bit + " exceeds message.", bit);
            }
            // The caller gets its own array, so changing it does not touch msg.
            field = new byte[length];
            System.arraycopy(msg, offset, field, 0, length);
        }

        return field;
    }

    /**
     * value is the full field image: for a fixed field at least LENGTHS[bit] bytes (extra bytes
     * are ignored), for a variable field the ASCII length prefix followed by the body. A null
     * value is ignored. The field is overwritten in place, resized or inserted before the next
     * present field, and each of these paths ends with count().
     */
    public void setDataField(int bit, byte[] value) {
        if(value == null) return;

        if(bit < 1 || bit > 64) {
            throw new IllegalArgumentException(
                    "IsoMsg.setDataField() bit parameter ( "
                            + bit + ") was outside the range [1, 64].");
        }

        //the field is present in the message.
        if(bitflags[bit]) {
            if(LENGTHS[bit] > 0) { //easy
                // Copies exactly LENGTHS[bit] bytes; a shorter value makes System.arraycopy throw
                // IndexOutOfBoundsException before msg is changed.
                System.arraycopy(value, 0, msg, offsets[bit], LENGTHS[bit]);
                //we must update offsets.
                count();
                return;
            } else if(LENGTHS[bit] < 0) { //field is LLVAR, LLLVAR or PANVAR
                // the ASCII length prefix as count() reads it, plus the prefix itself
                int digits = (LENGTHS[bit] == LLLVAR) ? 3 : 2;
                int length = readLengthPrefix(offsets[bit], digits, bit) + digits;
                //same length: overwrite in place.
                if(length == value.length) {
                    System.arraycopy(value, 0, msg, offsets[bit], length);
                    //we must update offsets.
                    count();
                    return;
                }
                //the hard case.
                byte[] oldmsg = new byte[msg.length];
                // The old bytes are copied first because msg is replaced by an array of the new
                // size just after.
                System.arraycopy(msg, 0, oldmsg, 0, msg.length);
                // New size is the old size plus the difference between the new and old images;
                // replacing the 5-byte LLVAR image "03ABC" by "05ABCDE" grows a 40-byte message to
                // 42.
                msg = new byte[((oldmsg.length) + (value.length - length))];
                // Bytes before the field are kept unchanged and the new image follows them.
                System.arraycopy(oldmsg, 0, msg, 0, offsets[bit]);
                System.arraycopy(value, 0, msg, offsets[bit], value.length);
                // Finds the next present field after bit using the offsets from before the change;
                // everything from its old offset onward moves to just after the new image.
                int nextbit = bit + 1;
                while(nextbit < offsets.length && offsets[nextbit] == -1) {
                    nextbit++;
                }
                // With no later field present nothing is copied after the new image.
                if(nextbit != offsets.length) {
                    int nextoffset = offsets[bit] + value.length;
                    System.arraycopy(oldmsg, offsets[nextbit], msg, nextoffset,
                                     msg.length - (nextoffset));
                }
                //update offsets.
                count();
                return;
            } else { //should not be reached
                throw new RuntimeException(
                    "IsoMsg.setDataField(): invalid value in the LENGTHS"
                    + " array for field " + bit);
            }
        }

        //---
        //if we got here, the field was not present, and must be added.
        byte[] oldmsg = msg;
        // Adding a field grows msg by exactly value.length, so for a variable field value must
        // already carry its length prefix; setFieldN builds that prefix.
        msg = new byte[oldmsg.length + value.length];
        // The loop below scans upward from bit + 1 for the first present field; stepping past
        // index 64 throws ArrayIndexOutOfBoundsException, which is the signal that no later field
        // exists.
        int nextbit = bit;
        try {
            while(offsets[++nextbit] == -1);
        } catch(ArrayIndexOutOfBoundsException aioobe) {
            //no later field is present. we may simply append it to
            //the message.
            System.arraycopy(oldmsg, 0, msg, 0, oldmsg.length);
            System.arraycopy(value, 0, msg, oldmsg.length, value.length);
            // setBit updates the bitmap byte in msg and bitflags before count(), which places the
            // new field by reading bitflags.
            setBit(bit);
            count(); //update offsets.
            return;
        }
        // Insert path: the new image takes the old offset of the next present field, which keeps
        // fields in bit order as count() expects. Example: adding 6-byte field 11 to a message
        // holding fields 4 and 41 puts it where field 41 started and moves field 41 six bytes on.
        System.arraycopy(oldmsg, 0, msg, 0, offsets[nextbit]);
        System.arraycopy(value, 0, msg, offsets[nextbit], value.length);
        int nextoffset = offsets[nextbit] + value.length;
        System.arraycopy(oldmsg, offsets[nextbit], msg, nextoffset,
                         oldmsg.length - offsets[nextbit]);
        setBit(bit);
        count(); //update offsets.
    }

    /**
     * Bits are numbered from 1, most significant bit first. Example without TPDU (BIT_OFFSET 32):
     * bit 11 becomes 10, byte (10 + 32) / 8 = 5, position 10 % 8 = 2, mask 0x20. bit % 8 equals
     * (bit + BIT_OFFSET) % 8 because BIT_OFFSET is a multiple of 8.
     */
    public boolean bitIsSet(int bit) {
        bit--;
        int byteNumber = (bit + BIT_OFFSET) / 8;
        int position = bit % 8;
        int mask = 0x80 >>> position;
        if((msg[byteNumber] & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Alias of setPrimaryAccountNumber.
     */
    public void setPan(String pan) {
        setPrimaryAccountNumber(pan);
    }

    /**
     * Alias of getPrimaryAccountNumber, including its track 2 fallback.
     */
    public String getPan() {
        return getPrimaryAccountNumber();
    }
    /**
     * Builds the LLVAR image for field 2, the two-byte count from Convert.toAscii(length, 2)
     * followed by the PAN bytes in the default charset; a 16-digit PAN gives an 18-byte image.
     * Null is ignored.
     */
    public void setPrimaryAccountNumber(String primaryAccountNumber) {
        if(primaryAccountNumber == null) return;

        byte[] ascii = primaryAccountNumber.getBytes();
        byte[] bytes = new byte[ascii.length + 2];
        System.arraycopy(ascii, 0, bytes, 2, ascii.length);
        int length = ascii.length;
        System.arraycopy(Convert.toAscii(length, 2), 0, bytes, 0, 2);
        setDataField(FIELD_PAN, bytes);
    }

    /**
     * Prefers field 2; when it is absent, uses the PAN that SvTrack2 parses from field 35, and
     * returns null only when both are missing.
     */
    public String getPrimaryAccountNumber() {
        byte[] raw = getDataField(FIELD_PAN);
        if(raw != null) return new String(raw);

        //didn't work, let's make sure to get the pan otherwise
        SvTrack2 track2 = getTrack2();
        if(track2 != null) return track2.getPan();

        //everything failed
        return null;
    }

    /**
     * Each part must lie in 0 to 99. The 6-byte field 3 holds transaction type, account one and
     * account two as two characters each; for example (20, 30, 0) writes the codes for 20, 30 and
     * 0 into bytes 0-1, 2-3 and 4-5.
     */
    public void setProcessingCode(int transactionType, int accountOneType, int accountTwoType) {
        if(transactionType > 99 || transactionType < 0) {
            throw new IllegalArgumentException(
                    "Processing code ("
                            + transactionType + " ) out of range [0,99]");
        }
        if(accountOneType > 99 || accountOneType < 0) {
            throw new IllegalArgumentException(
                    "Account 1 code ("
                            + accountOneType + ") out of range [0,99]");
        }
        if(accountTwoType > 99 || accountTwoType < 0) {
            throw new IllegalArgumentException(
                    "Account 2 code ("
                            + accountTwoType + ") out of range [0,99]");
        }

        byte[] proc = new byte[LENGTHS[FIELD_PROCESSING_CODE]];

        System.arraycopy(Convert.toAscii(transactionType, 2), 0, proc, 0, 2);
        System.arraycopy(Convert.toAscii(accountOneType, 2), 0, proc, 2, 2);
        System.arraycopy(Convert.toAscii(accountTwoType, 2), 0, proc, 4, 2);

        setDataField(FIELD_PROCESSING_CODE, proc);
    }

    /**
     * Account two is filled with 0.
     */
    public void setProcessingCode(int transactionType, int accountOne) {
        setProcessingCode(transactionType, accountOne, 0);
    }

    /**
     * Both account codes are filled with 0.
     */
    public void setProcessingCode(int transactionType) {
        setProcessingCode(transactionType, 0, 0);
    }

    public byte[] getProcessingCode() {
        return getDataField(FIELD_PROCESSING_CODE);
    }

    /**
     * Returns the transaction type from the Processing Code field.
     *
     * @return null if processing code is missing, the transaction type otherwise
     */
    public Integer getTransactionType() {
        byte[] procCode = getProcessingCode();
        if(procCode == null) return null;

        // Parses characters 0 and 1; non-digit content makes parseInt throw NumberFormatException.
        return Integer.parseInt(new String(procCode).substring(0, 2));
    }

    /**
     * Returns information regarding account one type from the Processing Code field.
     *
     * @return null if processing code is missing, account 1 type otherwise
     */
    public Integer getAccountOneType() {
        byte[] procCode = getProcessingCode();
        if(procCode == null) return null;

        return Integer.parseInt(new String(procCode).substring(2, 4));
    }

    /**
     * Returns information regarding account two type from the Processing Code field.
     *
     * @return null if processing code is missing, account 2 type otherwise
     */
    public Integer getAccountTwoType() {
        byte[] procCode = getProcessingCode();
        if(procCode == null) return null;

        // substring(4) takes everything from index 4, which is two characters for the 6-byte
        // field.
        return Integer.parseInt(new String(procCode).substring(4));
    }

    /**
     * Same live array as getData.
     */
    public byte[] getMessage() {
        return msg;
    }

    public void setTransactionAmount(long amount) {
        // At most 12 digits, the fixed size of field 4; negatives are rejected because this field
        // carries no sign.
        if(amount > 999999999999L || amount < 0) {
            throw new IllegalArgumentException("Transaction amount overflow: " + amount);
        }

        setDataField(FIELD_TRANSACTION_AMOUNT, Convert.toAscii(amount, LENGTHS[FIELD_TRANSACTION_AMOUNT]));
    }

    public Long getTransactionAmount() {
        byte[] bcd = getDataField(FIELD_TRANSACTION_AMOUNT);
        if(bcd == null) return null;

        return Convert.toLongA(bcd);
    }

    public void setSettlementAmount(long amount) {
        if(amount > 999999999999L || amount < -999999999999L) {
            throw new IllegalArgumentException("Settlement amount overflow: " + amount);
        }
        // Field 5 is 13 bytes: the magnitude is formatted to 13 positions and the first position
        // is then replaced by 'C' or 'D', so the range check keeps the magnitude within the 12
        // that remain. Example: -1500 stores 'D' followed by the last 12 positions of the
        // formatted 1500.
        byte[] amt = Convert.toAscii(Math.abs(amount), LENGTHS[FIELD_SETTLEMENT_AMOUNT]);
        if (amount < 0){
            amt[0] = "D".getBytes()[0];
        } else {
            amt[0] = "C".getBytes()[0];
        }
        setDataField(FIELD_SETTLEMENT_AMOUNT, amt);
    }

    public Long getSettlementAmount() {
        byte[] bytes = getDataField(FIELD_SETTLEMENT_AMOUNT);
        if(bytes == null) return null;
        // Parses everything after the sign byte; a 'D' makes the result negative, any other first
        // byte leaves it positive.
        long amount = Long.parseLong(new String(bytes).substring(1));
        if ("D".equals(new String(new byte[]{bytes[0]}))){
            amount = -amount;
        }
        return amount;
    }
    

    /**
     * Built with the default time zone and locale, one per instance; SimpleDateFormat keeps
     * mutable state while it formats and parses.
     */
    private SimpleDateFormat TRANSMISSION_TIME_FORMAT = new SimpleDateFormat("MMddHHmmss");
    public void setTransmissionTime(Date time) {
        // Month, day and time as MMddHHmmss, with no year. Example: 5 January 09:30:00 gives
        // "0105093000", which Long.parseLong turns into 105093000, so the width of 10 passed to
        // Convert.toAscii decides how the leading zero comes back.
        String dateTime = TRANSMISSION_TIME_FORMAT.format(time);
        setDataField(FIELD_TRANSMISSION_DATE_TIME, Convert.toAscii(Long.parseLong(dateTime),
                LENGTHS[FIELD_TRANSMISSION_DATE_TIME]));
    }

    public Date getTransmissionTime() {
        byte[] time = getDataField(FIELD_TRANSMISSION_DATE_TIME);
        if(time == null) return null;

        try {
            // The pattern has no year, so SimpleDateFormat places the parsed Date in 1970.
            return TRANSMISSION_TIME_FORMAT.parse(new String(time));
        } catch(ParseException e) {
            return null;
        }
    }

    /**
     * Equals the upper bound checked in setSystemTraceAuditNumber, the largest value of the
     * 6-digit field 11.
     */
    public static final int SYSTEM_TRACE_AUDIT_NUMBER_MAX = 999999;

    public void setSystemTraceAuditNumber(int number) {
        if(number > 999999 || number < 0) {
            throw new IllegalArgumentException("System Trace Audit Number out of range: "
                    + number);
        }

        // Six characters for field 11.
        setDataField(FIELD_STAN, Convert.toAscii(number, LENGTHS[FIELD_STAN]));
    }

    public Integer getSystemTraceAuditNumber() {
        byte[] number = getDataField(FIELD_STAN);
        if(number == null) return null;

        return Integer.parseInt((new String(getDataField(FIELD_STAN))));
    }

    public void setStan(int stan) {
        setSystemTraceAuditNumber(stan);
    }

    /**
     * Returns -1 when field 11 is absent, so callers get an int instead of null.
     */
    public int getStan() {
        Integer stan = getSystemTraceAuditNumber();
        return stan == null ? -1 : stan;
    }

    /**
     * yyMMddHHmmss gives 12 digits for field 12; on parsing, SimpleDateFormat resolves the
     * two-digit year against its century window around the time the formatter was created.
     */
    private SimpleDateFormat TRANSACTION_TIME_FORMAT = new SimpleDateFormat("yyMMddHHmmss");

    public void setTransactionTime(Date time) {
        String dateTime = TRANSACTION_TIME_FORMAT.format(time);
        // As in setTransmissionTime, a leading zero in the year is dropped by Long.parseLong and
        // restored only through the fixed width of 12.
        setDataField(FIELD_TRANSACTION_DATE_TIME, Convert.toAscii(Long.parseLong(dateTime),
                LENGTHS[FIELD_TRANSACTION_DATE_TIME]));
    }

    public Date getTransactionTime() {
        byte[] time = getDataField(FIELD_TRANSACTION_DATE_TIME);
        if(time == null) return null;

        try {
            return TRANSACTION_TIME_FORMAT.parse(new String(time));
        } catch(ParseException parseExcp) {
            return null;
        }
    }

    /**
     * Six digits; also used for the settlement date in field 15.
     */
    private SimpleDateFormat CARD_EXPIRATION_DATE_FORMAT = new SimpleDateFormat("yyMMdd");

    /**
     * Track 2 holds the expiry as year and month only.
     */
    private SimpleDateFormat TRACK2_EXPIRATION_DATE_FORMAT = new SimpleDateFormat("yyMM");

    public void setExpirationDate(Date date) {
        String dateTime = CARD_EXPIRATION_DATE_FORMAT.format(date);
        // The full day goes into the 6-byte field 14.
        setDataField(FIELD_EXPIRATION_DATE, Convert.toAscii(Long.parseLong(dateTime),
                LENGTHS[FIELD_EXPIRATION_DATE]));
    }

    /**
     * Returns the expiration date. Getting the data first from the expiration date field
     * (field 14), if not there, getting from Track II.
     *
     * @return expiration date or null if not found.
     */
    public Date getExpirationDate() {
        try {
            return getCardExpirationDate();
        } catch(ParseException pedExcp) {
            return null;
        }
    }

    /**
     * A parse failure from either source propagates as ParseException, which getExpirationDate
     * turns into null.
     */
    private Date getCardExpirationDate() throws ParseException {
        //try in the expiration date field, then in track2, if any of those succeeded, return
        //the date formed, if failed in both situations, returned null;
        byte[] date = getDataField(FIELD_EXPIRATION_DATE);
        if(date != null) return CARD_EXPIRATION_DATE_FORMAT.parse(new String(date));

        if(date == null) {
            SvTrack2 track2 = getTrack2();
            if(track2 != null) {
                // Track 2 keeps only year and month, so a date taken from there falls on the first
                // day of that month.
                return TRACK2_EXPIRATION_DATE_FORMAT.parse(track2.getExpirationDate());
            }
        }
        //everything failed.
        return null;
    }

    public void setSettlementDate(Date date) {
        String dateTime = CARD_EXPIRATION_DATE_FORMAT.format(date);
        // Field 15 shares the yyMMdd pattern and the 6-character size of the expiration date.
        setDataField(FIELD_SETTLEMENT_DATE, Convert.toAscii(Long.parseLong(dateTime),
                LENGTHS[FIELD_SETTLEMENT_DATE]));
    }

    /**
     * Returns the field 15 date at midnight, since yyMMdd carries no time; null when the field is
     * absent or unparsable.
     */
    public Date getSettlementTime() {
        byte[] time = getDataField(FIELD_SETTLEMENT_DATE);

        if(time == null) return null;

        try {
            return CARD_EXPIRATION_DATE_FORMAT.parse(new String(time));
        } catch(ParseException parseExcp) {
            return null;
        }

    }

	/*
	01	POS Data Code:	       Transaction Initiation Capabilities
		01.01	Terminal Input Mode	“0” = None Specified
                                            “1” = Manual; no terminal
                                            “2” = Magnetic stripe read
		01.02	Card Holder Authentication Method  “0” = None Specified
                                            “1” = PIN
                                            “2” = Signature
                                            “9” = Off-Line PIN
	*/

    public void setPosDataCode(int dataInputMode, int cardHolderAuthenticationMethod) {
        // Field 22 is 3 bytes: the authentication method fills bytes 0-1 as two digits and the
        // input mode fills byte 2, the layout getCardholderAuthenticationMethod and
        // getDataInputMode read back. Example: (2, 1) stores the two digits for 1 and then the
        // digit for 2.
        byte[] temp = new byte[LENGTHS[FIELD_POS_DATA_CODE]];
        System.arraycopy(Convert.toAscii(dataInputMode, 1), 0, temp, 2, 1);
        System.arraycopy(Convert.toAscii(cardHolderAuthenticationMethod, 2), 0, temp, 0, 2);
        setDataField(FIELD_POS_DATA_CODE, temp);
    }

    /**
     * (Field 22) Point of Service Entry Mode
     *
     * @return byte array with the information, fit on 3 bytes.
     */
    public byte[] getPosDataCode() {
        return getDataField(FIELD_POS_DATA_CODE);
    }

    /**
     * Retrieves value of the input mode according to the PoS Data Code
     * field.
     *
     * @return null if no field is present, the input mode otherwise
     */
    public Integer getDataInputMode() {
        byte[] bytes = getDataField(FIELD_POS_DATA_CODE);
        if(bytes == null) {
            return null;
        }
        // byte 2, where setPosDataCode writes the input mode
        return (int) Convert.toLongA(Arrays.copyOfRange(bytes, 2, 3));
    }

    /**
     * Retrieves the cardholder authentication method, read from bytes 0 and 1 of field 22.
     *
     * @return null if no field is present, the authentication method otherwise
     */
    public Integer getCardholderAuthenticationMethod() {
        byte[] bytes = getDataField(FIELD_POS_DATA_CODE);
        if(bytes == null) {
            return null;
        }
        // The two characters that setPosDataCode fills from cardHolderAuthenticationMethod.
        return (int) Convert.toLongA(Arrays.copyOfRange(bytes, 0, 2));
    }

    public void setFunctionCode(int code) {
        // Three characters for field 24; no range check is made here.
        setDataField(FIELD_FUNCTION_CODE, Convert.toAscii(code, 3));
    }

    /**
     * (Field 24) Function code
     *
     * @return null if function code is missing, the function code otherwise.
     */
    public Integer getFunctionCode() {
        byte[] field = getDataField(FIELD_FUNCTION_CODE);
        if(field == null) return null;
        // A negative result from Convert.toLongA is reported as null, like an absent field.
        long code = Convert.toLongA(field);
        if(code < 0) {
            return null;
        }
        return (int)(code);
    }

    public void setPosConditionCode(int code) {
        // Two characters for field 25, for example POS_CONDITION_UNATTENDANT.
        byte[] temp = Convert.toAscii(code, LENGTHS[FIELD_POS_CONDITION_CODE]);
        setDataField(FIELD_POS_CONDITION_CODE, temp);
    }

    public Integer getPosConditionCode() {
        byte[] bytes = getDataField(FIELD_POS_CONDITION_CODE);
        if(bytes == null) return null;

        return (int)Convert.toLongA(bytes);
    }
    public void setSettlementOriginalAmount(long amount) {
        if(amount > 999999999999L || amount < 0) {
            throw new IllegalArgumentException("Settlement original amount overflow: " + amount);
        }
        // Field 30 has the 13-byte layout of field 5, the first byte replaced by 'C' or 'D'; with
        // negatives rejected above, the byte written here is 'C'.
        byte[] amt = Convert.toAscii(amount, LENGTHS[FIELD_SETTLEMENT_ORIGINAL_AMOUNT]);
        if (amount < 0){
            amt[0] = "D".getBytes()[0];
        } else {
            amt[0] = "C".getBytes()[0];
        }
        setDataField(FIELD_SETTLEMENT_ORIGINAL_AMOUNT, amt);
    }

    public Long getSettlementOriginalAmount() {
        byte[] bytes = getDataField(FIELD_SETTLEMENT_ORIGINAL_AMOUNT);
        if(bytes == null) {
            return null;
        }
        // Reads the sign byte the same way as getSettlementAmount.
        long amount = Long.parseLong(new String(bytes).substring(1));
        if ("D".equals(new String(new byte[]{bytes[0]}))){
            amount = -amount;
        }
        return amount;
    }

    /**
     * Sets the track two information on field 35
     *
     * @param track2 track two data; ignored when null
     */
    public void setTrack2(SvTrack2 track2) {
        if(track2 == null) return;

        // track2.getData() is stored as the whole field 35 image, so count() reads its first two
        // bytes as the PANVAR length.
        byte[] temp = track2.getData();
        setDataField(FIELD_TRACK_2, temp);
    }

    /**
     * (Field 35) Track 2 data
     *
     * @return the track two information stored in a class that is capable of parsing the data.
     */
    public SvTrack2 getTrack2() {
        byte[] data = getDataField(FIELD_TRACK_2);
        if(data == null) return null;

        // Built from the body only, without the two-digit prefix; the PAN and expiry fallbacks use
        // this object.
        SvTrack2 svTrack = new SvTrack2(data);
        return svTrack;
    }


    /**
     * (Field 37) Retrieval Reference Number (RRN)
     *
     * @param retrievalReferenceNumber must be 12 chars length.
     */
    public void setRetrievalReferenceNumber(String retrievalReferenceNumber) {
        if(retrievalReferenceNumber == null) return;

        // Exactly 12 characters; null is ignored rather than rejected.
        if(retrievalReferenceNumber.length() != LENGTHS[FIELD_RRN]) {
            throw new IllegalArgumentException(
                    "The Retrieval Reference Number ("
                            + retrievalReferenceNumber + ") must be " + LENGTHS[FIELD_RRN] + " bytes long.");
        }

        try {
            // getBytes with a charset name replaces characters it cannot map with '?', so the byte
            // count still matches the checked length.
            byte[] b = retrievalReferenceNumber.getBytes("ASCII");
            setDataField(FIELD_RRN, b);
        } catch(UnsupportedEncodingException e) {
            //should never get here, coz ascii is available.
        }

    }

    /**
     * (Field 37) Retrieval reference number
     *
     * @return retrieval reference number, or null if not present in the message.
     */
    public String getRetrievalReferenceNumber() {
        byte[] ascii = getDataField(FIELD_RRN);
        if(ascii == null) return null;

        return new String(ascii);
    }

    /**
     * @see #setRetrievalReferenceNumber(String)
     */
    public void setRrn(String rrn) {
        setRetrievalReferenceNumber(rrn);
    }

    /**
     * @see #getRetrievalReferenceNumber()
     */
    public String getRrn() {
        return getRetrievalReferenceNumber();
    }

    /**
     * (Field 38) Approval Code (Responses only)
     */
    public void setApprovalCode(String approvalCode) {
        if(approvalCode == null) return;

        // Exactly 6 characters for field 38; null is ignored.
        if(approvalCode.length() != LENGTHS[FIELD_APPROVAL_CODE]) {
            throw new IllegalArgumentException("Approval code must be "
                    + LENGTHS[FIELD_APPROVAL_CODE] + " characters long.");
        }

        try {
            byte[] b = approvalCode.getBytes("ASCII");
            setDataField(FIELD_APPROVAL_CODE, b);
        } catch(UnsupportedEncodingException e) {
            //should never get here, coz ascii is available.
        }
    }

    /**
     * (Field 38) Approval Code
     *
     * @return null if approval code is not present in the ISO message, the approval code otherwise.
     */
    public String getApprovalCode() {
        byte[] bytes = getDataField(FIELD_APPROVAL_CODE);
        if(bytes == null) return null;
        return new String(bytes);
    }

    /**
     * Sets response code on field 39
     *
     * @param code integer, must be 999 or less
     */
    public void setResponseCode(int code) {
        // Only the upper bound is checked; Convert.toAscii then produces the 3 characters of field
        // 39.
        if(code > 999) throw new IllegalArgumentException("Response code must be less than 999.");

        byte[] b = Convert.toAscii(code, LENGTHS[FIELD_RESPONSE_CODE]);
        setDataField(FIELD_RESPONSE_CODE, b);
    }

    /**
     * (Field 39) Response code.
     *
     * @return null if not present, the response code if present.
     */
    public Integer getResponseCode() {
        byte[] ascii = getDataField(FIELD_RESPONSE_CODE);
        if(ascii == null) return null;

        // Parsed as a decimal number, so non-digit response codes make parseInt throw
        // NumberFormatException.
        return Integer.parseInt(new String(ascii));
    }

    /**
     * Sets the terminal ID on Field 41. The Terminal ID will always be on length of 8
     * characters.
     *
     * @param terminalId not null, 8 characters long
     */
    public void setTerminalId(String terminalId) {
        // Unlike the RRN and approval-code setters, null throws here.
        if(terminalId == null) throw new IllegalArgumentException("Terminal ID must not be null");

        if(terminalId.length() != LENGTHS[FIELD_TERMINAL_ID]) {
            throw new IllegalArgumentException("Terminal ID (" + terminalId + ") "
                    + "must be " + LENGTHS[FIELD_TERMINAL_ID] + " bytes long.");
        }

        try {
            byte[] temp = terminalId.getBytes("ASCII");
            setDataField(FIELD_TERMINAL_ID, temp);
        } catch(UnsupportedEncodingException e) {
            //should never get here, coz ascii is available.
        }

    }

    /**
     * (Field 41) Card Acceptor Terminal ID
     */
    public String getTerminalId() {
        byte[] bytes = getDataField(FIELD_TERMINAL_ID);
        if(bytes == null) return null;
        return new String(bytes);
    }

    /**
     * Sets the merchant ID on this message. The Merchant ID is on field 42, and the
     * entity has up to 15 characters.
     */
    public void setMerchantId(String merchantId) {
        if(merchantId == null) throw new IllegalArgumentException("Merchant Identification must not be null");

        // Accepts 1 to 15 characters; shorter ids are padded on the right with spaces to the fixed
        // 15 of field 42. Example: "SHOP1" becomes "SHOP1" plus 10 spaces, and getMerchantId
        // returns it with the spaces.
        if(merchantId.length() < 1 || merchantId.length() > LENGTHS[FIELD_MERCHANT_ID]) {
            throw new IllegalArgumentException("Merchant Identification (" + merchantId + ") "
                    + "must be " + LENGTHS[FIELD_MERCHANT_ID] + " chacracters long. "
                    + "It has a length of " + merchantId.length());
        }

        try {
            byte[] temp = String.format("%-" + LENGTHS[FIELD_MERCHANT_ID] + "s", merchantId).getBytes("ASCII");
            setDataField(FIELD_MERCHANT_ID, temp);
        } catch(UnsupportedEncodingException e) {
            //should never get here, coz ascii is available.
        }
    }

    /**
     * (Field 42) Card Acceptor Identification Code
     */
    public String getMerchantId() {
        byte[] bytes = getDataField(FIELD_MERCHANT_ID);
        if(bytes == null) return  null;
        return new String(bytes);
    }

    public void setCurrencyCode(int code) {
        // Upper bound only; three characters go into field 49.
        if(code > 999) {
            throw new IllegalArgumentException("Currency code ("
                    + code + ") must be lesser than 999.");
        }

        byte[] temp = Convert.toAscii(code, 3);
        setDataField(FIELD_CURRENCY_CODE, temp);
    }

    /**
     * (Field 49) Currency Code, Transaction (ISO 4217 3-digit)
     */
    public Integer getCurrencyCode() {
        byte[] ascii = getDataField(FIELD_CURRENCY_CODE);
        if(ascii == null) return null;

        // Parsed as a decimal number; non-digit content throws NumberFormatException.
        return Integer.parseInt(new String(ascii));
    }

    public void setPrimaryMacData(byte[] mac) {
        // Field 64 must be exactly 8 bytes; a null mac throws NullPointerException on the length
        // check.
        if(mac.length != LENGTHS[FIELD_PRIMARY_MAC_DATA]) {
            throw new IllegalArgumentException("Primary MAC Data must be " + LENGTHS[FIELD_PRIMARY_MAC_DATA]
                    + " bytes length. Provided: " + mac.length);
        }

        setDataField(FIELD_PRIMARY_MAC_DATA, mac);
    }

    /**
     * (Field 64) Message Authentication Code (MAC)
     *
     * @return null if no MAC filed is present, the MAC if it is present.
     */
    public byte[] getPrimaryMacData() {
        return getDataField(FIELD_PRIMARY_MAC_DATA);
    }

    /**
     * Get the data used for MAC calculation
     *
     * @return byte array containing the data.
     */
    public byte[] getPartForMac() {
        // Counts the bytes after the TPDU, message type and bitmap. Field 64 is the highest bit,
        // so when present it is the last 8 bytes and is left out. Example: a 100-byte message
        // without TPDU but with field 64 gives 100 - 12 - 8 = 80 bytes.
        int length = msg.length - (TPDU_LENGTH) - MESSAGE_TYPE_LENGTH - BITMAP_LENGTH;
        if(getPrimaryMacData() != null) length -= LENGTHS[FIELD_PRIMARY_MAC_DATA];
        byte[] result = new byte[length];
        // Copies from the start of the data, so the TPDU, message type and bitmap are not part of
        // the result.
        System.arraycopy(msg, (TPDU_LENGTH) + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH, result, 0, result.length);

        return result;
    }

    /**
     *  (Field 53) Security Related Control Information
     *
     * @return -1 if field is not present. The security information otherwise.
     */
    public long getSecurityCtrlInfo() {
        long security = -1;

        byte[] bcd = getDataField(FIELD_SECURITY_CONTROL_INFO);
        // Field 53 is fixed at 16 ASCII digits; -1 means the field is absent.
        if (bcd != null) security = Convert.toLongA(bcd);

        return security;
    }

    /**
     * (Field 54) Additional Amounts
     *
     * @return 0 is the field is not present, the value of the first amount otherwise.
     */
    public long getAdditionalAmounts() {
        byte[] b = getDataField(FIELD_ADDITIONAL_AMOUNTS);
        // Absence yields 0, the same result as an amount of zero.
        if(b == null) return 0L;

        // getDataField has already removed the length prefix. b is either the amount itself or
        // blocks of 20: account type (2), amount type (2), currency (3), sign C or D (1) and the
        // 12-digit amount.
        int length = b.length;
        if(length >= 20) {
            long amount = Long.parseLong(new String(b, 8, 12));
            // Example: a block whose byte 7 is 'D' and whose bytes 8 to 19 are "000000001000"
            // gives -1000; only the first block is read.
            return b[7] == 'D' ? -amount : amount;
        }

        // Other lengths outside 1 to 12 give 0 instead of an exception.
        if(length > 12 || length < 1) return 0L;

        String amtString = new String(b, 0, length);
        // A short field is taken as a bare unsigned number, so "1500" gives 1500.
        return Long.parseLong(amtString);
    }

    /**
     * Copies again what getDataField already copied; the bit range check and the null for an
     * absent field are the same.
     */
    public byte[] getFieldN(int n) {
        byte[] bytes = getDataField(n);
        byte[] data = null;

        if (bytes != null) {
        	data = new byte[bytes.length];
        	System.arraycopy(bytes, 0, data, 0, bytes.length);
        }
        return data;
    }

    /**
     * For a variable field, prepends the length of data as ASCII digits (three for LLLVAR, else
     * two), as count() reads it, and stores the result as the whole field image of N. A fixed
     * field is stored as given. Null data throws instead of being ignored.
     */
    public void setFieldN(byte[] data, int N) {
        if (data == null) {
            throw new IllegalArgumentException("Setting null into ISO field is not allwed");
        }
        // Fixed fields are stored as given, so data must hold at least LENGTHS[N] bytes.
        if (LENGTHS[N] > 0) {
            setDataField(N, data);
            return;
        }
        // PANVAR and LLVAR both take two digits. Example: 5 bytes for LLLVAR field 48 become an
        // 8-byte image, the 3-digit count of 5 followed by the data.
        int digits = (LENGTHS[N] == LLLVAR) ? 3 : 2;
        byte[] bytes = new byte[data.length+digits];
        System.arraycopy(data, 0, bytes, digits, data.length);
        byte[] bcd =  Convert.toAscii(data.length, digits);
        System.arraycopy(bcd, 0, bytes, 0, bcd.length);
        setDataField(N, bytes);
    }

    ///////////////////////////////////////////////////////////////////////////
    //ISO8583-specific stuff comes here.
    ///////////////////////////////////////////////////////////////////////////
    private boolean[] bitflags = new boolean[64 + 1];
    /**
     * offsets[i] is where field i starts in msg (at its length prefix for variable fields) or -1
     * when absent; index 0 is unused, and values are valid only after the last count().
     */
    private int[] offsets = new int[64 + 1];
    private byte[] msg;


    ///////////////////////////
    // HELPER METHODS.
    ///////////////////////////
    private final void setBit(int bit) {
        // Sets both the in-memory flag and the bitmap bit; the mask table gives the same value as
        // 0x80 >>> position, the mapping bitIsSet uses.
        bitflags[bit] = true;
        bit--;

        int byteNumber = (bit + BIT_OFFSET) / 8;
        int position = (bit % 8);
        int mask = 0;
        switch(position) {
            case 0: { mask = 0x80; break; }
            case 1: { mask = 0x40; break; }
            case 2: { mask = 0x20; break; }
            case 3: { mask = 0x10; break; }
            case 4: { mask = 0x08; break; }
            case 5: { mask = 0x04; break; }
            case 6: { mask = 0x02; break; }
            case 7: { mask = 0x01; break; }
        }
        // OR-ing leaves the other bits of the byte as they were.
        msg[byteNumber] |= mask;
    }

    //message type number
    private int TPDU_LENGTH = 0;
    /**
     * These header sizes and offsets belong to each instance and are rewritten by rebuildHeader.
     */
    private int MESSAGE_TYPE_OFFSET = TPDU_LENGTH;
    /**
     * Four bytes of message type.
     */
    private int MESSAGE_TYPE_LENGTH = 4;

    //bitmap
    private int BITMAP_OFFSET = TPDU_LENGTH + MESSAGE_TYPE_LENGTH;
    /**
     * One 8-byte primary bitmap, 64 field bits; bitflags and offsets have 65 slots so that the
     * index equals the field number.
     */
    private int BITMAP_LENGTH = 8;

    //data fields offset
    private int DATA_OFFSET = TPDU_LENGTH + MESSAGE_TYPE_LENGTH + BITMAP_LENGTH;

    //bit offset
    private int BIT_OFFSET = (TPDU_LENGTH + MESSAGE_TYPE_LENGTH) * 8;

    //tpdu identification
    private static final int TPDU_ID_INDEX = 0;
    /**
     * TPDU layout: byte 0 id, bytes 1-2 destination, bytes 3-4 source; these positions are fixed
     * and mean TPDU bytes only when TPDU_LENGTH is 5.
     */
    private static final int TPDU_DEST_INDEX_0 = 1;
    private static final int TPDU_DEST_INDEX_1 = 2;
    private static final int TPDU_SRC_INDEX_0 = 3;
    private static final int TPDU_SRC_INDEX_1 = 4;
	
	/* SMARTVISTA SPECIFIC DATA FIELDS */

    public static final int FIELD_PAN =                             2;
    /**
     * Field numbers, which are also the bitmap bit numbers and the LENGTHS indexes.
     */
    public static final int FIELD_PROCESSING_CODE =                 3;
    public static final int FIELD_TRANSACTION_AMOUNT =              4;
	public static final int FIELD_SETTLEMENT_AMOUNT =               5;
    public static final int FIELD_TRANSMISSION_DATE_TIME =          7;
    public static final int FIELD_STAN =                            11;
    public static final int FIELD_TRANSACTION_DATE_TIME =           12;
    public static final int FIELD_EXPIRATION_DATE =                 14;
    public static final int FIELD_SETTLEMENT_DATE =                 15;
    public static final int FIELD_POS_DATA_CODE =                   22;
    public static final int FIELD_FUNCTION_CODE =                   24;
    public static final int FIELD_POS_CONDITION_CODE =              25;
    public static final int FIELD_SETTLEMENT_ORIGINAL_AMOUNT =      30;
    public static final int FIELD_TRACK_2 =                         35;
    public static final int FIELD_RRN =                             37;
    public static final int FIELD_APPROVAL_CODE =                   38;
    public static final int FIELD_RESPONSE_CODE =                   39;
    public static final int FIELD_TERMINAL_ID =                     41;
    public static final int FIELD_MERCHANT_ID =                     42;
    public static final int FIELD_ADDITIONAL_RESPONSE_DATA =        44;
    public static final int FIELD_AMOUNT_FEES =                     46;
    public static final int FIELD_ADDITIONAL_DATA =                 48;
    public static final int FIELD_CURRENCY_CODE =                   49;
    public static final int FIELD_PERSONAL_IDENTIFICATION_DATA =    52;
    public static final int FIELD_SECURITY_CONTROL_INFO =           53;
    public static final int FIELD_ADDITIONAL_AMOUNTS =              54;
    public static final int FIELD_EMV_DATA =                        55;
    public static final int FIELD_CUSTOMER_DEFINED_RESPONSE =       62;
    public static final int FIELD_PRIMARY_MAC_DATA =                64;

	// Length data type for the smartvista field:
    protected static final int LLVAR  = -2;
    protected static final int LLLVAR = -3;
    protected static final int PANVAR = -4;
    protected static final int INVALID = 0;   

	//Message types
    public static final int TYPE_AUTHORIZATION = 				100;
    /**
     * Several names share one value, 110 for authorization, pre-authorization and re-authorization
     * responses for instance, so a type read from a message cannot tell them apart on its own.
     */
    public static final int TYPE_AUTHORIZATION_RESPONSE =       110;
    public static final int TYPE_BATCH_UPLOAD = 			    320;	
    public static final int TYPE_BATCH_UPLOAD_RESPONSE = 		330;
    public static final int TYPE_CASH =						 	200;
    public static final int TYPE_CASH_RESPONSE = 				210;
    public static final int TYPE_PLEASE_WAIT_RESPONSE = 		830;
    public static final int TYPE_PRE_AUTHORIZATION = 			100;
    public static final int TYPE_PRE_AUTHORIZATION_RESPONSE = 	110;
    public static final int TYPE_REFUND =						200;
    public static final int TYPE_REFUND_RESPONSE = 				210;
    public static final int TYPE_RE_AUTHORIZATION = 			100;
    public static final int TYPE_RE_AUTHORIZATION_RESPONSE = 	110;
    public static final int TYPE_REVERSAL = 					400;
    public static final int TYPE_REVERSAL_RESPONSE = 			410;
    public static final int TYPE_PURCHASE = 					200;
    public static final int TYPE_SALE_RESPONSE = 				210;
    public static final int TYPE_SALE_COMPLETION = 				220;
    public static final int TYPE_SALE_COMPLETION_RESPONSE =		230;
    public static final int TYPE_SETTLEMENT = 					520;
    public static final int TYPE_SETTLEMENT_RESPONSE = 			530;
    public static final int TYPE_SETTLEMENT_TRAILER = 			520;
    public static final int TYPE_SETTLEMENT_TRAILER_RESPONSE =  530;
    public static final int TYPE_SIGNATURE_DATA = 				320;
    public static final int TYPE_SIGNATURE_DATA_RESPONSE =      330;
    public static final int TYPE_INITIALIZATION = 		        800;
    public static final int TYPE_INITIALIZATION_RESPONSE =      810;
    public static final int TYPE_LOGON = 					    800;
    public static final int TYPE_LOGON_RESPONSE =               810;
    public static final int TYPE_STATISTICS = 					800;
    public static final int TYPE_STATISTICS_RESPONSE = 			810;
    public static final int TYPE_TEST =					        800;
    public static final int TYPE_TEST_RESPONSE = 				810;
    public static final int TYPE_VOID = 						200;
    public static final int TYPE_VOID_RESPONSE =                210;
    
    //processing codes
    public static final int PROC_CODE_SALE = 		                    00;
    /**
     * Literals with a leading zero, like 01 here and 000 to 005 among the response codes, are
     * octal in Java; with digits under 8 their values match the decimal reading.
     */
    public static final int PROC_CODE_CASH = 		                    01;
    public static final int PROC_CODE_SALE_CASH = 		                9;
    public static final int PROC_CODE_LOYALTY_SALE = 	                17;
    public static final int PROC_CODE_P2P_DEBIT = 		                18;
    public static final int PROC_CODE_REFUND = 			                20;
    public static final int PROC_CODE_CASH_DEPOSIT = 	                21;
    public static final int PROC_CODE_BALANCE_INQUIRY = 	            31;
    public static final int PROC_CODE_USER_DEFINED_1 = 	                90;
    public static final int PROC_CODE_SETTLEMENT_TRAILER = 	            91;
    public static final int PROC_CODE_PRE_AUTHORIZATION = 	            93;
    public static final int PROC_CODE_PRE_AUTHORIZATION_COMPLETION = 	94;
    public static final int PROC_CODE_OFF_LINE_DECLINED_TRANSACTION =   95;
    public static final int PROC_CODE_ISSUER_AUTHENTICATION_FAILURE = 	96;
    public static final int PROC_CODE_USER_DEFINED_2 =                  99;

    //account types, also for double account processing codes
    public static final int ACCOUNT_DEFAULT = 	0;
    /**
     * Two-digit account codes for setProcessingCode; ACCOUNT_DEFAULT (0) is what its shorter
     * overloads fill in.
     */
    public static final int ACCOUNT_SAVINGS =	10;
    public static final int ACCOUNT_CHECKING =	20;
    public static final int ACCOUNT_CREDIT =	30;
    public static final int ACCOUNT_LOYALTY =	60;

    //function code
    public static final int FUNCTION_CODE_ORIGINAL_AUTHORIZATION = 	100;
    /**
     * Three-digit values for setFunctionCode.
     */
    public static final int FUNCTION_CODE_ORIGINAL_FINANCIAL = 		200;

    public static final int FUNCTION_CODE_TRANSACTION_DID_NOT_APPROVED = 	400;
    public static final int FUNCTION_CODE_RECONCILIATION_TOTALS_REQUEST = 	504;
    public static final int FUNCTION_CODE_SIGN_ON = 						801;
    public static final int FUNCTION_CODE_SIGN_OFF = 						802;
    public static final int FUNCTION_CODE_KEY_CHANGE =                      811;
    public static final int FUNCTION_CODE_MAC_KEY_CHANGE = 					815;
    public static final int FUNCTION_CODE_CUTOVER = 						821;
    public static final int FUNCTION_CODE_ECHO_TEST = 						831;

    //response codes
    public static final int RESPONSE_SUCCESS = 	                        000;
    /**
     * Values for setResponseCode and getResponseCode, compared as integers, so leading zeros in
     * the received field make no difference.
     */
    public static final int RESPONSE_APPROVE_WITH_ID = 	                001;
    public static final int RESPONSE_PARTIAL_DISPENSE_PERFORMED = 	    002;
    public static final int RESPONSE_SUCCESSFUL_TRANSACTION = 	        003;
    public static final int RESPONSE_SYSTEM_ERROR = 	                005;
    public static final int RESPONSE_SUCCESS_NEGATIVE_BALANCE = 	    20;
    public static final int RESPONSE_RECONCILE_ERROR = 	                95;
    public static final int RESPONSE_DO_NOT_HONOR =                     100;
    public static final int RESPONSE_EXPIRED_CARD =                     101;
    public static final int RESPONSE_CALL_ISSUER =                      103;
    public static final int RESPONSE_RESTRICTED_CARD =                  104;
    public static final int RESPONSE_CALL_SECURITY =                    105;
    public static final int RESPONSE_EXCESSIVE_PIN_FAILURES =           106;
    public static final int RESPONSE_CALL_ISSUER_2 =                    107;
    public static final int RESPONSE_INVALID_MERCHANT_ID =              109;
    public static final int RESPONSE_CANNOT_PROCESS_AMOUNT =            110;
    public static final int RESPONSE_INVALID_ACCOUNT =                  111;
    public static final int RESPONSE_INSUFFICIENT_FUNDS =               116;
    public static final int RESPONSE_INCORRECT_PIN =                    117;
    public static final int RESPONSE_FORCED_POST =                      118;
    public static final int RESPONSE_NOT_PERMITTED_BY_LAW =             119;
    public static final int RESPONSE_NOT_PERMITTED =                    120;
    public static final int RESPONSE_WITHDRAWAL_LIMIT_EXCEEDED =        121;
    public static final int RESPONSE_TOTAL_TRANSACTION_LIMIT_REACHED =  123;
    public static final int RESPONSE_BAD_CARD =                         125;
    public static final int RESPONSE_PIN_PROCESSING_ERROR =             126;
    public static final int RESPONSE_PIN_PROCESSING_ERROR_2 =           127;
    public static final int RESPONSE_PIN_PROCESSING_ERROR_3 =           128;
    public static final int RESPONSE_INVALID_CARD =                     200;
    public static final int RESPONSE_EXPIRED_CARD_2 =                   201;
    public static final int RESPONSE_INVALID_CARD_2 =                   202;
    public static final int RESPONSE_CALL_SECURITY_2 =                  205;
    public static final int RESPONSE_INVALID_PIN =                      206;
    public static final int RESPONSE_LOST_CARD =                        208;
    public static final int RESPONSE_STOLEN_CARD =                      209;
    public static final int RESPONSE_INVALID_TRANSACTION =    	 		902;
    public static final int RESPONSE_TRANSACTION_NEEDS_TO_BE_ENTERED_AGAIN = 903;
    public static final int RESPONSE_MESSAGE_NOT_WITHIN_STANDARDS = 	904;
    public static final int RESPONSE_ISSUING_INSTITUTION_IS_UNKNOWN = 	905;
    public static final int RESPONSE_ISSUER_INOPERATIVE = 				907;
    public static final int RESPONSE_ISSUING_INSTITUTION_IS_UNKNOWN_2 = 908;
    public static final int RESPONSE_SYSTEM_MALFUNCTION = 				909;
    public static final int RESPONSE_ISSUER_INOPERATIVE_2 = 			910;
    public static final int RESPONSE_NO_KNOWLEDGE = 					911;
    public static final int RESPONSE_RESPONSE_TIMEOUT = 				912;
    public static final int RESPONSE_DUPLICATE_TRANSACTION = 			913;
    public static final int RESPONSE_COULD_NOT_FIND_ORIGINAL_TRANSACTION = 	914;
    public static final int RESPONSE_REVERSED_AMOUNT_GREATER_THAN_ORIGINAL = 	915;
    public static final int RESPONSE_PIN_PROCESSING_ERROR_4 = 			920;
    public static final int RESPONSE_REQUEST_IN_PROGRESS = 				923;
    public static final int RESPONSE_PICK_UP_CARD_SPECIAL_CONDITION = 	940;
    
    //field 22. Pos Data Code
    public static final int POS_DATA_CODE_AUTHENTICATION_METHOD_NONE = 			0;
    /**
     * Values for setPosDataCode: AUTHENTICATION_METHOD_* go to bytes 0-1, INPUT_MODE_* to byte 2.
     */
    public static final int POS_DATA_CODE_AUTHENTICATION_METHOD_PIN = 			1;
    public static final int POS_DATA_CODE_AUTHENTICATION_METHOD_SIGNATURE = 	2;
    public static final int POS_DATA_CODE_AUTHENTICATION_METHOD_OFF_LINE_PIN = 	9;
    public static final int POS_DATA_CODE_INPUT_MODE_NONE = 					0;
    public static final int POS_DATA_CODE_INPUT_MODE_MANUAL = 					1;
    public static final int POS_DATA_CODE_INPUT_MODE_MAGNETIC_STRIPE = 			2;

    //field 25. Pos Condition Code

    /**
     * Transaction on a printed draft
     */
    public static final int POS_CONDITION_ATTENDANT = 		0;

    /**
     * Transaction of an electronic display terminal
     * with card swipe and electronic draft capture
     */
    public static final int POS_CONDITION_UNATTENDANT = 	2;

    //field lengths indexed by field number: fixed (>0), LLVAR, LLLVAR, PANVAR, or 0 if unused
    protected static int[] LENGTHS = {
        0,
        1,  LLVAR,  6,    12,   13,   0,    10,    0,    0,    0,       // 1-10
            6,      12,   0,    6,    6,    0,    0,    0,    0,    0,  // 11-20
            0,      3,    0,    3,    2,    0,    0,    0,    0,    13, // 21-30
            0,      0,    0,    0,    PANVAR,    0,    12,   6,    3,    0, // 31-40
            8,      15,   0,    LLVAR,    0,    LLLVAR,    0,    LLLVAR,    3,    0, // 41-50
            0,      8,    16,   LLLVAR,   LLLVAR,    0,    0,    0,    0,    0, // 51-60
            0,      LLLVAR,   0,    8                                 // 61-64
    };

    //specific messages stuff
    public String getShortName() {
        // A fixed label that does not depend on the message contents.
        return "ISO Message";
    }

            /**
             * Both strings become bytes in the platform default charset.
             */
            public byte[] prepareSubfield63 (String subfieldID, String data) {
                return prepareSubfield63 (subfieldID.getBytes(), data.getBytes());
            }
            /**
             * Builds one subfield as 2 length bytes from Convert.toBcd(len + 2, 2), 2 id bytes and
             * the data; the length counts the id and the data but not itself. Example: id "AB"
             * with 3 data bytes gives a 7-byte result whose length bytes encode 5.
             */
            public byte[] prepareSubfield63 (byte[] subfieldID, byte[] data) {
                if (data == null ) {
                    throw new IllegalArgumentException("Setting null into subfields of ISO field 63 is not allwed");
                }
                if (subfieldID == null) {
                    throw new IllegalArgumentException("Setting into null subfield is not allwed");

                }
                int len = data.length;
                int fullLen = 4 + len;
                byte[] fld = new byte[fullLen];
                System.arraycopy(Convert.toBcd(len + 2, 2), 0, fld, 0, 2);
                // Only the first two bytes of subfieldID are used, and a shorter id makes
                // arraycopy throw IndexOutOfBoundsException.
                System.arraycopy(subfieldID, 0, fld, 2, 2);
                System.arraycopy(data, 0, fld, 4, len);
                return fld;
            }
    /**
     * The key goes through the default charset; addition is passed on as it is.
     */
    public byte[] appendF63(byte[] dst, String key, byte[] addition) {
        return appendF63(dst, key.getBytes(), addition);
    }
    public byte[] appendF63(byte[] dst, String key, String addition) {
        return appendF63(dst, key.getBytes(), addition.getBytes());
    }
    /*
    dst holds subfields of [length(2b BCD), id(2b), data]; a new one is built from key and addition
     */
    public byte[] appendF63(byte[] dst, byte[] key, byte[] addition) {
        // Rejects null or empty keys; prepareSubfield63 then needs at least two key bytes.
        if (key == null || key.length == 0) {
            throw new IllegalArgumentException("Setting data for empty key into F63 is not allwed");
        }
        if (addition == null ) {
            throw new IllegalArgumentException("Adding null data into F63 is not allwed");
        }
        byte[] res;
        // Equals the size prepareSubfield63 returns: 4 header bytes plus the data.
        int lenAdd = 4 + addition.length;
        int lenDst = 0;
        // A null dst is treated as empty, so the first subfield can be built from nothing.
        if (dst != null) {
            lenDst = dst.length;
        }
        // Returns a new array and leaves dst as it was. Example: appending a 3-byte addition to a
        // 7-byte dst gives 14 bytes, with the new subfield at offset 7.
        res = new byte[lenDst + lenAdd];
        if (dst != null) {
            if(dst.length > 0) {
                System.arraycopy(dst, 0, res, 0, lenDst);
            }
        }
        byte[] secPartPrepared = prepareSubfield63(key, addition);
        System.arraycopy(secPartPrepared, 0, res, lenDst, secPartPrepared.length);
        return res;
    }

    /**
     * Returns field 22 as text, the same three bytes getPosDataCode returns, decoded with the
     * default charset; null when absent.
     */
    public String getPosEntryMode(){
        byte[] data = getDataField(SmartVistaMessage.FIELD_POS_DATA_CODE);
        if (data == null) return null;
        return new String(data);
    }
}
