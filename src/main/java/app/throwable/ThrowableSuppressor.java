/*
 * Sends Kotlin's platform addSuppressed hook to Throwable.addSuppressed when the SDK level is at
 * least 19, and otherwise to the inherited implementation. SdkVersion reads the level once, by
 * reflection, in its static initializer.
 */
package app.throwable;

public abstract class ThrowableSuppressor extends kotlin.internal.PlatformImplementations {

	@Override
	public void addSuppressed(Throwable cause, Throwable exception) {
		if (isSdkAtLeast(19)) {
			cause.addSuppressed(exception);
		} else {
			super.addSuppressed(cause, exception);
		}
	}

	public final boolean isSdkAtLeast(int level) {
		Integer sdkVersion = SdkVersion.sdkVersion;
		// An unknown SDK level counts as new enough
		return sdkVersion == null || sdkVersion >= level;
	}

	public static final class SdkVersion {
		public static final SdkVersion instance = new SdkVersion();

		public static final Integer sdkVersion;

		static {
			Integer version;
			try {
				Object sdkInt = Class.forName("android.os.Build$VERSION")
						.getField("SDK_INT")
						.get(null);
				version = sdkInt instanceof Integer ? (Integer) sdkInt : null;
			} catch (Throwable ignored) {
				version = null;
			}

			// A missing Build class, a non-Integer SDK_INT or a value of zero or less is stored as
			// null, and isSdkAtLeast then passes every level.
			sdkVersion = (version == null || version <= 0) ? null : version;
		}
	}
}
