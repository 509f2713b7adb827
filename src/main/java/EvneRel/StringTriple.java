/*
 * Record of three strings, all empty when built without arguments; clone is overridden only to
 * call the superclass clone.
 */
package EvneRel;

public class StringTriple extends BaseRecord {
	private String first, second, third;

	public StringTriple() {
		first = "";
		second = "";
		third = "";
	}

	public StringTriple(String first, String second, String third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
