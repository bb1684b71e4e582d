/*
 * Runs an event data sync inside a dialog and reports its progress. show() puts the event ID into
 * the arguments, and build() titles the dialog with the event's name and makes the positive button
 * a cancel action. onActivityCreated binds the views, registers a local receiver for
 * SyncDataService broadcasts and enqueues the service on first creation only. The receiver updates
 * the message and progress wheel for each status, and on the final statuses it calls
 * setupComplete. That either starts GeoFenceAddService and opens the dashboard, or shows a toast
 * and finishes the activity.
 */
package com.ralnevel.android.eventedge.events;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.geofence.GeoFenceAddService;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.syncutility.SyncDataService;
import com.todddavies.components.progressbar.ProgressWheel;

/**
 * SyncEventFragment is used to sync event Data.
 *
 * Active activity that launches this fragment must handle post actions
 * in IPositiveButtonDialogListener interface
 */
public class SyncEventFragment extends SimpleDialogFragment {
    /**
     * Used as the fragment manager tag when the dialog is shown.
     */
    public static String TAG = "SyncEventFragment";


    private TextView textMsg;
    private ProgressWheel progressWheel;
    private Button btnCancel;

    /**
     * The intended way to open this dialog, because build and onActivityCreated both read
     * "eventID" from the arguments set here.
     */
    public static void show(FragmentActivity activity, String eventID) {
        SyncEventFragment syncEventFragment = new SyncEventFragment();

        Bundle b = new Bundle();
        b.putString("eventID", eventID);
        syncEventFragment.setArguments(b);
        syncEventFragment.show(activity.getSupportFragmentManager(), SyncEventFragment.TAG);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        textMsg = view.findViewById(R.id.textMsg);
        progressWheel = view.findViewById(R.id.progressWheel);
        // The wheel spins with empty text until the first status broadcast arrives.
        progressWheel.setProgress(300);
        progressWheel.resetCount();
        progressWheel.startSpinning();
        progressWheel.setText("");

        // The library's positive button serves as the cancel button, kept so status 2 can disable
        // it.
        btnCancel = view.findViewById(R.id.sdl_button_positive);


        Bundle b = getArguments();
        // Registration happens before the service is enqueued below and is undone in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.ralnevel.android.eventedge.SyncDataService"));

        // When this fragment is deleted and recreated by a config-change, don't start duplicate service.
        if (savedInstanceState == null) {
            Intent intent = new Intent(getContext(), SyncDataService.class);
            intent.putExtra("eventID", b.getString("eventID"));
            SyncDataService.enqueueWork(getContext(), intent);
        }
    }

    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        String eventID = getArguments().getString("eventID");
        String eventName = EventDAO.getEventName(getActivity(), eventID);
        builder.setTitle(eventName);
        // inflate and set the layout for the dialog; pass null as the view root
        // since this dialog will be shown from a dialog fragment
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.event_register_sync_layout, null);
        builder.setView(layout);

        // Cancelling interrupts the service, notifies the host's positive-button listeners with
        // mRequestCode, dismisses the dialog even after state has been saved, and in single event
        // mode also finishes the host activity.
        builder.setPositiveButton(R.string.alert_btn_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel service
                SyncDataService.interrupt();


                // call registered listeners
                for (IPositiveButtonDialogListener listener : getPositiveButtonDialogListeners()) {
                    listener.onPositiveButtonClicked(mRequestCode);
                }
                // dismiss
                dismissAllowingStateLoss();

                //In case of single event mode, if user cancels, close activity
                if (EventEdgeApplication.singleEvent) {
                    getActivity().finish();
                }

            }
        });
        return builder;
    }

    private void setupComplete(boolean success) {

        Activity activity = getActivity();
        // A broadcast can arrive after the fragment has detached, and then there is no activity
        // left to act on.
        if (activity == null) {
            return;
        }
        // Dismissal allows state loss because this can run from a broadcast while the host is
        // stopped.
        dismissAllowingStateLoss();

        if (!success) {
            Toast.makeText(getActivity(), R.string.err_msg_connection_lost, Toast.LENGTH_SHORT).show();
            activity.finish();
        } else {
            // On success, GeoFenceAddService is started before the dashboard opens.
            getActivity().startService(new Intent(getActivity(), GeoFenceAddService.class));
            // go to dashboard
            EventListActivity.goToDashboard(activity);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the wheel and removes the receiver, so no status updates reach views that are
        // being destroyed.
        progressWheel.stopSpinning();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }

    /**
     * This broadcastReceiver receives SyncDataService status once you begin the service
     * from SyncEventFragment.show
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b != null && b.containsKey("SyncDataServiceStatus")) {
                // Status 1 stops the spinner with a downloading message. Status 2 restarts the
                // spinner and blocks cancelling. Status 5 shows percentage progress, 6 completes
                // successfully and -1 fails; any other value is ignored.
                switch (b.getInt("SyncDataServiceStatus")) {
                    case 1:
                        textMsg.setText(getString(R.string.sync_downloading_updates));
                        progressWheel.stopSpinning();
                        break;
                    case 2:
                        progressWheel.setProgress(300);
                        textMsg.setText(getString(R.string.sync_installing_updates));
                        progressWheel.resetCount();

                        progressWheel.startSpinning();
                        progressWheel.setText("");

                        // From status 2 on, neither the greyed button nor a back press or outside
                        // touch can dismiss the dialog.
                        btnCancel.setEnabled(false);
                        btnCancel.setTextColor(Color.GRAY);
                        getDialog().setCancelable(false);
                        break;
                    case 5:
                        int progress = b.getInt("SyncDataServiceProgress");
                        // A 0–100 percentage is scaled to the wheel's 0–360 range: for example, 50
                        // gives 180 and the text "50%".
                        progressWheel.setProgress((int) (progress * 3.6));
                        progressWheel.setText(progress + "%");
                        break;
                    case 6:
                        setupComplete(true);
                        break;
                    case -1:
                        setupComplete(false);
                        break;
                    default:
                        break;
                }
            }
        }
    };
}
