/*
 * Edits a contact as a dynamic list of rows, each a type Spinner next to an EditText. The rows are
 * kept in the parallel lists fieldSpinners and fieldEditors, and row i is also container child
 * baseChildCount + i. Rows are added from moreSpinner, whose position 0 is a placeholder, so
 * position n adds type n - 1. Choosing the last entry of a row's spinner deletes that row.
 * userReady is false during setupForm and setLoadedData and becomes true in onPostResume, so
 * spinner callbacks raised while the form is being built do nothing. buildData turns the rows back
 * into a ContactItem of alternating type id and value.
 */
package com.dalletra.secretsafelite;

import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.password.CryptoProvider;

import app.vault.ContactItem;
import app.vault.DataItem;

public class Editor_contact extends SecretEditActivity {

    /**
     * Indexed by a row's type id, so addField needs a typeId from 0 to 6 or it throws
     * ArrayIndexOutOfBoundsException.
     */
    private final static int[] autoLinkMasks = {
            Linkify.EMAIL_ADDRESSES,
            Linkify.EMAIL_ADDRESSES,
            Linkify.PHONE_NUMBERS,
            Linkify.PHONE_NUMBERS,
            Linkify.PHONE_NUMBERS,
            Linkify.PHONE_NUMBERS,
            Linkify.WEB_URLS
    };

    /* Members only used for editing a contact */

    private ViewGroup container;
    /**
     * Number of container children present before any row is added; row i sits at child index
     * baseChildCount + i.
     */
    private int baseChildCount;
    private List<Spinner> fieldSpinners;
    private List<EditText> fieldEditors;
    private Spinner moreSpinner;
    private LayoutInflater inflater;

    /**
     * Guards the spinner callbacks; false until onPostResume.
     */
    private boolean userReady = false;

    /**
     * fieldId is the row's position when it is added; removal looks up the row's current position
     * by its spinner, since removing a row moves the later ones up.
     */
    private void addField(final int fieldId, final int typeId, final String value) {

        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.secret_editor_contact_attribute, null);
        // Rows are appended at the end of the container, which keeps the baseChildCount + index
        // mapping correct.
        container.addView(linearLayout);

