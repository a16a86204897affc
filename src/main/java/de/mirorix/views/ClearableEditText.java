/*
 * Wraps an inflated EditText with a clear button and an optional inline label, and acts as the
 * text's focus, click and change handler itself. The clear button is shown only for non-empty
 * text. On focus changes it also needs focus. Registered listeners get onTextChanged after every
 * edit and onSearchRequested for the keyboard search action. Clicking the clear button, or calling
 * clearText, empties the field and then sends onCleared. Search and clear calls pass the window
 * token and the view's tag.
 */
package de.mirorix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.mirorix.alpregio.LauschtourBayerischSchwaben.R;
import de.mirorix.utils.DimensionUtils;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class ClearableEditText extends FrameLayout implements View.OnFocusChangeListener, View.OnClickListener, TextWatcher{

    public interface ClearableEditTextListener {
        public void onCleared (IBinder windowToken, String tag);
        public void onSearchRequested (IBinder windowToken, String tag, String newText);
        public void onTextChanged();
    }

    private ImageView mClearButton;
    private EditText mEditText;
    private TextView mInlineLabel;
    private List<ClearableEditTextListener> mListeners;

    public ClearableEditText (Context context){
        this(context, null, 0);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClearableEditText (Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        Log.e(getClass(), "Constructor called");

        // The hint and left image are copied into locals before the array is recycled.
        final TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.Common);
        final String hint = attributes.getString(R.styleable.Common_hint);
        Drawable leftImage = attributes.getDrawable(R.styleable.Common_listImage);
        attributes.recycle();

        mListeners = new ArrayList<ClearableEditTextListener>();
        LayoutInflater.from(context).inflate(R.layout.clearable_edittext, this, true);
        mInlineLabel = (TextView) findViewById(R.id.clearable_edittext_inlinelabel);
        mEditText = (EditText) findViewById(R.id.clearable_edittext_input);
        mEditText.setOnFocusChangeListener(this);
        mEditText.addTextChangedListener(this);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean eventHandled = false;
                // Only the search action is consumed; other actions return false so the editor's
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    onSearchRequested(v);
                    eventHandled = true;
                }
                return eventHandled;
            }
        });
        if (hint != null) {
            mEditText.setHint(hint);
        }

        if (leftImage != null){
            // setCompoundDrawables uses the drawable's current bounds, so they must be set first.
            DimensionUtils.setImageBounds(getContext(),  leftImage, 35);
            mEditText.setCompoundDrawables(leftImage, null, null, null);
        }

          mClearButton = (ImageView) findViewById(R.id.clearable_edittext_clear);
          mClearButton.setOnClickListener(this);
    }

    public void addClearListener (ClearableEditTextListener listener) {
        // Duplicates are ignored; this one list receives clear, search and text-change calls
        // alike.
        if (!mListeners.contains(listener)){
            mListeners.add(listener);
        }
    }

    public void removeClearListener (ClearableEditTextListener listener){
        mListeners.remove(listener);
    }

    public void setInlineText(int textResId){
        mInlineLabel.setVisibility(View.VISIBLE);
        mInlineLabel.setText(textResId);
        // Replaces the edit text's whole padding, so top and bottom become 0.
        mEditText.setPadding(DimensionUtils.dpToPx(getContext(), 40), 0, DimensionUtils.dpToPx(getContext(), 50), 0);
    }
    public void setHint(String hint){
        mEditText.setHint(hint);
    }

    public void setText(String text){
        mEditText.setText(text);
    }

    public void clearText(){
        // Goes through onClick so listeners receive onCleared just as after a tap on the button.
        onClick(mClearButton);
    }

    public String getText(){
        // Never returns null; empty input gives "".
        return (mEditText.getText() != null && mEditText.getText().length() > 0) ? mEditText.getText().toString() : "";
    }

    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus hides the button even when there is text; gaining focus shows it only for
        // non-empty text.
        mClearButton.setVisibility(hasFocus && mEditText.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    public void onClick(View v) {
        // Setting empty text fires afterTextChanged first, so listeners get onTextChanged and the
        // button hides before onCleared is sent.
        mEditText.setText("");
        onTextCleared();
    }

    public void afterTextChanged(Editable s) {
        onTextChanged();
        // Any non-empty text shows the button whether or not the field has focus.
        mClearButton.setVisibility(s.toString().length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }


    /** Search action triggered through soft keyboard. */
      private void onSearchRequested(TextView v) {
          for (ClearableEditTextListener listener : mListeners){
              if (listener != null){
                  // The tag must be a String or null, or the cast throws ClassCastException; empty
                  // input is passed as "".
                  listener.onSearchRequested(getWindowToken(), (String) getTag(), getText());
              }
          }
      }

      private void onTextChanged() {
          for (ClearableEditTextListener listener : mListeners){
              if (listener != null){
                  listener.onTextChanged();
              }
          }
      }

      private void onTextCleared() {
        for (ClearableEditTextListener listener : mListeners){
            if (listener != null){
                listener.onCleared(getWindowToken(), (String) getTag());
            }
        }
      }
}
