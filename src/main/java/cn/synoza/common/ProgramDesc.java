/*
 * Pairs a tool's fully qualified class name with the one-line description shown in the tool
 * listing.
 */
package cn.synoza.common;

class ProgramDesc {
  String mainClass;
  String desc;

  ProgramDesc(String mainClass, String desc) {
    this.mainClass = mainClass;
    this.desc = desc;
  }
}
