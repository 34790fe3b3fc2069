/*
 * Callback for node events; only onChanged is required, others do nothing.
 */
package cn.synoza.common.dsync;

import java.util.List;

public abstract class DListener {
	public abstract void onChanged();
	public void onChildrenChanged(List<String> children) {}
	public void onDeleted() {}
}
