package app.selrirex.Codes;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import java.util.Locale;

/**
 * Counts down to a time and shows what is left as "HH:mm:ss" in the given TextView, ending at
 * "00:00:00". Start it with start() and stop it with cancel(), for example in onDestroy.
 */
public class Cronometro extends CountDownTimer {
    private TextView textView;

    /**
     * The context is not used. With millisInFuture 0 or less, start() shows "00:00:00" at once.
     */
    public Cronometro(Context context, TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.textView = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        long segundos = millisUntilFinished / 1000;
        textView.setText(String.format(Locale.ROOT, "%02d:%02d:%02d",
                segundos / 3600, (segundos % 3600) / 60, segundos % 60));
    }

    @Override
    public void onFinish() {
        textView.setText("00:00:00");
    }
}
