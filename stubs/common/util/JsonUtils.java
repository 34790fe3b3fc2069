/*
 * Stand-in for the maker's utility library (common.util.JsonUtils), which no registry serves.
 * Written from its callers in this project: they use only the UnJsonable marker.
 */
package common.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class JsonUtils {
	/**
	 * Marks a field that a config class's deserialize leaves alone. Read by reflection at run
	 * time.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface UnJsonable {
	}
}
