/*
 * Decodes a run-length encoded two-colour image from a byte array into Data, one byte per pixel, 0
 * or 1, with the width and height taken from its header. ReadFile reads a nine-byte header and
 * checks the compression type and data length. It then expands each data byte either as seven
 * literal pixels or as a run of zeros or ones. The static helpers read little-endian 16-bit values
 * and reject zero, and subclasses supply ConvertFile.
 */
package Main.Classes;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class has static functios for working with byte array data.
 */
abstract class Converting
{
    protected int width;

    protected int height;

    protected int CompressType;

    /**
     * One byte per pixel, 0 or 1, width*height long once ReadFile has allocated it.
     */
    protected byte[] Data;

    public Converting()
    {

    }

    /**
     * Функция чтения в класс содержимого файла. Возвращает TRUE, если файл
     * скорректирован, и FALSE если нет. (если файл не монохромный, или если
     * невозможно открыть файл)
     *
     * @param size
     * @param buf
     * @return
     */
    public boolean ReadFile(int size, byte[] buf)
    {
        byte[] buffer = new byte[2];
        byte[] buffer1 = new byte[1];
        // n counts the pixels written so far.
        int n = 0, DataLen;
        int[] temp = new int[1];

        ByteArrayInputStream bs = new ByteArrayInputStream(buf);
        DataInputStream fileIn = new DataInputStream(bs);
        try
        {
            // The first two bytes are read and discarded.
            if (!check_read_img(buffer, 2, fileIn))
                return false;
            if (!check_read_img(buffer, 2, fileIn))
                return false;
            // Width and height are little-endian; a value of zero fails the check, so an empty
            // image is rejected.
            if (!convert_from_two_bytes_to_int(buffer[0], buffer[1], temp))
                return false;

            width = temp[0];
            if (!check_read_img(buffer, 2, fileIn))
                return false;
            if (!convert_from_two_bytes_to_int(buffer[0], buffer[1], temp))
                return false;

            height = temp[0];
            if (!check_read_img(buffer, 1, fileIn))
                return false;

            CompressType = buffer[0];
            // Проверка на правильность типа компрессии
            if (CompressType != 1 && CompressType != 0)
                return false;
            if (!check_read_img(buffer, 2, fileIn))
                return false;
            if (!convert_from_two_bytes_to_int(buffer[0], buffer[1], temp))
                return false;

            // Проверка на соответствие последовательности длине файла
            DataLen = temp[0];
            // The header is 2+2+2+1+2 = 9 bytes, so for a 109-byte input the data length field
            // must be 100.
            if (DataLen != size - 9)
                return false;

            // No pixel is written past width*height: check_n ends decoding with true once all
            // pixels exist, even if data bytes remain.
            Data = new byte[width * height];
            while (DataLen != 0)
            {
                if (!check_read_img(buffer, 1, fileIn))
                    return false;
                DataLen--;
                // With the top bit set, the low seven bits are seven pixels, most significant
                // first: 0xC5 leaves 1000101 and gives 1,0,0,0,1,0,1.
                if ((buffer[0] & 0x80) != 0)
                { // проверка первого бита
                    int Inp = 7;
                    buffer[0] &= 0x7F;
                    while (Inp != 0)
                    {
                        if (check_n(n) == 1)
                            return true;

                        // цикл проверки битов числа
                        if ((buffer[0] & (64 >> (7 - Inp))) != 0)
                            Data[n++] = 1;
                        else
                            Data[n++] = 0;
                        Inp--;// уменъшаем количество проверок
                    }
                    continue;
                }
                // Берем нулевой и первые три бита:
                switch (buffer[0] & 0xE0)
                {
                    case 0:
                        // 0x05 writes five zeros; 0x00 writes none.
                        for (int i = 0; i < buffer[0]; i++)
                        {
                            if (check_n(n) == 1)
                                return true;

                            Data[n++] = 0;
                        }
                        continue;
                    case 0x20:
                        // Clearing bit 5 leaves the run length: 0x23 gives three ones.
                        buffer[0] = (byte) (buffer[0] & 0xDF); // Заменяем первые 3
                        // бита на нулевые ..110001001
                        for (int i = 0; i < buffer[0]; i++)
                        {
                            if (check_n(n) == 1)
                                return true;

                            Data[n++] = 1;
                        }
                        continue;
                    case 0x40:
                        // Clearing bit 6 leaves the high part of the length, and the next byte is
                        // the low part: 0x41 then 0x10 gives 1*256+16 = 272 zeros. The extra byte
                        // is counted against DataLen, and a length of zero makes ReadFile return
                        // false.
                        buffer[0] = (byte) (buffer[0] & 0xBF); // Заменяем первые
                        // три бита на
                        // нулевые
                        // .110001001

                        if (!check_read_img(buffer1, 1, fileIn))
                            return false;

                        DataLen--;
                        if (!convert_from_two_bytes_to_int(buffer1[0], buffer[0], temp))
                            return false;

                        for (int i = 0; i < temp[0]; i++)
                        {
                            if (check_n(n) == 1)
                                return true;

                            Data[n++] = 0;
                        }
                        continue;
                    case 0x60:
                        // Clearing bits 5 and 6 works as above but writes ones: 0x62 then 0x05
                        // gives 2*256+5 = 517 ones.
                        buffer[0] = (byte) (buffer[0] & 0x9F); // Заменяем первые
                        // три бита на
                        // .10011001
                        if (!check_read_img(buffer1, 1, fileIn))
                            return false;

                        DataLen--;
                        if (!convert_from_two_bytes_to_int(buffer1[0], buffer[0], temp))
                            return false;

                        for (int i = 0; i < temp[0]; i++)
                        {
                            if (check_n(n) == 1)
                                return true;

                            Data[n++] = 1;
                        }
                        continue;
                    default:
                        continue;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception while decoding turns into false instead of propagating.
            return false;
        }
        return true;
    }

    private int check_n(int n)
    {
        // Returns 1 once n has reached the pixel count, and 0 while there is still room.
        if (n >= width * height)
            return 1;
        else
            return 0;
    }

    /**
     * Функция преобразования числа в два байта.
     *
     * @param temp
     * @param val
     */
    protected void ToHex(int[] temp, int val)
    {
        // Splits val into high and low bytes: 300 gives temp {1, 44}.
        temp[0] = val / 256;
        temp[1] = val - temp[0] * 256;
    }

    private boolean check_read_img(byte[] buffer, int count,
            DataInputStream fileIn) throws IOException
    {
        // A read of zero or fewer bytes, as at end of input, reports false.
        int bytes = fileIn.read(buffer, 0, count);
        return check_value(bytes);
    }

    public static boolean convert_from_two_bytes_to_int(byte buff1,
            byte buff2, int[] buff) throws IOException
    {
        // The first byte is the low part: 0x40, 0x01 gives 64 + 256 = 320; a result of 0 reports
        // false.
        buff[0] = UByte(buff1) + UByte(buff2) * 256;
        return check_value(buff[0]);
    }

    private static int UByte(byte val)
    {
        // Maps a signed byte to 0..255: -1 becomes 255.
        if (val < 0)
            return val + 256;
        return val;
    }

    public static boolean check_value(int val) throws IOException
    {
        if (val <= 0)
            return false;
        else
            return true;
    }

    /**
     * Left to subclasses; it takes the raw input and a stream for the converted output.
     */
    public abstract byte[] ConvertFile(int size, byte[] buf,
            OutputStream byteOut, boolean isCorrupted) throws IOException;
}
