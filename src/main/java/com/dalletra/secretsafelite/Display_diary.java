/*
 * Fills the diary screen's date and text views from a DiaryItem, showing a single space for a
 * missing date or empty text. initViews applies the multi-line editor font and the accent link
 * colour and makes the text scrollable.
 */
package com.dalletra.secretsafelite;

import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import java.util.Calendar;

import app.util.UiHelper;

import app.vault.DataItem;
import app.vault.DiaryItem;
import app.vault.TextUtil;

/**
 * Activity to display a secret of type diary
 * <p/>
 */
@SuppressWarnings("ConstantConditions")
public class Display_diary extends SecretDetailActivity {

    /* (non-Javadoc)
     * @see com.dalletra.secretsafelite.SecretDetailActivity#displayData(app.vault.DataItem)
     */
    @Override
    protected void displayData(final DataItem item) {

        final TextView textDate = findViewById(R.id.control_displayDialog_diary_date);
        final TextView textText = findViewById(R.id.control_displayDialog_diary_text);
        // The item must be a DiaryItem, or this cast throws ClassCastException.
        final DiaryItem diaryItem = (DiaryItem) item;
        final Calendar cal = diaryItem.getDate();
        final String text = diaryItem.getText();

        if (textDate != null) {
            // Formats the date with DiaryItem.displayDateFormat.
            if (cal != null)
                textDate.setText(DiaryItem.displayDateFormat.format(cal.getTime()));
            else
                textDate.setText(" ");
        }
        if (textText != null) {
            if (TextUtil.isNotEmpty(text))
                textText.setText(text);
            else
                textText.setText(" ");
        }
    }

    /* (non-Javadoc)
     * @see com.dalletra.secretsafelite.SecretDetailActivity#initViews()
     */
    @Override
    protected void initViews() {

        final TextView textText = findViewById(R.id.control_displayDialog_diary_text);
        textText.setTextAppearance(this, app.getEditorMultiFont());
        textText.setLinkTextColor(UiHelper.accentColor);
        // Lets the text view scroll its own content.
        textText.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.secret_display_diary;
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected Class getEditClass() {
        return Editor_diary.class;
    }
}
