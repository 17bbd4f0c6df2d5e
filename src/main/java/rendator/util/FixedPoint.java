package rendator.util;

/**
 * Integer-only fixed-point number with 16 fraction bits, for devices without floating point.
 * The parts of a product or quotient are computed separately, so map spans up to a few million
 * units, and their products, do not overflow.
 */
public final class FixedPoint {
	private static final int SHIFT = 16;
	private static final long FRACTION_MASK = (1L << SHIFT) - 1;

	// the number times 2^16
	private final long value;

	public FixedPoint(long number) {
		// For example, 3 becomes 196608.
		this.value = number << SHIFT;
	}

	/**
	 * isRaw only tells this constructor apart from the public one; raw is taken as already
	 * shifted.
	 */
	private FixedPoint(long raw, boolean isRaw) {
		this.value = raw;
	}

	public FixedPoint add(FixedPoint other) {
		return new FixedPoint(value + other.value, true);
	}

	public FixedPoint multiply(FixedPoint other) {
		// (a * b) >> 16, with a split into its whole and fraction parts
		long whole = value >> SHIFT;
		long fraction = value & FRACTION_MASK;
		// Example: 2.5 times 3 is 2 times 196608 plus (32768 times 196608 >> 16), which is 393216
		// + 98304 = 491520, that is 7.5.
		return new FixedPoint(whole * other.value + ((fraction * other.value) >> SHIFT), true);
	}

	public FixedPoint multiply(long number) {
		return new FixedPoint(value * number, true);
	}

	public FixedPoint divide(FixedPoint other) {
		// (a << 16) / b, as the whole quotient and the remainder's share
		long quotient = value / other.value;
		long remainder = value % other.value;
		// Example: 7.5 / 2 gives quotient 3 and remainder 98304, so the result is 196608 + 49152 =
		// 245760, that is 3.75. A zero divisor throws ArithmeticException.
		return new FixedPoint((quotient << SHIFT) + (remainder << SHIFT) / other.value, true);
	}

	public FixedPoint divide(long number) {
		return new FixedPoint(value / number, true);
	}

	public boolean greaterThan(FixedPoint other) {
		return value > other.value;
	}

	/**
	 * The nearest whole number.
	 */
	public long toLong() {
		// Halves round up, so 1.5 gives 2 and -1.5 gives -1.
		return (value + (1L << (SHIFT - 1))) >> SHIFT;
	}
}
