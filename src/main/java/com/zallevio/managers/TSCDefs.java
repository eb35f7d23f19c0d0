/*
 * Manages passenger counts and the route-start reminder for TSC routes through one shared
 * instance. get() builds the instance on first use, and init() reads the MFDD profile interval and
 * marks the route as chauffeur when any displayed stop is a pickup. On a chauffeur route with a
 * begun trip, checkRoute() either records the trip start at once, if the current stop is arrived,
 * or starts a repeating timer. That timer's task posts to hPop, which shows a start-route prompt,
 * and answering yes records the start and stops the timer. passengers() shows a two-field count
 * dialog whose OK stores the counts as the stop's signer text.
 */
package com.zallevio.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TSCDefs
{
    /**
     * Static, so this classification and the two flags below are shared between the instance's
     * methods, its dialogs and its timer callbacks.
     */
    private static boolean isChaufferRoute;
    /**
     * Guards startTimer() against scheduling a second timer while one runs; stopTimer() clears it.
     */
    private static boolean startedTimer;
    /**
     * True while the start-route prompt is on screen, so further timer ticks do not stack more
     * prompts.
     */
    private static boolean hasPopStartRoute;
    
    /**
     * Raw text of the two dialog fields; null until a field is edited, and blanks become "0" when
     * saved.
     */
    private String pickCount;
    private String dropCount;
    /**
     * Chooses between editing counts after departure and first entry; fixed each time passengers()
     * opens the dialog.
     */
    private boolean updatePassengers;
    
    private Button dialogOk;
    private Timer timer;
    private TripTask task;
    
    private static TSCDefs instance;
    private Context ctx;
    private Handler handler;
    /**
     * Defaults to five minutes in milliseconds; init() replaces it when the MFDD profile value is
     * a positive number.
     */
    private static long TIMER_INTERVAL = 5*60*1000;

    /**
     * Lazy singleton creation under the class lock; init() runs only once, right after the first
     * construction.
     */
    public synchronized static TSCDefs get()
    {
        if(instance == null)
        {
            instance = new TSCDefs();
            instance.init();
        }
        
        return instance;
    }
    
    public synchronized void cleanup()
    {
        stopTimer();
    }

    /**
     * True only for a TSC build whose route had no pickup stops when the instance was first
     * created.
     */
    public synchronized boolean isShuttle()
    {
        return M4Flag.isTSC() && !isChaufferRoute;
    }
    
    /**
     * Shows a count dialog for the current stop and keeps the context and handler for the save
     * step. ctx must be an Activity, because it is cast to one to inflate the layout.
     */
    public synchronized void passengers(Context ctx, Handler handler)
    {
        this.ctx = ctx;
        this.handler = handler;
        pickCount = null;
        dropCount = null;

        // Once the stop has departed, the existing counts are edited instead of recorded
        updatePassengers = VStop.curStop != null &&
            VStop.curStop.stop != null && VStop.curStop.stop.tDepart > 0;

        Activity activity = (Activity) this.ctx;

        final View dlg = activity.getLayoutInflater().inflate(R.layout.keyin_2edit, null);

        TextView ledit = (TextView) dlg.findViewById(R.id.ledit1);
        ledit.setText(R.string.tsc_pickup);

        EditText pickEdit = (EditText) dlg.findViewById(R.id.edit1);
        pickEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Each edit enables OK from this field's own value, so the button reflects whichever field
        // changed last.
        pickEdit.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                pickCount = s.toString();
                if(dialogOk != null)
                    dialogOk.setEnabled(isValidCount(pickCount));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}
        });


        ledit = (TextView) dlg.findViewById(R.id.ledit2);
        pickEdit = (EditText) dlg.findViewById(R.id.edit2);

        ledit.setText(R.string.tsc_dropoff);

        pickEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        pickEdit.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                dropCount = s.toString();
                if(dialogOk != null)
                    dialogOk.setEnabled(isValidCount(dropCount));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {}
        });
        
        // Prefills both fields from the stored signer text; these setText calls also fire the
        // watchers above.
        if(updatePassengers){
            initCounts();
            ((EditText) dlg.findViewById(R.id.edit1)).setText(pickCount);
            ((EditText) dlg.findViewById(R.id.edit2)).setText(dropCount);
        }
        
        // VStop.curStop and its stop must be non-null, because their data supplies the title. The
        // dialog can be dismissed without saving only in edit mode.
        AlertDialog dialog = new AlertDialog.Builder(this.ctx)
            .setTitle(VStop.curStop.stop.getStringData(9))
            .setView(dlg)
            .setCancelable(updatePassengers)
            .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    if(updatePassengers)
                        updatePassengers();
                    else
                        donePassengers();
                }
            }).show();

        // The button exists only after show(), so it is looked up here. A first entry starts with
        // OK disabled until a valid count is typed, while edit mode starts enabled because the
        // fields are prefilled.
        dialogOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        dialogOk.setEnabled(updatePassengers);
    }

    /**
     * Does nothing unless there is a current stop with M4 data, the route is a chauffeur route and
     * VTripManager reports a begun trip. A trip already marked started stops the reminder;
     * otherwise an arrived stop records the start right away and an unarrived one starts the
     * reminder.
     */
    public synchronized void checkRoute()
    {
        M4Stop m4stop;
        VStop vstop = VStop.getCurStop();
        
        if(vstop != null && (m4stop = VStop.getCurM4Stop()) != null && isChaufferRoute)
        {
            if(VTripManager.get().isBeginTrip())
            {
                if(m4stop.getTripStarted() == null)
                {
                    if(vstop.hasArrived())
                        tripStarted();
                    else
                        startTimer();
                }
                else
                    stopTimer();
            }
        }
    }
    
    // A route with any pickup stop is a chauffeur route
    private synchronized void initType()
    {
        // Reset before scanning; a null stop list leaves the route classed as shuttle.
        isChaufferRoute = false;
        
        List<VStop> stops = VStop.getDisplayStops();

        if(stops != null)
        {
            for(VStop vstop : stops)
            {
                if(vstop.get().isPickup())
                {
                    isChaufferRoute = true;
                    break;
                }
            }
        }
    }
    
    /**
     * The first run is due immediately (new Date()) and then repeats every TIMER_INTERVAL, which
     * is every 300000 ms with the default.
     */
    private synchronized void startTimer()
    {
       if(!startedTimer){

           startedTimer = true;

           timer = new Timer();
           task = new TripTask();
           timer.schedule(task, new Date(), TIMER_INTERVAL);
       }
    }

    /**
     * Stops the reminder first, then stamps the current M4 stop with the present time and reports
     * it through MobilSend; with no current stop, only the timer is stopped.
     */
    private synchronized void tripStarted()
    {
        stopTimer();

        M4Stop stop = VStop.getCurM4Stop();
        
        if(stop != null)
        {
            stop.setTripStarted(new Date());
            MobilSend.TripStarted(stop);
        }
    }

    /**
     * The null checks let this run when no timer exists, as cleanup() and tripStarted() may;
     * clearing startedTimer lets startTimer() schedule again.
     */
    private synchronized void stopTimer()
    {
        startedTimer = false;
        
        if(task != null)
        {
            task.cancel();
        }
        task = null;
        if(timer != null)
        {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * A field left empty counts as 0. At a bus stop, arrival is stamped and sent, and the
     * status is set to OK before the counts are stored. An empty message then tells the caller's
     * handler that the entry is done.
     */
    private synchronized void donePassengers()
    {
        if(pickCount == null || pickCount.trim().length() == 0)
            pickCount = "0";
        if(dropCount == null || dropCount.trim().length() == 0)
            dropCount = "0";

        if(VStop.curStop.stop.isBusStop()){
            Date arrTime = new Date();
            VStop.curStop.stop.setTime(38, arrTime);

            MobilSend.Arrive(VStop.curStop.stop);
            VStop.curStop.stop.setStatus(M4RetCode.RCT_ICODE_OK);
        }
            
        final String counts = updateCounts();
        VStop.curStop.stop.setSigner(counts, null);

        if(handler != null)
        {
            Message message = handler.obtainMessage();
            handler.sendMessage(message);
        }
    }
    
    /**
     * Edit-mode save: blank fields default to "0" as in donePassengers(), the counts replace the
     * signer text, and the stop is sent through MobilSend.Depart rather than Arrive.
     */
    private synchronized void updatePassengers()
    {
        if(pickCount == null || pickCount.trim().length() == 0)
            pickCount = "0";
        if(dropCount == null || dropCount.trim().length() == 0)
            dropCount = "0";

        final String counts = updateCounts();
        VStop.curStop.stop.setSigner(counts, null);

        MobilSend.Depart(VStop.curStop.stop);
    }
    
    // Parses the pickup and dropoff counts from the signer field
    private synchronized void initCounts(){
        // Both counts start empty, so signer text without a comma leaves both fields blank.
        pickCount = "";
        dropCount = "";

        final String passengers = VStop.curStop.stop.getSigner();
        if(passengers != null && passengers.contains(",")){
            final String[] spPas = passengers.split(",");
            if(spPas != null){
                // The separator is taken from the first part only. For "P:3,D:4" it is ":", giving
                // pickCount "3" and dropCount "4"; for "P 3,D 4" a space gives the same result.
                final String seperator = spPas[0].contains(":") ? ":" : " ";
                
                String temp1 = "";
                String[] sp = spPas[0].split(seperator);
                if(sp != null && sp.length > 1)
                    temp1 = sp[1];

                String temp2 = "";
                if(spPas.length > 1){
                    sp = spPas[1].split(seperator);
                    if(sp != null && sp.length > 1)
                        temp2 = sp[1];
                }
                pickCount = temp1;
                dropCount = temp2;
            }
        }
    }
    
    // returns the signer string for the pickup and dropoff counts
    private synchronized String updateCounts()
    {
        // With pickCount "2" and dropCount "0" this yields "P:2,D:0", the form initCounts() reads
        // back.
        return "P:" + pickCount + "," + "D:" + dropCount;
    }
    
    /**
     * Accepts only text that Integer.parseInt reads as zero or more: "5" passes, while "-1", ""
     * and " 5" fail, the last because parseInt rejects the space.
     */
    private synchronized boolean isValidCount(String count)
    {
        boolean b = false;
        if(count != null && count.trim().length() > 0)
        {
            int tmp = 0;
            try
            {
                tmp = Integer.parseInt(count);
            }
            catch(Exception e)
            {
                tmp = -1;
            }
            if(tmp >= 0)
                b = true;
        }
        return b;
    }
    
    // MFDD profile value is the timer interval in minutes
    private synchronized void init()
    {
        String minutes = M4Profile.getData("MFDD");
        
        // toFloat() gives 0 for a missing or unparsable value, which keeps the default; "2.5"
        // becomes 150000 ms.
        float f = instance.toFloat(minutes);
        
        if(f > 0)
        {
            TIMER_INTERVAL = (long) (f * 60 * 1000);
        }

        // The route is classified only here, during first construction.
        initType();
    }
    
    /**
     * Parse errors are swallowed and give 0, which init() treats as no value.
     */
    private synchronized float toFloat(String sNum)
    {
        float f = 0;
        if(sNum != null)
        {
            try
            {
                f = Float.valueOf(sNum);
            }
            catch(Exception e)
            {}
        }
        return f;
    }

    /**
     * The flag is set before showing so that hPop skips further ticks. The dialog is not
     * cancelable, so only its buttons clear the flag, and only yes records the trip start.
     */
    private synchronized void popStartRoute()
    {
        hasPopStartRoute = true;

        new AlertDialog.Builder(VStop.curActivity)
                .setTitle(R.string.tsc_startroute)
                .setMessage(R.string.tsc_startroute_msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
                {
                    public synchronized void onClick(DialogInterface dialog, int whichButton)
                    {
                        tripStarted();
                        hasPopStartRoute = false;
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener()
                {
                    public synchronized void onClick(DialogInterface dialog, int whichButton)
                    {
                        hasPopStartRoute = false;
                    }
                }).show();
    }
    
    /**
     * Created with the no-argument Handler constructor during instance construction, so it is
     * bound to the looper of the thread that first calls get(). The prompt is built on that
     * thread, not on the timer thread.
     */
    private Handler hPop = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(!hasPopStartRoute)
            {
                popStartRoute();
            }
        }
    };

    /**
     * Runs on the Timer's own thread and only posts an empty message to hPop, which does all the
     * UI work.
     */
    public class TripTask extends TimerTask
    {
        @Override
        public synchronized void run()
        {
            if(hPop != null)
                hPop.sendMessage(hPop.obtainMessage());
        }
    }
}