        final Spinner spinner = (Spinner) linearLayout.getChildAt(0);
        // Changing the selection here can raise the listener; removeField ignores it while
        // userReady is false.
        spinner.setSelection(typeId);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int index, long id) {
                // fieldId is only passed through; removeField finds the row by its spinner
                // instance.
                Editor_contact.handleFieldRemoved(Editor_contact.this, (Spinner) adapterView, fieldId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                /* ignore */
            }
        });
        fieldSpinners.add(spinner);

        final EditText editText = (EditText) linearLayout.getChildAt(1);
        editText.setTextAppearance(this, app.getEditorFont());
        editText.addTextChangedListener(this);
        // A null value leaves the editor empty.
        if (value != null)
            editText.setText(value);
        editText.setAutoLinkMask(autoLinkMasks[typeId]);
        // Focus moves to the row just added.
        editText.requestFocus();
        fieldEditors.add(editText);
    }

    private void onMoreSelected(final Spinner spinner) {

        if (!userReady)
            return;

        final int selectedPos = spinner.getSelectedItemPosition();
        // Position 0 is the placeholder entry and adds nothing.
        if (selectedPos == 0)
            return;

        // The new row's id is the current row count, which is the index it will take.
        final int fieldId = fieldEditors.size();
        addField(fieldId, selectedPos - 1, "");

        // Resetting to the placeholder raises the listener again, which then sees position 0 and
        // returns.
        moreSpinner.setSelection(0);
    }

    static void handleMoreSelected(Editor_contact parent, Spinner spinner) {
        parent.onMoreSelected(spinner);
    }

    /* internal callback from added fields, if one gets removed */
    private void removeField(Spinner spinner, int fieldId) {

        if (!userReady)
            return;

        final int selectedPos = spinner.getSelectedItemPosition();
        // Only the last entry of the type list means delete; with 8 entries that is position 7.
        if (selectedPos != spinner.getCount() - 1)
            return;

        // Removes the same index from both lists and the container; with baseChildCount 3,
        // deleting row 1 removes container child 4.
        final int index = fieldSpinners.indexOf(spinner);
        fieldSpinners.remove(index);
        fieldEditors.remove(index);
        container.removeViewAt(baseChildCount + index);
    }

    static void handleFieldRemoved(Editor_contact parent, Spinner spinner, int fieldId) {
        parent.removeField(spinner, fieldId);
    }

    /* (non-Javadoc)
     * @see com.dalletra.secretsafelite.SecretEditActivity#resetExtraFields()
     */
    @Override
    protected void resetExtraFields() {

        // Clears the values but keeps the rows and their types.
        for (TextView tv : fieldEditors)
            tv.setText("");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.secret_editor_contact;
    }

    /* (non-Javadoc)
     * @see com.dalletra.secretsafelite.SecretEditActivity#setLoadedData(long, byte[])
     */
    @Override
    protected void setLoadedData(final long itemId, final byte[] encoded) {

        userReady = false;

        // If decoding returns null, no rows are added.
        ContactItem contactItem = (ContactItem) CryptoProvider.decodeSecret("contact", encoded, itemId);
        if (contactItem == null) return;

        final String[] itemNames = getResources().getStringArray(R.array.contact_field_ids);
        final String[] itemValues = contactItem.toParts();
        // Reads length / 2 pairs; an odd trailing element is dropped.
        for (int i = 0; i < itemValues.length / 2; i++) {
            String type = itemValues[i * 2];
            String content = itemValues[i * 2 + 1];
            int type_id = -1;
            for (int j = 0; j < itemNames.length; j++) {
                if (itemNames[j].equals(type)) {
                    type_id = j;
                    break;
                }
            }
            // Types not found in contact_field_ids get no row.
            if (type_id == -1)
                continue;

            addField(fieldEditors.size(), type_id, content);
        }
    }

    /* (non-Javadoc)
     * @see com.dalletra.secretsafelite.SecretEditActivity#setupForm()
     */
    @Override
    protected void setupForm() {

        userReady = false;

        inflater = LayoutInflater.from(this);

        fieldSpinners = new ArrayList<>();
        fieldEditors = new ArrayList<>();

        container = findViewById(R.id.control_editDialog_layout);
        // Must be read before the first addField, while the container holds only its fixed
        // children.
        baseChildCount = container.getChildCount();

        moreSpinner = findViewById(R.id.control_editDialog_contact_field_more);
        // The "more" list comes from a separate array whose first entry is the placeholder.
        ArrayAdapter<CharSequence> more_adapter = ArrayAdapter.createFromResource(this, R.array.contact_field_res_names_more, R.layout.spinner_textview);
        more_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        moreSpinner.setAdapter(more_adapter);
        moreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View v, int index, long id) {
                Editor_contact.handleMoreSelected(Editor_contact.this, (Spinner) adapterView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                /* ignore */
            }
        });
        int editorFont = app.getEditorFont();
        titleInput.setTextAppearance(this, editorFont);
        if (editing)
            titleInput.requestFocus();
        // Asks for the soft keyboard to be shown when the window opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // From here on, spinner selections add or remove rows.
        userReady = true;
    }

    /* (non-Javadoc)
     * @see com.dalletra.secretsafelite.SecretEditActivity#buildData()
     */
    @Override
    protected DataItem buildData() {

        final String[] itemNames = getResources().getStringArray(R.array.contact_field_ids);
        String[] newAttributes = new String[fieldEditors.size() * 2];
        int attributeIndex = 0;
        for (int i = 0; i < fieldEditors.size(); i++) {
            // The spinner position is used directly as the index into contact_field_ids.
            String type = itemNames[fieldSpinners.get(i).getSelectedItemPosition()];
            String content = fieldEditors.get(i).getText().toString();
            newAttributes[attributeIndex++] = type;
            newAttributes[attributeIndex++] = content;
        }
        // Pairs are written in on-screen row order.
        return new ContactItem(newAttributes);
    }

    /* (non-Javadoc)
     * @see com.dalletra.secretsafelite.SecretEditActivity#applyDefaults()
     */
    @Override
    protected void applyDefaults() {

        // A new contact starts with one empty row of type 0.
        addField(0, 0, "");
    }

    /* (non-Javadoc)
     * @see com.dalletra.secretsafelite.SecretEditActivity#getDefaultTitle()
     */
    @Override
    protected String getDefaultTitle() {
        return getResources().getString(R.string.selection_type_contact);
    }
}
