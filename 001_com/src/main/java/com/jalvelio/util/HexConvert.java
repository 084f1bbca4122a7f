package com.jalvelio.util;

/**
 * A utility class to convert to and from hexadecimal.
 * All operations are done using native arrays.
 */
public class HexConvert
{
  /**
   * hexStrOut must hold at least 2 entries per input byte. The high nibble goes first, in
   * uppercase. Example: 0xA5 (-91) gives 'A','5'; the mask removes the sign bits left by >>.
   */
  public final static void BinToHex( byte[] byteIn, byte[] hexStrOut )
  {
    for ( int i = 0; i < byteIn.length; i++ )
    {
      int bindx = i*2 + 1;
      hexStrOut[ bindx ] = lut[ (byteIn  [ i ]       & 0x0f) ];
      hexStrOut[ bindx-1 ] = lut[ (byteIn  [ i ] >> 4 & 0x0f) ];
    }
  }

  public final static void BinToHex( byte[] byteIn, char[] hexStrOut )
  {
    for (int i = 0; i < byteIn.length; i++)
    {
      int bindx = i*2 + 1;
      hexStrOut[ bindx ] = (char) lut[ (byteIn  [ i ]      & 0x0f) ];
      hexStrOut[ bindx - 1 ] = (char) lut[ (byteIn  [ i ] >> 4 & 0x0f) ];
    }
  }

  // converts the array of hex chars in "hexStrIn" to binary data in "byteOut"
  public final static void HexToBin( byte[] hexStrIn, byte[] byteOut )
  {
    HexToBin(hexStrIn, hexStrIn.length, byteOut);
  }
  // converts the first "len" hex chars in "hexStrIn" to binary data in "byteOut"
  public final static void HexToBin( byte[] hexStrIn, int len, byte[] byteOut )
  {
		// An odd len ignores the last character. Input must use '0'-'9' or 'A'-'F'. Example: "3C"
		// gives 0x3C. byteOut needs len/2 entries.
		len = len >> 1;
    for (int i=0; i < len; i++)
    {
			int byte1n = (i << 1);
      int byte1;
      if (hexStrIn[ byte1n ] >= 'A')
         byte1 = ((hexStrIn[ byte1n ] - 'A') + 10) << 4;
      else
         byte1 = (hexStrIn[ byte1n ] - '0') << 4;
			byte1n++;
      int byte2;
      if (hexStrIn[ byte1n ] >= 'A')
         byte2 =  ((hexStrIn[ byte1n ] - 'A') + 10);
      else
         byte2 = (hexStrIn[ byte1n ] - '0');
      byteOut[ i ] = (byte) (byte1+byte2);
    }
  }

  static final byte[] lut =
  {
    '0','1','2','3','4','5','6','7',
    '8','9','A','B','C','D','E','F'
  };
}
