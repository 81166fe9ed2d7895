/*
 * A mutable record for one channel: a long id, three strings, a nested Program record, an int code
 * and a string cause. Each is reachable only through plain getters and setters with no validation,
 * so unset strings and the Program read as null and numbers as 0.
 */
package tv.calvatix.identify.data;

public class IdentifyProgram {
	private long channelId;
	private String channelName;
	private String channelLogo;
	private String channelProvider;
	/**
	 * Stays null until setProgramming is called, and getProgramming returns it unchanged, so
	 * callers must handle null.
	 */
	private Program programming;
	private int exception;
	private String cause;

	public String getCause() {
		return cause;
	}

	/**
	 * Getter and setter names are snake_case while fields are camelCase, so any bean-style
	 * property name derived from them differs from the field names.
	 */
	public long getChannel_id() {
		return channelId;
	}

	public String getChannel_logo() {
		return channelLogo;
	}

	public String getChannel_name() {
		return channelName;
	}

	public String getChannel_provider() {
		return channelProvider;
	}

	public int getException() {
		return exception;
	}

	public Program getProgramming() {
		return programming;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public void setChannel_id(long channelId) {
		this.channelId = channelId;
	}

	public void setChannel_logo(String channelLogo) {
		this.channelLogo = channelLogo;
	}

	public void setChannel_name(String channelName) {
		this.channelName = channelName;
	}

	public void setChannel_provider(String channelProvider) {
		this.channelProvider = channelProvider;
	}

	public void setException(int exception) {
		this.exception = exception;
	}

	public void setProgramming(Program programming) {
		this.programming = programming;
	}

	/**
	 * Program is a non-static inner class, so creating one needs an enclosing instance (outer.new
	 * Program()). setProgramming still accepts a Program created from a different outer object, or
	 * null.
	 */
	public class Program {
		private long columnId;
		private String columnName;
		private String columnLogo;
		private long unitId;
		private String unitTag;
		private String unitImage;
		private String unitImageTiny;
		private String unitImageOri;

		public long getColumn_id() {
			return columnId;
		}

		public String getColumn_logo() {
			return columnLogo;
		}

		public String getColumn_name() {
			return columnName;
		}

		public long getUnit_id() {
			return unitId;
		}

		/**
		 * The three image strings are independent fields, and nothing keeps them consistent with
		 * each other.
		 */
		public String getUnit_image() {
			return unitImage;
		}

		public String getUnit_image_ori() {
			return unitImageOri;
		}

		public String getUnit_image_tiny() {
			return unitImageTiny;
		}

		public String getUnit_tag() {
			return unitTag;
		}

		public void setColumn_id(long columnId) {
			this.columnId = columnId;
		}

		public void setColumn_logo(String columnLogo) {
			this.columnLogo = columnLogo;
		}

		public void setColumn_name(String columnName) {
			this.columnName = columnName;
		}

		public void setUnit_id(long unitId) {
			this.unitId = unitId;
		}

		public void setUnit_image(String unitImage) {
			this.unitImage = unitImage;
		}

		public void setUnit_image_ori(String unitImageOri) {
			this.unitImageOri = unitImageOri;
		}

		public void setUnit_image_tiny(String unitImageTiny) {
			this.unitImageTiny = unitImageTiny;
		}

		public void setUnit_tag(String unitTag) {
			this.unitTag = unitTag;
		}

	}
}
