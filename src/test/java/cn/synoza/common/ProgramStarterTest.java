/*
 * Runs ProgramStarter in a child JVM, with the same Java binary and class path as the test and a
 * temporary OOS_HOME, and captures its combined output, exit code and pid. The cases cover the
 * tool list, help on a class or tool name, running a Program by class name or registered tool
 * name, and run on a class with a main method.
 */
package cn.synoza.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ProgramStarter ends in System.exit, so each case runs it as a child process.
 */
class ProgramStarterTest {
	@TempDir
	Path oosHome;

	/**
	 * Each call to start overwrites these, so assertions always see the latest run.
	 */
	int exitCode;
	String output;
	long pid;

	void start(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ProgramStarter.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged into the output, so error messages can be matched in output
		// too.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		// PID files are written under this directory, where the folderFixTool case looks for them.
		pb.environment().put("OOS_HOME", oosHome.toString());
		Process p = pb.start();
		pid = p.pid();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		exitCode = p.waitFor();
	}

	@Test
	void listsTheTools() throws Exception {
		start();
		assertEquals(0, exitCode);
		assertTrue(output.contains("It supports following programs:"));
		assertTrue(output.contains("  jetty\t: start the jetty server."));
		// Upper-case "HELP" also lists the tools.
		start("HELP");
		assertEquals(0, exitCode);
		assertTrue(output.contains("  folderFixTool\t: FolderFixTool"));
	}

	@Test
	void helpPrintsUsageOrItsError() throws Exception {
		start("help", EchoProgram.class.getName());
		assertEquals(0, exitCode);
		assertTrue(output.contains("echo: prints its arguments"), output);

		start("help", "no.such.Tool");
		assertEquals(1, exitCode);
		assertTrue(output.contains("Cannot find the class: no.such.Tool"), output);
		start("help", "java.lang.String");
		assertEquals(1, exitCode);
		assertTrue(output.contains("The class: java.lang.String is not Program."), output);
		start("help", "jetty");
		assertEquals(1, exitCode);
		// jetty is a registered name, but its class cannot be made here, so help fails with exit
		// code 1.
		assertTrue(output.contains("cn.synoza.oos.server.JettyServer cannot be instanced."), output);
	}

	@Test
	void execRunsAProgramWithTheRestOfTheArguments() throws Exception {
		start(EchoProgram.class.getName(), "a", "b");
		assertEquals(0, exitCode);
		assertTrue(output.contains("echo a b"), output);
		// A program named by its class gets no PID file.
		assertFalse(Files.exists(oosHome.resolve(EchoProgram.class.getName() + ".pid")));

		// a registered tool also gets its PID file
		start("folderFixTool", "x");
		assertEquals(0, exitCode);
		assertTrue(output.contains("echo x"), output);
		// The file holds the child's pid alone, with no newline.
		assertEquals(String.valueOf(pid), Files.readString(oosHome.resolve("folderFixTool.pid")));

		start("jetty");
		assertEquals(1, exitCode);
		assertTrue(output.contains("The class: cn.synoza.oos.server.JettyServer cannot be instanced."), output);
		start("no.such.Tool");
		assertEquals(1, exitCode);
		assertTrue(output.contains("Cannot find the class: no.such.Tool"), output);
	}

	@Test
	void runCallsAMainMethod() throws Exception {
		// run calls LinuxTrafficMonitor's main method, whose output has a total line and a line
		// for lo.
		start("run", LinuxTrafficMonitor.class.getName());
		assertEquals(0, exitCode);
		assertTrue(output.contains("total rxkB:"), output);
		assertTrue(output.contains("lo txkB:"), output);

		start("run");
		assertEquals(1, exitCode);
		assertTrue(output.contains("Please specify the main class."), output);
		start("run", EchoProgram.class.getName());
		assertEquals(1, exitCode);
		// EchoProgram has no main method, so run fails with exit code 1.
		assertTrue(output.contains("Cannot run the main method of class: " + EchoProgram.class.getName()), output);
	}
}
