/*
 * Shows a modal dialog built from named resources, with an optional title, message, contact rows
 * and countdown, plus one to three buttons. A Builder fills a HiveDialogParams, and create() hands
 * that same object to the constructor. The constructor binds every view once, picks the button
 * layout and wires the listeners. The countdown is a TimerRunnable posted on a Handler every
 * second; it writes the remaining seconds back into the shared params and, when they run out,
 * dismisses the dialog and calls Android.finish(). A button press calls the matching listener and
 * then dismisses, which also removes any pending tick.
 */
package com.galvivo.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvivo.base.Android;
import com.galvivo.base.Resource;


public class HiveDialog extends Dialog {

    /**
     * Created only when a timer is set. dismiss() checks it for null, since dialogs without a
     * timer never create one.
     */
    Handler handler;
    /**
     * The single tick callback, which reposts itself. It is kept here so dismiss() can remove it
     * from the handler.
     */
    TimerRunnable runnable;

    /**
     * Protected, so dialogs are made through Builder.create(). When a timer is set this must run
     * on a thread with a Looper, because new Handler() binds to the calling thread's looper and
     * throws without one.
     */
    protected HiveDialog(final HiveDialog.HiveDialogParams P) {
        super(P.context);

        // Window features must be requested before setContentView; requesting one after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not cancel it. The back key still can, and that reaches
        // cancelListener.
        setCanceledOnTouchOutside(false);

        // The transparent window background lets the layout draw its own frame. The dim flag
        // darkens the screen behind it by dimAmount 0.8, where 0 means no dimming and 1 means
        // fully black.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);

        setContentView(Resource.getLayoutId(P.context, "hivedialog"));

        final TextView tv_title = (TextView)findViewById(Resource.getViewId(P.context, "hivedialog_title"));
        final TextView tv_message = (TextView)findViewById(Resource.getViewId(P.context, "hivedialog_message"));
        final RelativeLayout rl_timer = (RelativeLayout) findViewById(Resource.getViewId(P.context,"hivedialog_timer_layout"));
        final TextView tv_timer = (TextView)findViewById(Resource.getViewId(P.context, "hivedialog_timer"));
        LinearLayout ll_userContact = (LinearLayout) findViewById(Resource.getViewId(P.context, "hivedialog_user_contact_layout"));
        LinearLayout ll_userEmail = (LinearLayout) findViewById(Resource.getViewId(P.context, "hivedialog_user_email_layout"));
        LinearLayout ll_userMdn = (LinearLayout) findViewById(Resource.getViewId(P.context, "hivedialog_user_mdn_layout"));
        final TextView tv_email = (TextView)findViewById(Resource.getViewId(P.context,"hivedialog_icon_email_input"));
        final TextView tv_mdn = (TextView)findViewById(Resource.getViewId(P.context,"hivedialog_icon_mdn_input"));

        final RelativeLayout rl_button2 = (RelativeLayout)findViewById(Resource.getViewId(P.context,"hivedialog_3button_center_area_layout"));
        final RelativeLayout rl_button3 = (RelativeLayout)findViewById(Resource.getViewId(P.context,"hivedialog_3button_right_area_layout"));
        final TextView tv_btnLeft = (TextView)findViewById(Resource.getViewId(P.context,"hivedialog_3button_1_left"));
        final ImageView iv_btnLeft = (ImageView)findViewById(Resource.getViewId(P.context,"hivedialog_3touch_1_left"));
        final TextView tv_btnCenter = (TextView)findViewById(Resource.getViewId(P.context,"hivedialog_3button_2_center"));
        final ImageView iv_btnCenter = (ImageView)findViewById(Resource.getViewId(P.context,"hivedialog_3touch_2_center"));
        final TextView tv_btnRight = (TextView)findViewById(Resource.getViewId(P.context,"hivedialog_3button_3_right"));
        final ImageView iv_btnRight = (ImageView)findViewById(Resource.getViewId(P.context,"hivedialog_3touch_3_right"));

        // Empty or null text hides a view entirely instead of leaving a blank gap. The title is
        // also drawn with fake bold.
        if(TextUtils.isEmpty(P.title)){
            tv_title.setVisibility(View.GONE);
        }else{
            tv_title.setText(P.title);
            tv_title.setPaintFlags(tv_title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
        }
        if(TextUtils.isEmpty(P.message)){
            tv_message.setVisibility(View.GONE);
        }else{
            tv_message.setText(P.message);
        }
        // A value of 0 or less, including the default of -1, hides the timer. The first tick is
        // posted right away and then reschedules itself every second until dismiss().
        if(P.remainingTime > 0){
            // Shows the starting value at once, before the first tick. For example, setTimer(90)
            // gives "00:01:30".
            tv_timer.setText(calTime(P.remainingTime));
            handler = new Handler();
            runnable = new TimerRunnable(P,tv_timer);
            handler.post(runnable);
        }else{
            rl_timer.setVisibility(View.GONE);
        }

        // The contact block is hidden only when both email and mdn are empty. Otherwise each row
        // is hidden or filled on its own.
        if(TextUtils.isEmpty(P.email) && TextUtils.isEmpty(P.mdn)){
            ll_userContact.setVisibility(View.GONE);
        }else{
            if(TextUtils.isEmpty(P.email)){
                ll_userEmail.setVisibility(View.GONE);
            }else{
                tv_email.setText(P.email);
            }

            if(TextUtils.isEmpty(P.mdn)){
                ll_userMdn.setVisibility(View.GONE);
            }else{
                tv_mdn.setText(P.mdn);
            }
        }
        // The layout follows the highest button with text: button3 gives three buttons, else
        // button2 gives two, else there is one. Button1 text is set in every case, even when
        // empty.
        if(!TextUtils.isEmpty(P.button3Text)){
            tv_btnLeft.setBackgroundResource(Resource.getDrawableId(P.context, "hivedialog_3button_1_left"));
            iv_btnLeft.setBackgroundResource(Resource.getDrawableId(P.context, "hivedialog_3touch_1_left"));
            tv_btnCenter.setBackgroundResource(Resource.getDrawableId(P.context, "hivedialog_3button_2_center"));
            iv_btnCenter.setBackgroundResource(Resource.getDrawableId(P.context, "hivedialog_3touch_2_center"));
            tv_btnRight.setBackgroundResource(Resource.getDrawableId(P.context, "hivedialog_3button_3_right"));
            iv_btnRight.setBackgroundResource(Resource.getDrawableId(P.context, "hivedialog_3touch_3_right"));

            tv_btnLeft.setText(P.button1Text);
            tv_btnCenter.setText(P.button2Text);
            tv_btnRight.setText(P.button3Text);
        }else if(!TextUtils.isEmpty(P.button2Text)){
            // In two-button mode the third column is removed and the center view takes the
            // right-hand button's drawables.
            tv_btnRight.setVisibility(View.GONE);
            iv_btnRight.setVisibility(View.GONE);
            rl_button3.setVisibility(View.GONE);
            tv_btnLeft.setBackgroundResource(Resource.getDrawableId(P.context, "hivedialog_2button_1_left"));
            iv_btnLeft.setBackgroundResource(Resource.getDrawableId(P.context, "hivedialog_2touch_1_left"));
            tv_btnCenter.setBackgroundResource(Resource.getDrawableId(P.context, "hivedialog_2button_2_right"));
            iv_btnCenter.setBackgroundResource(Resource.getDrawableId(P.context, "hivedialog_2touch_2_right"));

            tv_btnLeft.setText(P.button1Text);
            tv_btnCenter.setText(P.button2Text);
            // Takes the hidden right button's text colors so the last visible button looks like a
            // right-hand one. The one-button branch does the same for the left button.
            tv_btnCenter.setTextColor(tv_btnRight.getTextColors());
        }else{
            tv_btnCenter.setVisibility(View.GONE);
            iv_btnCenter.setVisibility(View.GONE);
            rl_button2.setVisibility(View.GONE);
            tv_btnRight.setVisibility(View.GONE);
            iv_btnRight.setVisibility(View.GONE);
            rl_button3.setVisibility(View.GONE);
            tv_btnLeft.setBackgroundResource(Resource.getDrawableId(P.context, "hivedialog_1button_1"));
            iv_btnLeft.setBackgroundResource(Resource.getDrawableId(P.context, "hivedialog_1touch_1"));
            tv_btnLeft.setText(P.button1Text);
            tv_btnLeft.setTextColor(tv_btnRight.getTextColors());
        }

        // Shows a button's pressed-state image on ACTION_DOWN and hides it on ACTION_UP. Both
        // changes are posted to the main thread.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if(v.getId() == tv_btnLeft.getId()){
                                iv_btnLeft.setVisibility(View.VISIBLE);
                            }else if(v.getId() == tv_btnCenter.getId()){
                                iv_btnCenter.setVisibility(View.VISIBLE);
                            }else if(v.getId() == tv_btnRight.getId()){
                                iv_btnRight.setVisibility(View.VISIBLE);
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if(v.getId() == tv_btnLeft.getId()){
                                iv_btnLeft.setVisibility(View.INVISIBLE);
                            }else if(v.getId() == tv_btnCenter.getId()){
                                iv_btnCenter.setVisibility(View.INVISIBLE);
                            }else if(v.getId() == tv_btnRight.getId()){
                                iv_btnRight.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });

                // Returning false leaves the event unconsumed, so the view still produces its
                // click.
                return false;
            }
        };
        // Finds the clicked button by view id, runs its listener if one is set, then dismisses.
        // The dialog closes even when that button has no listener.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        if(v.getId() == tv_btnLeft.getId()){
                            if(P.button1Listener != null)
                                P.button1Listener.onClick(v);
                        }else if(v.getId() == tv_btnCenter.getId()){
                            if(P.button2Listener != null)
                                P.button2Listener.onClick(v);
                        }else if(v.getId() == tv_btnRight.getId()){
                            if(P.button3Listener != null)
                                P.button3Listener.onClick(v);
                        }

                        // Runs after the button listener, so dismissListener fires after it.
                        dismiss();
                    }
                });
            }
        };
        tv_btnLeft.setOnTouchListener(touchListener);
        tv_btnLeft.setOnClickListener(clickListener);
        tv_btnCenter.setOnTouchListener(touchListener);
        tv_btnCenter.setOnClickListener(clickListener);
        tv_btnRight.setOnTouchListener(touchListener);
        tv_btnRight.setOnClickListener(clickListener);

        // Null listeners are not set, which leaves the Dialog defaults in place.
        if (P.cancelListener != null) {
            setOnCancelListener(P.cancelListener);
        }
        if(P.dismissListener != null){
            setOnDismissListener(P.dismissListener);
        }
    }

    @Override
    public void dismiss() {
        // A dialog closed by a button or cancel stops its countdown, so it cannot finish the app later.
        if (handler != null) handler.removeCallbacks(runnable);
        super.dismiss();
    }

    /**
     * Formats seconds as zero-padded HH:MM:SS. For example, 3725 gives hour 1, minute 2, second 5,
     * so "01:02:05". Hours of 100 or more print all their digits, so 360000 gives "100:00:00".
     */
    private String calTime(int remain_time){
        int hour = remain_time/60/60;
        int minute = (remain_time- (hour*60*60))/60;
        int second = remain_time - (hour*60*60) - (minute*60);
        String cal_time = "";

        if(hour < 10){
            cal_time += "0"+String.valueOf(hour)+":";
        }else{
            cal_time += String.valueOf(hour) + ":";
        }

        if(minute < 10){
            cal_time += "0"+String.valueOf(minute)+":";
        }else{
            cal_time += String.valueOf(minute)+":";
        }

        if(second < 10){
            cal_time += "0"+String.valueOf(second);
        }else{
            cal_time += String.valueOf(second);
        }

        return cal_time;
    }

    /**
     * A plain holder that Builder writes and the dialog reads. The same instance stays shared
     * after create(), and TimerRunnable keeps rewriting remainingTime in it.
     */
    public static class HiveDialogParams{

        /**
         * Written into remainingTime once time runs out. Because it is not above 0, a dialog
         * created again from the same Builder shows no timer.
         */
        public static final int REMAINING_TIME_OVER = -99;
        protected Context context;
        protected CharSequence title = null;
        protected CharSequence message = null;
        /**
         * Seconds left, recomputed from dialogCloseTime on every tick.
         */
        protected int remainingTime = -1;
        /**
         * Deadline in milliseconds on the elapsedRealtime clock. It keeps counting through deep
         * sleep and is unaffected by wall-clock changes.
         */
        protected long dialogCloseTime = 0;
        protected CharSequence email = null;
        protected CharSequence mdn = null;
        protected CharSequence button1Text = null;
        protected CharSequence button2Text = null;
        protected CharSequence button3Text = null;

        protected View.OnClickListener button1Listener = null;
        protected View.OnClickListener button2Listener = null;
        protected View.OnClickListener button3Listener = null;

        protected DialogInterface.OnCancelListener cancelListener = null;
        protected DialogInterface.OnDismissListener dismissListener = null;

        public HiveDialogParams(Context context) {
            this.context = context;
        }
    }
    @TargetApi(24)
    public static class Builder {
        private final HiveDialogParams hiveDialogParams;

        public Builder(Context context) {
            hiveDialogParams = new HiveDialogParams(context);
        }

        /**
         * Each Html setter parses its text as HTML and stores the result through the matching
         * plain setter. It uses legacy mode on N and later and the one-argument call before N.
         */
        public HiveDialog.Builder setHtmlTitle(String title) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                return setTitle(Html.fromHtml(title));
            } else {
                return setTitle(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
            }
        }

        public HiveDialog.Builder setTitle(CharSequence title) {
            hiveDialogParams.title = title;
            return this;
        }

        public HiveDialog.Builder setHtmlMessage(String message) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                return setMessage(Html.fromHtml(message));
            } else {
                return setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            }
        }

        public HiveDialog.Builder setMessage(CharSequence message) {
            hiveDialogParams.message = message;
            return this;
        }

        /**
         * The deadline is fixed here, not when the dialog is created. For example, setTimer(30)
         * followed by create() 5 seconds later leaves about 25 seconds on the first tick.
         */
        public HiveDialog.Builder setTimer(int second) {
            hiveDialogParams.remainingTime = second;
            hiveDialogParams.dialogCloseTime = SystemClock.elapsedRealtime() + second * 1000;
            return this;
        }

        /**
         * Reads the shared value, so after create() it returns the running countdown rather than
         * the value that was set.
         */
        public int getTimer() {
            return hiveDialogParams.remainingTime;
        }

        public HiveDialog.Builder setHtmlEmail(String email) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                return setEmail(Html.fromHtml(email));
            } else {
                return setEmail(Html.fromHtml(email, Html.FROM_HTML_MODE_LEGACY));
            }
        }

        public HiveDialog.Builder setEmail(CharSequence email) {
            hiveDialogParams.email = email;
            return this;
        }

        public HiveDialog.Builder setHtmlMdn(String mdn) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                return setMdn(Html.fromHtml(mdn));
            } else {
                return setMdn(Html.fromHtml(mdn, Html.FROM_HTML_MODE_LEGACY));
            }
        }

        public HiveDialog.Builder setMdn(CharSequence mdn) {
            hiveDialogParams.mdn = mdn;
            return this;
        }

        public HiveDialog.Builder setHtmlButton1(String text, final View.OnClickListener listener) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                return setButton1(Html.fromHtml(text), listener);
            } else {
                return setButton1(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY), listener);
            }
        }

        public HiveDialog.Builder setButton1(CharSequence text, final View.OnClickListener listener) {
            hiveDialogParams.button1Text = text;
            hiveDialogParams.button1Listener = listener;
            return this;
        }

        public HiveDialog.Builder setHtmlButton2(String text, final View.OnClickListener listener) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                return setButton2(Html.fromHtml(text), listener);
            } else {
                return setButton2(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY), listener);
            }
        }

        public HiveDialog.Builder setButton2(CharSequence text, final View.OnClickListener listener) {
            hiveDialogParams.button2Text = text;
            hiveDialogParams.button2Listener = listener;
            return this;
        }

        public HiveDialog.Builder setHtmlButton3(String text, final View.OnClickListener listener) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                return setButton3(Html.fromHtml(text), listener);
            } else {
                return setButton3(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY), listener);
            }
        }

        public HiveDialog.Builder setButton3(CharSequence text, final View.OnClickListener listener) {
            hiveDialogParams.button3Text = text;
            hiveDialogParams.button3Listener = listener;
            return this;
        }

        public HiveDialog.Builder setCancelListener(final DialogInterface.OnCancelListener listener) {
            hiveDialogParams.cancelListener = listener;
            return this;
        }

        public HiveDialog.Builder setDissmissListener(final DialogInterface.OnDismissListener listener) {
            hiveDialogParams.dismissListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog from the same params object, including whatever
         * remainingTime the last countdown left there.
         */
        public HiveDialog create() {
            final HiveDialog hiveDialog = new HiveDialog(hiveDialogParams);
            return hiveDialog;
        }
    }

    /**
     * An inner class, so it can call the dialog's calTime and dismiss and use its handler
     * directly.
     */
    public class TimerRunnable implements Runnable{
        HiveDialogParams P;
        TextView tv_timer;

        public TimerRunnable(HiveDialogParams P, TextView tv_timer) {
            this.P = P;
            this.tv_timer = tv_timer;
        }

        public void run() {

            // Reached on the tick after the display shows 00:00:00. For example, with 1.5 s left
            // the tick shows 1, the next shows 0, and the one after that ends the dialog.
            if(P.remainingTime <= 0){
                P.remainingTime = HiveDialogParams.REMAINING_TIME_OVER;
                String temp = calTime(P.remainingTime);
                tv_timer.setText(temp);

                // Dismissing runs dismissListener before Android.finish() is called. No further
                // tick is posted from this branch.
                dismiss();
                Android.finish();
            }else{
                // Recomputed from the deadline rather than decremented, so late ticks do not make
                // the shown time drift. The division truncates, so 29.4 s left shows 29.
                P.remainingTime = (int)((P.dialogCloseTime - SystemClock.elapsedRealtime()) / 1000L);
                String temp = calTime(P.remainingTime);
                tv_timer.setText(temp);

                // Reposts itself one second later. The chain stops only when time is up or
                // dismiss() removes it.
                handler.postDelayed(runnable, 1000);
            }
        }
    }
}
