// Stand-in for the cloud SDK's feedback screen: the thread's messages, a text field and a send button, built in code.
package com.avos.avoscloud.feedback;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** The list is android.R.id.list, the text field android.R.id.edit, the send button android.R.id.button1. */
public class ThreadActivity extends Activity implements View.OnClickListener {
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private FeedbackAgent.FeedbackThread thread;
    private ArrayAdapter<String> adapter;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thread = new FeedbackAgent(this).getDefaultThread();

        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        input = new EditText(this);
        input.setId(android.R.id.edit);
        Button send = new Button(this);
        send.setId(android.R.id.button1);
        send.setText("发送");
        send.setOnClickListener(this);

        LinearLayout bar = new LinearLayout(this);
        bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(send);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar);
        setContentView(root);
        showMessages();
    }

    @Override
    public void onClick(View v) {
        thread.send(input.getText().toString(), new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    input.setText("");
                }
                showMessages();
            }
        });
    }

    private void showMessages() {
        adapter.clear();
        for (AVObject message : thread.sync()) {
            adapter.add(timeFormat.format(message.getCreatedAt()) + "  " + message.getString("content"));
        }
    }
}
