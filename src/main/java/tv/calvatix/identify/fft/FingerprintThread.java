/*
 * Consumer and network thread for one identification round. run first requests a mession from the
 * service with the shared comcid and comlicense, then opens identycode.bin and source.wav in the
 * identify directory. computeFingerprints drains the queue that AudioRecordThread fills, appending
 * the raw audio to the WAV and writing one fingerprint int per 128-sample hop until 500 are
 * written at the default rate. The fingerprint file is then uploaded to start the mession, the
 * result is polled every 200 ms and sent to the listener, and for results 51 or 52 the WAV is
 * uploaded as well. notifyResult stays silent once stopThread has run.
 */
package tv.calvatix.identify.fft;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.http.message.BasicNameValuePair;

import tv.calvatix.identify.AudioIdentify;
import tv.calvatix.identify.data.IdentifyMession;
import tv.calvatix.identify.data.IdentifyProgram;

public final class FingerprintThread extends Thread {
    public interface AudioCalFinishListener {
        /**
         * 音频特征值计算完毕回调接口
         */
        void onAudioCalFinish(int error, String cause, IdentifyProgram program);
    }

    private FingerprintExtractor extractor;

    private AudioCalFinishListener listener;

    private Logger logger = new Logger(true, "AudioCalThread");

    private volatile boolean stopped = false;

    /**
     * Filled by addSamples on the record thread and drained by pollSamples here, both under this
     * object's lock.
     */
    private LinkedList<short[]> sampleQueue = new LinkedList<short[]>();

    private int sampleRate = AudioIdentify.DEFAULT_SAMPLE_RATE; // Hz
    private int recordSeconds = AudioIdentify.DEFAULT_RECORD_INTERVAL; // s
    /**
     * 64000 at defaults; divided by the hop size it sets how many fingerprints a round produces,
     * 500.
     */
    private int totalSamples = sampleRate * recordSeconds;

