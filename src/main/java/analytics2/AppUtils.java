/*
 * Provides static helpers for deleting and copying files, for null checks that throw with messages
 * naming the calling method, and for trimming stack traces, and also acts as a provider and map
 * factory. Each null-check helper builds its exception, passes it through trimStackTrace so the
 * top frame is the caller rather than this class, then throws it. Files are addressed by a Pair
 * whose first and second are cast to String as parent directory and child name. The class also
 * holds a shared application Context and a fixed list of easing names set in the static
 * initializer.
 */
package analytics2;

import android.content.Context;

import app.config.ConfigStore;
import app.errors.NullValueException;
import factory.FactoryContext;
import factory.MapFactory;
import graphics.Transformable;
import app.service.Provider;
import pool.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.TreeMap;

public class AppUtils implements Provider, MapFactory 
{
    public static String[] easingNames;
    /**
     * Must be set before PhoneStateTask runs, since that task reads it to look up the telephony
     * service.
     */
    public static Context appContext;
    public static final SharedLock lock = new SharedLock(2);

    public AppUtils() {}

    public AppUtils(FactoryContext context) {}

    public static boolean deleteFile(Pair path) {
        return (new File((String)path.first, (String)path.second)).delete();
    }

    /**
     * Creates the target's parent directories and removes any existing target before copying; any
     * exception yields false, and both channels are closed in finally even if they were never
     * opened.
     */
    public static boolean copyFile(Pair source, Pair target) {
        FileChannel in = null;
        FileChannel out = null;

        try {
            File sourceFile = new File((String)source.first, (String)source.second);
            File targetFile = new File((String)target.first, (String)target.second);
            (targetFile.getParentFile()).mkdirs();
            targetFile.delete();
            in = (new FileInputStream(sourceFile)).getChannel();
            out = (new FileOutputStream(targetFile)).getChannel();
            // Copies the whole source, from position 0 for in.size() bytes, in one channel
            // transfer.
            out.transferFrom(in, 0L, in.size());
            return true;
        } catch (Exception e) {
            e.getMessage();
            return false;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }

    public static boolean equalsNullSafe(Object first, Object second)
    {
        // Two nulls compare equal; a null never equals a non-null.
        return (first == null)? (second == null): first.equals(second);
    }

    public static void requireNonNullState(Object value, String name)
    {
        if(value == null)
        {
            IllegalStateException exn = new IllegalStateException(name + " must not be null");
            trimStackTrace(exn);
            throw exn;
        }
    }

    public static void requireNonNullValue(Object value)
    {
        if(value == null)
        {
            NullPointerException exn = new NullPointerException();
            trimStackTrace(exn);
            throw exn;
        }
    }

    public static void requireNonNullMessage(Object value, String name)
    {
        if(value == null)
        {
            NullPointerException exn = new NullPointerException((new StringBuilder()).append(name).append(" must not be null").toString());
            trimStackTrace(exn);
            throw exn;
        }
    }

    public static void requireNonNullNpe(Object value, String name)
    {
        if(value == null)
        {
            NullPointerException exn = new NullPointerException(buildNullMessage(name));
            trimStackTrace(exn);
            throw exn;
        }
    }

    public static void requireNonNullArg(Object value, String name)
    {
        if(value == null)
        {
            IllegalArgumentException exn = new IllegalArgumentException(buildNullMessage(name));
            trimStackTrace(exn);
            throw exn;
        }
    }

    /**
     * Walks the current thread's stack past this class's frames to the first outside frame, which
     * is the method that called a requireNonNull helper. For example, if Foo.bar calls
     * requireNonNullArg(x, "x"), the message reads "Parameter specified as non-null is null:
     * method Foo.bar, parameter x".
     */
    public static String buildNullMessage(String name)
    {
        StackTraceElement elems[] = Thread.currentThread().getStackTrace();
        String thisClzName = AppUtils.class.getName();
        int index;
        StackTraceElement lastArgEntry;
        // skip to the first frame of this class, then past all of its frames to the caller
        for(index = 0; !elems[index].getClassName().equals(thisClzName); index++);

        for(; elems[index].getClassName().equals(thisClzName); index++);

        lastArgEntry = elems[index];
        return (new StringBuilder()).append("Parameter specified as non-null is null: method ").append(lastArgEntry.getClassName()).append(".").append(lastArgEntry.getMethodName()).append(", parameter ").append(name).toString();
    }

    // Drops all stack frames up to and including the last one of this class.
    public static Throwable trimStackTrace(Throwable throwable) {
        String className = AppUtils.class.getName();
        StackTraceElement[] elems = throwable.getStackTrace();
        int length = elems.length;
        int last = -1;

        for(int index = 0; index < length; ++index) {
            StackTraceElement elem = elems[index];
            if(className.equals(elem.getClassName())) {
                last = index;
            }
        }

        // With frames [AppUtils.requireNonNullValue, Foo.bar, Main.run], last is 0 and the trace
        // becomes [Foo.bar, Main.run]; if no frame belongs to this class, last stays -1 and every
        // frame is kept.
        throwable.setStackTrace(Arrays.copyOfRange(elems, last + 1, length));
        return throwable;
    }
    static
    {
        easingNames = (new String[] {
            "standard",
            "accelerate",
            "decelerate",
            "linear"
        });
    }

    public static void throwNotImplemented()
    {
        NullValueException exn = new NullValueException();
        trimStackTrace(exn);
        throw exn;
    }

	@Override
	public Object get() {
		// Returns a new ConfigStore on every call.
		return new ConfigStore();
	}
	
	@Override
	public Object createMap() {
		// Keys of the returned map stay sorted by their natural order.
		return new TreeMap();
	}
	
	public void transform(Transformable follow,float xdelta, float ydelta, float angDelta)
	{
		throw null;
	}
}
