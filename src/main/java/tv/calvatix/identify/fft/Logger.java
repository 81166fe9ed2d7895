/*
 * Logger whose log method discards every message; the constructor keeps only the tag.
 */
package tv.calvatix.identify.fft;

/*
 * Logging stub; messages are discarded
 */
public final class Logger
{
	private static boolean debugEnabled = false;
	private String tag;
	private boolean enabled = true;
	
	public Logger(boolean className, String tag) {
		super();
		
		this.tag = tag;
	}

	public final void log(String message) {
	}
}
