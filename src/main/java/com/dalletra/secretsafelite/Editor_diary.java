/*
 * Edits a diary entry made of a date and free text, on top of the shared secret editor base class.
 * setupForm wires the date button and text field and starts the date at the current moment.
 * setLoadedData replaces both from a decoded DiaryItem, and buildData packs them back into one.
 * The date button opens managed dialog 99, whose DatePickerDialog reports back through onDateSet,
 * which goes through setDate so the field and the button label stay in step.
 */
package com.dalletra.secretsafelite;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import app.password.CryptoProvider;
import app.util.SessionTimer;

import java.util.Calendar;

import app.vault.DataItem;
import app.vault.DiaryItem;

public class Editor_diary extends SecretEditActivity implements View.OnKeyListener, DatePickerDialog.OnDateSetListener
{
    private EditText diaryText;
    /**
     * Set in setupForm before any dialog can open; onCreateDialog and buildData read it without a
     * null check.
     */
    private Calendar date;
    private Button   dateButton;

    /**
     * Each key event in the diary text counts as user activity for the session timer; returning
     * false leaves the key to normal handling, so typing still works.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        SessionTimer.touch(this);
        return false;
    }

    /**
     * Keeps date and the button label in step, so dateButton must already be assigned.
     */
    private void setDate(Calendar newDate)
    {
        date = newDate;
        dateButton.setText(DiaryItem.displayDateFormat.format(date.getTime()));
    }

    @Override
    protected DataItem buildData()
    {
        return new DiaryItem(date, diaryText.getText().toString());
    }

    @Override
    protected void setLoadedData(long id, byte[] data)
    {
        DiaryItem item = (DiaryItem) CryptoProvider.decodeSecret("diary", data, id);
        // A null decode leaves the form as setupForm left it, with the current date.
        if(item == null) return;
        date = item.getDate();
        dateButton.setText(DiaryItem.displayDateFormat.format(date.getTime()));

        diaryText.setText(item.getText());
    }

    @Override
    protected void setupForm()
    {
        dateButton = findViewById(R.id.control_editDialog_diary_dateButton);
        dateButton.setOnClickListener(v -> showDatePicker(v));

        diaryText = findViewById(R.id.control_editDialog_diary_text);
        diaryText.addTextChangedListener(this);

        // Must come after dateButton is found, because setDate writes the label.
        setDate(Calendar.getInstance());

        titleInput.setTextAppearance(this, app.getEditorFont());
        diaryText.setTextAppearance(this, app.getEditorMultiFont());

        diaryText.setOnKeyListener(this);
        diaryText.requestFocus();
    }

    @Override
    protected String getDefaultTitle()
    {
        return getResources().getString(R.string.selection_type_diary);
    }

    @Override
    protected int getLayoutId() { return R.layout.secret_editor_diary; }

    @Override
    public void onDateSet(DatePicker view, int yearPicked, int monthOfYearPicked,
                          int dayOfMonthPicked)
    {
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance() carries the current time of day, and set replaces only year,
        // month and day; months are zero-based in both the picker and Calendar, so 0 is January.
        calendar.set(yearPicked, monthOfYearPicked, dayOfMonthPicked);
        setDate(calendar);
    }

    @Override
    protected void resetExtraFields()
    {
        diaryText.setText("");
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;
        switch (dialogId)
        {
            case 99:
                // get the selected date
                int year = date.get(Calendar.YEAR);
                int month = date.get(Calendar.MONTH);
                int day = date.get(Calendar.DAY_OF_MONTH);

                // create a new DatePickerDialog with values you want to show
                dialog = new DatePickerDialog(this, this, year, month, day);
        }
        // Any other id falls through to the base class.
        return dialog != null ? dialog : super.onCreateDialog(dialogId);
    }

    private void showDatePicker(View v)
    {
        showDialog(99);
    }
}
