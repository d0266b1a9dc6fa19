/*
 * Tests the launcher screen: a stored login, entry as a visitor and refused logins. After
 * logarDemo, USUARIO, LOGIN, NASCIMENTO and a TOKEN equal to the server's us_token must be saved.
 * Reopening the launcher with that token must go straight to MainActivity.
 */
package app.selrirex;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InicioActivityTest extends TesteBase {

    @Test
    public void loginGravaPreferenciasEAbreAHome() {
        logarDemo();
        assertEquals("1", prefs().getString("USUARIO", ""));
        assertEquals("demo@selrirex.app", prefs().getString("LOGIN", ""));
        assertEquals("1990-05-14", prefs().getString("NASCIMENTO", ""));
        String token = prefs().getString("TOKEN", "");
        assertEquals(token, linha("usuarios", "us_codigo", "1").get("us_token"));

        // com o TOKEN gravado, o launcher segue direto para a home
        InicioActivity inicio = abrir(InicioActivity.class);
        Intent proxima = shadowOf(inicio).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), proxima.getComponent().getClassName());
        assertTrue(inicio.isFinishing());
    }

    @Test
    public void visitanteEntraNaHomeComOMenuDeEntrar() {
        InicioActivity inicio = abrir(InicioActivity.class);
        // The visitor link finishes the launcher, and the home it opens shows Entrar and hides the
        // order and profile items.
        inicio.findViewById(R.id.tv_inicio_visitante).performClick();
        assertTrue(inicio.isFinishing());
        MainActivity main = abrir(MainActivity.class, shadowOf(inicio).getNextStartedActivity());
        Menu menu = shadowOf(main).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_entrar).isVisible());
        assertFalse(menu.findItem(R.id.menu_pedidos).isVisible());
        assertFalse(menu.findItem(R.id.menu_perfil).isVisible());
    }

    @Test
    public void loginRecusaCampoVazioESenhaErrada() {
        InicioActivity inicio = abrir(InicioActivity.class);
        EditText email = inicio.findViewById(R.id.et_inicio_email);
        EditText senha = inicio.findViewById(R.id.et_inicio_senha);
        // With both fields empty, the form is refused with info_preencher and the email field gets
        // the input_erro background.
        inicio.findViewById(R.id.bt_inicio_entrar).performClick();
        assertEquals(inicio.getString(R.string.info_preencher), mensagem(dialogo()));
        assertEquals(R.drawable.input_erro, shadowOf(email.getBackground()).getCreatedFromResId());

        email.setText("demo@selrirex.app");
        senha.setText("654321");
        inicio.findViewById(R.id.bt_inicio_entrar).performClick();
        // The wrong password is checked by the server. Once the progress bar hides, the password
        // must be cleared and marked, no TOKEN saved, and the screen left open.
        esperar(() -> !inicio.findViewById(R.id.pg_inicio).isShown());
        assertEquals(inicio.getString(R.string.tl_login_invalido), mensagem(dialogo()));
        assertEquals("", senha.getText().toString());
        assertEquals(R.drawable.input_erro, shadowOf(senha.getBackground()).getCreatedFromResId());
        assertEquals("", prefs().getString("TOKEN", ""));
        assertFalse(inicio.isFinishing());
    }
}
