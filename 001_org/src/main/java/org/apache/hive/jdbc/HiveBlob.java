/*
 * An in-memory java.sql.Blob. The byte array data holds the content, and count marks how many
 * leading bytes are in use, so data.length is the capacity and may exceed count. Reads copy or
 * wrap the first count bytes. setBytes and the stream from setBinaryStream write into data, grow
 * it when needed and raise count. Positions start at 1 as in JDBC, and once free() has run, each
 * method that calls isFree throws SQLException.
 */
package org.apache.hive.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

public class HiveBlob implements Blob {
	
	/**
	 * Writes go straight into the enclosing blob's data, from the position the stream was opened
	 * at; count grows when a write ends past the current content.
	 */
	public class HiveByteArrayOutputStream extends OutputStream{

		/**
		 * 0-based index for the next byte written; a stream opened at pos 1 starts at index 0.
		 */
		private int next;

		HiveByteArrayOutputStream(long pos) {
			next = (int) pos - 1;
		}

		@Override
		public void close() throws IOException {
		
		}
		
		@Override
		public synchronized void write(int b){
	        int newcount = next + 1;
	        if (newcount > data.length) {
	            // Capacity at least doubles: 32 bytes needing 33 grows to 64, while a need of 100
	            // grows straight to 100.
	            data = Arrays.copyOf(data, Math.max(data.length << 1, newcount));
	        }
	        data[next] = (byte)b;
	        next = newcount;
	        // count only grows, so overwriting bytes inside the existing content keeps the blob's
	        // length.
	        count = Math.max(count, next);
	    }

	    
	    @Override
	    public synchronized void write(byte b[], int off, int len) {
	        // The (off + len) < 0 test catches int overflow when off and len are both large.
	        if ((off < 0) || (off > b.length) || (len < 0) ||
	            ((off + len) > b.length) || ((off + len) < 0)) {
	            throw new IndexOutOfBoundsException();
	        } else if (len == 0) {
	            return;
	        }
	        int newcount = next + len;
	        if (newcount > data.length) {
	            data = Arrays.copyOf(data, Math.max(data.length << 1, newcount));
	        }
	        System.arraycopy(b, off, data, next, len);
	        next = newcount;
	        count = Math.max(count, next);
	    }
	    
	  
	    public synchronized void writeTo(OutputStream out) throws IOException {
	        // Writes the whole blob content up to count, not only the bytes this stream wrote.
	        out.write(data, 0, count);
	    }

	
	    public synchronized void reset() {
	        // Empties the enclosing blob itself: count becomes 0 and later writes restart at
	        // position 1, while data keeps its capacity.
	        count = next = 0;
	    }

	    
	    public synchronized byte toByteArray()[] {
	        return Arrays.copyOf(data, count);
	    }
	    
	  
	    public synchronized int size() {
	        return count;
	    }

	  
	        
	    @Override
	    public synchronized String toString() {
	    	try {
				// Decodes the blob's used bytes as UTF-8.
				return this.toString("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return data.toString();
			}
	    }

	   
	    public synchronized String toString(String charsetName)
	        throws UnsupportedEncodingException
	    {
	        return new String(data, 0, count, charsetName);
	    }

	 
	    @Deprecated
	    public synchronized String toString(int hibyte) {
	        return new String(data, hibyte, 0, count);
	    }
	    
		    
	}
	
	HiveBlob(){
		// Default capacity is 32 bytes with no content.
		this(32);
		this.count = 0;
	}
	private boolean freed = false;
	private byte[] data;
	private int count;
	
	 /** 
	  * Creates an empty blob with the given capacity.
	  * @param int size: how many bytes information will be stored.
	  */   
	HiveBlob(int size){
		data = new byte[size];
		this.count = 0;
	}
	/**  
	  * the other constructor.   
	  * @param byte[] bytes: the information will be stored in the newly created     instance.  
	  */   
	HiveBlob(byte[] bytes){
		// The array is stored, not copied, so later changes by the caller show in the blob and its
		// length is the content length.
		this.data = bytes;
		this.count = bytes.length;
		
	}
	
	/**
	  * Creates a blob over the first len bytes of the given array.
	  */ 
	HiveBlob(byte[] bytes, int len){
		this.data = bytes;
		this.count = len;
	}
	
	@Override
	public long length() throws SQLException {
		this.isFree();
		return this.count;
	}
	
