/*
 * Producer thread: it starts the recorder and reads fixed-size blocks of 16-bit samples. It drops
 * the first ten blocks and queues copies of the rest on a FingerprintThread until enough audio for
 * one identification has been handed over. Failures to start, size or read the recorder reach the
 * listener as error 2 unless stopThread ran first. Recorder calls are synchronized so stopThread
 * can release the recorder between reads.
 */
package tv.calvatix.identify.fft;

import tv.calvatix.identify.AudioIdentify;
import tv.calvatix.identify.IRecorder;

public final class AudioRecordThread extends Thread {
	public interface AudioRecFinishListener {
		void onAudioRecFinish(int error);
	}

    private static final Logger logger = new Logger(true, "AudioRecThread");

    private IRecorder recorder;
    private int bufferSize = 0;
	private volatile boolean stopped = false;
	private FingerprintThread calThread;

	private AudioRecFinishListener listener;
	
	public AudioRecordThread(FingerprintThread calThread, IRecorder recorder) {
		super();
		
		this.calThread = calThread;
		this.recorder = recorder;
	}

	private synchronized int readSamples(short[] buffer, int offset, int size) {
	    return recorder != null ? recorder.read(buffer, offset, size) : -1;
	}
	
	/**
	 * Silent after stopThread, so a requested stop is never reported as an error.
	 */
	private void notifyError(int error) {
		if (!stopped && listener != null) {
			listener.onAudioRecFinish(error);
		}
	}
	
	private synchronized void releaseRecorder() {
		if (recorder != null) {
			recorder.stopRecording();
			recorder = null;
		}
	}

	private synchronized boolean startRecorder() {
		return recorder != null ? recorder.startRecording() : false;
	}
	
	private synchronized int queryBufferSize() {
		return recorder != null ? recorder.getRecordBufferSize() : 0;
	}
	
	/**
	 * 停止音频采集线程
	 * 
	 * @throws InterruptedException
	 */
	public final void stopThread() throws InterruptedException {
		// releaseRecorder shares the lock with readSamples, so it waits out a read in progress,
		// and later reads return -1; interrupt and join then wait for run to exit.
		if (!stopped) {
			stopped = true;
			releaseRecorder();
			interrupt();
			join();
		}
	}
	
	/**
	 * 注册录音结束回调接口
	 * @param listener
	 */
	public final void setListener(AudioRecFinishListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
        if (calThread != null) {
            if (startRecorder()) {
                int recorderbuflen = queryBufferSize();
                // Grows the block to the first multiple of the recorder's size above 320 samples:
                // a reported 100 gives 400. A non-positive size leaves it at 0.
                while (recorderbuflen > 0 && bufferSize <= 320) {
                    bufferSize += recorderbuflen;
                }
                if (bufferSize == 0) {
                    // No buffer size (or the recorder was already released): nothing to record.
                    releaseRecorder();
                    notifyError(2);
                    logger.log("mRecorder buffer size error");
                    stopped = true;
                    return;
                }
                
                short[] buffer = new short[bufferSize];
                short[] tempbuf = null;

                int max = AudioIdentify.DEFAULT_RECORD_INTERVAL * AudioIdentify.DEFAULT_SAMPLE_RATE;
                // Blocks for 64000 samples plus ten spare. With 400-sample blocks count is 170,
                // and since the loop runs while count is at least 0 it queues 171 blocks, 68400
                // samples.
                int count = max / bufferSize + 10;

                /**
                 * 清空上次录制的音频数据
                 */
                calThread.clearSamples();

                short skipcount = 10; // skip the first 10 buffers
                while (!stopped && count >= 0) {
                    int ofsInShorts = 0;
                    // A read may return fewer samples than asked, so it repeats until the block is
                    // full; a negative count stops it.
                    while (!stopped && ofsInShorts < bufferSize) {
                        int sizeInShorts = readSamples(buffer, ofsInShorts,
                                bufferSize - ofsInShorts);
                        if (sizeInShorts < 0)
                            break;

                        ofsInShorts += sizeInShorts;
                    }
                    // A short block means a failed read or a stop; it is not queued and recording
                    // ends.
                    if (ofsInShorts != bufferSize)
                        break;

                    if (skipcount > 0) {
                        skipcount--;
                        continue;
                    }

                    // buffer is reused by the next read, so the queue gets a copy.
                    tempbuf = buffer.clone();
                    calThread.addSamples(tempbuf);

                    count--;
                }

                releaseRecorder();

                // A positive count here means the loop ended early; without a stop request that is
                // a read failure.
                if (count > 0 && !stopped) {
                    logger.log("mRecorder read error");
                    notifyError(2);
                }
            } else {
                notifyError(2);
                logger.log("mRecorder start error");
            }
        } else {
            notifyError(2);
            logger.log("AudioCal = null");
        }
        
        // Set on every exit so a later stopThread returns without interrupting or joining.
        stopped = true;
	}
}
