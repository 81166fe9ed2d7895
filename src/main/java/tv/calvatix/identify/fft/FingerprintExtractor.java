/*
 * Turns one audio frame into 32 band-energy differences and compares two such results into a
 * 32-bit fingerprint word. init must run first: it derives frame, hop and FFT sizes from the
 * sample rate and precomputes bin frequencies, a Hamming window and 33 triangular Mel filters
 * between 300 and 3700 Hz. computeSignature pre-emphasises, windows and transforms a frame, then
 * sums filtered magnitudes per band and takes differences of neighbouring bands. prevSample links
 * consecutive calls, and reset clears it together with the tables.
 */
package tv.calvatix.identify.fft;

public class FingerprintExtractor {
    // 音频帧数据
    public int frameSize;
    public int hopSize;
    
    public int fftSize;
    
    public Fft fft = new Fft();
    private double[] melEdges = null;
    private double[] fftFreqs = null;
    private double[] hammingWindow = null;
    private double[] filterBank = null;
    private int filterCount = 33;
    private int spectrumSize = 0;
    
    private double prevSample = 0.0;
    
    /**
     * 频率转换为 Mel 刻度
     */
    private static double hzToMel(double hz) {
        // Mel scale with natural log; init inverts it as exp(mel / 1127) × 700 − 700.
        return 1127.0 * (Math.log(1 + (hz / 700.0)));
    }
    
    public int reset() {
        if (melEdges != null) {
            melEdges = null;
        }

        if (fftFreqs != null) {
            fftFreqs = null;
        }
        
        if (hammingWindow != null) {
            hammingWindow = null;
        }
        
        if (filterBank != null) {
            filterBank = null;
        }

        frameSize = 0;
        hopSize = 0;
        
        fftSize = 0;
        spectrumSize = 0;
        
        prevSample = 0.0;
        
        return 0;
    }
    
    public int init(int sampleRate, int windowMS, int hopMS, int lowestHz, int highestHz) {
        // Frame and hop are 25 ms and 16 ms of samples: at 8000 Hz, 200 and 128. The FFT size then
        // doubles to the first power of two not below 200, which is 256, giving 129 spectrum bins.
        frameSize = (int)Math.round((sampleRate*0.025)); 
        hopSize = (int)Math.round((sampleRate*0.016));
        
        fftSize = 1;
    
        while (fftSize < frameSize) {
            fftSize <<= 1;
        }
        
        spectrumSize = fftSize / 2 + 1;
        
        prevSample = 0.0;
        
        // Tables are built only when that size equals Fft.SIZE; otherwise init returns -1 and
        // leaves them null.
        if (fftSize == Fft.SIZE) {
            double linearCutoffFreq = 0.5 * sampleRate;
            
            int fBin, e, c, s;
            
            fftFreqs = new double[spectrumSize];
            
            for(fBin=0; fBin < spectrumSize; fBin++){
                // Bins are spaced evenly up to half the sample rate: 4000 / 128 = 31.25 Hz apart
                // at 8000 Hz.
                fftFreqs[fBin] = fBin * linearCutoffFreq / (spectrumSize-1);
            }
     
            // Mel 滤波器频率范围固定为 300Hz - 3700Hz
            double melStep;
            // There are 35 edges, equally spaced in Mel and converted back to Hz: edge 0 is 300
            // Hz, edge 34 is 3700 Hz, and filter c spans edges c to c + 2.
            melEdges = new double[filterCount + 2];
            
            e = filterCount + 2;
            melStep = ((hzToMel(3700.0) - hzToMel(300.0))
                      / (filterCount + 1));

            for(c=0; c<e;c++){
                double mel;
                
                mel = c * melStep + hzToMel(300.0);
                melEdges[c] = Math.exp(mel / 1127.0) * 700.0 - 700.0;
            }
            
            hammingWindow = new double[frameSize];
            
            s = frameSize;
           
            for(c=0; c<s; c++) {
                // Hamming window; 6.2831852 approximates 2π.
                hammingWindow[c] = 0.5400000214576721 - 0.46000000834465027 * Math.cos(6.2831852 * c / (s-1));
            }
            
            filterBank = new double[spectrumSize * filterCount];
            
            e = filterCount;
            s = spectrumSize;

            int fftBin = 0;

            for(c = 0; c < e; c++) {
                for(fftBin = 0; fftBin < s; fftBin++) {
                    // Rising slope from edge c to the peak at c + 1, falling slope to c + 2; rows
                    // are stored flat at c × spectrumSize + bin.
                    if(fftFreqs[fftBin] >= melEdges[c] && fftFreqs[fftBin] <= melEdges[c + 1]) {
                        filterBank[c * s + fftBin] = (fftFreqs[fftBin] - melEdges[c]) / (melEdges[c + 1] - melEdges[c]);
                    } else if(fftFreqs[fftBin] >= melEdges[c + 1] && fftFreqs[fftBin] <= melEdges[c + 2]) {
                        filterBank[c * s + fftBin] = (melEdges[c + 2] - fftFreqs[fftBin]) / (melEdges[c + 2] - melEdges[c + 1]);
                    } else {
                        filterBank[c * s + fftBin] = 0.0;
                    }
                }
            }
        } else {
            return -1;
        }
    
        return 0;
    }
    
