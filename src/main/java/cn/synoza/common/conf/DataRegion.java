/*
 * Lazily builds one shared region value from the dataRegion file under the OOS_HOME directory,
 * reading the text as a name and an integer code separated by a comma. Double-checked locking on
 * the volatile field means that after one successful read, later calls return the cached instance.
 */
package cn.synoza.common.conf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Consts;

public class DataRegion {

	private static volatile DataRegion region = null;
	private String name;
	private int code;

	private DataRegion(String data) {
		String[] parts = data.split(",");
		this.name = parts[0].trim();
		this.code = Integer.valueOf(parts[1].trim());
	}

	public static DataRegion getRegion() {
		if (region == null) {
			synchronized (DataRegion.class) {
				if (region == null) {
					try (InputStream in = new FileInputStream(System.getenv("OOS_HOME") + "/conf/final/dataRegion")) {
						byte[] data = new byte[16];
						int n = 0, offset = 0;
						// stop once the buffer is full, a zero-length read never returns -1
						while (offset < data.length && (n = in.read(data, offset, data.length-offset)) != -1) {
							offset += n;
						}
						// Bytes past the end of the file stay zero, and trim strips those NUL
						// characters along with whitespace, so a file holding "east,3" yields name
						// east and code 3.
						region = new DataRegion(new String(data, Consts.UTF_8).trim());
					} catch (IOException e) {
						// Region is left null here, so the next call tries the file again.
						throw new RuntimeException("In");
					}
				}
			}
		}
		return region;
	}

	public String getName() {
		return name;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