	@Override
	public byte[] getBytes(long pos, int length) throws SQLException {
		this.isFree();
		// pos must fall inside the content, 1..count, so an empty blob rejects every pos.
		if( pos < 1 || pos > this.count || length < 0){
			throw new SQLException("pos or length parameters is illegal!");
		}
		if( length == 0){
			// A zero length yields null rather than an empty array; getBinaryStream(pos, length)
			// turns that into an empty stream.
			return null;
		}
		// Requests past the end are clipped: with count 10, pos 8 and length 5, only 10 + 1 - 8 =
		// 3 bytes are returned.
		if( pos + length > this.count+1){
			length  = (int)(this.count+1-pos);
		}
		byte[] ret  = new byte[length];
		System.arraycopy(this.data, (int)pos-1, ret, 0, length);
			
		return ret;
	} 

	@Override
	public InputStream getBinaryStream() throws SQLException {
		this.isFree();
		// Wraps data directly without copying, limited to the first count bytes.
		return new ByteArrayInputStream(this.data, 0, this.count);
	}

	@Override
	public InputStream getBinaryStream(long pos, long length)
			throws SQLException {
		this.isFree();
		// Bounds checks and clipping come from getBytes, so the errors match.
		byte[] bytes = getBytes(pos,(int)length);
		return new ByteArrayInputStream(bytes == null ? new byte[0] : bytes);
	}

	@Override
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		this.isFree();
		byte[] newData = this.data;
		// Grows only when the write ends beyond capacity, to exactly pos + bytes.length - 1:
		// capacity 32, pos 30, 5 bytes gives 34.
		if( pos+bytes.length > this.data.length+1){
			newData = new byte[(int)(pos+ bytes.length -1)];
			System.arraycopy(this.data, 0, newData, 0, this.data.length);
			this.data = newData;
		}
		System.arraycopy(bytes, 0, newData, (int)pos-1, bytes.length);
		// count becomes the larger of its old value and the last position written; a pos past
		// count leaves the gap bytes as they were in data.
		this.count =(this.count> (int)pos + bytes.length -1) ? this.count :  (int)pos + bytes.length -1;
		return bytes.length;
	}

	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len)
			throws SQLException {
		this.isFree();
		// offset must index into bytes; a too-large len is clipped below, e.g. 10 bytes, offset 7,
		// len 5 copies 3.
		if(offset < 0 || len < 0 || offset >= bytes.length){
			throw new SQLException("Illegal offset/len!");
		}
		if(len==0){
			return 0;
		}
		if( offset + len > bytes.length){
			len = bytes.length -offset;
		}
		byte[] ret  = new byte[len];
		System.arraycopy(bytes, offset, ret,0, ret.length);			

		// Copies the slice so the two-argument setBytes can write it whole.
		return this.setBytes(pos,ret);
	}

	@Override
	public long position(byte[] pattern, long start) throws SQLException {
		this.isFree();
		throw new SQLFeatureNotSupportedException("Blob::position is not supported currently.");
	}

	@Override
	public long position(Blob pattern, long start) throws SQLException {
		this.isFree();
		throw new SQLFeatureNotSupportedException("Blob::position is not supported currently.");
	}

	@Override
	public OutputStream setBinaryStream(long pos) throws SQLException {
		this.isFree();
		// The stream writes into this blob's data and count, not into a separate buffer.
		return new HiveByteArrayOutputStream(pos);
	}

	/**
	 * Used only as a guard: it either throws or returns false, and callers ignore the result.
	 */
	private boolean isFree() throws SQLException{
		if( this.freed){
			throw new SQLException("The instanace has been freed.");
		}
		return false;
	}
	
	
	@Override
	public void free() throws SQLException {
		// Drops the content; only the freed flag stops later calls from touching the null array.
		this.data=null;
		this.count = 0;
		this.freed = true;
	}

	@Override
	public void truncate(long len) throws SQLException {
		this.isFree();
		if( len<0){
			throw new SQLException("Illegal len which is less than 0.");
		}
		// Only shrinks count; bytes past len stay in data and capacity is unchanged, and a len at
		// or above the length does nothing.
		if( this.length() > len){
			this.count = (int) len;
		}
	}
	
	
	@Override
	public boolean equals(Object obj) {
		// Identity equality, inherited from Object.
		return super.equals(obj);
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
	
}