    /**
     * 比较两帧的能量差，生成指纹位
     */
    public int compareFrames(double[] eve_d, double[] odd_d) {
        // Bit k is set when the first argument's difference k exceeds the second's; 32 differences
        // fill the int, so bit 31 can make it negative.
        int signature = 0;
        
        for(int k = 0; k < (filterCount - 1); k++) {
            if((eve_d[k] - odd_d[k]) > 0.0) {
                signature = signature | (1 << k);
            }
        }
        
        return signature;
    }
    
    /**
     * 计算一帧音频相邻 Mel 频带的能量差
     */
    public double[] computeSignature(short[] buffer) {
        // buffer must hold at least frameSize samples; only those are read.
        double dEPS = 0.9700000286102295;
        double diffs[] = new double[filterCount - 1];
        double in[] = new double[frameSize];
        double inWindowed[] = new double[frameSize];
        double out[] = new double[fftSize];

        for(int x = 0;x  < frameSize; x++) {
            in[x] = buffer[x];    
        }

        // First-order pre-emphasis with a factor of about 0.97. The first sample uses prevSample,
        // which is zero after init or reset, so frames must be passed in order.
        inWindowed[0] = in[0] - (prevSample * dEPS);
        int m = 1;
        for (int s = frameSize; m < s; m++) {
            inWindowed[m] = in[m] - dEPS * in[m - 1];
        }
        
        prevSample = in[hopSize];

        double re;
        double im;
        // Zero-pads the windowed frame to Fft.SIZE inputs.
        for (int n = 0; n < Fft.SIZE; n++){
            if (n < frameSize) {
                re = inWindowed[n] * hammingWindow[n];
                fft.setReal(re, n);
            } else {
                fft.setReal(0.0D, n);
            } 
        }
    
        fft.transform();

        int b = 0;
        for (m = fftSize; b < m; b++) {
            out[b] = Math.sqrt((fft.real[b] * fft.real[b]) + (fft.imag[b] * fft.imag[b]));
        }
        
        double mel[] = out;
        double energies[] = new double[this.filterCount];
        int e = this.filterCount;
        m = this.spectrumSize;

        double energy = 0.0;
        for (int c = 0; c < e; c++) {
            energy = 0.0;
            for (b = 0; b < m; b++) {
                // Each band energy is the magnitude spectrum weighted by one triangular filter;
                // only the first spectrumSize magnitudes are read.
                energy += mel[b] * this.filterBank[c * m + b];
            }

            energies[c] = energy;
        }
        
        for (int eIndex = 0; eIndex < (filterCount - 1); eIndex++) {
            // 33 energies give 32 adjacent-band differences.
            diffs[eIndex] = energies[eIndex] - energies[eIndex + 1];  
        }

        return diffs;
    }
}
