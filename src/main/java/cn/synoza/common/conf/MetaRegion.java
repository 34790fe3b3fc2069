/*
 * Lazily reads the first line of the metaRegion file under OOS_HOME, trims it and caches it as the
 * region name. Double-checked locking on the volatile field means later calls return the cached
 * instance once a load succeeds.
 */
package cn.synoza.common.conf;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MetaRegion {

	private static volatile MetaRegion region = null;
	private String name;

	MetaRegion(String name) {
		this.name = name;
	}

	public static MetaRegion getRegion() {
		if (region == null) {
			synchronized (MetaRegion.class) {
				if (region == null) {
					try (BufferedReader reader = new BufferedReader(
							new InputStreamReader(new FileInputStream(System.getenv("OOS_HOME") + "/conf/final/metaRegion")))) {
						// An empty file makes readLine return null, so trim throws a
						// NullPointerException that is not caught here and region stays null.
						String mr = reader.readLine();
						region = new MetaRegion(mr.trim());
					} catch (IOException e) {
						throw new RuntimeException("In");
					}
				}
			}
		}
		return region;
	}

	public String getName() {
		return this.name;
	}
}
