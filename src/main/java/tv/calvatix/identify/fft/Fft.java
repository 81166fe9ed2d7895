/*
 * Computes an in-place radix-2 complex FFT of 256 points. The constructor builds the twiddle
 * tables once, setReal loads the samples, and transform overwrites real and imag with the
 * spectrum.
 */
package tv.calvatix.identify.fft;

/**
 * 256 点复数 FFT（基 2，原地计算）：setReal 写入实数样本，transform 后 real/imag 为频谱
 */
public final class Fft {
	public static final int SIZE = 256;

	public double[] real = new double[SIZE];
	public double[] imag = new double[SIZE];

	private final double[] cos = new double[SIZE / 2];
	private final double[] sin = new double[SIZE / 2];

	public Fft() {
		for (int i = 0; i < SIZE / 2; i++) {
			cos[i] = Math.cos(2 * Math.PI * i / SIZE);
			sin[i] = -Math.sin(2 * Math.PI * i / SIZE);
		}
	}

	/**
	 * 写入第 index 个样本（实部为 value，虚部清零）
	 */
	public void setReal(double value, int index) {
		real[index] = value;
		imag[index] = 0.0;
	}

	/**
	 * 原地正变换：X[k] = sum x[n] * e^(-2πi·k·n/256)
	 */
	public void transform() {
		// Bit-reversal reordering: j steps through i's 8-bit reverse by adding from the top bit
		// down. For example, i=1 gives j=128, and swapping only when i<j swaps each pair once.
		for (int i = 1, j = 0; i < SIZE; i++) {
			int bit = SIZE >> 1;
			for (; (j & bit) != 0; bit >>= 1) {
				j ^= bit;
			}
			j |= bit;
			if (i < j) {
				double t = real[i]; real[i] = real[j]; real[j] = t;
				t = imag[i]; imag[i] = imag[j]; imag[j] = t;
			}
		}
		for (int len = 2; len <= SIZE; len <<= 1) {
			int step = SIZE / len;
			for (int i = 0; i < SIZE; i += len) {
				for (int k = 0; k < len / 2; k++) {
					double wr = cos[k * step], wi = sin[k * step];
					int a = i + k, b = a + len / 2;
					double tr = real[b] * wr - imag[b] * wi;
					double ti = real[b] * wi + imag[b] * wr;
					real[b] = real[a] - tr;
					imag[b] = imag[a] - ti;
					real[a] += tr;
					imag[a] += ti;
				}
			}
		}
	}
}
