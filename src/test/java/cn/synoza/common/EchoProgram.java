package cn.synoza.common;

/**
 * A Program on the test class path: prints its arguments.
 */
public class EchoProgram implements Program {
	@Override
	public String usage() {
		return "echo: prints its arguments";
	}

	@Override
	public void exec(String[] args) {
		System.out.println("echo " + String.join(" ", args));
	}
}