    /**
     * 计算音频指纹并写入输出流
     * 
     * @param fpof 指纹输出流
     * @param wavof 原始音频输出流
     * @return 尚未计算的指纹数量
     */
    private int computeFingerprints(DataOutputStream fpof, DataOutputStream wavof)
            throws ApiException {
        // A fresh extractor per round, so prevSample starts at zero.
        extractor = new FingerprintExtractor();

        extractor.init(sampleRate, 25, 16, 300, 3700);
        int windowSize = extractor.frameSize;
        int hopSize = extractor.hopSize;
        // Samples a frame shares with the next one: 200 − 128 = 72 at 8000 Hz.
        int kNumOverlapBufferSamples = windowSize - hopSize;

        // The two halves take turns receiving hop-sized chunks. Each new chunk also completes the
        // other half into a full 200-sample frame by copying its own first 72 samples after that
        // half's 128.
        short[] odd_s = new short[windowSize];
        short[] eve_s = new short[windowSize];
        double[] eve_d = null;
        double[] odd_d = null;
        int fingerprints = 0;
        int finger = 0;
        // Counts down once per fingerprint written; the round is complete when it reaches 0.
        int total = this.totalSamples / hopSize;

        long time_00 = System.currentTimeMillis();
        long time_03 = 0;
        int buffers = 0;
        // kBufferOfs is the read position in the current queue buffer; buffers counts samples of
        // the current chunk already taken from the end of the previous queue buffer.
        int kBufferOfs = 0;
        long time_01 = time_00;
        long time_02 = 0;
        int kSize = 0;
        while (!stopped && total > 0) {
            kSize = sampleQueue.size();
            if (kSize > 0) {
                if (time_02 == 0) {
                    time_02 = System.currentTimeMillis();
                }

                short[] buffer = pollSamples();
                if (buffer == null) {
                    continue; // cleared since the size was read
                }

                // write source.wav
                if (wavof != null) {
                    for (int i = 0; i < buffer.length; i++) {
                        try {
                            // DataOutputStream writes big-endian, so each sample is byte-swapped
                            // into the little-endian PCM that WAV uses.
                            wavof.writeShort(Short.reverseBytes(buffer[i]));
                        } catch (IOException e) {

                        }
                    }
                }

                boolean isNotFinished = true;
                while (isNotFinished) {
                    // Too few samples remain to finish this chunk: the tail goes into the current
                    // half, buffers records its length, and the next queue buffer supplies the
                    // rest.
                    if (kBufferOfs + hopSize - buffers > buffer.length) {
                        buffers = buffer.length - kBufferOfs;
                        if (fingerprints % 2 == 0) {
                            System.arraycopy(buffer, kBufferOfs, eve_s,
                                    0, buffers);
                        } else {
                            System.arraycopy(buffer, kBufferOfs, odd_s,
                                    0, buffers);
                        }

                        kBufferOfs = 0;
                        isNotFinished = false;
                        continue;
                    }

                    // Even counts fill eve_s; from the second chunk on, its first 72 samples
                    // complete odd_s, whose signature is stored in eve_d.
                    if (fingerprints % 2 == 0) {
                        System.arraycopy(buffer, kBufferOfs, eve_s, buffers,
                                hopSize - buffers);

                        if (fingerprints != 0) {
                            System.arraycopy(eve_s, 0, odd_s, hopSize,
                                    kNumOverlapBufferSamples);
                            eve_d = extractor.computeSignature(odd_s);
                            if (odd_d != null) {
                                // Compares the previous frame with the one just completed. The
                                // first fingerprint comes on the third chunk, because the first
                                // chunk completes no frame and the second yields only one
                                // signature. So 500 fingerprints take 502 chunks, 64256 samples.
                                finger = extractor.compareFrames(odd_d, eve_d);

                                // write identycode.bin
                                total--;
                                if (fpof != null) {
                                    try {
                                        fpof.writeInt(finger);
                                    } catch (IOException e) {
                                        throw new ApiException(
                                                10002,
                                                "write result file error!", e);
                                    }
                                }

                                if (total == 0) {
                                    // Leaves the chunk loop at once; the outer loop then ends
                                    // because total is 0, and anything still queued is left
                                    // unread.
                                    break;
                                }
                            } else {
                                logger.log("eve_d=null");
                            }
                        }

                        fingerprints++;
                    } else {
                        System.arraycopy(buffer, kBufferOfs, odd_s, buffers,
                                hopSize - buffers);
                        System.arraycopy(odd_s, 0, eve_s, hopSize,
                                kNumOverlapBufferSamples);

                        // Mirror of the even branch: eve_s, completed with odd_s's first 72
                        // samples, gives odd_d.
                        odd_d = extractor.computeSignature(eve_s);
                        if (eve_d != null) {
                            finger = extractor.compareFrames(eve_d, odd_d);

                            // write identycode.bin
                            total--;
                            if (fpof != null) {
                                try {
                                    fpof.writeInt(finger);
                                } catch (IOException e) {
                                    throw new ApiException(
                                            10002,
                                            "write result file error!", e);
                                }
                            }

                            if (total == 0) {
                                break;
                            }
                        } else {
                            logger.log("odd_l=null");
                        }

                        fingerprints++;
                    }

                    long time_04 = System.currentTimeMillis();
                    logger.log("total=" + total + " time=" + (time_04 - time_01)
                            + " size=" + kSize + " result=" + finger);
                    time_01 = time_04;

                    // Moves past the samples this chunk used; landing exactly on the buffer's end
                    // moves to the next queue buffer with nothing carried over.
                    kBufferOfs += (hopSize - buffers);
                    buffers = 0;
                    if (kBufferOfs == buffer.length) {
                        kBufferOfs = 0;
                        isNotFinished = false;
                    }
                }
            } else {
                try {
                    // Waits for the record thread; an interrupt from stopThread ends the loop with
                    // total still positive.
                    sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        time_03 = System.currentTimeMillis();
        logger.log("total=" + total + " time_00=" + time_00 + "time_04="
                + time_02 + " time_03=" + time_03 + " total time="
                + (time_03 - time_00));

        extractor.reset();
        
        // A failing close of the fingerprint file is reported as 10002; a failing WAV close is
        // ignored.
        if (fpof != null) {
            try {
                fpof.flush();
                fpof.close();
            } catch (IOException e) {
                throw new ApiException(10002,
                        "close result file error!", e);
            }
        }
        
        if (wavof != null) {
            try {
                wavof.flush();
                wavof.close();
            } catch (IOException e) {
            }
        }

        // Nonzero only when the loop ended early, which run treats as a reason to abandon the
        // round.
        return total;
    }

    /**
     * 打开文件IO
     * 
     * @param fileName
     * @return
     */
    private static DataOutputStream openOutputFile(String fileName)
            throws ApiException {
        try {
            // Both outputs go to identifyDir; FileNotFoundException, including unmounted storage,
            // becomes ApiException 10001.
            return new DataOutputStream(FileStorage.openFile(
                    FileStorage.identifyDir, fileName));
        } catch (FileNotFoundException e) {
            throw new ApiException(10001,
                    "file not exist!", e);
        }
    }

    /**
     * Sleeps 200 ms before each query and repeats while the service answers with exception 50; any
     * other code, including 0, ends the poll with that program. An unparsable reply is reported as
     * 10004 and gives null. A stop or interrupt returns the last program parsed, or null if none
     * was.
     */
    private IdentifyProgram pollMessionResult(IdentifyMession mession) {
        IdentifyProgram program = null;
        
        while (!stopped) {
            try {
                sleep(200);
            } catch (InterruptedException e) {
                return program;
            }

            int mession_id = mession.getMession_id();
            String mession_psw = mession.getMession_psw();
            ArrayList<BasicNameValuePair> queryParams = new ArrayList<BasicNameValuePair>();
            queryParams.add(new BasicNameValuePair("Mession_id", String
                    .valueOf(mession_id)));
            queryParams.add(new BasicNameValuePair("Mession_psw", mession_psw));
            queryParams.add(new BasicNameValuePair("Detail", "1"));

            String responseText = HttpHelper
                    .getInstance()
                    .httpGet(AudioIdentify.identifyBaseUrl + "/i_audio/messionresult.php",
                            queryParams);
            
            program = HttpHelper.parseJson(
                    "http://www.identify.example/i_audio/messionresult.php",
                    responseText, IdentifyProgram.class);
            if (program == null) {
                notifyResult(10004, null, null);
                break;
            } else if (program.getException() != 50) {
                break;
            }
        }

        return program;
    }

    private void notifyResult(int error, String cause, IdentifyProgram program) {
        // Silent once stopThread has set stopped, so nothing is reported after a stop.
        if (!stopped && listener != null) {
            listener.onAudioCalFinish(error, cause, program);
        }
    }

    private synchronized short[] pollSamples() {
        // pollFirst returns null on an empty queue.
        return sampleQueue.pollFirst();
    }

    public final synchronized void clearSamples() {
        sampleQueue.clear();
    }

    public final void setListener(AudioCalFinishListener listener) {
        this.listener = listener;
    }

    public final synchronized void addSamples(short[] buffer) {
        // The queue keeps the array itself, which is why AudioRecordThread passes a copy.
        sampleQueue.addLast(buffer);
    }

    public final void stopThread() throws InterruptedException {
        // interrupt wakes the sleeps in computeFingerprints and pollMessionResult, and join waits
        // for run to return.
        if (!stopped) {
            stopped = true;
            interrupt();
            join();
        }
    }

    @Override
    public final void run() {
        // The round runs inside do-while(false) so every failure path can break straight to the
        // final stopped = true.
        stopped = false;

        IdentifyMession mession = null;
        do {
            DataOutputStream fpof = null, wavof = null;
            try {
                // STEP 1:获取任务号
                if (!stopped) {
                    String comcid = AudioIdentify.getComcid();
                    String comlicense = AudioIdentify.getComlicense();
                    ArrayList<BasicNameValuePair> queryParams = new ArrayList<BasicNameValuePair>();
                    // Credentials come from the static fields set by AudioIdentify's constructor.
                    queryParams.add(new BasicNameValuePair("Cid", comcid));
                    queryParams
                            .add(new BasicNameValuePair("License", comlicense));

                    String responseText = HttpHelper
                            .getInstance()
                            .httpPost(AudioIdentify.identifyBaseUrl + "/i_audio/new_mession.php",
                                    queryParams);
                    mession = HttpHelper.parseJson(
                            "http://www.identify.example/i_audio/new_mession.php",
                            responseText, IdentifyMession.class);
                    // null means the reply did not parse and is reported as 10004; a nonzero
                    // exception is passed on with the service's own cause. Either way the round
                    // ends below.
                    if (mession == null) {
                        notifyResult(10004, null, null);
                    } else if (mession.getException() != 0) {
                        notifyResult(mession.getException(), mession.getCause(),
                                null);
                        mession = null;
                    }
                }

                if (mession == null) {
                    break;
                }

                // Opened only once a mession exists; an open failure throws ApiException 10001
                // into the catch below.
                fpof = openOutputFile("identycode.bin");
                wavof = openOutputFile("source.wav");

                if (wavof != null) {
                    // Data bytes for a full round, 8000 × 8 × 2 = 128000. The header is written
                    // before any audio, so its sizes assume the whole round gets recorded.
                    int kByteRate = sampleRate * recordSeconds * 2;
                    // RIFF
                    try {
                        // Every multi-byte field is byte-swapped because WAV is little-endian; the
                        // RIFF size, 36 plus the data bytes, counts everything after that field.
                        wavof.write('R');
                        wavof.write('I');
                        wavof.write('F');
                        wavof.write('F');
                        // RIFF chunk size
                        wavof.writeInt(Integer.reverseBytes(36 + kByteRate));
                        // WAVEfmt
                        wavof.write('W');
                        wavof.write('A');
                        wavof.write('V');
                        wavof.write('E');
                        wavof.write('f');
                        wavof.write('m');
                        wavof.write('t');
                        wavof.write(' ');
                        // Subchunk1Size
                        wavof.writeInt(Integer.reverseBytes(16));
                        // AudioFormat
                        wavof.writeShort(Short.reverseBytes((short) 1));
                        // NumChannels:1
                        wavof.writeShort(Short.reverseBytes((short) 1));
                        // SampleRate
                        wavof.writeInt(Integer.reverseBytes(sampleRate));
                        // ByteRate
                        wavof.writeInt(Integer.reverseBytes(sampleRate * 2));
                        // BlockAlign
                        wavof.writeShort(Short.reverseBytes((short) 2));
                        // BitsPerSample
                        wavof.writeShort(Short.reverseBytes((short) 16));
                        // Data
                        wavof.write('d');
                        wavof.write('a');
                        wavof.write('t');
                        wavof.write('a');
                        // Data chunk size, 128000 at defaults; computeFingerprints appends the
                        // samples after this header.
                        wavof.writeInt(Integer.reverseBytes(kByteRate));
                    } catch (IOException e) {
                    }
                }

                // STEP 2: 生成音频指纹
                if (computeFingerprints(fpof, wavof) != 0) {
                    // A nonzero return means fingerprinting was cut short, so the round ends
                    // without uploading anything.
                    break;
                }
            } catch (ApiException ex) {
                // An ApiException anywhere in these steps is reported with its code and ends the
                // round.
                notifyResult(ex.errorCode, null, null);
                break;
            }

            IdentifyMession startedMession = null;
            // STEP 3: 启动任务
            if (!stopped) {
                try {
                    // computeFingerprints has closed identycode.bin, so the upload reads the
                    // finished file.
                    File f = new File(FileStorage.identifyDir,
                            "identycode.bin");
                    int mession_id = mession.getMession_id();
                    String mession_psw = mession.getMession_psw();

                    ArrayList<BasicNameValuePair> queryParams = new ArrayList<BasicNameValuePair>();
                    queryParams.add(new BasicNameValuePair("Mession_id",
                            String.valueOf(mession_id)));
                    queryParams
                            .add(new BasicNameValuePair("Mession_psw", mession_psw));
                    String ret = HttpHelper.getInstance().upload(
                            AudioIdentify.identifyBaseUrl + "/i_audio/startmession2.php",
                            queryParams, f);
                    startedMession = HttpHelper.parseJson(
                            "http://www.identify.example/i_audio/startmession2.php",
                            ret, IdentifyMession.class);
                    // Here 50 is the code accepted for a started mession; any other code, or an
                    // unparsable reply as 10004, is reported and ends the round.
                    if (startedMession == null) {
                        notifyResult(10004, null, null);
                    } else if (startedMession.getException() != 50) {
                        notifyResult(startedMession.getException(),
                                startedMession.getCause(), null);
                        startedMession = null;
                    }
                } catch (ApiException ex) {
                    notifyResult(ex.errorCode, null, null);
                    startedMession = null;
                }

                if (startedMession == null) {
                    break;
                }
            } else {
                break;
            }

            IdentifyProgram program = null;
            // STEP 4: 轮询任务结果
            if (!stopped) {
                program = pollMessionResult(mession);
                // pollMessionResult has already reported a parse failure, and a stop needs no
                // report, so null just ends the round.
                if (program == null) {
                    break;
                }

                // 0 delivers the program and ends the round; any other code is reported with the
                // service's cause before the optional upload below.
                if (program.getException() == 0) {
                    notifyResult(0, null, program);
                    break;
                } else {
                    notifyResult(program.getException(), program.getCause(),
                            null);
                }
            } else {
                break;
            }

            // 结果码为 51 或 52 时上传录音文件
            if ((program.getException() == 51 || program
                    .getException() == 52) && mession != null) {
                File f = new File(FileStorage.identifyDir, "source.wav");
                try {
                    int mession_id = mession.getMession_id();
                    String mession_psw = mession.getMession_psw();

                    // Only a non-empty source.wav is sent; the upload's reply and any ApiException
                    // are not reported.
                    if (f.exists() && f.length() > 0) {
                        ArrayList<BasicNameValuePair> queryParams = new ArrayList<BasicNameValuePair>();
                        queryParams.add(new BasicNameValuePair("Mession_id",
                                String.valueOf(mession_id)));
                        queryParams.add(new BasicNameValuePair("Mession_psw",
                                mession_psw));
                        HttpHelper
                                .getInstance()
                                .upload("http://203.0.113.10/i_audio/uploadrecord.php",
                                        queryParams, f);
                    }
                } catch (ApiException ex) {
                }
            }
        } while (false);

        // Set on every exit, so a later stopThread returns without interrupting or joining.
        stopped = true;
    }
}
