/*
 * Runs a caller-supplied listener repeatedly on a background java.util.Timer thread: set the
 * listener, call startTimer once, and call exit to stop both the task and the timer thread.
 */
package com.tg.network.socket;

import java.util.Timer;
import java.util.TimerTask;

public class HeartbeatTimer {

    private Timer timer = new Timer();

    private TimerTask timerTask;

    private OnScheduleListener scheduleListener;

    /**
     * Cancels the Timer itself, so this instance is single-use: a later startTimer would throw
     * IllegalStateException from Timer.schedule.
     */
    public void exit(){
        if (timer != null){
            timer.cancel();
        }
        if (timerTask != null){
            timerTask.cancel();
        }
    }

    public void setOnScheduleListener(OnScheduleListener listener){
        this.scheduleListener=listener;
    }
    public void startTimer(long delay,long period){
        timerTask=new TimerTask() {
            @Override
            public void run() {
                // The listener is read on every tick, so one set after startTimer still takes
                // effect.
                if (scheduleListener != null){
                    scheduleListener.onSchedule();
                }
            }
        };
        // 延迟 delay 后首次执行，之后每隔 period 执行一次
        timer.schedule(timerTask,delay,period);
    }


    public interface OnScheduleListener{
        void onSchedule();
    }
}
