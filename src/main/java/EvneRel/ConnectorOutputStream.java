/*
 * Adapts a ChunkBuffer to an OutputStream: each write becomes a non-final chunk, and close ends
 * the stream with an empty final chunk. The buffer itself is closed only when the constructor flag
 * asks for it.
 */
package EvneRel;

import java.io.IOException;
import java.io.OutputStream;

class ConnectorOutputStream extends OutputStream {
	private ChunkBuffer out;
	private boolean closeSinkOnClose = false;

	public ConnectorOutputStream(ChunkBuffer outputSink,boolean closeSinkOnClose) {
		this.out=outputSink;
		this.closeSinkOnClose = closeSinkOnClose;
	}

	@Override
	public void write(int b) throws IOException{
		// A single byte goes through the array path, so each such call produces its own one-byte
		// chunk.
		write(new byte[] {(byte)b},0,1);
	}

	@Override
	public void write(byte[] buf,int offset,int len) throws IOException{
		out.writeChunk(buf,offset,len,false);
	}

	@Override
	public void close() throws IOException{
		try{
			//Write an empty final chunk
			out.writeChunk(ByteConstants.EMPTY_BYTES,0,0,true);
		} catch (Exception ex){
			// A failure writing the final chunk is rethrown as StreamException, but the finally
			// block still closes the sink when asked to.
			throw new StreamException(ex);
		}
		finally {
			if (closeSinkOnClose) {
				out.close();
			}
		}
	}
}
