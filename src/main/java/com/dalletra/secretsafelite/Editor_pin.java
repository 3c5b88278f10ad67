/*
 * Edits a PIN secret of three text fields, PIN, PUK and a free-form info text, which setLoadedData
 * fills from a decoded PinItem and buildData packs back in that same order. Each field reports
 * edits to the activity's text watcher.
 */
package com.dalletra.secretsafelite;

import android.widget.TextView;

import app.password.CryptoProvider;

import app.vault.DataItem;
import app.vault.PinItem;

public class Editor_pin extends SecretEditActivity
{
    private TextView pinText;
    private TextView pukText;
    private TextView infoText;

    @Override
    protected DataItem buildData()
    {
        // Argument order is pin, puk, info, matching the getters used in setLoadedData.
        return new PinItem(pinText.getText().toString(),
                pukText.getText().toString(),
                infoText.getText().toString());
    }

    @Override
    protected void setLoadedData(long id, byte[] data)
    {
        PinItem item = (PinItem) CryptoProvider.decodeSecret("pin", data, id);
        // A null decode leaves all three fields as they were.
        if(item == null) return;
        this.pinText.setText(item.getPin());
        this.pukText.setText(item.getPuk());
        this.infoText.setText(item.getInfo());
    }

    @Override
    protected void setupForm()
    {
        pinText = findViewById(R.id.control_editDialog_pin);
        pukText = findViewById(R.id.control_editDialog_puk);
        infoText = findViewById(R.id.control_editDialog_info);
        pinText.addTextChangedListener(this);
        pukText.addTextChangedListener(this);
        infoText.addTextChangedListener(this);

        // PIN and PUK share the single-line editor font with the title; only info gets the
        // multi-line font.
        int editorFont = app.getEditorFont();
        titleInput.setTextAppearance(this, editorFont);
        pinText.setTextAppearance(this, editorFont);
        pukText.setTextAppearance(this, editorFont);
        infoText.setTextAppearance(this, app.getEditorMultiFont());
        if(editing) pinText.requestFocus();
    }

    @Override
    protected String getDefaultTitle()
    {
        return getResources().getString(R.string.selection_type_pin);
    }

    @Override
    protected int getLayoutId() { return R.layout.secret_editor_pin; }

    @Override
    protected void resetExtraFields()
    {
        pinText.setText("");
        pukText.setText("");
        infoText.setText("");
    }
}
