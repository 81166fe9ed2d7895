package tv.calvatix.identify.fft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class FingerprintExtractorTest {

	private static FingerprintExtractor extractor() {
		FingerprintExtractor e = new FingerprintExtractor();
		assertEquals(0, e.init(8000, 25, 16, 300, 3700));
		return e;
	}

	/** 0.1 s of each tone, at 8000 Hz */
	private static short[] melody(double... hz) {
		short[] s = new short[800 * hz.length];
		for (int i = 0; i < s.length; i++) {
			s[i] = (short) Math.round(6000 * Math.sin(2 * Math.PI * hz[i / 800] * i / 8000));
		}
		return s;
	}

	/** frames of 25 ms every 16 ms, each compared with the next, as FingerprintThread does */
	private static int[] fingerprints(short[] s) {
		FingerprintExtractor e = extractor();
		int[] out = new int[(s.length - e.frameSize) / e.hopSize];
		double[] prev = e.computeSignature(s);
		for (int i = 0; i < out.length; i++) {
			double[] next = e.computeSignature(Arrays.copyOfRange(s, (i + 1) * e.hopSize, s.length));
			out[i] = e.compareFrames(prev, next);
			prev = next;
		}
		return out;
	}

	@Test
	public void knownSignalsGiveTheirFingerprints() {
		// the spectrum behind the bands is the 256-point DFT
		Fft fft = new Fft();
		double[] x = new double[256];
		Random r = new Random(7);
		for (int n = 0; n < 256; n++) {
			fft.setReal(x[n] = r.nextGaussian(), n);
		}
		fft.transform();
		for (int k = 0; k < 256; k++) {
			double re = 0, im = 0;
			for (int n = 0; n < 256; n++) {
				re += x[n] * Math.cos(2 * Math.PI * k * n / 256);
				im -= x[n] * Math.sin(2 * Math.PI * k * n / 256);
			}
			assertEquals(re, fft.real[k], 1e-9);
			assertEquals(im, fft.imag[k], 1e-9);
		}

		// a tone at the peak of band c, then silence: band c's energy difference to band c+1 was
		// positive and falls to 0 (bits c..31 set: the energy falls above the tone); below the tone
		// the energy rose towards it (bits c-3..c-1 clear)
		double mel300 = 1127 * Math.log(1 + 300 / 700.0);
		double step = (1127 * Math.log(1 + 3700 / 700.0) - mel300) / 34;
		for (int c : new int[] { 20, 28 }) {
			double hz = Math.exp((mel300 + (c + 1) * step) / 1127) * 700 - 700;
			FingerprintExtractor e = extractor();
			double[] silence = e.computeSignature(new short[e.frameSize]);
			double[] tone = e.computeSignature(melody(hz));
			int fp = e.compareFrames(tone, silence);
			assertEquals("tone " + hz, -1 << c, fp & (-1 << (c - 3)));
			assertEquals(~fp, e.compareFrames(silence, tone));
			assertEquals(0, e.compareFrames(tone, tone));
		}

		// the same sound gives the same fingerprints, a different one (the tones in another order)
		// differs in a large share of the bits
		int[] a = fingerprints(melody(440, 660, 880, 1320, 990, 550));
		assertArrayEquals(a, fingerprints(melody(440, 660, 880, 1320, 990, 550)));
		int[] b = fingerprints(melody(550, 990, 1320, 880, 660, 440));
		int differ = 0;
		for (int i = 0; i < a.length; i++) {
			differ += Integer.bitCount(a[i] ^ b[i]);
		}
		assertTrue(differ + " of " + 32 * a.length, differ > 8 * a.length);
	}
}
