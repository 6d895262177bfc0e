// Stand-in for Utils of the chat21 Android SDK, written for this app: only the live-chat build flag,
// kept in the SDK's own preferences.
package org.chat21.android.utils;

import android.content.Context;

public class Utils {
    public static void setLiveChatBuild(boolean isLiveChatBuild, Context context) {
        context.getSharedPreferences("chat21_sdk", Context.MODE_PRIVATE).edit()
                .putBoolean("live_chat_build", isLiveChatBuild).apply();
    }
}
