/*
 * Edits a link secret held in one text field, which setLoadedData fills from a decoded LinkItem
 * and buildData turns back into one.
 */
package com.dalletra.secretsafelite;

import android.widget.TextView;

import app.password.CryptoProvider;

import app.vault.DataItem;
import app.vault.LinkItem;

public class Editor_link extends SecretEditActivity
{
    private TextView linkText;

    @Override
    protected DataItem buildData()
    {
        return new LinkItem(linkText.getText().toString());
    }

    @Override
    protected void setLoadedData(long id, byte[] data)
    {
        LinkItem item = (LinkItem) CryptoProvider.decodeSecret("link", data, id);
        // If decoding yields null the field keeps whatever the layout gave it.
        if(item == null) return;
        linkText.setText(item.getLink());
    }

    @Override
    protected void setupForm()
    {
        linkText = findViewById(R.id.control_editDialog_link);
        // Registers the activity itself as the TextWatcher, so edits reach the text-change
        // handling inherited from the base class.
        linkText.addTextChangedListener(this);

        int editorFont = app.getEditorFont();
        titleInput.setTextAppearance(this, editorFont);
        linkText.setTextAppearance(this, app.getEditorMultiFont());
        // Focus moves to the link only when the inherited editing flag is set.
        if(editing) linkText.requestFocus();
    }

    @Override
    protected String getDefaultTitle()
    {
        return getResources().getString(R.string.selection_type_link);
    }

    @Override
    protected int getLayoutId() { return R.layout.secret_editor_link; }

    @Override
    protected void resetExtraFields()
    {
        linkText.setText("");
    }
}
