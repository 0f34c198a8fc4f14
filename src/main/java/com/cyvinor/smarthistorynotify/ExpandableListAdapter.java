/*
 * Feeds an ExpandableListView with notifications grouped by app: groups holds package names and
 * children holds, at the same index, the AppData entries for that package. addItem keeps the two
 * lists aligned. Group views show the app's icon, name, entry count and first entry's time, and
 * child views show one entry with a long-press menu to copy or delete it. Deleting removes the row
 * through DBHelper, then from the lists, dropping the group once it is empty, and redraws.
 */
package com.cyvinor.smarthistorynotify;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Used only for deleting entries; created once with the adapter's context.
     */
    private DBHelper dbHelper;

    /**
     * Package names, one per group; index i pairs with children.get(i).
     */
    private ArrayList<String> groups;
    private ArrayList<ArrayList<AppData>> children;

    public ExpandableListAdapter(Context _context, ArrayList<String> _groups, ArrayList<ArrayList<AppData>> _children) {
        this.context = _context;
        this.groups = _groups;
        this.children = _children;
        dbHelper = DBHelper.GetUtilDb(_context);
    }

    /**
     * Appends a new package as the last group, then adds an empty list only when children is one
     * short. E.g. groups [a] with children [[x]] plus an entry for b gives index 1 and size 1 < 2,
     * so a list is added and the entry goes into it. This relies on both lists having equal length
     * before the call.
     */
    public void addItem(AppData _app) {
        if (!groups.contains(_app.getPackageName())) {
            groups.add(_app.getPackageName());
        }
        int index = groups.indexOf(_app.getPackageName());
        if (children.size() < index + 1) {
            children.add(new ArrayList<>());
        }
        children.get(index).add(_app);
    }

    public int getSizeByGroup(int position) {
        return children.get(position).size();
    }

    /**
     * Returns the live list held by the adapter; changes made through it need notifyDataSetChanged
     * to show.
     */
    public ArrayList<String> getGroup() {
        return groups;
    }

    public ArrayList<ArrayList<AppData>> getChildren() {
        return children;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return children.get(groupPosition).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Inflates list_item only when no recycled row is supplied; texts, visibility and the
        // listener are set again on every bind, so a reused row shows the current entry.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item, null);
        }

        TextView txtTitulo = convertView.findViewById(R.id.txtTitle);
        TextView txtMensaje = convertView.findViewById(R.id.txtMessage);
        TextView txtFecha = convertView.findViewById(R.id.txtFetch);

        final AppData oApp = (AppData) getChild(groupPosition, childPosition);

        convertView.findViewById(R.id.layout).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Option order matters: index 0 copies and index 1 deletes, matching the which
                // checks below.
                String[] options = {context.getString(R.string.copy_message), context.getString(R.string.delete_message)};
                MyAlertDialogBuilder builder = new MyAlertDialogBuilder(context);
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            // Clip text is the time, a newline, the title if non-empty, then a
                            // newline and the message if non-empty; e.g. time t, empty title and
                            // message m give t, a blank line, then m.
                            ClipData clip = ClipData.newPlainText("myLabel", oApp.getTime() + "\n" + (oApp.getTitle() == null || oApp.getTitle().isEmpty() ? "" : oApp.getTitle()) + (oApp.getMessage() == null || oApp.getMessage().isEmpty() ? "" : ("\n" + oApp.getMessage())));
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(context, context.getString(R.string.copy_text), Toast.LENGTH_SHORT).show();
                        } else if (which == 1) {
                            MyAlertDialogBuilder cBuilder = new MyAlertDialogBuilder(context);
                            cBuilder.setTitle(context.getString(R.string.app_name));
                            cBuilder.setMessage(context.getString(R.string.delete_message_alert));
                            cBuilder.setIcon(R.mipmap.ic_launcher);
                            cBuilder.setPositiveButton(context.getString(R.string.accept), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                    // The database row is removed first, then the same object that
                                    // was bound to this row is taken out of its group's list.
                                    dbHelper.eliminaLogById(oApp);
                                    children.get(groupPosition).remove(oApp);
                                    // An emptied group is removed from both lists at the same
                                    // index, so they stay aligned and getGroupView never reads
                                    // child 0 of an empty list.
                                    if (children.get(groupPosition).isEmpty()) {
                                        groups.remove(groupPosition);
                                        children.remove(groupPosition);
                                    }
                                    notifyDataSetChanged();
                                    Toast.makeText(context, context.getString(R.string.message_deleted), Toast.LENGTH_SHORT).show();
                                }
                            });
                            cBuilder.setNegativeButton(context.getString(R.string.cancel), null);
                            // The confirmation closes only through one of its buttons.
                            cBuilder.setCanceledOnTouchOutside(false);
                            cBuilder.setCancelable(false);
                            cBuilder.show();
                        }
                    }
                });
                builder.setCanceledOnTouchOutside(true);
                builder.show();
                // Returning false leaves the long press unconsumed by this listener.
                return false;
            }
        });

        convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_layout));

        txtTitulo.setText(oApp.getTitle());
        txtMensaje.setText(oApp.getMessage());
        // The message and title views collapse when their text is null or empty, so a row without
        // them takes no space.
        if (oApp.getMessage() != null && !oApp.getMessage().isEmpty()) {
            txtMensaje.setVisibility(View.VISIBLE);
        } else {
            txtMensaje.setVisibility(View.GONE);
        }
        txtFecha.setText(oApp.getTime());
        if (oApp.getTitle() != null && !oApp.getTitle().isEmpty()) {
            txtTitulo.setVisibility(View.VISIBLE);
        } else {
            txtTitulo.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids come from the package name, so a group keeps its id, and its expanded state, when
        // a group before it is removed.
        return groups.get(groupPosition).hashCode();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.activity_group, null);
        }

        ImageView imgApp = convertView.findViewById(R.id.imgApp);
        TextView txtApp = convertView.findViewById(R.id.txtApp);
        TextView txtSize = convertView.findViewById(R.id.txtSize);
        TextView txtFecha = convertView.findViewById(R.id.txtFetch);
        convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_layout));

        // Child 0 supplies the launch package and time, so each group must hold at least one
        // entry; the delete path removes a group once it empties.
        int size = getSizeByGroup(groupPosition);
        String group = (String) getGroup(groupPosition);
        final AppData oApp = (AppData) getChild(groupPosition, 0);

        // A null icon is treated as the package being absent: a default icon and the not-installed
        // label replace the real ones.
        Drawable img = AppData.getIconPackage(context, group);
        if (img != null) {
            imgApp.setImageDrawable(img);
        } else {
            imgApp.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_android));
        }

        final String appName = AppData.getAppPackageName(context, group);
        if (img != null) {
            txtApp.setText(appName);
        } else {
            txtApp.setText(context.getString(R.string.app_not_install));
        }

        imgApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, and the install hint is shown instead.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(oApp.getPackageName());
                if (launchIntent != null) {
                    context.startActivity(launchIntent);//null pointer check in case package name was not found
                    Toast.makeText(context, context.getString(R.string.redirecting_to) + " " + appName, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.app_install), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Shows the time of the group's child at index 0.
        txtFecha.setText(context.getString(R.string.last_message) + "\n" + oApp.getTime());
        // Only a count of exactly 1 gets the singular label; any other count, including 0, takes
        // the plural.
        txtSize.setText((size == 1 ? (size + " " + context.getString(R.string.message)) : (size + " " + context.getString(R.string.messages))));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }
}
