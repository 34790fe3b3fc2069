/*
 * Checks that LogUtils.log writes a line to standard error from a background thread, and that
 * startSuccess prints the contents of the file named by startSuccessFile in the region config.
 * Standard error goes to an in-memory stream during the test and is restored in finally, so later
 * output goes to the real one.
 */
package cn.synoza.common.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.synoza.common.InProcessZK;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

class LogUtilsTest {
	@RegisterExtension
	static InProcessZK zk = new InProcessZK(InProcessZK.PORT);
	@TempDir
	Path dir;

	@Test
	void linesAreLoggedInTheBackgroundAndStartSuccessReadsItsFile() throws Exception {
		Path startFile = dir.resolve("start_success.txt");
		Files.writeString(startFile, "started at noon\n");
		zk.write("/oos/dataRegion/region1/config/oosConfig", "{\"startSuccessFile\": \"" + startFile + "\"}");
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			LogUtils.log("GET /bucket/key 200");
			// The logThread-1 thread writes the line, not the caller, so the test polls until it
			// appears.
			InProcessZK.await(() -> err.toString().contains("[logThread-1] cn.synoza.common.utils.LogUtils - GET /bucket/key 200"));
			LogUtils.startSuccess();
			// Checked without waiting, so startSuccess prints on the calling thread before it
			// returns.
			assertTrue(err.toString().contains("start success started at noon"), err.toString());
		} finally {
			System.setErr(stderr);
		}
	}
}
