// Stand-in for the cloud SDK's feedback agent: opens an empty feedback screen, sends nothing.
package com.avos.avoscloud.feedback;

import android.content.Context;
import android.content.Intent;

public class FeedbackAgent {
    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    /** No server to sync with. */
    public void sync() {
    }

    /** Opens the feedback screen (ThreadActivity). */
    public void startDefaultThreadActivity() {
        context.startActivity(new Intent(context, ThreadActivity.class));
    }

    public Conversation getDefaultThread() {
        return new Conversation();
    }

    /** The feedback thread of this install. */
    public static class Conversation {

        /** Nothing is sent, so the contact goes nowhere. */
        public void setContact(String contact) {
        }
    }
}
