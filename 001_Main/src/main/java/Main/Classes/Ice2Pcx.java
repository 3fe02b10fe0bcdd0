package Main.Classes;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a 1-bit PCX file: a 128-byte header, then the RLE-packed image.
 */
class Ice2Pcx extends Converting
{

	public Ice2Pcx() throws IOException
	{
	}
	
	@Override
	public byte[] ConvertFile(int imgfile_size, byte[] buffer, OutputStream fileOut, boolean bmp_flag) throws IOException
	{
		int []   temp = new int[2];
	    if ( !ReadFile( imgfile_size, buffer ) ) return null;
	    // Each row takes whole bytes, rounded up to an even count as PCX requires: width 100
	    // gives 14.
	    int bytes_per_line = (width + 15) / 16 * 2;
	    
	// Write errors are passed on to the caller; otherwise this method returns null.
	// Header fields: manufacturer 10, version 5, encoding 1 (RLE), 1 bit per pixel, then a zero
	// window origin.
	write_repeating_bytes(10,fileOut,1);//PCX FLAG 0A
	write_repeating_bytes(5,fileOut,1);
	write_repeating_bytes(1,fileOut,1);
	write_repeating_bytes(1,fileOut,1);
	write_repeating_bytes(0,fileOut,4);
	ToHex(temp, width-1);
	write_repeating_bytes(temp[1],fileOut,1);
	write_repeating_bytes(temp[0],fileOut,1);
	ToHex(temp, height-1);
	write_repeating_bytes(temp[1],fileOut,1);
	write_repeating_bytes(temp[0],fileOut,1);
	write_repeating_bytes(72,fileOut,1);
	write_repeating_bytes(0,fileOut,1);
	write_repeating_bytes(72,fileOut,1);
	write_repeating_bytes(0,fileOut,1);
	write_repeating_bytes(0,fileOut,3);//RGB
	write_repeating_bytes(255,fileOut,3);//RGB
	// The 16-entry header palette takes 48 bytes: black, white, then 42 zero bytes.
	write_repeating_bytes(0,fileOut,42);
	write_repeating_bytes(0,fileOut,1);//reserved
	write_repeating_bytes(1,fileOut,1);//planes//1 - mono image
	ToHex(temp, bytes_per_line);
	write_repeating_bytes(temp[1],fileOut,1);//bytes per line
	write_repeating_bytes(temp[0],fileOut,1);
	write_repeating_bytes(1,fileOut,1);//paletta
	write_repeating_bytes(0,fileOut,1);
	write_repeating_bytes(0,fileOut,58);
	int i,j;
	
		// Each row is packed on its own and padded to bytes_per_line, e.g. 10x3 gives 3 rows of
		// 2 bytes, so size_image is 6.
		int size_image=height*bytes_per_line;
		int count=0;
		byte etalon=0,write;
		// run-length encoding, runs are limited to 63 repeats
		for (i=0; i<size_image; i++)
		{
    		  write=0;
			  // first pixel of this byte's row, and of the byte itself
			  int row_start=(i/bytes_per_line)*width;
			  int first=row_start+(i%bytes_per_line)*8;
			  for (j=first; j<first+8 && j<row_start+width; j++)
     			if (Data[j]==(byte)0x0)
     				  switch (j-first)
     				  {
     				    case 0: write|=128; break;
     				    case 1: write|=64; break;
     				    case 2: write|=32; break;
     				    case 3: write|=16; break;
     				    case 4: write|=8; break;
     				    case 5: write|=4; break;
     				    case 6: write|=2; break;
     				    case 7: write|=1; break;
     				  }
			
			if (i==0)
			{
					etalon=write;
					count=1;
			}
			else
			{
				if (etalon==write)
				{
					if (++count>63)
					{
						write_repeating_bytes(255,fileOut,1);
						write_repeating_bytes(etalon,fileOut,1);
						
						etalon=write;
						count=1;
					}
				}
				else
				{
					    // A run byte is 0xC0|count with a 6-bit count, so runs cap at 63. A lone
					    // literal with both top bits set must also go out as a run of 1, or a
					    // reader would take it as a count.
					    if (count!=1 || (etalon & 192)==192 )
					    	write_repeating_bytes(192 | count,fileOut,1);
						write_repeating_bytes(etalon,fileOut,1);
						etalon=write;
						count=1;
				}
			}
			
			if (i==size_image-1)
			{
				if (count!=1 || (etalon & 192)==192 )
					write_repeating_bytes(192 | count,fileOut,1);
				write_repeating_bytes(etalon,fileOut,1);
			}	
		}
		
	 return null;
	}

	private void write_repeating_bytes(int value, OutputStream fileOut, int count) throws IOException
	{
		for (int i=0; i<count; i++)
			fileOut.write(value);
	}
}
