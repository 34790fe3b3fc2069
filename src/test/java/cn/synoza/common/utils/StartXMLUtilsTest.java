/*
 * Reads hosts per service from start.xml: the shipped file for the real tags, and a temporary file
 * with empty, malformed, repeated and missing tags for the errors. The private static FILENAME is
 * pointed at the temporary file by reflection and set back in finally, so other tests still read
 * the shipped file.
 */
package cn.synoza.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartXMLUtilsTest {
	@TempDir
	Path dir;

	@Test
	void hostsComeFromTheShippedStartXml() throws IOException {
		assertEquals(List.of("127.0.0.1"), StartXMLUtils.getHosts(StartXMLUtils.API_TAG));
		Map<String, Set<String>> hosts = StartXMLUtils.getHostsByServices(StartXMLUtils.DISKER_TAG,
				StartXMLUtils.RESCUER_TAG, StartXMLUtils.PROXY_TAG);
		assertEquals(Set.of("127.0.0.1"), hosts.get(StartXMLUtils.PROXY_TAG));
		// One entry for each requested tag, three here.
		assertEquals(3, hosts.size());
	}

	@Test
	void missingInvalidAndDuplicateServicesAreErrors() throws Exception {
		// StartXMLUtils reads a file of these lines instead of $OOS_HOME/conf/start.xml
		Field name = StartXMLUtils.class.getDeclaredField("FILENAME");
		name.setAccessible(true);
		Object shipped = name.get(null);
		// This works only while the field is not final, since reflection cannot set a static final
		// field.
		name.set(null, dir.resolve("start.xml").toString());
		try {
			missingInvalidAndDuplicateServices();
		} finally {
			name.set(null, shipped);
		}
	}

	void missingInvalidAndDuplicateServices() throws Exception {
		// Tag a appears twice, b has empty hosts, c has no quoted values, and d and e are absent.
		Files.write(dir.resolve("start.xml"), List.of("<a>x=\"1\" hosts=\"h1,h2\"</a>", "<b>x=\"1\" hosts=\"\"</b>", "<c>no quotes</c>", "<a>x=\"2\" hosts=\"h3\"</a>"));
		// getHosts takes the first of a's two lines without complaint.
		assertEquals(List.of("h1", "h2"), StartXMLUtils.getHosts("a"));
		// An empty hosts value gives an empty list, not an error.
		assertEquals(List.of(), StartXMLUtils.getHosts("b"));
		assertEquals("d is not found in " + dir.resolve("start.xml"),
				assertThrows(IOException.class, () -> StartXMLUtils.getHosts("d")).getMessage());
		assertEquals("Invalid line: <c>no quotes</c>",
				assertThrows(IOException.class, () -> StartXMLUtils.getHosts("c")).getMessage());
		assertEquals("Invalid line: <c>no quotes</c>",
				assertThrows(IOException.class, () -> StartXMLUtils.getHostsByServices("b", "c")).getMessage());
		assertEquals("Duplicate tag: <a>",
				assertThrows(IOException.class, () -> StartXMLUtils.getHostsByServices("a")).getMessage());
		assertEquals("Not found: [d, e]",
				assertThrows(IOException.class, () -> StartXMLUtils.getHostsByServices("b", "d", "e")).getMessage());
	}
}
