package de.mirorix.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import de.mirorix.framework.AsynchronousTask;
import de.mirorix.framework.ProgressTimer;

import java.util.TimerTask;

/** 
 * Use this class as superclass for implementing request tasks which return a specific result. It extends the {@link AsynchronousTask}
 * class and provides an attach/detach mechanism for the activity and the message listener. It is also
 * possible to show a loading dialog (see {@link #enableProgressDialog(int)}).<br>
 * <br>
 * 
 * The background thread can return a result of type TResult. <br>
 * <br>
 * 
 * Whenever your task wants to communicate a message (for instance an error message or a notice), you can call the 
 * {@link #notifyListener(IMessage)} method within your asynchronous operation code. A {@link IMessage} instance holds all relevant information of your message. <br>
 * <br>
 * 
 * The results of the tasks are returned by a {@link IResponseListener} result object. The notifications are returned by a 
 * {@link IMessageListener} instance.
 * 
 * @param <TResult> The result class returned by this asynchronous task. 
 */
public abstract class ApiRequestTask<TResult> extends AsynchronousTask<ApiRequest, Void, TResult> {

    /**
     * Receives callbacks when the api request task returns a corresponding result object of type TResult.
     * @param <TResult> The generic result class specified while implementing the ApiRequestTask.
     */
    public interface IResponseListener<TResult> {

        void onResponseReceived(TResult result);
    }

    /** Receives callbacks when an api request task returns a message object. */
    public interface IMessageListener {
        
        void onMessageOccurred(IMessage message);
    }
    
    /** Represents a message object. The message can be generated while the task executes
     * and then processed by the {@link IMessageListener} who was attached to the api request task.
     */
    public interface IMessage {

        int getResourceIdentifier();
        String getName();
    }
    
    /**
     * Holds the finished result until both it and a response listener are present.
     */
    private TResult mResult;
    private boolean mProgressEnabled;
    private int mMessageResId;
    private IMessageListener mMessageListener;
    private IResponseListener<TResult> mResponseListener;
    private Activity mActivity;
    private ProgressDialog mProgressDialog;
    private ProgressTimer mProgressTimer;
   
    protected ApiRequestTask(Activity activity, IMessageListener messageListener) {

        attach(activity, messageListener);
    }
    
    /** Enables the progress dialog with a corresponding message id.
     * @param messageResId the string resource id representing the message to be shown.
     */
    public void enableProgressDialog(int messageResId) {

        mProgressEnabled = true;
        mMessageResId = messageResId;
    }
    
    /** Schedules the progress dialog to be shown on the UI thread. To cancel the progress dialog, 
     * use the {@link #hideProgress()} method. */
    public void showProgress() {

        if (mProgressEnabled && mActivity != null) {

            // With a delay of 0, the timer thread runs at once and only posts to the UI thread.
            // hideProgress can still cancel it before the post runs.
            mProgressTimer = new ProgressTimer();
            mProgressTimer.schedule(new TimerTask() {
                
                @Override
                public void run() {
                    
                    mActivity.runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            
                            // Locking on the same timer as hideProgress makes the cancel check and
                            // the dialog creation atomic. If hideProgress ran first, the dialog is
                            // never shown.
                            synchronized (mProgressTimer) {
                                
                                if (!mProgressTimer.isCancelled()) {
                                    
                                    // The dialog is indeterminate and cannot be cancelled by the
                                    // user.
                                    mProgressDialog = ProgressDialog.show(mActivity, "", mActivity.getString(mMessageResId), true, false);
                                }
                            }
                        }
                    });
                }
            }, 0);
        }
    }
    
    /** Hides the progress dialog and cancels the scheduled showing of it. */
    public void hideProgress() {

        // Does nothing unless showProgress created a timer, which needs an attached activity.
        if (mProgressEnabled && mProgressTimer != null) {

            synchronized (mProgressTimer) {
                
                mProgressTimer.cancel();
                
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
            }
        }
    }
    
    /** If your request task has got a result and subsequently attached a response listener to the request task, 
     *  the listener is notified immediately. Otherwise this method does nothing. */
    public void applyResult() {

        // Delivers at most once, then clears both fields. A null result is never delivered.
        if (mResult != null && mResponseListener != null) {
            
            mResponseListener.onResponseReceived(mResult);
            mResult = null;
            mResponseListener = null;
        }
    }
    
    protected Context getContext() {
        
        return mActivity;
    }
    
    protected void attach(Activity activity, IMessageListener listener) {

        mActivity = activity;
        mMessageListener = listener;
    }
    
    /**
     * After detach, showProgress does nothing and notifyListener drops messages.
     */
    protected void detach() {

        mActivity = null;
        mMessageListener = null;
    }
    
    protected void setResponseListener(IResponseListener<TResult> listener) {

        mResponseListener = listener;
    }
    
    @Override
    protected void onPreExecute() {

        showProgress();
    }
    
    @Override
    protected void onPostExecute(TResult result) {

        hideProgress();
        // The result is kept in mResult so that a listener set later through setResponseListener
        // can still receive it by calling applyResult.
        mResult = result;
        applyResult();
    }
    
    protected void notifyListener(IMessage message) {

        if (mMessageListener != null) {
            
            mMessageListener.onMessageOccurred(message);
        }
    }
    
    protected void run(ApiRequest apiRequest) {

        runOnThreadPool(apiRequest);
    }
}
