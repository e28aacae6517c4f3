// Stand-in for the cloud SDK's feedback agent: keeps this install's feedback thread in the cloud stand-in's store.
package com.avos.avoscloud.feedback;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.SaveCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FeedbackAgent {
    private final Context context;
    private final FeedbackThread thread;

    public FeedbackAgent(Context context) {
        this.context = context;
        this.thread = new FeedbackThread(context);
    }

    /** Reads this install's thread back from the store. */
    public void sync() {
        thread.sync();
    }

    /** Opens the feedback screen (ThreadActivity). */
    public void startDefaultThreadActivity() {
        context.startActivity(new Intent(context, ThreadActivity.class));
    }

    public FeedbackThread getDefaultThread() {
        return thread;
    }

    /**
     * The feedback thread of this install. Its id and contact are kept on the device; each message
     * is a row of {@link #MESSAGE_CLASS} in the store, with the thread's id, its contact, the text
     * and the time it was saved (createdAt).
     */
    public static class FeedbackThread {
        static final String MESSAGE_CLASS = "FeedbackMessage";
        private final SharedPreferences prefs;

        FeedbackThread(Context context) {
            prefs = context.getApplicationContext().getSharedPreferences("feedback_thread", Context.MODE_PRIVATE);
        }

        public void setContact(String contact) {
            prefs.edit().putString("contact", contact).apply();
        }

        /** The thread's messages read from the store, oldest first; none when the read fails. */
        List<AVObject> sync() {
            try {
                return new AVQuery<AVObject>(MESSAGE_CLASS).whereEqualTo("thread", id())
                        .orderByAscending("createdAt").find();
            } catch (AVException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }

        /** Saves a message with the thread's contact; blank text saves nothing. */
        void send(String content, SaveCallback callback) {
            if (content.trim().isEmpty()) {
                return;
            }
            AVObject message = new AVObject(MESSAGE_CLASS);
            message.put("thread", id());
            message.put("contact", prefs.getString("contact", null));
            message.put("content", content);
            message.saveInBackground(callback);
        }

        /** Made on first use and kept for the install. */
        private String id() {
            String id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("id", id).apply();
            }
            return id;
        }
    }
}
