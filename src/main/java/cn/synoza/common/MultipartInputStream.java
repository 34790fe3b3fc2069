/*
 * Splits a multipart body from an underlying stream into part content served one byte at a time.
 * In header mode each read refills buf and looks for CRLF CRLF, passes the header bytes to the
 * optional HeaderNoticeable, then switches to body mode. Body mode looks for the boundary and
 * turns header mode back on when it is found. Bytes placed in deleted are returned before any
 * further input is read, and once end is set read returns -1.
 */
package cn.synoza.common;

import java.io.IOException;
import java.io.InputStream;

public class MultipartInputStream extends InputStream {

  public static interface HeaderNoticeable {
    void notice(byte[] buf, int offset, int length);
  }

  public static final byte CR = '\r';
  public static final byte LF = '\n';

  public static final byte[] CRLF2 = { CR, LF, CR, LF };

  Buf buf = new Buf();
  Buf deleted = new Buf();
  Buf header = new Buf();
  byte[] bound = null;
  InputStream input = null;
  HeaderNoticeable notice = null;

  boolean searchHeader = true;
  public boolean end = false;

  public MultipartInputStream(InputStream input, byte[] boundary,
      HeaderNoticeable notice) {
    this.input = input;
    bound = boundary;
    this.notice = notice;
  }

  @Override
  public int read() throws IOException {
    // Captured bytes are drained from mark up to pos and masked to 0..255, so a data byte never
    // reads as -1.
    if (deleted.mark < deleted.pos) {
      return deleted.buf[deleted.mark++] & 0xff;
    }

    if (end)
      return -1;

    if (searchHeader) {
      buf.read(input);
      if (buf.pos < CRLF2.length) {
        end = true;
        return -1;
      }

      if (buf.lookForMark(CRLF2, header)) {
        if (notice != null)
          notice.notice(header.buf, 0, header.pos);
        searchHeader = false;
        return read();
      } else {
        searchHeader = false;
        end = true;
        return -1;
      }
    }

    int len = buf.read(input);
    if (buf.pos < bound.length) {
      end = true;
      return -1;
    }

    if (buf.lookForMark(bound, deleted)) {
      searchHeader = true;
    } else {
      // end
      if (len > 0) {
        // do nothing
      } else {
        end = true;
        return -1;
      }
    }

    return read();
  }
}
