/*
 * Receives one identification outcome: a code below, a message, and a program only on success.
 */
package tv.calvatix.identify;

import tv.calvatix.identify.data.IdentifyProgram;

public interface AudioIdentifyResultListener {
    int AUDIO_IDENTITY_RESULT_OK = 0;
	int AUDIO_IDENTITY_RESULT_FAIL = 1;
	int AUDIO_IDENTITY_RESULT_ERROR = 2;

	void onIdentifyResult(int error, String errorMessage,
			IdentifyProgram program);
}
