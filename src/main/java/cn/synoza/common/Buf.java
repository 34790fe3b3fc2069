package cn.synoza.common;

import common.array.Array;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fixed 2048-byte buffer; bytes 0..pos-1 hold unread data.
 */
class Buf {
	byte[] buf = new byte[2048];
	//0..(pos-1) data
	int pos = 0;
	int mark = 0;

	int capacity() { return buf.length;	}
	
	// return the read bytes
	int read(InputStream input) throws IOException {
		int n = 0, e = 0;
		// Fills until the buffer is full or the stream ends; returns 0 when already full.
		while (pos < buf.length) {
			n = input.read(buf, pos, buf.length - pos);
			if (n < 0) break;
			pos += n;
			e += n;
		}
		return e;
	}
	
	// true means mark is matched in buf
	// if mark is not matched, mark.length data reserved in buf, the client should do read again (new data).
	boolean lookForMark(byte[] mark, Buf deleted) {
		if (pos < mark.length) 
			throw new IllegalArgumentException("the buffer length is smaller than mark: " + pos);
		int index = Array.indexOf(buf, 0, pos, mark, 0, mark.length);
		if (index >= 0) {
			if (deleted != null) {
				deleted.mark = 0;
				deleted.pos = index;
				System.arraycopy(buf, 0, deleted.buf, 0, deleted.pos);
			}
			// 0..index-1, left data, index..index+mark.length-1, match mark
			System.arraycopy(buf, index + mark.length, buf, 0, pos - (index + mark.length));
			pos = pos - (index + mark.length);
			return true;
		} else {
			// left mark.length data reserved in buf, for next read (new data)
			if (deleted != null) {
				deleted.mark = 0;
				deleted.pos = pos - mark.length;
				System.arraycopy(buf, 0, deleted.buf, 0, deleted.pos);
			}
			// Keeping the tail lets a mark split across two reads still match after the next read.
			System.arraycopy(buf, pos - mark.length, buf, 0, mark.length);
			pos = mark.length;
			return false;
		}
	}
	
}
