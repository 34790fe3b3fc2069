/*
 * Stand-in for the maker's utility library (common.array.Array), which no registry serves.
 * Written from its caller in this project (Buf.lookForMark).
 */
package common.array;

public class Array {
	/**
	 * @return the first index i in [from, to) of buf at which the bytes mark[markFrom, markTo)
	 *         stand, or -1
	 */
	public static int indexOf(byte[] buf, int from, int to, byte[] mark, int markFrom, int markTo) {
		int len = markTo - markFrom;
		for (int i = from; i + len <= to; i++) {
			int j = 0;
			while (j < len && buf[i + j] == mark[markFrom + j]) {
				j++;
			}
			if (j == len) {
				return i;
			}
		}
		return -1;
	}
}
