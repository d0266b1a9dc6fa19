/*
 * Gives each Robolectric test its own web server, seeded from a JSON file, and helpers that drive
 * the app as a user would. The server's URL is published in the system property "servidor".
 * esperar repeatedly idles the main looper until a condition holds, and logar builds on it: it
 * types the credentials, taps the button, and waits for the "TOKEN" preference to be filled.
 * textos walks the view tree to collect on-screen text, which mostra uses. linha reads the
 * server's tables directly, so tests can check what the app stored.
 */
package app.selrirex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import servidor.ServidorWeb;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Common ground of the tests: the replacement web service of stubs/ on a free port, and waits for Volley. */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteBase {

    protected ServidorWeb servidor;

    @Before
    public void iniciarServidor() throws Exception {
        // Fixes the default locale before any activity is built, so locale-dependent formatting
        // does not vary with the machine running the tests.
        Locale.setDefault(new Locale("pt", "BR"));
        servidor = ServidorWeb.iniciar(0, Paths.get("stubs/seed.json"));
        // Each test overwrites this property with the URL of its own server.
        System.setProperty("servidor", servidor.url());
    }

    @After
    public void pararServidor() {
        // Runs after every test, so the next test starts with a newly started server read again
        // from the seed file.
        servidor.parar();
    }

    /** Idles the main looper until the condition holds (Volley answers arrive there); fails after 10 s. */
    protected static void esperar(BooleanSupplier condicao) {
        // The deadline is wall-clock time. Each pass idles the looper before checking the
        // condition, then sleeps 20 ms so background threads can post their results, which allows
        // at most about 500 passes.
        long limite = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interruption is wrapped in an unchecked exception, so callers need no throws
                // clause.
                throw new RuntimeException(e);
            }
        }
        fail("condição não atingida em 10 s");
    }

    /** Turns Wi-Fi and mobile data on or off, as TestConection reads them. */
    protected static void rede(boolean ligada) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Both network types get the same state, whichever one the app checks.
        for (int tipo : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // The network is always reported as available; only the connected flag and the
            // detailed state follow ligada.
            shadowOf(cm).setNetworkInfo(tipo, ShadowNetworkInfo.newInstance(ligada ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, tipo, 0, true, ligada));
        }
    }

    protected static SharedPreferences prefs() {
        // This is the preferences file where logar waits for the token to appear.
        return RuntimeEnvironment.getApplication().getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE);
    }

    protected static <T extends Activity> T abrir(Class<T> classe, Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible, so the
        // returned activity is ready to be clicked.
        return Robolectric.buildActivity(classe, intent).setup().get();
    }

    protected static <T extends Activity> T abrir(Class<T> classe) {
        return abrir(classe, new Intent(RuntimeEnvironment.getApplication(), classe));
    }

    /** Logs in through the launcher as a user does; returns once the preferences hold the new token. */
    protected static void logar(String email, String senha) {
        InicioActivity inicio = abrir(InicioActivity.class);
        ((EditText) inicio.findViewById(R.id.et_inicio_email)).setText(email);
        ((EditText) inicio.findViewById(R.id.et_inicio_senha)).setText(senha);
        inicio.findViewById(R.id.bt_inicio_entrar).performClick();
        // If the login never stores a token, esperar fails the test after 10 s.
        esperar(() -> !prefs().getString("TOKEN", "").equals(""));
    }

    protected static void logarDemo() {
        logar("demo@selrirex.app", "123456");
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    protected static List<String> textos(View raiz) {
        List<String> textos = new ArrayList<>();
        juntarTextos(raiz, textos);
        return textos;
    }

    private static void juntarTextos(View view, List<String> textos) {
        // An invisible or gone view is skipped together with its whole subtree. For example, a
        // layout holding a TextView "A" and a GONE group containing "B" yields ["A"].
        if (view.getVisibility() != View.VISIBLE) return;
        // EditText and Button extend TextView, so typed text and button labels are collected too.
        if (view instanceof TextView) textos.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                juntarTextos(((ViewGroup) view).getChildAt(i), textos);
            }
        }
    }

    protected static boolean mostra(Activity activity, String texto) {
        // Matches only a whole text, not a substring.
        return textos(activity.getWindow().getDecorView()).contains(texto);
    }

    /** The dialog shown last (the app's dialogs are AppCompat AlertDialogs). */
    protected static AlertDialog dialogo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when no dialog has been shown; a dialog that is not an AppCompat AlertDialog makes
        // the cast throw.
        assertNotNull("nenhum diálogo", dialog);
        return (AlertDialog) dialog;
    }

    protected static String mensagem(AlertDialog dialog) {
        TextView mensagem = dialog.findViewById(android.R.id.message);
        // A dialog without a message view gives "".
        return mensagem == null ? "" : mensagem.getText().toString();
    }

    /** Taps a dialog button (DialogInterface.BUTTON_POSITIVE, _NEGATIVE, _NEUTRAL). */
    protected static void tocar(AlertDialog dialog, int botao) {
        dialog.getButton(botao).performClick();
        // Idling runs work posted by the click handler before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first row of a server table whose column has the value. */
    protected Map<String, String> linha(String tabela, String coluna, String valor) {
        for (Map<String, String> linha : servidor.linhas(tabela)) {
            if (valor.equals(linha.get(coluna))) return linha;
        }
        // fail always throws, so the return below exists only to satisfy the compiler. Rows are
        // searched in list order, so the first match wins.
        fail("sem linha " + coluna + "=" + valor + " em " + tabela);
        return null;
    }
}
