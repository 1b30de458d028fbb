package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK's callback manager (not served here): no Facebook activity ever
 * answers, so a result handed to it is not a Facebook one and is ignored.
 */
public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
