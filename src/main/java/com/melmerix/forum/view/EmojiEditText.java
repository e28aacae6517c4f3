/*
 * Shows a reply bar with a placeholder text and reply, save, reply-count and send controls, plus a
 * ListView panel of emojis. Clicking the placeholder swaps in an EditText with the soft keyboard,
 * and handleBackKey swaps it back. The panel's adapter finds drawables named emoji_1, emoji_2 and
 * so on and lays them out eight per row. Clicking a cell calls insertEmoji, which puts an img tag
 * into the text, covered by an ImageSpan so the image shows while the tag stays in the text.
 * setIsComment and setKeyListener decide which controls may reappear.
 */
package com.melmerix.forum.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melmerix.base.BaseApplication;
import com.melmerix.base.util.BottomLayoutHelper;
import com.melmerix.base.util.DensityUtil;
import com.melmerix.base.util.DrawableUtil;
import com.melmerix.forum.R;

import java.util.ArrayList;

/**
 * Acts as its own TextWatcher, to recolour the send button, and as the placeholder's click
 * listener, to open the editor.
 */
public class EmojiEditText extends LinearLayout implements TextWatcher,
        View.OnClickListener {

    private TextView placeholderText;

    private EditText editText;

    private ImageView replyButton;

    private ImageView saveButton;

    private TextView replyCountView;

    private TextView sendButton;

    private ListView emojiListView;

    /**
     * When true, setIsComment hides the reply, save and reply-count views, and handleBackKey
     * leaves them hidden when the editor closes.
     */
    private boolean isComment = false;

    /**
     * Each list row holds eight emoji cells: row p shows the emojis at indexes p*8 to p*8+7 of
     * emojiIds.
     */
    private class EmojiAdapter extends BaseAdapter implements OnClickListener {

        private ArrayList<Integer> emojiIds;

        /**
         * Probes emoji_1, emoji_2 and so on in order, and stops at the first name getIdentifier
         * cannot resolve, where it returns 0. The emojis must therefore be numbered without gaps:
         * a missing emoji_5 also hides emoji_6 and every later one.
         */
        public EmojiAdapter() {
            emojiIds = new ArrayList<Integer>();
            for (int i = 1;; i++) {
                String name = "emoji_" + i;
                int drawableId = getContext().getResources().getIdentifier(
                        name, "drawable",
                        getContext().getPackageName());
                if (drawableId == 0) {
                    break;
                }
                emojiIds.add(drawableId);
            }
        }

        @Override
        public int getCount() {
            // Row count is size / 8 rounded up. For example, 20 emojis give 3 rows, and the last
            // row shows 4 cells and hides 4.
            return emojiIds == null ? 0 : ((emojiIds.size() + 7) / 8);
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EmojiViewHolder holder = null;
            // Rows are recycled: a new row inflates the layout once and caches its eight
            // ImageViews in the holder, and a reused row takes the holder from its tag.
            if (convertView == null) {
                holder = new EmojiViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.emoji_panel_adapter, null);
                holder.image1 = (ImageView) convertView.findViewById(R.id.img1);
                holder.image2 = (ImageView) convertView.findViewById(R.id.img2);
                holder.image3 = (ImageView) convertView.findViewById(R.id.img3);
                holder.image4 = (ImageView) convertView.findViewById(R.id.img4);
                holder.image5 = (ImageView) convertView.findViewById(R.id.img5);
                holder.image6 = (ImageView) convertView.findViewById(R.id.img6);
                holder.image7 = (ImageView) convertView.findViewById(R.id.img7);
                holder.image8 = (ImageView) convertView.findViewById(R.id.img8);
                convertView.setTag(holder);
            } else {
                holder = (EmojiViewHolder) convertView.getTag();
            }

            // Every cell is rebound on each call, since a recycled row may still show another
            // row's emojis.
            bindEmojiCell(holder.image1, emojiIds, position * 8);
            bindEmojiCell(holder.image2, emojiIds, position * 8 + 1);
            bindEmojiCell(holder.image3, emojiIds, position * 8 + 2);
            bindEmojiCell(holder.image4, emojiIds, position * 8 + 3);
            bindEmojiCell(holder.image5, emojiIds, position * 8 + 4);
            bindEmojiCell(holder.image6, emojiIds, position * 8 + 5);
            bindEmojiCell(holder.image7, emojiIds, position * 8 + 6);
            bindEmojiCell(holder.image8, emojiIds, position * 8 + 7);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // bindEmojiCell set the cell's id to index + 1, which matches the drawable numbering:
            // the cell at index 0 holds emoji_1, so its id 1 gives the name emoji_1.
            String drawableName = "emoji_" + v.getId();
            EmojiEditText.this.insertEmoji(drawableName);
        }

        /**
         * Cells past the end of the list are made INVISIBLE rather than GONE, so the last row
         * keeps its eight-column spacing. Exceptions are printed and swallowed, so one failing
         * cell does not stop the rest of the row from binding.
         */
        private void bindEmojiCell(ImageView imgView,
                ArrayList<Integer> emojiIds, int index) {
            try {
                if (emojiIds.size() > index) {
                    imgView.setVisibility(View.VISIBLE);
                    imgView.setImageResource(emojiIds.get(index));
                } else {
                    imgView.setVisibility(View.INVISIBLE);
                }
                // Overwrites the layout id; later lookups of the cells go through the holder, not
                // findViewById.
                imgView.setId(index + 1);

                imgView.setOnClickListener(this);
                // The background is a state drawable from DrawableUtil, built from a transparent
                // layer and a translucent grey layer.
                imgView.setBackgroundDrawable(DrawableUtil.createStateDrawable(
                        new ColorDrawable(Color.TRANSPARENT),
                        new ColorDrawable(0x88E0E0E0)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        class EmojiViewHolder {

            ImageView image1;

            ImageView image2;

            ImageView image3;

            ImageView image4;

            ImageView image5;

            ImageView image6;

            ImageView image7;

            ImageView image8;
        }
    }
    /**
     * Inflates the layout into this view and wires up the children; the bar starts collapsed with
     * the emoji panel GONE.
     */
    public EmojiEditText(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.forum_emoji_edittext, this);
        editText = (EditText) this.findViewById(R.id.edit);
        placeholderText = (TextView) this.findViewById(R.id.text);
        emojiListView = (ListView) this.findViewById(R.id.emoji_listview);
        replyCountView = (TextView) this.findViewById(R.id.replyCount);
        replyButton = (ImageView) this.findViewById(R.id.reply);
        sendButton = (TextView) this.findViewById(R.id.send);
        replyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no key listener the text is read-only, so the panel is kept closed instead
                // of toggled.
                if (getKeyListener() == null) {
                    emojiListView.setVisibility(View.GONE);
                    return;
                }

                if (emojiListView.getVisibility() == View.GONE) {
                    // Opening the panel: it becomes visible 100 ms after the keyboard hide request
                    // issued just below.
                    BaseApplication.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    emojiListView.setVisibility(View.VISIBLE);
                                }
                            }, 100);
                    InputMethodManager imm = (InputMethodManager) getContext()
                            .getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            editText.getWindowToken(), 0);
                } else {
                    emojiListView.setVisibility(View.GONE);
                }
            }
        });
        emojiListView.setVisibility(View.GONE);
        emojiListView.setAdapter(new EmojiAdapter());
        // The row selector is transparent in every state, so tapping a row shows no highlight;
        // only the single cells carry a pressed colour.
        emojiListView.setSelector(DrawableUtil.createStateDrawable(
                new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(
                        Color.TRANSPARENT)));
        saveButton = (ImageView) this.findViewById(R.id.save);
        saveButton.setVisibility(View.VISIBLE);

        editText.addTextChangedListener(EmojiEditText.this);
        placeholderText.setOnClickListener(EmojiEditText.this);

        // The cast requires the context to be an Activity; any other context throws
        // ClassCastException here.
        BottomLayoutHelper helper = new BottomLayoutHelper((Activity) getContext(), this);
        helper.attach();
    }

    /**
     * Switches to editing: the placeholder goes out, the EditText comes in with focus, the
     * keyboard is requested, and only the send button stays among the bar's controls.
     */
    public void showEditor() {
        placeholderText.setVisibility(View.GONE);
        editText.setVisibility(View.VISIBLE);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        replyButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        replyCountView.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
    }

    /**
     * Ignores every key but BACK. For BACK it hides the keyboard and returns to the placeholder;
     * the emoji panel's visibility is left as it is.
     */
    public void handleBackKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            editText.setVisibility(View.GONE);
            placeholderText.setVisibility(View.VISIBLE);
            if (!isComment) {
                replyButton.setVisibility(View.VISIBLE);
                // INVISIBLE here, unlike GONE in showEditor, so the save button keeps its space in
                // the collapsed bar.
                saveButton.setVisibility(View.INVISIBLE);
                replyCountView.setVisibility(View.VISIBLE);
                // The count is shown only when it has text; an empty or null count is hidden
                // again.
                if (TextUtils.isEmpty(replyCountView.getText())) {
                    replyCountView.setVisibility(View.GONE);
                }
            }
            sendButton.setVisibility(View.GONE);
        }
    }

    public void insertEmoji(String drawableName) {
        final int drawableId = this.getResources().getIdentifier(drawableName, "drawable", getContext().getPackageName());
        Drawable drawable = getResources().getDrawable(drawableId);
        int height = DensityUtil.dp2px(25);
        drawable.setBounds(0, 0, height, height);
        ImageSpan span = new ImageSpan(drawable);
        String html = "<img src=\"drawable://" + drawableName + "\"/>";
        SpannableString spannable = new SpannableString(html);
        // EXCLUSIVE_EXCLUSIVE keeps text typed just before or after the emoji out of the span.
        spannable.setSpan(span, 0, spannable.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Editable editable = editText.getEditableText();
        int position = editText.getSelectionStart();
        // Automatically set to -1, if you haven't clicked in the EditText.
        if (position < 0 || position >= editable.length()) {
            editable.append(spannable);
        } else {
            editable.insert(position, spannable);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }

    public EditText getEditText() {
        return editText;
    }

    public View getEmojiListView() {
        return emojiListView;
    }

    public KeyListener getKeyListener() {
        return editText.getKeyListener();
    }

    public ImageView getSaveBtn() {
        return saveButton;
    }

    public Editable getText() {
        return editText.getText();
    }

    /**
     * A placeholder click clears this view's tag and then opens the editor.
     */
    @Override
    public void onClick(View v) {
        setTag(null);
        showEditor();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The text is trimmed first, so whitespace-only input such as "  " keeps the send label
        // grey.
        if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
            sendButton.setTextColor(getResources().getColor(R.color.title_bg_color));
        } else {
            sendButton.setTextColor(getResources().getColor(R.color.main_text_color_gray));
        }
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    /**
     * Only true hides anything; passing false later does not bring the buttons back here, though
     * handleBackKey will show them again once isComment is false.
     */
    public void setIsComment(boolean isComment) {
        this.isComment = isComment;
        if (isComment) {
            replyButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            replyCountView.setVisibility(View.GONE);
        }
    }

    /**
     * A null listener makes the text read-only and removes the way into the emoji panel;
     * replyButton's handler also checks for it.
     */
    public void setKeyListener(KeyListener input) {
        if (input == null) {
            replyButton.setVisibility(View.GONE);
            emojiListView.setVisibility(View.GONE);
        } else {
            replyButton.setVisibility(View.VISIBLE);
        }
        editText.setKeyListener(input);
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
