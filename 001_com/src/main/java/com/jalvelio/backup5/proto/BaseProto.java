/*
 * Wraps one input and one output stream for a simple binary protocol. setInputStream and
 * setOutputStream must be called first, because every read and write goes through in/din or
 * out/dout, and these are null until then. Strings travel in two framings: readStr and sendStr put
 * a single length byte before the bytes, while readText and sendText put a four-byte big-endian
 * int before them. Bytes are converted to and from strings with the platform default charset.
 */
package com.jalvelio.backup5.proto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BaseProto
{
    /**
     * The raw stream and its DataInputStream view share one source, so a read through either one
     * advances the same position.
     */
    protected InputStream in;
    protected DataInputStream din;
    protected OutputStream out;
    protected DataOutputStream dout;

    public void setInputStream( InputStream in )
    {
        this.in = in;
        din = new DataInputStream( in );
    }
    public void setOutputStream( OutputStream out )
    {
        this.out = out;
        dout = new DataOutputStream( out );
    }
    public InputStream getIn(  )
    {
        return in;
    }
    public DataInputStream getDataIn( )
    {
        return din;
    }
    
    public void write( int b ) throws IOException
    {
        write( b, false );
    }
    public void write( int b, boolean flush ) throws IOException
    {
        // Without flush the byte may stay buffered in out until flush is called.
        out.write( b );
        if( flush )
            out.flush();
    }
    
    public long readLong( ) throws IOException
    {
        return din.readLong();
    }
    public void writeLong( long v ) throws IOException
    {
        dout.writeLong( v );
        
    }
    public void flush( ) throws IOException
    {
        out.flush();
    }
    
    /**
     *  Reads a byte from the input stream
     * @throws IOException if connection was closed (EOF)
     */
    public int read( ) throws IOException
    {
        // InputStream.read returns -1 only at end of stream, and this turns it into an exception,
        // so callers never get -1 back as a byte value.
        int b = in.read();
        if( b == -1 )
            throw new IOException( "read: Connection closed by server" );
        return b;
    }
    
    public String readStr( ) throws IOException
    {
        // The length is one unsigned byte, so strings of 0 to 255 bytes can be read. readFully
        // blocks until all l bytes arrive or throws EOFException.
        int l = in.read();
        if( l == -1 )
            throw new IOException( "readStr: Connection closed by server" );

        byte[] data = new byte[l];
        
        din.readFully( data, 0, l );

        return new String( data );
    }
    
    public String readText( ) throws IOException
    {
        // Example: a prefix of 5 reads five bytes, and 0 returns an empty string without reading
        // further. Sizes above 65535 are refused before the buffer is allocated.
        int size = din.readInt( );
        if( size == 0 )
            return "";
        
        if( size == -1 )
            throw new IOException( "receiveText: Connection closed by server" );
        
        if( size > 65535 )
            throw new IOException( "receiveText: invalid string size" );
        
        byte[] data = new byte[size];
        
        din.readFully( data, 0, size );
        
        return new String( data );
    }
    
    public void sendText( String str ) throws IOException
    {
        byte[] data = str.getBytes();
        // The prefix is the byte count, not the character count, which matches what readText
        // allocates.
        dout.writeInt( data.length );
        // dout writes straight through to out, so the prefix and the body go out in order.
        out.write( data, 0, data.length );
    }
    public void sendStr( String str ) throws IOException
    {
        byte[] data = str.getBytes();
        // The length goes out as a single byte, the counterpart of the one-byte prefix that
        // readStr reads.
        out.write( data.length );
        out.write( data, 0, data.length );
    }
    
}
