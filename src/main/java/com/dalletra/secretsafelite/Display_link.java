/*
 * Shows a LinkItem's link in one text view, with a single space when it is empty. initViews gives
 * it the multi-line editor font and the accent link colour.
 */
package com.dalletra.secretsafelite;

import android.widget.TextView;

import app.util.UiHelper;

import app.vault.DataItem;
import app.vault.LinkItem;
import app.vault.TextUtil;

/**
 * Activity to display a secret of type link
 * <p/>
 */
@SuppressWarnings("ConstantConditions")
public class Display_link extends SecretDetailActivity {

    /* (non-Javadoc)
      * @see com.dalletra.secretsafelite.SecretDetailActivity#displayData(app.vault.DataItem)
      */
    @Override
    protected void displayData(final DataItem item) {

        final TextView textText = findViewById(R.id.control_displayDialog_link);
        // The item must be a LinkItem, or this cast throws.
        final LinkItem linkItem = (LinkItem) item;
        final String text = linkItem.getLink();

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

        // This view is not null-checked here, unlike in displayData, so the layout must contain
        // it.
        final TextView textText = findViewById(R.id.control_displayDialog_link);
        textText.setTextAppearance(this, app.getEditorMultiFont());
        textText.setLinkTextColor(UiHelper.accentColor);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.secret_display_link;
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected Class getEditClass() {
        return Editor_link.class;
    }
}
