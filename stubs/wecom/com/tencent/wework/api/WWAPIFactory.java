// Stand-in for the WeCom (企业微信) SDK, which no registry serves: only the members this app calls.
// It hands a message to the installed WeCom app (package com.tencent.wework) as an Intent.
package com.tencent.wework.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.wework.api.model.BaseMessage;

import java.lang.reflect.Field;

/**
 * Builds an IWWAPI that, in this stub, only checks that com.tencent.wework is installed, keeps a
 * non-blank schema from registerApp, and sends each message as an ACTION_SEND intent carrying its
 * public String, int and byte[] fields; the handler is stored, never called.
 */
public final class WWAPIFactory {
    public static final String WEWORK_PACKAGE = "com.tencent.wework";

    private WWAPIFactory() {
    }

    public static IWWAPI createWWAPI(Context context) {
        return new Api(context);
    }

    private static final class Api implements IWWAPI {
        private final Context context;
        private String schema;
        private IWWAPIEventHandler handler;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public boolean isWWAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WEWORK_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isWWAppSupportAPI() {
            return isWWAppInstalled();
        }

        @Override
        public boolean registerApp(String schema) {
            if (schema == null || schema.trim().isEmpty()) {
                return false;
            }
            this.schema = schema;
            return true;
        }

        @Override
        public boolean sendMessage(BaseMessage message, IWWAPIEventHandler handler) {
            if (!isWWAppInstalled()) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WEWORK_PACKAGE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("messageType", message.getClass().getSimpleName())
                .putExtra("registeredSchema", schema);
            try {
                for (Field field : message.getClass().getFields()) {
                    Object value = field.get(message);
                    if (value instanceof String) {
                        intent.putExtra(field.getName(), (String) value);
                    } else if (value instanceof Integer) {
                        intent.putExtra(field.getName(), (int) (Integer) value);
                    } else if (value instanceof byte[]) {
                        intent.putExtra(field.getName(), (byte[]) value);
                    }
                }
            } catch (IllegalAccessException e) {
                return false;
            }
            context.startActivity(intent);
            this.handler = handler;
            return true;
        }
    }
}
