/*
 * Fills the PIN screen's three text views with a PinItem's PIN, PUK and info. Each empty value is
 * shown as a single space, and displayData skips any view missing from the layout. initViews gives
 * PIN and PUK the single-line editor font, and gives the info field the multi-line font and the
 * accent link colour. getEditClass names Editor_pin as the matching editor.
 */
package com.dalletra.secretsafelite;

import android.widget.TextView;

import app.util.UiHelper;

import app.vault.DataItem;
import app.vault.PinItem;
import app.vault.TextUtil;

/**
 * Activity to display a secret of type PIN.
 * <p/>
 */
@SuppressWarnings("ConstantConditions")
public class Display_pin extends SecretDetailActivity {

    /* (non-Javadoc)
    * @see com.dalletra.secretsafelite.SecretDetailActivity#displayData(app.vault.DataItem)
    */
    @Override
    protected void displayData(final DataItem item) {

        final TextView textPin = findViewById(R.id.control_displayDialog_pin);
        final TextView textPuk = findViewById(R.id.control_displayDialog_puk);
        final TextView textInfo = findViewById(R.id.control_displayDialog_info);
        // The item must be a PinItem; the three views are filled from its PIN, PUK and info.
        final PinItem pinItem = (PinItem) item;
        final String pin = pinItem.getPin();
        final String puk = pinItem.getPuk();
        final String info = pinItem.getInfo();

        // Each field follows the same rule: shown as is when non-empty, otherwise as a single
        // space.
        if (textPin != null) {
            if (TextUtil.isNotEmpty(pin))
                textPin.setText(pin);
            else
                textPin.setText(" ");
        }
        if (textPuk != null) {
            if (TextUtil.isNotEmpty(puk))
                textPuk.setText(puk);
            else
                textPuk.setText(" ");
        }
        if (textInfo != null) {
            if (TextUtil.isNotEmpty(info))
                textInfo.setText(info);
            else
                textInfo.setText(" ");
        }
    }

    /* (non-Javadoc)
     * @see com.dalletra.secretsafelite.SecretDetailActivity#initViews()
     */
    @Override
    protected void initViews() {

        final TextView textPin = findViewById(R.id.control_displayDialog_pin);
        final TextView textPuk = findViewById(R.id.control_displayDialog_puk);
        final TextView textInfo = findViewById(R.id.control_displayDialog_info);
        // PIN and PUK share one editor font, read once.
        final int textAppearance = app.getEditorFont();
        textPin.setTextAppearance(this, textAppearance);
        textPuk.setTextAppearance(this, textAppearance);
        // Only the info field gets the multi-line font and link colour.
        textInfo.setTextAppearance(this, app.getEditorMultiFont());
        textInfo.setLinkTextColor(UiHelper.accentColor);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.secret_display_pin;
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected Class getEditClass() {
        return Editor_pin.class;
    }
}
