/*
 * Front end of the identifier: start pairs a FingerprintThread with an AudioRecordThread. The
 * FingerprintThread requests a mession from the identify service, fingerprints queued audio and
 * polls for a match. The AudioRecordThread feeds it samples from a caller's IRecorder or from the
 * built-in microphone recorder. Both threads report back through the two listener methods here,
 * which turn their codes into the three AudioIdentifyResultListener results. The comcid and
 * comlicense given to the constructor live in static fields that FingerprintThread reads, and
 * start always calls stop before building new threads.
 */
package tv.calvatix.identify;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import tv.calvatix.identify.data.IdentifyProgram;
import tv.calvatix.identify.fft.AudioRecordThread;
import tv.calvatix.identify.fft.AudioRecordThread.AudioRecFinishListener;
import tv.calvatix.identify.fft.FingerprintThread;
import tv.calvatix.identify.fft.FingerprintThread.AudioCalFinishListener;

public class AudioIdentify implements AudioCalFinishListener,
        AudioRecFinishListener {
    /**
     * Seconds recorded per identification; multiplied by DEFAULT_SAMPLE_RATE it gives the 8 × 8000
     * = 64000 samples both threads work toward.
     */
    public static final int DEFAULT_RECORD_INTERVAL = 8;
    public static final int DEFAULT_SAMPLE_RATE = 8000;
    /** 识别服务地址，FingerprintThread 的识别请求都发往此处 */
    public static String identifyBaseUrl = "http://www.identify.example";

    /**
     * Static, so each constructor call replaces the values that every instance and every
     * FingerprintThread request use.
     */
    private static String comcid;
    private static String comlicense;
    /**
     * @return the comcid
     */
    public static String getComcid() {
        return comcid;
    }

    /**
     * @return the comlicense
     */
    public static String getComlicense() {
        return comlicense;
    }

    /**
     * 音频采集线程
     */
    private AudioRecordThread recordThread;

    /**
     * 音频特征值计算及控制线程
     */
    private FingerprintThread calThread;

    /**
     * 音频识别结果回调接口
     */
    private AudioIdentifyResultListener resultListener;

    private IRecorder recorder;

    public AudioIdentify(String comcid, String comlicense) {
        AudioIdentify.comcid = comcid;
        AudioIdentify.comlicense = comlicense;
    }

    /**
     * Builds the consumer first and starts it at once, so its service request runs while recording
     * goes on in parallel; the record thread then takes this instance as its sample sink.
     */
    private void ensureCalThread() {
        if (calThread == null) {
            calThread = new FingerprintThread();
            calThread.setListener(this);
            calThread.start();
        }
    }

    /**
     * @return the resultListener
     */
    public AudioIdentifyResultListener getAudioIdentifyResultListener() {
        return resultListener;
    }

    /**
     * @return the recorder
     */
    public IRecorder getRecorder() {
        return recorder;
    }

    @Override
    public void onAudioCalFinish(int error, String cause,
            IdentifyProgram program) {
        if (resultListener == null) {
            return;
        }

        // 0 with a program is OK; any code below 10000 is FAIL with the given cause, including 0
        // without a program; 10000 and above, such as the local 10001, 10002 and 10004, is ERROR
        // with a fixed network or storage message. For example, an unparsable service reply
        // arrives as 10004 and becomes ERROR.
        if (error == 0 && program != null) {
            resultListener.onIdentifyResult(
                    AudioIdentifyResultListener.AUDIO_IDENTITY_RESULT_OK,
                    "识别成功", program);
        } else if (error < 10000) {
            resultListener.onIdentifyResult(
                    AudioIdentifyResultListener.AUDIO_IDENTITY_RESULT_FAIL,
                    cause, null);
        } else {
            resultListener
                    .onIdentifyResult(
                            AudioIdentifyResultListener.AUDIO_IDENTITY_RESULT_ERROR,
                            "异常，请检查网络或存储介质", null);
        }
    }

    @Override
    public void onAudioRecFinish(int error) {
        // The record thread calls this only with code 2; stopping first also ends the fingerprint
        // thread before ERROR is reported.
        stop();

        if (error == 2 && resultListener != null) {
            resultListener
                    .onIdentifyResult(
                            AudioIdentifyResultListener.AUDIO_IDENTITY_RESULT_ERROR,
                            "异常，请检查录音模块", null);
        }
    }

    /**
     * 注册音频识别结果回调接口
     * 
     * @param listener
     */
    public void setAudioIdentifyResultListener(
            AudioIdentifyResultListener listener) {
        resultListener = listener;
    }

    /**
     * 注册音频数据录制接口
     * 
     * @param recorder
     */
    public void setRecorder(IRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * 开始音频采集
     */
    public void start() {
        // Tearing down any running pair first makes a second start restart both recording and the
        // service round.
        stop();

        ensureCalThread();

        if (recordThread == null) {
            // Uses the recorder set by setRecorder, falling back to the microphone recorder when
            // none was set.
            recordThread = new AudioRecordThread(calThread, recorder == null ?
                    new DefaultAudioRecorder() :
                    recorder);
            recordThread.setListener(this);
            recordThread.start();
        }
    }

    /**
     * 使用外部录制
     * 
     * @param recorder
     */
    public void start(IRecorder recorder) {
        stop();

        ensureCalThread();

        if (recordThread == null) {
            // Uses the argument rather than the setRecorder field; a null argument also falls back
            // to the microphone recorder.
            recordThread = new AudioRecordThread(calThread, recorder == null ?
                    new DefaultAudioRecorder() :
                    recorder);
            recordThread.setListener(this);
            recordThread.start();
        }
    }

    /**
     * 停止识别，释放资源
     */
    public void stop() {
        // The consumer is stopped before the producer, and each stopThread joins its thread, so
        // stop blocks until both have ended. Exceptions such as an interrupted join are ignored,
        // and finally clears each field so the next start creates new threads.
        if (calThread != null) {
            try {
                calThread.stopThread();
            } catch (Exception e) {
            } finally {
                calThread = null;
            }
        }

        if (recordThread != null) {
            try {
                recordThread.stopThread();
            } catch (Exception e) {
            } finally {
                recordThread = null;
            }
        }
    }

    /**
     * 默认录音模块
     */
    final class DefaultAudioRecorder implements IRecorder {
        /**
         * Created lazily by startRecording and released by stopRecording, so the same instance can
         * record again after a stop.
         */
        private AudioRecord audioRecord;
        private int audioSource = AudioSource.MIC;
        private int sampleRate = DEFAULT_SAMPLE_RATE;
        private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        private int minBufferSize = 0;

        public DefaultAudioRecorder() {
            minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    channelConfig, audioFormat);
        }

        @Override
        public final int getRecordBufferSize() {
            // getMinBufferSize reports bytes and is computed once for the fixed 8000 Hz mono
            // 16-bit setup; halving gives 16-bit samples, the unit AudioRecordThread reads in.
            return minBufferSize / 2;
        }

        @Override
        public final int read(short[] audioData, int offsetInShorts,
                int sizeInShorts) {
            // Returns -1 before start or after stop; AudioRecordThread treats a negative count as
            // a failed read and ends recording.
            return audioRecord != null ? audioRecord
                    .read(audioData, offsetInShorts, sizeInShorts) : -1;
        }

        @Override
        public final boolean startRecording() {
            // A second call keeps the running AudioRecord and still returns true.
            if (audioRecord == null) {
                audioRecord = new AudioRecord(audioSource, sampleRate,
                        channelConfig, audioFormat, minBufferSize * 10);
                audioRecord.startRecording();
            }

            return true;
        }

        @Override
        public final void stopRecording() {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        }
    }
}
