package util;

/** Two values side by side; equal when both values are equal. */
public class Pair<A, B> {
	public A a;
	public B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Calc.equals(a, p.a) && Calc.equals(b, p.b);
	}

	@Override
	public int hashCode() {
		// A null part hashes as 0, and the 31 multiplier usually makes (x, y) and (y, x) hash
		// differently.
		return (a == null ? 0 : a.hashCode()) * 31 + (b == null ? 0 : b.hashCode());
	}

	@Override
	public String toString() {
		return "(" + a + ", " + b + ")";
	}
}
