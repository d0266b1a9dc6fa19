// Stand-in for the phone: opens the launcher screen (InicioActivity) under Robolectric against the
// replacement of the app's web service (stubs/servidor), prints the texts the screen shows and writes
// a picture of it to target/inicio.png. Start: mvn -B test -Dtest=Iniciar -Dsurefire.failIfNoSpecifiedTests=false
package telefone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import app.selrirex.InicioActivity;
import servidor.ServidorWeb;

import static org.robolectric.Shadows.shadowOf;

/**
 * The screen is laid out and drawn under Robolectric with one fixed configuration, Brazilian
 * Portuguese at 360 by 640 dp and xhdpi, not with the locale and display size of a real device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "b+pt+BR-w360dp-h640dp-xhdpi")
public class Iniciar {

    @Test
    public void iniciar() throws Exception {
        ServidorWeb servidor = ServidorWeb.iniciar(0, Paths.get("stubs/seed.json"));
        System.setProperty("servidor", servidor.url());
        try {
            InicioActivity activity = Robolectric.buildActivity(InicioActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View tela = activity.getWindow().getDecorView();
            System.out.println("Servidor: " + servidor.url());
            imprimir(tela);
            Bitmap bitmap = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
            tela.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/inicio.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Tela: target/inicio.png");
        } finally {
            servidor.parar();
        }
    }

    private static void imprimir(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimir(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
