// Stand-in for the cloud SDK's feedback agent: keeps the contact in memory, sends and shows nothing.
package com.avos.avoscloud.feedback;

import android.content.Context;

public class FeedbackAgent {
    private static final Conversation DEFAULT_THREAD = new Conversation();

    public FeedbackAgent(Context context) {
    }

    /** No server to sync with. */
    public void sync() {
    }

    /** There is no feedback screen; nothing opens. */
    public void startDefaultThreadActivity() {
    }

    public Conversation getDefaultThread() {
        return DEFAULT_THREAD;
    }

    /** The feedback thread of this install. */
    public static class Conversation {
        private volatile String contact;

        public void setContact(String contact) {
            this.contact = contact;
        }
    }
}
