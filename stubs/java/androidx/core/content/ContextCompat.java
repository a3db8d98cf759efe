/*
 * Stand-in for androidx.core.content.ContextCompat, which is not served here (no Google Maven): the
 * members the app calls, handed on to the framework.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    /**
     * Needs API 23, unlike ContextCompat.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
