package cn.synoza.oos.tools;

import cn.synoza.common.EchoProgram;

/**
 * Test double under the class name that ProgramStarter registers as "folderFixTool", so that the
 * registered-tool path can run; the real tool belongs to the rest of the product.
 */
public class FolderFixTool extends EchoProgram {
}
