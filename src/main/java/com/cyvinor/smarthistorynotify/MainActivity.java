/*
 * Shows the stored notification history as an expandable list, filtered by a start and end date
 * held in six int fields that default to today. The options menu drives three flows: search opens
 * two date pickers and reloads on accept, export turns the adapter's groups and children into
 * plain text and shares it, and delete asks for confirmation, clears the database and reloads. On
 * launch the activity loads an interstitial ad, starts NotificationsListener and its monitor service
 * on API 23 and higher, and asks for notification access if AppData reports it missing. setStartDate
 * and setEndDate turn the date fields into dd/MM/yyyy text for the filter boxes and into yyyy-MM-dd
 * strings for DBHelper.listaLog.
 */
package com.cyvinor.smarthistorynotify;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    ExpandableListAdapter adapter;
    ExpandableListView expListView;

    LinearLayout layoutMessage;
    SwipeRefreshLayout swipeRefreshLayout;
    DBHelper dbHelper;

    EditText txtFetchStart, txtFetchEnd;
    /**
     * Months are zero-based, as Calendar and DatePicker return them, so every formatter adds 1;
     * March is stored as 2.
     */
    int yearStart, yearEnd, monthStart, monthEnd, dayStart, dayEnd;

    /**
     * Created in onCreate only if ad setup does not throw.
     */
    private InterstitialAd interstitial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //Config Ads
        try {
            // Any exception during ad setup is caught and ignored, so the rest of onCreate still
            // runs without an ad.
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(Constant.INTRESTITIAL_AD_PUB_ID);
            interstitial.loadAd(adRequest);

            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad is shown as soon as it finishes loading.
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                }
            });
        } catch (Exception e) {
        }
        //End Ads

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The listener service is started explicitly with the notification listener action.
            Intent mIntent = new Intent(this, NotificationsListener.class);
            mIntent.setAction("android.service.notification.NotificationListenerService");
            startService(mIntent);
            startService(new Intent(this, NotificationCollectorMonitorService.class));
        }
        expListView = findViewById(R.id.list);

        layoutMessage = findViewById(R.id.messageLayout);
        swipeRefreshLayout = findViewById(R.id.swipeLayout);
        // Pulling down calls onRefresh, which reloads the list.
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorScheme(R.color.color_1, R.color.color_2,
                R.color.color_3, R.color.swipe_color_4);

        // Used by initLog to read entries and by deleteLog to clear them.
        dbHelper = DBHelper.GetUtilDb(this);

        // initDate must run before initLog, because initLog builds its query range from these
        // fields, so the first load asks for today to today.
        initDate();

        initLog();

        // Runs last, so the list is already built when the access prompt appears.
        checkPermission();
    }

    @Override
    protected void onSaveInstanceState(Bundle SavedInstanceState) {
        super.onSaveInstanceState(SavedInstanceState);
        // The chosen range is saved so that recreating the activity, for example on rotation, can
        // restore it.
        SavedInstanceState.putInt("dayStart", dayStart);
        SavedInstanceState.putInt("monthStart", monthStart);
        SavedInstanceState.putInt("yearStart", yearStart);

        SavedInstanceState.putInt("dayEnd", dayEnd);
        SavedInstanceState.putInt("monthEnd", monthEnd);
        SavedInstanceState.putInt("yearEnd", yearEnd);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        // Restore state members from saved instance
        dayStart = savedInstanceState.getInt("dayStart");
        // Android calls this after onCreate, which has already run initDate and initLog with
        // today's date, so the list is loaded again below for the restored range.
        monthStart = savedInstanceState.getInt("monthStart");
        yearStart = savedInstanceState.getInt("yearStart");

        dayEnd = savedInstanceState.getInt("dayEnd");
        monthEnd = savedInstanceState.getInt("monthEnd");
        yearEnd = savedInstanceState.getInt("yearEnd");

        initLog();
    }

    public void initDate() {
        // Get current date by calender
        final Calendar c = Calendar.getInstance();
        // Start and end both begin at today's date.
        yearStart = c.get(Calendar.YEAR);
        yearEnd = c.get(Calendar.YEAR);
        monthStart = c.get(Calendar.MONTH);
        monthEnd = c.get(Calendar.MONTH);
        dayStart = c.get(Calendar.DAY_OF_MONTH);
        dayEnd = c.get(Calendar.DAY_OF_MONTH);
    }

    public void initLog() {

        // setStartDate and setEndDate return the yyyy-MM-dd query strings and also refresh the
        // filter text boxes once the search dialog has created them.
        List<AppData> listaLog = dbHelper.listaLog(setStartDate(), setEndDate());

        // The list is reversed before grouping, so entries reach adapter.addItem in the opposite
        // order to the order listaLog returns.
        Collections.reverse(listaLog);

        //Si la tabla de registros esta vacia se muestra
        //un mensaje
        if (listaLog.isEmpty()) {
            // An empty result hides the whole swipe layout, list included, and shows the message
            // layout in its place.
            swipeRefreshLayout.setVisibility(View.GONE);
            layoutMessage.setVisibility(View.VISIBLE);
        } else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            layoutMessage.setVisibility(View.INVISIBLE);
        }

        // A new adapter with empty group and child lists replaces the previous one on every load;
        // addItem does the grouping.
        adapter = new ExpandableListAdapter(this, new ArrayList<String>(),
                new ArrayList<ArrayList<AppData>>());

        for (AppData oApp : listaLog) {
            adapter.addItem(oApp);
        }

        expListView.setAdapter(adapter);
    }

    public void searchLog() {

        LayoutInflater li = getLayoutInflater();
        View layout = li.inflate(R.layout.filter_listview, null);

        ImageView imgFetchStart = layout.findViewById(R.id.imgFetchStart);
        ImageView imgFetchEnd = layout.findViewById(R.id.imgFetchEnd);

        // Kept in fields so the date listeners and setStartDate/setEndDate can update the boxes
        // while the dialog is open.
        txtFetchStart = layout.findViewById(R.id.txtFetchStart);
        txtFetchEnd = layout.findViewById(R.id.txtFetchEnd);

        imgFetchStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ids 1 and 2 map to the start and end pickers in onCreateDialog.
                showDialog(1);
            }
        });

        imgFetchEnd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(2);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(layout);
        builder.setTitle(getString(R.string.app_name));
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setCancelable(true);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.accept),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        // Reloads using whatever range the pickers left in the fields. Cancel does
                        // not reload, but any dates already picked stay in the fields for the next
                        // load.
                        initLog();
                    }

                });
        AlertDialog dialog = builder.create();
        // Keeps the soft keyboard hidden when the dialog opens over the two EditTexts.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        dialog.show();

        //Default Date
        setStartDate();
        // Called after show only to fill the two text boxes with the current range; the returned
        // query strings are not needed here.
        setEndDate();

    }

    public void deleteLog() {

        MyAlertDialogBuilder cBuilder = new MyAlertDialogBuilder(this);

        cBuilder.setTitle(getString(R.string.app_name));
        cBuilder.setMessage(getString(R.string.delete_history_alert));
        cBuilder.setIcon(R.mipmap.ic_launcher);
        cBuilder.setPositiveButton(getString(R.string.accept),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        final int which) {

                        dialog.dismiss();
                        // initLog runs after the delete so the list shows what remains.
                        dbHelper.eliminateLog();

                        initLog();

                        Toast.makeText(MainActivity.this, "All Message Deleted",
                                Toast.LENGTH_SHORT).show();

                    }

                });

        cBuilder.setNegativeButton(getString(R.string.cancel), null);
        cBuilder.setCanceledOnTouchOutside(false);
        cBuilder.setCancelable(false);
        cBuilder.show();
    }

    /**
     * Asks the user to grant notification access if it is missing
     */
    private void checkPermission() {

        // The dialog below offers only an accept button and cannot be cancelled, so the only way
        // to close it is to open the settings screen.
        if (!AppData.checkReadNotification(this)) {

            MyAlertDialogBuilder builder = new MyAlertDialogBuilder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.access_notification));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setPositiveButton(getString(R.string.accept),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            final int which) {

                            dialog.dismiss();
                            final String ACTION_NOTIFICATION_LISTENER_SETTINGS =
                                    "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
                            // Opens the system screen for notification listener access using its
                            // settings action string.
                            startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));

                        }

                    });

            builder.setCanceledOnTouchOutside(false);
            builder.setCancelable(false);
            builder.show();

        }

    }

    private void exportData() {

        if (adapter != null) {
            // Groups and children are read by the same index i, so children.get(i) must hold the
            // entries of group i.
            ArrayList<String> groups = adapter.getGroup();

            ArrayList<ArrayList<AppData>> children = adapter.getChildren();

            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < groups.size(); i++) {

                String grupo = (String) adapter.getGroup(i);
                int size = adapter.getSizeByGroup(i);

                builder.append("=========================");
                builder.append("\n\n");
                // The group key is passed to AppData.getAppPackageName to produce each section
                // heading.
                builder.append(AppData.getAppPackageName(this, grupo));
                builder.append("\n");

                // Picks the singular string only for a size of 1: 1 gives "1" plus
                // R.string.message, and 3 gives "3" plus R.string.messages.
                String msgs = (size == 1) ? size + " " + getString(R.string.message) :
                        size + " " + getString(R.string.messages);

                builder.append(msgs);
                builder.append("\n");

                for (AppData app : children.get(i)) {

                    // A title line is written only when the entry has a non-empty title.
                    if (!app.getTitle().isEmpty()) {
                        builder.append("\n");
                        builder.append(app.getTitle());
                    }

                    builder.append("\n");
                    builder.append(app.getMessage());
                    builder.append("\n");
                    builder.append(app.getTime());
                    builder.append("\n\n");
                }

                // Each group opens with a rule, and a closing rule follows only the last group.
                if (i == groups.size() - 1) {
                    builder.append("=========================");
                }
            }

            // The builder stays empty only when there are no groups, so nothing is shared for an
            // empty list.
            if (!builder.toString().isEmpty()) {

                // The shared text starts with the app name and a store page link built from this
                // package's name.
                String url = "https://play.google.com/store/apps/details?id=" + getPackageName();

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "By " + getString(R.string.app_name)
                        + "\n\n" + url + "\n\n" + builder.toString());

                Intent chooserIntent = Intent.createChooser(shareIntent, "Export File");
                chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(chooserIntent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.search:
                searchLog();
                break;

            case R.id.export:
                exportData();
                break;

            case R.id.delete:
                deleteLog();
                break;

            default:
                break;
        }

        // Menu handling always falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result code of 3 carrying a "service" extra equal to "Export" starts an export.
        super.onActivityResult(requestCode, resultCode, data);

        //Determines if the user wants to export your data
        if (resultCode == 3 && data.getStringExtra("service").equals("Export")) {
            exportData();
        }
    }

    @Override
    public void onRefresh() {

        //Launch the listView with the data updated
        swipeRefreshLayout.setRefreshing(true);
        // initLog runs synchronously on the UI thread, so the spinner is cleared right after it.
        initLog();
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case 1:
                // showDialog creates each dialog once per id and caches it, so these starting
                // dates take effect only when that picker is first created.
                return new DatePickerDialog(this, dateInicioPickerListener, yearStart, monthStart, dayStart);

            case 2:
                return new DatePickerDialog(this, dateFinPickerListener, yearEnd, monthEnd, dayEnd);
        }
        // Any other id produces no dialog.
        return null;
    }

    private DatePickerDialog.OnDateSetListener dateFinPickerListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int month, int day) {

            // Both dates are rebuilt as dd/MM/yyyy strings and parsed by AppData.convertDate.
            // before is strict, so an end date equal to the start is accepted. An end date one day
            // before the start shows the toast and leaves the end fields unchanged.
            Date endDate = AppData.convertDate(pad(day) + "/" + pad(month + 1) + "/" + year);
            Date startDate = AppData.convertDate(pad(dayStart) + "/" + pad(monthStart + 1) + "/" + yearStart);

            if (endDate.before(startDate)) {

                Toast.makeText(MainActivity.this,
                        getString(R.string.initial_date), Toast.LENGTH_SHORT).show();

            } else {

                yearEnd = year;
                monthEnd = month;
                dayEnd = day;

                setEndDate();
            }
        }
    };

    private DatePickerDialog.OnDateSetListener dateInicioPickerListener = new DatePickerDialog.OnDateSetListener() {

        // the callback received when the user "sets" the date in the dialog
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // The start date is not compared with the end date here; only the end picker checks
            // the order.
            yearStart = year;
            monthStart = month;
            dayStart = day;

            setStartDate();

        }
    };

    private String setStartDate() {

        // For display, dayStart 5 and monthStart 2 give "05/03/" followed by the year. The
        // returned query string is the year followed by "-03-05".
        String fechaInicio = pad(dayStart) + "/" + pad(monthStart + 1) + "/" + yearStart;

        if (txtFetchStart != null) {
            txtFetchStart.setText(fechaInicio);
        }

        //Return Format Date
        return yearStart + "-" + pad(monthStart + 1) + "-" + pad(dayStart);
    }

    private String setEndDate() {

        // Same formats as setStartDate, built from the end fields.
        String fechaFin = pad(dayEnd) + "/" + pad(monthEnd + 1) + "/" + yearEnd;

        if (txtFetchEnd != null) {
            txtFetchEnd.setText(fechaFin);
        }

        //Return Format Date
        return yearEnd + "-" + pad(monthEnd + 1) + "-" + pad(dayEnd);
    }

    /**
     * Left-pads values below 10 with a zero, so 7 becomes "07" and 12 stays "12".
     */
    public static String pad(int c) {
        return (c >= 10) ? String.valueOf(c) : "0" + String.valueOf(c);
    }
}
