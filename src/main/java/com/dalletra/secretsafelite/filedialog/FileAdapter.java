/*
 * Turns each File in a list into one row of a file browser: a name, a last-modified line and, for
 * plain files only, a size text. Each row also gets a left icon for its type and a right icon for
 * its selection state. getView reuses recycled rows through a ViewHolder stored as the row's tag,
 * then hands the row to the folder filler or the file filler. Which right icon a row shows depends
 * on the FileSelectListener passed in. The listener is asked for every row whether its file can be
 * selected and whether it is the selected one, so redrawing after the selection changes moves the
 * selected icon.
 */
package com.dalletra.secretsafelite.filedialog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalletra.secretsafelite.R;
import com.dalletra.secretsafelite.common.TextUtil;
import app.secret.FileIO;

import java.io.File;
import java.util.List;

public class FileAdapter extends ArrayAdapter<File> {
    /**
     * Layout resource used for new rows; setLayout only affects rows inflated afterwards, because
     * recycled rows keep the layout they were first built with.
     */
    int layout;
    /**
     * Consulted on every row fill without a null check, so it must be set when the adapter is
     * built.
     */
    FileSelectListener fileSelectListener;
    LayoutInflater layoutInflater;

    /**
     * Caches the child views of one row so findViewById runs only when a row is first inflated;
     * file records which File the row is currently bound to.
     */
    static class ViewHolder {
        ImageView leftIcon;
        TextView leftText1;
        TextView leftText2;
        TextView rightText3;
        ImageView rightIcon;
        File file;
    }

    public FileAdapter(Context context,
                       int layout, List<File> list, FileSelectListener fileSelectListener) {
        super(context, layout, list);
        this.layout = layout;
        this.fileSelectListener = fileSelectListener;
        layoutInflater = LayoutInflater.from(context);
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no recycled row is on offer, so a fresh one is inflated and its
        // holder attached as tag; otherwise the holder attached here earlier is read back.
        if(convertView==null) {
            convertView = layoutInflater.inflate(layout, null);
            holder = new ViewHolder();
            holder.leftIcon = convertView.findViewById(R.id.selectList_leftIcon);
            holder.leftText1 = convertView.findViewById(R.id.selectList_leftText1);
            holder.leftText2 = convertView.findViewById(R.id.selectList_leftText2);
            holder.rightText3 = convertView.findViewById(R.id.selectList_rightText3);
            holder.rightIcon = convertView.findViewById(R.id.selectList_rightIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        File file = getItem(position);
        // The holder moves between positions as rows are recycled, so its file field is
        // overwritten on every bind.
        holder.file = file;

        if (file.isDirectory()) {
            fillDataForFolder(holder, file);
        }
        else {
            fillDataForFile(holder, file);
        }

        return convertView;
    }

    void fillDataForFolder(ViewHolder holder, File file) {
        final Context context = getContext();

        // A trailing slash marks folders in the name column, e.g. a folder named docs shows as
        // docs/.
        holder.leftText1.setText(file.getName()+"/");
        holder.leftText2.setText(String.format(context.getResources().getString(R.string.list_line_last_modified),
                TextUtil.formatDateShort(file.lastModified())));
        // Cleared because a recycled row may still carry the size text of a file it showed before.
        holder.rightText3.setText("");
        holder.leftIcon.setImageBitmap(
                BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.ic_list_36_folder));
        // Three right-icon states: selectable and selected, selectable but not selected, or not
        // selectable at all.
        if (fileSelectListener.fileCanBeSelected(file)) {
            if (fileSelectListener.fileIsSelected(file)) {
                holder.rightIcon.setImageBitmap(
                        BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.ic_list_36_selected));
            }
            else {
                holder.rightIcon.setImageBitmap(
                        BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.ic_list_36_select));
            }
        }
        else {
            holder.rightIcon.setImageBitmap(
                    BitmapFactory.decodeResource(
                            context.getResources(),
                            R.drawable.ic_list_36_noselect));
        }
    }

    void fillDataForFile(ViewHolder holder, File file) {
        final Context context = getContext();

        holder.leftText1.setText(file.getName());
        holder.leftText2.setText(String.format(context.getResources().getString(R.string.list_line_last_modified),
                TextUtil.formatDateShort(file.lastModified())));
        // Folder rows clear this size text.
        holder.rightText3.setText(TextUtil.sizeToString(file.length()));
        // The extension string returned by FileIO is the key into FileIconHelper's icon map, which
        // lowercases it and falls back to a default icon for unknown keys.
        String extension = FileIO.getFileExtension(file.getName());

        if (fileSelectListener.fileCanBeSelected(file)) {
            if (fileSelectListener.fileIsSelected(file)) {
                holder.rightIcon.setImageBitmap(
                        BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.ic_list_36_selected));
            }
            else {
                holder.rightIcon.setImageBitmap(
                        BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.ic_list_36_select));
            }
            // Selectable files use the icon whose key carries an added .ok suffix, e.g. extension
            // txt looks up txt.ok; an extension with no such entry gets the default icon.
            holder.leftIcon.setImageBitmap(FileIconHelper.getIconByExtension(extension + ".ok"));
        }
        else {
            holder.rightIcon.setImageBitmap(
                    BitmapFactory.decodeResource(
                            context.getResources(),
                            R.drawable.ic_list_36_noselect));
            // Files that cannot be selected use the plain extension key, e.g. zip.
            holder.leftIcon.setImageBitmap(FileIconHelper.getIconByExtension(extension));
        }
    }
}
