/*
 * Stand-in for the maker's utility library (common.tuple.Pair), which no registry serves. Written
 * from its callers in this project: a mutable pair with the members they call.
 */
package common.tuple;

public class Pair<A, B> {
	private A first;
	private B second;

	public Pair() {
	}

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A first() {
		return first;
	}

	public B second() {
		return second;
	}

	public void first(A first) {
		this.first = first;
	}

	public void second(B second) {
		this.second = second;
	}
}
