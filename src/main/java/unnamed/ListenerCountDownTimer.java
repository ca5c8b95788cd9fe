package unnamed;

import android.os.CountDownTimer;

/**
 * A CountDownTimer that hands its ticks and its end to a listener.
 */
public class ListenerCountDownTimer extends CountDownTimer
{
    public final CountDownListener listener;

    public ListenerCountDownTimer(long millisInFuture, long countDownInterval, CountDownListener listener)
    {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished)
    {
        listener.onCountDownTick(millisUntilFinished);
    }

    @Override
    public void onFinish()
    {
        listener.onCountDownFinish();
    }
}
