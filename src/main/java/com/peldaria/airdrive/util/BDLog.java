package com.peldaria.airdrive.util;

import android.util.Log;

import com.peldaria.airdrive.BDConfig;
import com.peldaria.airdrive.BDConst;

/**
 * @ingroup   Utility
 * @brief   Utility class for BDLog.
 *
 * <p>
 * Log levels:
 * <ul>
 * <li>verbose
 * <li>debug
 * <li>info
 * <li>warning
 * <li>error
 * </ul>
 * </p>
 *
 * <p>
 * Note: If you have multiple threads, a better way to filter the output would:
 * adb logcat | grep '(threadname)'
 * (case sensitive or use grep -i threadname - case insensitive match)
 * Then all other threads are ignored.
 * </p>
 */

public class BDLog {

    /**
     * @brief  minimum level that is logged, set with <i>setLevel(level)</i>
     */
    private static int mLevel = BDConfig.LOG_LEVEL;

    /**
     * @brief  Set the minimum log level;
     * {@link BDLog#v(String, String)}
     * {@link BDLog#d(String, String)}
     * {@link BDLog#i(String, String)}
     * {@link BDLog#w(String, String)}
     * {@link BDLog#e(String, String)}
     * {@link BDLog#mLevel}
     * @param level Level of the log.
     */
    public static final void setLevel(final int level) {
        BDLog.mLevel = level;
    }
    
    /**
     * @brief  For verbose logs.
     * {@link BDLog#mLevel}
     * {@link BDLog#v(String, String)}
     * @param aClass/Method/Function name in String.
     * @param aString message.
     */
    public static final void v(final String aClass, final String aString) {
        if (BDLog.mLevel <= BDConst.LOG_LEVEL_VERBOSE) {
            Log.v(aClass, aString);
        }
    }

    /**
     * @brief  For debug logs.
     * {@link BDLog#mLevel}
     * {@link BDLog#v(String, String)}
     * @param aClass/Method/Function name in String.
     * @param aString message.
     */
    public static final void d(final String aClass, final String aString) {
        if (BDLog.mLevel <= BDConst.LOG_LEVEL_DEBUG) {
            Log.d(aClass, aString);
        }
    }

    /**
     * @brief  For informational logs.
     * {@link BDLog#mLevel}
     * {@link BDLog#v(String, String)}
     * @param aClass/Method/Function name in String.
     * @param aString message.
     */
    public static final void i(final String aClass, final String aString) {
        if (BDLog.mLevel <= BDConst.LOG_LEVEL_INFO) {
            Log.i(aClass, aString);
        }
    }

    /**
     * @brief  For warning logs.
     * {@link BDLog#mLevel}
     * {@link BDLog#v(String, String)}
     * @param aClass/Method/Function name in String.
     * @param aString message.
     */
    public static final void w(final String aClass, final String aString) {
        if (BDLog.mLevel <= BDConst.LOG_LEVEL_WARN) {
            Log.w(aClass, aString);
        }
    }

    /**
     * @brief  For error logs.
     * {@link BDLog#mLevel}
     * {@link BDLog#v(String, String)}
     * @param aClass/Method/Function name in String.
     * @param aString message.
     */
    public static final void e(final String aClass, final String aString) {
        if (BDLog.mLevel <= BDConst.LOG_LEVEL_ERROR) {
            Log.e(aClass, aString);
        }
    }
}
