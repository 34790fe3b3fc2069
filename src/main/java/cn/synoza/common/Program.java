/*
 * Contract for launchable tools: usage() returns help text, and exec runs the tool with its
 * arguments.
 */
package cn.synoza.common;

public interface Program {
  String usage();

  void exec(String[] args) throws Exception;

}
