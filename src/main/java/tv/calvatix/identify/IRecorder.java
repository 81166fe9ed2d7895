/*
 * Sample source that AudioRecordThread starts, reads 16-bit shorts from, then stops.
 */
package tv.calvatix.identify;

public interface IRecorder {

	int getRecordBufferSize();

	int read(short[] audioData, int offsetInShorts, int sizeInShorts);

	boolean startRecording();

	void stopRecording();
}
