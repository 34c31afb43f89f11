package app.mainthread

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/**
 * A wrapper for MethodChannel.Result that posts every callback to the main thread.
 *
 * @property result The original MethodChannel.Result to wrap
 */
internal class MainThreadResult(val result: MethodChannel.Result) : MethodChannel.Result {
    /**
     * Bound to the main looper so each callback runs on the main thread, whatever thread the
     * wrapped call arrives on.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun success(value: Any?) {
        // Posted rather than called directly, so the reply reaches the wrapped result later, after
        // this method returns.
        handler.post { result.success(value) }
    }

    override fun error(errorCode: String, message: String?, details: Any?) {
        handler.post { result.error(errorCode, message, details) }
    }

    override fun notImplemented() {
        handler.post { result.notImplemented() }
    }


}
