/*
 * Feeds multipart bodies through MultipartInputStream one byte at a time and checks that only the
 * parts' bodies come out, while each part's header block goes to the callback, which collects it
 * in headers.
 */
package cn.synoza.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MultipartInputStreamTest {
	/**
	 * The boundary includes the CRLF before it, so that CRLF is not left at the end of the
	 * previous body.
	 */
	static final byte[] BOUND = "\r\n--XyZ".getBytes(StandardCharsets.ISO_8859_1);

	/**
	 * JUnit makes a new instance for each test method, so each test starts with an empty list.
	 */
	List<String> headers = new ArrayList<>();

	String readAll(String body) throws IOException {
		InputStream in = new MultipartInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1)),
				BOUND, (buf, offset, length) -> headers.add(new String(buf, offset, length, StandardCharsets.ISO_8859_1)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		return out.toString(StandardCharsets.ISO_8859_1);
	}

	@Test
	void bodiesComeOutWithoutBoundariesAndHeadersGoToTheNotice() throws IOException {
		StringBuilder big = new StringBuilder();
		// About 12 kB of text, so the second body is much longer than the first.
		for (int i = 0; i < 1000; i++) {
			big.append("part two ").append(i).append(';');
		}
		String body = "Content-Disposition: form-data; name=\"a\"\r\n\r\nfirst body"
				+ "\r\n--XyZ\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\n" + big
				+ "\r\n--XyZ--\r\n";
		assertEquals("first body" + big, readAll(body));
		assertEquals(2, headers.size());
		assertEquals("Content-Disposition: form-data; name=\"a\"", headers.get(0));
		// The second header block keeps the CRLF that follows the boundary line, so it starts with
		// "\r\n".
		assertEquals("\r\nContent-Disposition: form-data; name=\"b\"", headers.get(1));
	}

	@Test
	void aBodyWithoutHeaderEndGivesNothing() throws IOException {
		// With no blank line to end the header, no body and no header are reported.
		assertEquals("", readAll("Content-Type: text/plain\r\nno blank line, so no header end"));
		assertEquals(0, headers.size());
	}
}
