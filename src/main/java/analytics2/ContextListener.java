/*
 * Receives an Android Context through a single attach call.
 */
package analytics2;

import android.content.Context;

public interface ContextListener {
   void attach(Context ctx);
}
