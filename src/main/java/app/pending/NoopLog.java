package app.pending;

import com.tencent.mm.opensdk.utils.ILog;

/**
 * 静默日志实现，忽略所有日志输出。
 */
public final class NoopLog implements ILog {

    /**
     * 单例实例。
     */
    public static final NoopLog INSTANCE = new NoopLog();

    /**
     * 输出详细日志。
     * @param tag 日志标签
     * @param msg 日志信息
     */
    @Override
    public void v(String tag, String msg) {
    }

    /**
     * 输出调试日志。
     * @param tag 日志标签
     * @param msg 日志信息
     */
    @Override
    public void d(String tag, String msg) {
    }

    /**
     * 输出信息日志。
     * @param tag 日志标签
     * @param msg 日志信息
     */
    @Override
    public void i(String tag, String msg) {
    }

    /**
     * 输出警告日志。
     * @param tag 日志标签
     * @param msg 日志信息
     */
    @Override
    public void w(String tag, String msg) {
    }

    /**
     * 输出错误日志。
     * @param tag 日志标签
     * @param msg 日志信息
     */
    @Override
    public void e(String tag, String msg) {
    }
}
