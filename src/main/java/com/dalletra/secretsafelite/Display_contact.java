/*
 * Shows a contact as a list of labelled rows built at run time. item.toParts() yields a flat array
 * of alternating type id and value. Each type id is looked up in contact_field_ids and labelled
 * with the string at the same index in contact_field_res_names. Types starting with "m" or "p"
 * whose value is longer than three characters after trimming get a phone-row layout whose SMS icon
 * opens an sms: URI. initViews must run before displayData, because it sets the inflater,
 * container and font that displayData uses.
 */
package com.dalletra.secretsafelite;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.UiHelper;

import app.vault.DataItem;
import app.vault.TextUtil;

/**
 * Activity to display a secret of type contact.
 */
@SuppressWarnings("ConstantConditions")
public class Display_contact extends SecretDetailActivity {

    /**
     * Parent of the inflated rows; set in initViews.
     */
    private LinearLayout fieldContainer;
    private LayoutInflater inflater;
    private int textAppearance;

    private void sendSms(String address) {

        // If no installed app handles the sms: URI, startActivity throws; the exception is caught
        // and reported with a toast.
        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("sms:" + address));
        try {
            startActivity(i);
        } catch (Exception ex) {
            Log.e("secretsafelite.UI", "No SMS function.", ex);
            Toast.makeText(this, getResources().getString(R.string.alert_no_sms), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display the fields of the contact, one row per type/value pair.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void displayData(final DataItem item) {

        final String itemNames[] = getResources().getStringArray(R.array.contact_field_ids);
        final String itemValues[] = item.toParts();
        // Walks the array in pairs; an odd trailing element is skipped, so a length of 5 visits i
        // = 0 and 2 only.
        for (int i = 0; i < itemValues.length - 1; i += 2) {
            String type = itemValues[i];
            String content = itemValues[i + 1];
            TextView textContent, textType;
            int type_id = -1;
            for (int k = 0; k < itemNames.length; k++) {
                if (itemNames[k].equals(type)) {
                    type_id = k;
                    break;
                }
            }
            // A type not found in contact_field_ids is skipped without showing a row.
            if (type_id == -1)
                continue;

            String field_res_names[] = getResources().getStringArray(R.array.contact_field_res_names);

            // Trimming matters here: "  123 " trims to length 3 and gets a plain row, while "0123"
            // gets the phone row.
            if ((type.startsWith("m") || type.startsWith("p")) && content != null && content.trim().length() > 3) {
                /* a phone number */
                LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.secret_display_contact_attribute_phone, null);
                fieldContainer.addView(linearLayout);

                // Handles two phone-row structures: label and icon nested in an inner layout, or
                // label, value and icon side by side.
                View v = linearLayout.getChildAt(0);
                if (v instanceof LinearLayout) {
                    /* label and SMS icon are wrapped in a nested LinearLayout */
                    LinearLayout fieldLayout = (LinearLayout) linearLayout.getChildAt(0);
                    textType = (TextView) fieldLayout.getChildAt(0);
                    textContent = (TextView) linearLayout.getChildAt(1);
                    ImageView smsIcon = (ImageView) fieldLayout.getChildAt(1);
                    if (smsIcon != null)
                        smsIcon.setOnClickListener(view -> onSmsClicked(content, view));
                } else {
                    /* flat layout: label, value and SMS icon side by side */
                    textType = (TextView) v;
                    textContent = (TextView) linearLayout.getChildAt(1);
                    ImageView smsIcon = (ImageView) linearLayout.getChildAt(2);
                    if (smsIcon != null)
                        smsIcon.setOnClickListener(view -> onSmsClicked(content, view));
                }
            } else {
                /* not a phone number */
                LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.secret_display_contact_attribute, null);
                fieldContainer.addView(linearLayout);

                textType = (TextView) linearLayout.getChildAt(0);
                textContent = (TextView) linearLayout.getChildAt(1);
            }

            textContent.setTextAppearance(this, textAppearance);
            textContent.setLinkTextColor(UiHelper.accentColor);
            // type_id indexes both resource arrays, so their entries must stay in the same order.
            textType.setText(field_res_names[type_id] + " : ");
            // An empty value shows a single space.
            if (TextUtil.isNotEmpty(content))
                textContent.setText(content);
            else
                textContent.setText(" ");
        }
    }

    /**
     * Should get the views of a layout.
     */
    @Override
    protected void initViews() {

        inflater = LayoutInflater.from(this);
        fieldContainer = findViewById(R.id.control_displayDialog_contact_linear);
        textAppearance = app.getEditorFont();
    }

    private void onSmsClicked(String content, View view) {
        sendSms(content);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.secret_display_contact;
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected Class getEditClass() {
        return Editor_contact.class;
    }
}
