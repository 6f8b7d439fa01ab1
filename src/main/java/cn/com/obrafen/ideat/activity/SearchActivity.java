/*
 * Search screen over a web page: a text field sends its typing, search-key submits and focus
 * changes to the page as web view events through mWebViewController. The page can set the field's
 * text back through an update_search_text notification. The screen opens and closes with no
 * transition animation.
 */
package cn.com.obrafen.ideat.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.datasource.Notification;

import java.util.Map;

public class SearchActivity extends WebViewActivity {

    private static final String TAG = "SearchActivity";
    private EditText mSearchEditText;

    //---------------------------------------------------------------------------------------------
    // Activity life cycle.
    //---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero for both animations turns off the enter transition; onBackPressed does the same on
        // exit.
        overridePendingTransition(0, 0);
        mSearchEditText = (EditText) findViewById(R.id.search_edittext);
        // Fires on every change, including setText from the clear button and from
        // update_search_text, so the page gets search-typing events for those too, with an empty
        // string after a clear.
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mWebViewController.notifyWebViewEvent("search-typing", s.toString());
            }
        });
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes only the keyboard's search action; any other action
                // falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideSoftKeyboard(v);
                    mWebViewController.notifyWebViewEvent("search-keyword", v.getText().toString());
                    return true;
                } else {
                    return false;
                }
            }
        });
        mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // display recommended keywords if search text field got focus.
                if (hasFocus) {
                    mWebViewController.notifyWebViewEvent("search-recommend");
                } else {
                    // Losing focus also hides the keyboard.
                    hideSoftKeyboard(v);
                }
            }
        });

        Button clearTxtButton = (Button) findViewById(R.id.clear_txt_button);
        clearTxtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchEditText.setText("");
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    // Get layout resource id.
    //---------------------------------------------------------------------------------------------
    @Override
    protected int layoutResourceId() {
        // onCreate looks up search_edittext and clear_txt_button after super.onCreate, so this
        // layout must contain both ids; a missing one makes findViewById return null and the
        // listener setup throw.
        return R.layout.activity_search;
    }

    //---------------------------------------------------------------------------------------------
    // Event handlers.
    //---------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Finishing first and then overriding the transition makes the exit run without animation,
        // to match the entry.
        finish();
        overridePendingTransition(0, 0);
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard for the window that holds the given view.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    //---------------------------------------------------------------------------------------------
    // "Notification Event" handlers.
    //---------------------------------------------------------------------------------------------
    @Override
    public void onNotificationEvent(Map<String, String> value) {
        // Super runs first, so close, payment and avatar events still work here; this override
        // only adds the text update case.
        super.onNotificationEvent(value);
        String e = value.get(Notification.EVENT_ACTION_KEY);
        if (e.equals("update_search_text")) {
            String text = value.get("text");
            // Setting the text also triggers the watcher, which sends the new text back to the
            // page as a search-typing event.
            mSearchEditText.setText(text);
        }
    }
}
