/*
 * Tests AudioIdentify, which runs an AudioRecordThread and a FingerprintThread and queries the
 * identify service at identifyBaseUrl, reporting through its listener. setUp points it at a local
 * Cloud, grants RECORD_AUDIO and queues every (error, message) pair the listener hears. Tests
 * check the result for a refused licence, an unreachable service and failing recorders, and that
 * both threads end afterwards or on stop(). One test checks HttpHelper's retry and parameter
 * encoding against a bare HttpServer.
 */
package tv.calvatix.identify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.cloud.Cloud;
import standin.cloud.IdentifyService;
import tv.calvatix.identify.fft.AudioRecordThread;
import tv.calvatix.identify.fft.FingerprintThread;
import tv.calvatix.identify.fft.HttpHelper;

@RunWith(RobolectricTestRunner.class)
public class AudioIdentifyTest {
	private static final String RECORDING = "异常，请检查录音模块";

	/**
	 * The listener can be called from worker threads, so results go into a blocking queue the test
	 * polls with a timeout.
	 */
	private final LinkedBlockingQueue<Object[]> heard = new LinkedBlockingQueue<Object[]>();
	private Cloud cloud;
	private AudioIdentify identify;

	/** A recorder giving `buffers` buffers of samples (each read taking `ms`), then an error. */
	private static class Recorder implements IRecorder {
		final boolean starts;
		final int ms;
		/**
		 * Example: Recorder(true, 20, 0) returns sizeInShorts on reads 1 to 20 and the error from
		 * read 21 on.
		 */
		int buffers;
		/**
		 * Released by the first read, so a test can wait until recording has really begun.
		 */
		final CountDownLatch reading = new CountDownLatch(1);

		Recorder(boolean starts, int buffers, int ms) {
			this.starts = starts;
			this.buffers = buffers;
			this.ms = ms;
		}

		public int getRecordBufferSize() {
			return 400;
		}

		public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
			reading.countDown();
			try {
				// An interrupt cuts the sleep short but is swallowed, so the read still returns
				// its normal result.
				Thread.sleep(ms);
			} catch (InterruptedException e) {
			}
			return buffers-- > 0 ? sizeInShorts : AudioRecord.ERROR_INVALID_OPERATION;
		}

		public boolean startRecording() {
			return starts;
		}

