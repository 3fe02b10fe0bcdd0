/*
 * Turns the image loaded by ReadFile into a 1-bit BMP built from the inherited width, height and
 * Data fields. It writes a 62-byte header: a 14-byte file header, a 40-byte info header and a
 * two-entry palette. The pixel rows follow, flipped so the bottom row comes first and padded to a
 * multiple of 32 pixels. With bmp_flag true the bytes fill an array that is returned; otherwise
 * they stream to fileOut and null is returned.
 */
package Main.Classes;

import java.io.IOException;
import java.io.OutputStream;

class Ice2Bmp extends Converting
{
	/**
	 * bmp_flag is not used here; ConvertFile takes its own flag.
	 */
	public Ice2Bmp( boolean bmp_flag ) throws IOException
	{
	}
	
	@Override
	public byte[] ConvertFile( int imgfile_size, byte [] buffer, OutputStream fileOut, boolean bmp_flag ) throws IOException
	{
		// num is a one-element array so the write helper can advance the array index across calls.
		int []   temp  		= new int[2];
		byte []  data 		= null;
		int[]    num 		= new int[1];
	    int      i,j,k,size;
	    int      width_temp;
	    
	    // A failed read yields null before anything is written.
	    if ( !ReadFile( imgfile_size, buffer ) ) return null;
	    width_temp = width;
	    
		// Rounds each row up to a whole multiple of 32 pixels. For example, width 100 becomes 128,
		// which is 16 bytes per row; width 64 stays 64.
		if (width%32!=0)
			width_temp=((int)width/32+1)*32;
		
		// 62 header bytes plus one bit per padded pixel. For example, 100x10 gives 62+160=222.
		size=62+height*width_temp/8;
		
		// The array exists only in array mode; in stream mode data stays null and the helper
		// writes to fileOut instead.
		if (bmp_flag) data = new byte[size];
		//BFN(File n "B" - first byte)
		write_repeating_bytes(66,num,fileOut,data,bmp_flag,1);
		write_repeating_bytes(77,num,fileOut,data,bmp_flag,1);
		ToHex(temp, size );
		write_repeating_bytes(temp[1],num,fileOut,data,bmp_flag,1);
		write_repeating_bytes(temp[0],num,fileOut,data,bmp_flag,1);
		// The two high size bytes, then four reserved zero bytes; the 62 that follows is
		// the pixel data offset.
		write_repeating_bytes((size>>16)&0xFF,num,fileOut,data,bmp_flag,1);
		write_repeating_bytes((size>>24)&0xFF,num,fileOut,data,bmp_flag,1);
		write_repeating_bytes(0,num,fileOut,data,bmp_flag,4);
		write_repeating_bytes(62,num,fileOut,data,bmp_flag,1);
		write_repeating_bytes(0,num,fileOut,data,bmp_flag,3);
		
		//BFB(40)
		
		write_repeating_bytes(40,num,fileOut,data,bmp_flag,1);
		write_repeating_bytes(0,num,fileOut,data,bmp_flag,3);
	    ToHex(temp,width);
		write_repeating_bytes(temp[1],num,fileOut,data,bmp_flag,1);
		write_repeating_bytes(temp[0],num,fileOut,data,bmp_flag,1);
		write_repeating_bytes(0,num,fileOut,data,bmp_flag,2);
		ToHex(temp,height);
		write_repeating_bytes(temp[1],num,fileOut,data,bmp_flag,1);
		write_repeating_bytes(temp[0],num,fileOut,data,bmp_flag,1);
		write_repeating_bytes(0,num,fileOut,data,bmp_flag,2);
		write_repeating_bytes(1,num,fileOut,data,bmp_flag,1);
		write_repeating_bytes(0,num,fileOut,data,bmp_flag,1);
		write_repeating_bytes(1,num,fileOut,data,bmp_flag,1);
		write_repeating_bytes(0,num,fileOut,data,bmp_flag,1);
		write_repeating_bytes(0,num,fileOut,data,bmp_flag,4);
		// Takes the three header parts back off, leaving only the pixel byte count, 160 in the
		// 100x10 example.
		int size_image=size-8-14-40;
		ToHex(temp,size_image);//размер образа
		write_repeating_bytes(temp[1],num,fileOut,data,bmp_flag,1);
		write_repeating_bytes(temp[0],num,fileOut,data,bmp_flag,1);
		write_repeating_bytes((size_image>>16)&0xFF,num,fileOut,data,bmp_flag,1);
		write_repeating_bytes((size_image>>24)&0xFF,num,fileOut,data,bmp_flag,1);
		write_repeating_bytes(0,num,fileOut,data,bmp_flag,8);
		
		//BFP(8 нулей и 16 байт с информацией о цвете - черно-белый рисунок)
		write_repeating_bytes(0,num,fileOut,data,bmp_flag,4);
		write_repeating_bytes(0,num,fileOut,data,bmp_flag,4);
		write_repeating_bytes(0,num,fileOut,data,bmp_flag,4);
		write_repeating_bytes(255,num,fileOut,data,bmp_flag,3);
		write_repeating_bytes(0,num,fileOut,data,bmp_flag,1);
		
		
	    //inverting byte array up -> down
		byte[] Data_turn = new byte[width*height];
		System.arraycopy( Data, 0, Data_turn, 0, height*width );
		byte tempData;
		for (i=0; i<height/2; i++)
			for (j=i*width; j<(i+1)*width;j++)
			{
				tempData=Data_turn[j];
				// Maps pixel (row r, column c) to the same column in row height-1-r. For example,
				// with height 3 rows 0 and 2 swap, and an odd middle row is left alone.
				Data_turn[j]=Data_turn[j % width +width*(height-1) - j/width*width];
				Data_turn[j % width +width*(height-1) - j/width*width]=tempData; 
			}
		
		//binary data
		
		
		for (i=0; i<height; i++)
			for (k=0; k<(int)width_temp/8; k++)
		{
    		int write=0;
			// Stops at the end of the real row, so padding bits past width stay 0. With width 100,
			// byte 12 holds pixels 96-99, and bytes 13-15 are all zero.
			for (j=(i*width)+(k*8); j<(i*width)+(k*8)+8 && j<(i+1)*width && j<width*height; j++)
     			if (Data_turn[j]==(byte)0x0)
     				  switch (j-((i*width)+(k*8)))
     				  {
     				    case 0: write=write | 128; break;
     				    case 1: write=write | 64; break;
     				    case 2: write=write | 32; break;
     				    case 3: write=write | 16; break;
     				    case 4: write=write | 8; break;
     				    case 5: write=write | 4; break;
     				    case 6: write=write | 2; break;
     				    case 7: write=write | 1; break;
     				  }
     		// A zero input byte sets its bit, most significant first, and so selects the white
     		// palette entry.
     		write_repeating_bytes(write,num,fileOut,data,bmp_flag,1);
		}

		return data;
	}
	
	/**
	 * In array mode num[0] is the next free index, and size bounds the array.
	 */
	private void writefile_or_writebytearray(int value, int[] num, OutputStream fileOut, byte []  data, boolean bmp_flag) throws IOException
	{
		if (bmp_flag)
		{
			data[num[0]++]=(byte)value;
		}
		else fileOut.write(value);
	}

	private void write_repeating_bytes(int value, int[] num, OutputStream fileOut, byte []  data, boolean bmp_flag, int count) throws IOException
	{
		for (int i=0; i<count; i++)
			writefile_or_writebytearray(value,num,fileOut,data,bmp_flag);
	}

}
