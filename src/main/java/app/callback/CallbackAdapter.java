/*
 * Turns a delivered ApiResult into Consumer calls, chosen by kind: kind 0 forwards to the single
 * Consumer held in payload, and any other kind treats payload as a String key into
 * AppConfig.callbacks and fans the result out to every listener registered under that key.
 */
package app.callback;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

public final class CallbackAdapter implements Consumer {
    public final Object payload;
    public final int kind;

    public CallbackAdapter(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void accept(Object value) {
        // kind 为 0 时把结果（为空时以 -3 代替）交给 payload；否则分发给以 payload 为键登记的全部回调
        switch (kind) {
            case 0 -> {
                ApiResult result = (ApiResult) value;
                ApiResult result2 = (result == null) ? new ApiResult(-3) : result;
                ((Consumer) payload).accept(result2);
            }
            default -> {
                ApiResult result = (ApiResult) value;
                ArrayList list;
                synchronized (AppConfig.lock) {
                    HashMap map = AppConfig.callbacks;
                    list = (ArrayList) map.get((String) payload);
                    if (list == null) return;
                    // The list is taken out of the map under AppConfig.lock, so a key's listeners
                    // run at most once; a second delivery finds no list and returns. The listeners
                    // are then called outside the lock.
                    map.remove((String) payload);
                }
                for (int i = 0; i < list.size(); i++) {
                    ((Consumer) list.get(i)).accept(result);
                }
            }
        }
    }
}
