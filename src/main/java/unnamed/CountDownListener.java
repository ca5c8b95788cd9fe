/*
 * Receives a countdown's remaining milliseconds on each tick, and its end.
 */
package unnamed;

public interface CountDownListener
{
    void onCountDownTick(long millisUntilFinished);

    void onCountDownFinish();
}
