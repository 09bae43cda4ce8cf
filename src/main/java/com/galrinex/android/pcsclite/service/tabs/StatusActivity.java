/*
 * Shows a live table of smart-card readers and the state of the card in each. onStart binds the
 * PC/SC client and registers this activity for bind status and the inner task for reader attach
 * and detach events. Once bound, onPcscBound opens a context and starts the task with its handle.
 * The task lists the readers, then blocks on status changes in the background and publishes each
 * change to the UI thread, where a row is created or updated by reader name. onStop cancels the
 * task, wakes the blocking wait and releases the context before unbinding.
 */
package com.galrinex.android.pcsclite.service.tabs;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galrinex.android.pcsc.type.BYTE_ARRAY;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.LPDWORD;
import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsc.type.VendorDescription;
import com.galrinex.android.pcsclite.client.JniPcscLite;
import com.galrinex.android.pcsclite.client.PcscLite;
import com.galrinex.android.pcsclite.client.PcscReaderCallback;
import com.galrinex.android.pcsclite.client.PcscStatusCallback;
import com.galrinex.android.pcsclite.service.LogTag;
import com.galrinex.android.pcsclite.service.R;
import com.galrinex.android.pcsclite.service.TabInfo;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class StatusActivity extends Activity implements PcscStatusCallback, LogTag{
    private static final String ObjName = "StatusActivity::";
    private static final String TAG = "galriNex";
    
    /**
     * Created in onStart and cleared in onStop, so it is null outside that span; onPcscBound
     * checks for that.
     */
    private PcscLite pcsc;
    /**
     * Recreated on every start because an AsyncTask can be executed only once.
     */
    private WaitForCardStatusChange task;
    /**
     * PC/SC context handle; 0 means none is open, and onStop relies on that to skip the release.
     */
    private int hContext;

    public static TabInfo tabInfo(Resources res) {
        return new TabInfo(res.getText(R.string.status_title).toString(), res.getDrawable(R.drawable.icon_status_tab), StatusActivity.class);
    }
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status);
    }

    /* (non-Javadoc)
     * @see com.galrinex.android.pcsclite.client.PcscStatusCallback#onPcscUnbound()
     */
    @Override
    public void onPcscUnbound() {
    }

    /* (non-Javadoc)
     * @see com.galrinex.android.pcsclite.client.PcscStatusCallback#onPcscBound(com.galrinex.android.pcsclite.client.JniPcscLite)
     */
    @Override
    public void onPcscBound(JniPcscLite unUsedCopy) {
        // A bind callback that arrives after onStop has cleared the client is ignored.
        if (pcsc == null) {
            return;
        }
        LPDWORD hPcscContext = new LPDWORD();
        // scope 2: system-wide context; 0: success
        int rv = pcsc.SCardEstablishContext(2, hPcscContext);
        if (rv != 0) {
            return;
        }
        hContext = hPcscContext.dwValue;
        // The task gets the client here, before execute, so its background thread uses the same
        // client that opened this context.
        task.pcsc = pcsc;
        task.execute(Integer.valueOf(hContext));
    }

    /* (non-Javadoc)
     * @see com.galrinex.android.pcsclite.client.PcscStatusCallback#onPcscRefused(com.galrinex.android.pcsclite.client.JniPcscLite, java.lang.String, int)
     */
    @Override
    public void onPcscRefused(JniPcscLite pcsc, String message, int code) {
    }

    @Override
    protected void onStart() {
        task = new WaitForCardStatusChange();
        pcsc = new PcscLite(this);
        pcsc.register(this, this);
        pcsc.register(task, this);
        // When binding cannot start, the unbound handler runs directly, so the failure takes the
        // same path as a lost binding.
        if (!pcsc.bindPcscService()) {
            Log.e(TAG, ObjName + "onStart FAILED");
            onPcscUnbound();
        }
        super.onStart();
    }
    @Override
    protected void onStop() {
        if (task != null) {
            // Passing false sets the cancelled flag that the loop checks, without interrupting the
            // thread.
            task.cancel(false);
            try {
                // Any timeout, cancellation or execution exception from this bounded wait is
                // ignored, and shutdown carries on.
                task.get(1000, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
            }
            if (hContext != 0) {
                // SCardCancel makes the pending SCardGetStatusChange in the task return non-zero,
                // which ends its loop. The context is then released and the handle zeroed so it is
                // never released twice.
                pcsc.SCardCancel(hContext);
                pcsc.SCardReleaseContext(hContext);
                hContext = 0;
            }
        }
        task = null;
        
        // Unbinding comes after the context calls above, because those calls go through this
        // client.
        pcsc.unbindPcscService();
        pcsc = null;
        super.onStop();
    }

    
    /**
     * Runs the status wait off the UI thread and also receives reader attach and detach callbacks.
     * Both paths change rows only through updateTable, which is synchronized on this task.
     */
    private class WaitForCardStatusChange extends AsyncTask<Integer, SCARD_READERSTATE, Void> implements PcscReaderCallback {
        static final String THREAD_NAME = "WaitForCardStatusChange";
        /**
         * Captured from the outer activity when the task is constructed and used for all state
         * strings.
         */
        private Resources res =StatusActivity.this.getResources();
        // The client this task was started with: onStop drops the activity's own while it runs.
        private PcscLite pcsc;
        /**
         * Indent placed before the interface and credential state text.
         */
        final String TAB = "   ";
        private WaitForCardStatusChange() {
        }
        @Override
        protected Void doInBackground(Integer... params) {
            Thread.currentThread().setName(ObjName + THREAD_NAME);
            int hContext = params[0];
            
            BYTE_ARRAY mszReaders = new BYTE_ARRAY();
            // Any non-zero result ends the task before any row is shown.
            int rv = pcsc.SCardListReaders(hContext, mszReaders, null);
            if (rv != 0) {
                return null;
            }
            
            int i = 0;
            // Reader names are zero-terminated, and the list ends with one more zero, which this
            // bound leaves out. For example, "A\0BC\0\0" has length 6, so the bound is 5, zeros
            // are found at 1 and 4, and there are two readers.
            int terminationBlockComplete = mszReaders.bytes.length-1;
            ArrayList<Integer> al = new ArrayList<Integer>();
            for( i = 0; i < terminationBlockComplete; i++) {
                if (mszReaders.bytes[i] == 0) {
                    al.add(i);
                }
            }
            int nReaders = al.size();
            int termPos = 0;
            int startPos = 0;
            SCARD_READERSTATE rgReaderStates[] = new SCARD_READERSTATE[nReaders];
            for (i = 0; i < nReaders; i++) {
                rgReaderStates[i] = new SCARD_READERSTATE();
                // State 0 is the PC/SC unaware state, so the first status call returns at once
                // with each reader's current state, which fills the initial rows.
                rgReaderStates[i].dwCurrentState = 0;
                // Continuing the example: reader 0 runs from start 0 to terminator 1, giving "A",
                // and startPos becomes 2. Reader 1 runs from 2 to 4, giving "BC".
                termPos = al.get(i);
                int length = termPos - startPos;
                rgReaderStates[i].szReader = new String(mszReaders.bytes, startPos, length);
                startPos += length + 1;
            }

            /*
             * Now we can query the status of multiple readers at once.
             * Here we wait until the status changes before updating the display.
             */
            while (pcsc.SCardGetStatusChange(hContext, -1, rgReaderStates) == 0) {

                // For each of these readers, report name and status.
                if (isCancelled()) {
                    // Checked only after the call returns, so a cancel takes effect once a change
                    // or SCardCancel wakes the wait.
                    break;
                }
                // The same state objects are passed on; onProgressUpdate renders them later on the
                // UI thread.
                publishProgress(rgReaderStates);

                // Copying the event state into the current state makes the next call wait for a
                // change from what was just shown. Without it, the call would return at once with
                // the same state again.
                for (SCARD_READERSTATE rs : rgReaderStates)
                    rs.dwCurrentState = rs.dwEventState;
            }
            return null;
        }
        
        /* (non-Javadoc)
         * @see android.os.AsyncTask#onProgressUpdate(Progress[])
         */
        @Override
        protected void onProgressUpdate(SCARD_READERSTATE... rgReaderStates) {
            // The table is looked up again on each update instead of being cached.
            TableLayout table = (TableLayout) StatusActivity.this.findViewById(R.id.statusTableLayout);
            for (SCARD_READERSTATE rs : rgReaderStates) {
                // Used when the present bit is clear.
                String cState = res.getText(R.string.credential_state_not_present).toString();
                // 0x20: present, 0x100: in use, 0x80: exclusive
                if((rs.dwEventState & 0x20) != 0) {
                    // An exclusively held card has the in-use bit clear, so exclusive is checked
                    // first. The states are not present, available, in use and exclusive.
                    if ((rs.dwEventState & 0x80) != 0) {
                        cState = res.getText(R.string.credential_state_exclusive).toString();
                    } else if ((rs.dwEventState & 0x100) != 0) {
                        cState = res.getText(R.string.credential_state_in_use).toString();
                    } else {
                        cState = res.getText(R.string.credential_state_available).toString();
                    }
                }
                // Trims the name at " 00 00", so "Reader X 00 00" becomes "Reader X", the same key
                // the reader callbacks use.
                String name = rs.szReader.substring(0, rs.szReader.indexOf(" 00 00"));
                // A null type and a null interface state leave those cells as they are; only the
                // credential line changes.
                updateTable(table, name, null, null, cState);
            }
        }
        
        /**
         * Finds the row whose first name cell equals name and overwrites only the arguments that
         * are not null. If no row matches, a new row is appended. A missing or unexpected child
         * stops the scan early.
         */
        protected synchronized void updateTable(TableLayout table, String name, String type, String iState, String cState) {
            boolean readerFound = false;
            // Each top-level row holds a nested table with three rows: name and type, interface
            // state, and credential state. This is the layout that addToTable builds.
            for (int i = 0; i < table.getChildCount(); i++) {
                TableRow entireRow  = (TableRow)table.getChildAt(i);
                if (entireRow == null)
                    break;
                TableLayout t  = (TableLayout)entireRow.getChildAt(0);
                if (t == null)
                    break;

                TableRow row  = (TableRow)t.getChildAt(0);
                if (row == null)
                    break;
                TextView v = (TextView)row.getChildAt(0);
                if (v == null)
                    break;
                String nameEntry = v.getText().toString();
                if (nameEntry.equals(name)) {
                    readerFound = true;
                    if (type != null) {
                        v = (TextView)row.getChildAt(1);
                        if (v == null) {
                            break;
                        }
                        v.setText("  (" + type + ")");
                    }
                    if (iState != null) {
                        row  = (TableRow)t.getChildAt(1);
                        if (row == null)
                            break;
                    
                        v = (TextView)row.getChildAt(0);
                        if (v == null) {
                            break;
                        }
                    
                        v.setText(TAB + iState);
                    }
                    if (cState != null) {
                        row  = (TableRow)t.getChildAt(2);
                        if (row == null)
                            break;
                    
                        v = (TextView)row.getChildAt(0);
                        if (v == null) {
                            break;
                        }
                    
                        v.setText(TAB + cState);
                    }
                }
            }
            // Adds a row when no existing row matched, including when the scan stopped before
            // reaching a match.
            if (!readerFound) {
                addToTable(table, name, type, iState, cState);
            }
        }
        /**
         * Builds one top-level row from a three-row description table plus an image. Null type or
         * state arguments leave empty text cells, so updateTable can fill them later.
         */
        protected void addToTable(TableLayout table, String name, String type, String iState, String cState) {
            
            TableRow readerRow= new TableRow(StatusActivity.this);
            TableLayout.LayoutParams innerRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);
            TableLayout.LayoutParams outerRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels; this places 15 above each reader block.
            outerRowParams.setMargins(0, 15, 0, 0);
            /*
             * Table Row 1: Reader description
             */
            TableLayout descriptionTable = new TableLayout(StatusActivity.this);
            TableRow row = new TableRow(StatusActivity.this);
            TextView t = new TextView(StatusActivity.this);
            t.setText(name);
            t.setTextColor(res.getColor(R.color.white));
            row.addView(t);
            t = new TextView(StatusActivity.this);
            if (type != null) {
                t.setText("  (" + type + ")");
            }
            row.addView(t);
            descriptionTable.addView(row, innerRowParams);
            // Stretching column 1 lets the type cell take the rest of the row width.
            descriptionTable.setColumnStretchable(1, true);
            
            /*
             * Table Row 2: Reader interface state
             */
            row = new TableRow(StatusActivity.this);
            t = new TextView(StatusActivity.this);
            if (iState != null) {
                t.setText(TAB + iState);
            }
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT);
            // The state lines span both columns of the name row. The same params object is reused
            // for row 3.
            params.span = 2;
            t.setLayoutParams(params);
            row.addView(t);
            descriptionTable.addView(row, innerRowParams);

            /*
             * Table Row 3: Reader credential state
             */
            row = new TableRow(StatusActivity.this);
            t = new TextView(StatusActivity.this);
            if (cState != null) {
                t.setText(TAB + cState);
            }
            t.setLayoutParams(params);
            row.addView(t);
            descriptionTable.addView(row, innerRowParams);

            /*
             * All done creating descriptionTable
             */
            readerRow.addView(descriptionTable);
            /*
             * Create reader picture
             */
            ImageView pic = new ImageView(StatusActivity.this);
            // Looks up a drawable named after the lowercased reader name. A result of 0 means
            // there is none, and the ImageView is then added empty, so every row keeps the same
            // two children.
            int resID = StatusActivity.this.getResources().getIdentifier(name.toLowerCase(), "drawable", StatusActivity.this.getPackageName());
            if (resID != 0) {
                pic.setImageResource(resID);
                pic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            readerRow.addView(pic);
            // New readers are appended at the end, so rows appear in order of first sighting.
            table.addView(readerRow, outerRowParams);
        }
        /* (non-Javadoc)
         * @see com.galrinex.android.pcsclite.client.PcscReaderCallback#readerAttached(com.galrinex.android.pcsc.type.InterfaceDescription, com.galrinex.android.pcsc.type.VendorDescription)
         */
        @Override
        public void readerAttached(InterfaceDescription description, VendorDescription vendor) {
            TableLayout table = (TableLayout) StatusActivity.this.findViewById(R.id.statusTableLayout);
            // Trimmed the same way as in onProgressUpdate, so both paths update the same row.
            String name = description.friendlyName.substring(0, description.friendlyName.indexOf(" 00 00"));
            // A null credential state keeps whatever the status loop last wrote.
            updateTable(table, name, description.interfaceName, res.getText(R.string.credential_interface_state_attached).toString(), null);
        }

        /* (non-Javadoc)
         * @see com.galrinex.android.pcsclite.client.PcscReaderCallback#readerDetached(com.galrinex.android.pcsc.type.InterfaceDescription)
         */
        @Override
        public void readerDetached(InterfaceDescription description) {
            TableLayout table = (TableLayout) StatusActivity.this.findViewById(R.id.statusTableLayout);
            String name = description.friendlyName.substring(0, description.friendlyName.indexOf(" 00 00"));
            // A detached reader keeps its row; only the type and interface state text change.
            updateTable(table, name, description.interfaceName, res.getText(R.string.credential_interface_state_detached).toString(), null);
        }

        /* (non-Javadoc)
         * @see com.galrinex.android.pcsclite.client.PcscReaderCallback#remoteServiceDoesNotSupportThisInterface()
         */
        @Override
        public void remoteServiceDoesNotSupportThisInterface() {
        }
    }
}
