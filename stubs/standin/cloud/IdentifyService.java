// Stand-in for the audio identify service (/i_audio/): a licence server that refuses every caller.
// No Cid/License passes, so new_mession.php answers {"exception":1,"cause":CAUSE} (the SDK then
// reports AUDIO_IDENTITY_RESULT_FAIL with that cause); no task is ever issued, so the task pages
// answer that the task does not exist.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class IdentifyService implements HttpHandler {
	public static final String CAUSE = "授权验证失败：Cid 或 License 无效";
	public static final String NO_MESSION = "任务不存在";

	public IdentifyService() {
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		ex.getRequestBody().readAllBytes();
		String cause = ex.getRequestURI().getPath().endsWith("/new_mession.php") ? CAUSE : NO_MESSION;
		Cloud.send(ex, 200, "{\"exception\":1,\"cause\":\"" + cause + "\"}", "application/json;charset=utf-8");
	}
}
