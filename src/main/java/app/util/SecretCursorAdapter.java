/*
 * Binds a cursor of secret list rows to recycled row views, picking the texts and an icon from
 * each row's type column. The constructor resolves the format strings and decodes the six icon
 * bitmaps once, so getView only reads the cursor and formats text. setLayout records the row
 * layout and whether it shows a dated second line. getView inflates that layout and branches on
 * this flag, and changeLayout swaps the layout and asks the list to rebind.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dalletra.secretsafelite.R;
import com.dalletra.secretsafelite.SecretSafe;
import app.secret.SecretItem;

/**
 * Special SimpleCursorAdapter that display different icons depending on type of secret item,
 */
public class SecretCursorAdapter extends SimpleCursorAdapter {
    /**
     * Decoded once in the constructor and shared by every row, so scrolling decodes no bitmaps.
     */
    private Bitmap mIcon_up;
    private Bitmap mIcon_pin;
    private Bitmap mIcon_note;
    private Bitmap mIcon_link;
    private Bitmap mIcon_contact;
    private Bitmap mIcon_category;

    private LayoutInflater mInflater;
    /**
     * Layout that getView inflates; after setLayout it can differ from the one handed to the
     * superclass.
     */
    private int layout;
    /**
     * True only for the two "withdate" layouts; then text2 carries the date or the category entry
     * count.
     */
    private boolean layoutHasDate;
    private String resWithDate;
    private String resCategory;
    /**
     * One-line category formats take the title and the count; the "1" form is chosen only when the
     * count is exactly 1.
     */
    private String resCategoryCount1;
    private String resCategoryCountn;
    /**
     * Two-line formats: resCategory takes only the title for text1, and these take only the count
     * for text2.
     */
    private String resEntriesCount1;
    private String resEntriesCountn;

    public SecretCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, String listStyle) {
        this(context, layout, cursor, from, to);
    }

    /**
     * Switches to the row layout of another list style.
     */
    public void changeLayout(int layout, String listStyle) {
        setLayout(layout);
        // Rebinding makes getView apply the new layoutHasDate flag.
        notifyDataSetChanged();
    }

    public SecretCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
        super(context, layout, cursor, from, to);

        // Must run before any getView so layout and layoutHasDate are set.
        setLayout(layout);
        // Line breaks become spaces so the date and time fit on the single text2 line.
        this.resWithDate = context.getResources().getString(R.string.control_label_modified).replace("\n"," ");
        this.resCategoryCount1 = context.getResources().getString(R.string.category_1line_entries1);
        this.resCategoryCountn = context.getResources().getString(R.string.category_1line_entriesn);
        this.resCategory = context.getResources().getString(R.string.category_2lines);
        this.resEntriesCount1 = context.getResources().getString(R.string.category_2lines_entries1);
        this.resEntriesCountn = context.getResources().getString(R.string.category_2lines_entriesn);
        this.mInflater = LayoutInflater.from(context);
        this.mIcon_up = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_secret_up);
        this.mIcon_pin = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_secret_pin);
        this.mIcon_note = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_secret_note);
        this.mIcon_link = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_secret_link);
        this.mIcon_contact = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_secret_contact);
        this.mIcon_category = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_list_secret_category);
    }

    public void setLayout(int layout) {
        this.layout = layout;
        this.layoutHasDate = layout == R.layout.secret_list_twolines_withdate ||
                layout == R.layout.secret_list_twolinessmall_withdate;
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent; the holder caches the three child views in the tag so
            // recycled rows skip findViewById.
            convertView = mInflater.inflate(this.layout, null);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.list_icon);
            holder.text1 = convertView.findViewById(R.id.list_text1);
            // A layout may have no text2, which is why text2 is null-checked before each use
            // below.
            holder.text2 = convertView.findViewById(R.id.list_text2);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Cursor c = this.getCursor();
        // An out-of-range position returns the view unbound, so it keeps whatever text it showed
        // before.
        if (position >= c.getCount() || position < 0) {
            return convertView;
        }
        getCursor().moveToPosition(position);

        // Columns are read by index: 1 is the title, 2 the type, 3 the modified time and 6 the
        // entry count of a category row.
        String type = c.getString(2);
        if (SecretItem.TYPE_CATEGORY.equals(type)) {
            int count = c.getInt(6);
            if (this.layoutHasDate) {
                // Example: a count of 1 picks resEntriesCount1, while 0 or 5 pick
                // resEntriesCountn, formatted with that count.
                String res = count == 1 ? resEntriesCount1 : resEntriesCountn;
                holder.text1.setText(String.format(this.resCategory, c.getString(1)));
                if (holder.text2 != null) {
                    holder.text2.setText(String.format(res, count));
                }
            }
            else {
                String res = count == 1 ? this.resCategoryCount1 : this.resCategoryCountn;
                holder.text1.setText(String.format(res, c.getString(1), count));
            }
        } else {
            holder.text1.setText(c.getString(1));
            if (this.layoutHasDate && holder.text2 != null) {
                // d goes to both the short date and the short time formatter, and the two results
                // fill the two slots of resWithDate.
                long d = c.getLong(3);
                // A modified value of 0 or less clears text2.
                if (d > 0) {
                    holder.text2.setText(String.format(this.resWithDate, SecretSafe.dateFormatterDateShort.format(d), SecretSafe.dateFormatterTimeShort.format(d)));
                } else {
                    holder.text2.setText("");
                }
            }
        }

        Bitmap icon;
        if (SecretItem.TYPE_USERNAME_PASSWORD.equals(type)) {
            icon = mIcon_up;
        } else if (SecretItem.TYPE_PIN.equals(type)) {
            icon = mIcon_pin;
        } else if (SecretItem.TYPE_NOTE.equals(type)) {
            icon = mIcon_note;
        } else if (SecretItem.TYPE_LINK.equals(type)) {
            icon = mIcon_link;
        } else if (SecretItem.TYPE_CONTACT.equals(type)) {
            icon = mIcon_contact;
        } else { // CATEGORY
            icon = mIcon_category;
        }
        holder.icon.setImageBitmap(icon);

        return convertView;
    }

    /**
     * Child views of one row, kept as that row's tag for reuse.
     */
    static class ViewHolder {
        ImageView icon;
        TextView text1;
        TextView text2;
    }
} // class SecretCursorAdapter extends SimpleCursorAdapter
