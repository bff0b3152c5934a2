/*
 * A text entry screen that opens with an optional preset string from the launching intent, with
 * the cursor placed at its end. OK returns non-blank text as the "str" extra with RESULT_OK.
 * Cancel closes without setting a result.
 */
package com.gardevik.cloudtplus.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gardevik.cloudt.countapp.R;

public class InputTextActivity extends AppCompatActivity implements View.OnClickListener {
    private Button btnOk;
    private Button btnCancel;
    private EditText editText;
    //传过来的默认文字内容 可以为null或空字符串
    String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_text);

        // The order matters: the extra is read first, views are found second, and the preset text
        // can then go into the EditText.
        getPassedValue();

        findView();

        setDefaultValue();

        // Added after setDefaultValue, so the preset text set there does not pass through this
        // watcher.
        editText.addTextChangedListener(new NotEmojiWatcher(editText, this));

    }

    private void getPassedValue() {
        Intent intent = getIntent();
        text = intent.getStringExtra("__record_text");
    }

    private void findView() {
        btnOk = (Button) findViewById(R.id.btnOk);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        editText = (EditText) findViewById(R.id.editText);

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

    }

    private void setDefaultValue() {
        if(text != null){
            editText.setText(text);
        }

        // The cursor goes after the last character; the index is 0 when no text was passed.
        int index = editText.getText().toString().length();
        editText.setSelection(index);
    }

    @Override
    public void onClick(View v) {
        if(v == btnCancel){
            finish();
        }else if(v == btnOk){
            Intent data = new Intent();
            String content = editText.getText().toString();
            // Whitespace-only input is rejected with a toast and the screen stays open. The
            // returned string keeps its original spacing, untrimmed.
            if("".equals(content.trim())){
                Toast.makeText(this, R.string.bim_problem_input_invalid, Toast.LENGTH_SHORT).show();
            } else {
                data.putExtra("str", content);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }
}
