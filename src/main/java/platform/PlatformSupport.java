package platform;

import java.lang.reflect.Method;

/**
 * Base for platform-specific helpers. suppress is the fallback for an SDK whose Throwable may lack
 * addSuppressed: it looks the method up and calls it when present, and otherwise drops the
 * exception.
 */
public class PlatformSupport {
    public void suppress(Throwable cause, Throwable exception) {
        try {
            Method addSuppressed = Throwable.class.getMethod("addSuppressed", Throwable.class);
            addSuppressed.invoke(cause, exception);
        } catch (ReflectiveOperationException ignored) {
            // No addSuppressed on this SDK: the exception cannot be attached.
        }
    }
}
