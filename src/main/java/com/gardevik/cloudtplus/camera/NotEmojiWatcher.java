/*
 * Strips emoji from newly entered text in one EditText. onTextChanged records where the new text
 * starts and how long it is, then afterTextChanged filters just that range by code point. If
 * anything was removed, it replaces the range, moves the cursor and shows a toast.
 */
package com.gardevik.cloudtplus.camera;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.gardevik.cloudt.countapp.R;

/**
 * 输入框不允许输入表情：新输入的表情被去掉，并提示用户
 */
public class NotEmojiWatcher implements TextWatcher {
    private EditText editText;
    private Context context;
    // 本次新输入文字的位置和长度
    private int start;
    private int count;

    public NotEmojiWatcher(EditText editText, Context context) {
        this.editText = editText;
        this.context = context;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // afterTextChanged reads these values, so they must be set by this callback first.
        this.start = start;
        this.count = count;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the text just typed or pasted is checked.
        int end = start + count;
        // Example: typing "a😀" at offset 3 gives start 3 and count 3, because the emoji is a
        // surrogate pair of two chars.
        CharSequence input = s.subSequence(start, end);
        StringBuilder kept = new StringBuilder();
        // Steps by code point so that a surrogate pair is tested and kept or dropped as one unit.
        for (int i = 0; i < input.length(); ) {
            int codePoint = Character.codePointAt(input, i);
            if (!isEmoji(codePoint)) {
                kept.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        // Lengths are in chars, so the earlier example keeps "a" (1 < 3), replaces 3..6 with it
        // and leaves the cursor at 4.
        if (kept.length() < input.length()) {
            // The replacement calls this watcher again (with text that holds no emoji), which
            // overwrites start, so it is kept here first.
            int at = start;
            s.replace(at, end, kept);
            editText.setSelection(at + kept.length());
            Toast.makeText(context, R.string.views_no_emoji, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 表情符号、杂项符号与装饰符号，以及组合表情用的连接符和变体选择符
     */
    private static boolean isEmoji(int codePoint) {
        // The first range lies above the BMP, so its code points arrive as surrogate pairs that
        // codePointAt joins.
        return (codePoint >= 0x1F000 && codePoint <= 0x1FAFF)
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || codePoint == 0x200D || codePoint == 0xFE0F || codePoint == 0x20E3;
    }
}
