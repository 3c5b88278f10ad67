/*
 * Shows a NoteItem's text in one text view, with a single space when it is empty. initViews sets
 * the multi-line editor font and the accent link colour and makes the view scroll its own content.
 */
package com.dalletra.secretsafelite;

import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import app.util.UiHelper;

import app.vault.DataItem;
import app.vault.NoteItem;
import app.vault.TextUtil;

/**
 * Activity to display a secret of type note
 * <p/>
 */
@SuppressWarnings("ConstantConditions")
public class Display_note extends SecretDetailActivity {

    /* (non-Javadoc)
    * @see com.dalletra.secretsafelite.SecretDetailActivity#displayData(app.vault.DataItem)
    */
    @Override
    protected void displayData(final DataItem item) {

        final TextView textText = findViewById(R.id.control_displayDialog_note);
        // The item must be a NoteItem, or this cast throws.
        final NoteItem noteItem = (NoteItem) item;
        final String text = noteItem.getNote();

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

        final TextView textText = findViewById(R.id.control_displayDialog_note);
        textText.setTextAppearance(this, app.getEditorMultiFont());
        textText.setLinkTextColor(UiHelper.accentColor);
        // Lets the note scroll inside its own view.
        textText.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.secret_display_note;
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected Class getEditClass() {
        return Editor_note.class;
    }
}
