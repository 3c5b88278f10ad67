/*
 * Edits a plain note secret held in one multi-line text field, loaded from a decoded NoteItem and
 * saved back through buildData; key presses in the field are reported to the session timer.
 */
package com.dalletra.secretsafelite;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import app.password.CryptoProvider;
import app.util.SessionTimer;

import app.vault.DataItem;
import app.vault.NoteItem;

public class Editor_note extends SecretEditActivity implements View.OnKeyListener
{
    private EditText noteText;

    /**
     * Reports each key event as activity; returning false lets the field still process the key.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        SessionTimer.touch(this);
        return false;
    }

    @Override
    protected DataItem buildData()
    {
        // Converts the Editable to a String so the item holds a snapshot rather than the live text
        // buffer.
        return new NoteItem(noteText.getText().toString());
    }

    @Override
    protected void setLoadedData(long id, byte[] data)
    {
        NoteItem item = (NoteItem) CryptoProvider.decodeSecret("note", data, id);
        // A null decode leaves the field untouched.
        if(item == null) return;
        noteText.setText(item.getNote());
    }

    @Override
    protected void setupForm()
    {
        noteText = findViewById(R.id.control_editDialog_note);
        noteText.addTextChangedListener(this);

        titleInput.setTextAppearance(this, app.getEditorFont());
        noteText.setTextAppearance(this, app.getEditorMultiFont());

        noteText.setOnKeyListener(this);
        // Focus goes to the note only when the inherited editing flag is set.
        if(editing) noteText.requestFocus();
    }

    @Override
    protected String getDefaultTitle()
    {
        return getResources().getString(R.string.selection_type_note);
    }

    @Override
    protected int getLayoutId() { return R.layout.secret_editor_note; }

    @Override
    protected void resetExtraFields()
    {
        noteText.setText("");
    }
}
