/*
 * Integer fixed-point helpers in which 4096 stands for 1.0, giving multiply, divide, square root,
 * sine and cosine; overflowFlag becomes 2 when mul or sqrt ends negative and 1 when sqrt gets a
 * negative input.
 */
package unnamed;

// Fixed-point arithmetic with 12 fractional bits.
public class FixedMath {
	public static final int MBOOSTER_MAX_INSTANCES = 0x00000001;
	public static int overflowFlag = 0;

	public static final int toInt(int fixed) {
		return fixed >> 12;
	}

	// Converts the angle to degrees, folds it into [-90, 90] and evaluates an
	// odd polynomial approximation.
	public static final int sin(int degFixed) {
		int degFixed2 = mul(degFixed, 234682);
		// Modulo 1474560 (360 × 4096) brings the degrees into [0, 360); 90 to 270 is reflected
		// about 180 and 270 to 360 is shifted down by 360.
		degFixed2 %= 1474560;
		if (degFixed2 < 0)
			degFixed2 += 1474560;
		if (degFixed2 >= 368640 && degFixed2 < 1105920)
			degFixed2 = 737280 - degFixed2;
		else if (degFixed2 >= 1105920 && degFixed2 < 1474560)
			degFixed2 = -(1474560 - degFixed2);
		// Dividing by 90 rescales [-90, 90] degrees to [-1, 1] in fixed point.
		int degInt = degFixed2 / 90;
		int degSq = mul(degInt, degInt);
		degFixed2 = mul(mul(mul(mul(-18, degSq) + 326, degSq) - 2646, degSq)
				+ 6434, degInt);
		return degFixed2;
	}

	public static final int cos(int degFixed) {
		// 6434 is π/2 in this format (1.5708 × 4096), giving cos x = sin(π/2 − x).
		return sin(6434 - degFixed);
	}

	public static final int mul(int a1, int a2) {
		if ((a1 & 4095) == 0)
			return (a1 >> 12) * a2;
		if ((a2 & 4095) == 0)
			return a1 * (a2 >> 12);
		boolean negResult = a1 < 0 ^ a2 < 0;
		if (a1 < 0)
			a1 = -a1;
		if (a2 < 0)
			a2 = -a2;
		int shiftBits = 12;
		int mask = 4095;
		// Large operands are halved together, giving up fraction bits so the partial products fit
		// in 32 bits; the final shift restores the scale.
		for (; (a1 >= a2 ? a1 : a2) >= 1 << 31 - shiftBits; shiftBits--) {
			a1 >>= 1;
			a2 >>= 1;
			mask >>= 1;
		}
		// Each operand is split into high and low parts, e.g. 1.5 × 1.5 (6144, 6144) gives 4096 +
		// 1024 + 2048 + 2048 = 9216, which is 2.25.
		int result = (a1 >> shiftBits) * (a2 >> shiftBits) << shiftBits;
		result += (a1 & mask) * (a2 & mask) >> shiftBits;
		result += (a1 & ~mask) * (a2 & mask) >> shiftBits;
		result += (a1 & mask) * (a2 & ~mask) >> shiftBits;
		result <<= 12 - shiftBits;
		if (result < 0)
			overflowFlag = 2;
		if (negResult)
			result = -result;
		return result;
	}

	public static final int div(int a1, int a2) {
		if (a2 == 4096)
			return a1;
		if ((a2 & 4095) == 0)
			return a1 / (a2 >> 12);
		boolean negResult = a1 < 0 ^ a2 < 0;
		if (a1 < 0)
			a1 = -a1;
		if (a2 < 0)
			a2 = -a2;
		int shiftBits = 12;
		for (; (a1 > a2 ? a1 : a2) >= 1 << 31 - shiftBits; shiftBits--) {
			a1 >>= 1;
			a2 >>= 1;
		}
		// For example, div(8192, 6144) gives 33554432 / 6144 = 5461, about 1.333.
		int result = (a1 << shiftBits) / a2;
		result <<= 12 - shiftBits;
		if (negResult)
			result = -result;
		return result;
	}

	// Newton iteration from a rough linear first guess.
	public static final int sqrt(int a1) {
		if (a1 < 0)
			overflowFlag = 1;
		if (a1 == 0)
			return 0;
		int lastResult = 0;
		int result = 0;
		if (a1 > 8192000) {
			if (a1 > 40345600)
				result = 262144 + mul(a1, 15);
			else
				result = 118784 + mul(a1, 32);
		} else {
			result = 73728 + mul(a1, 55);
		}
		int iterations = 12;
		// Each step averages the guess with a1 divided by it, stopping when the value repeats or
		// after 12 steps.
		while ((result = result + div(a1, result) >> 1) != lastResult
				&& iterations != 0) {
			lastResult = result;
			iterations--;
		}
		if (result < 0)
			overflowFlag = 2;
		return result;
	}
}