		public void stopRecording() {
		}
	}

	@Before
	public void setUp() throws Exception {
		cloud = new Cloud(0).start();
		AudioIdentify.identifyBaseUrl = cloud.getBaseUrl();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		identify = new AudioIdentify("cid-1", "no-such-licence");
		identify.setAudioIdentifyResultListener((error, message, program) -> heard.add(new Object[] { error, message }));
	}

	@After
	public void tearDown() {
		identify.stop();
		cloud.stop();
		ShadowAudioRecord.clearSource();
	}

	/** Waits for the result `error` with `message`, skipping others (a refusal may come first). */
	private void hear(int error, String message) throws InterruptedException {
		// Each poll waits up to 10 s and drops results that do not match. The loop fails only when
		// 10 s pass with nothing new.
		for (Object[] r; (r = heard.poll(10, TimeUnit.SECONDS)) != null;) {
			if (r[0].equals(error) && r[1].equals(message)) {
				return;
			}
		}
		throw new AssertionError("not heard: " + error + " " + message);
	}

	private static void assertThreadsEnd() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof AudioRecordThread || t instanceof FingerprintThread) {
				t.join(5000);
				assertFalse(t + " still runs", t.isAlive());
			}
		}
	}

	private static boolean fingerprintThreadWaits() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// TIMED_WAITING is taken to mean the fingerprint thread is pausing between request
			// retries.
			if (t instanceof FingerprintThread && t.getState() == Thread.State.TIMED_WAITING) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void licenceRefusedIsReportedWithTheServicesCause() throws Exception {
		identify.start();
		// The first result must be the FAIL carrying the service's CAUSE. Here start() uses no
		// custom recorder.
		Object[] r = heard.poll(10, TimeUnit.SECONDS);
		assertNotNull(r);
		assertEquals(AudioIdentifyResultListener.AUDIO_IDENTITY_RESULT_FAIL, r[0]);
		assertEquals(IdentifyService.CAUSE, r[1]);
		assertThreadsEnd();

		// Even with a recorder that has plenty of buffers, the refusal must end both threads, and
		// nothing more may be queued after it.
		identify.start(new Recorder(true, 1000, 0));
		hear(AudioIdentifyResultListener.AUDIO_IDENTITY_RESULT_FAIL, IdentifyService.CAUSE);
		assertThreadsEnd();
		assertTrue(heard.isEmpty());
	}

	@Test
	public void unreachableServiceIsAnError() throws Exception {
		AudioIdentify.identifyBaseUrl = "http://127.0.0.1:1";
		identify.start();
		Object[] r = heard.poll(10, TimeUnit.SECONDS);
		assertNotNull(r);
		assertEquals(AudioIdentifyResultListener.AUDIO_IDENTITY_RESULT_ERROR, r[0]);
		assertEquals("异常，请检查网络或存储介质", r[1]);
		assertThreadsEnd();
	}

	@Test
	public void recorderFailureIsAnErrorAndEndsBothThreads() throws Exception {
		// Three recorder faults must each give ERROR with the recording message: startRecording
		// returning false, reads failing after 20 buffers, and a buffer size of 0.
		identify.start(new Recorder(false, 0, 0));
		hear(AudioIdentifyResultListener.AUDIO_IDENTITY_RESULT_ERROR, RECORDING);
		assertThreadsEnd();

		identify.start(new Recorder(true, 20, 0));
		hear(AudioIdentifyResultListener.AUDIO_IDENTITY_RESULT_ERROR, RECORDING);
		assertThreadsEnd();

		identify.start(new Recorder(true, 20, 0) {
			@Override
			public int getRecordBufferSize() {
				return 0;
			}
		});
		hear(AudioIdentifyResultListener.AUDIO_IDENTITY_RESULT_ERROR, RECORDING);
		assertThreadsEnd();

		// the microphone stops giving samples
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int reads;

			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int shortsToRead, boolean isBlocking) {
				// Reads 1 to 19 return full buffers; read 20 onwards return the error.
				return ++reads < 20 ? shortsToRead : AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		identify.start();
		hear(AudioIdentifyResultListener.AUDIO_IDENTITY_RESULT_ERROR, RECORDING);
		assertThreadsEnd();
	}

	@Test
	public void requestsRetryAfterAFailureAndEncodeTheirParameters() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> { // every other request fails, the first among them
			byte[] body = (ex.getRequestURI().getRawQuery() + "|" + new String(ex.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			// Requests 0 and 2 get 500 and requests 1 and 3 get 200. Each helper call therefore
			// succeeds on its second try, for 4 requests in all.
			ex.sendResponseHeaders(requests.getAndIncrement() % 2 == 0 ? 500 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("q", "a b&c=d"));
			// POST carries the parameters form-encoded in its body with a null query. GET appends
			// them after x=1 with &. Space becomes +, and & and = are percent-encoded.
			assertEquals("null|q=a+b%26c%3Dd\n", HttpHelper.getInstance().httpPost(base + "/post", params));
			assertEquals("x=1&q=a+b%26c%3Dd|\n", HttpHelper.getInstance().httpGet(base + "/get?x=1", params));
			assertEquals(4, requests.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void stopEndsBothThreads() throws Exception {
		AudioIdentify.identifyBaseUrl = "http://127.0.0.1:1";
		Recorder recorder = new Recorder(true, 1000, 10);
		identify.start(recorder);
		assertTrue(recorder.reading.await(5, TimeUnit.SECONDS));
		// Stop once the identify thread is at work (pausing between its request's retries), not
		// before its run has begun.
		for (int i = 0; i < 500 && !fingerprintThreadWaits(); i++) {
			Thread.sleep(10);
		}
		identify.stop();
		// No recording or fingerprint thread may remain right after stop() returns.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			assertFalse(t instanceof AudioRecordThread || t instanceof FingerprintThread);
		}
		// Waiting a further half second shows that stopping reports nothing to the listener.
		Thread.sleep(500);
		assertTrue(heard.isEmpty());
	}
}
