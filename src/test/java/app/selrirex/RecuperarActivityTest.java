/*
 * Robolectric tests for password recovery, opened from the start screen. The main flow requests a
 * code, confirms it, sets a new password and logs in with it. The other tests cover a blank email,
 * an unknown account, a wrong code, mismatched passwords and a stopped server. The code is read
 * from the fake server's codigos table by login, so no email is involved. The helpers act on the
 * tela field, and reassigning it lets one test drive an older screen.
 */
package app.selrirex;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecuperarActivityTest extends TesteBase {

    private RecuperarActivity tela;

    private EditText campo(int id) {
        return tela.findViewById(id);
    }

    private void clicar(int id) {
        tela.findViewById(id).performClick();
    }

    private boolean visivel(int id) {
        return tela.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Compares the latest dialog's message with a string resource followed by a suffix, for
     * example no_exite_conta followed by a colon and the quoted email.
     */
    private void alerta(int texto, String resto) {
        assertEquals(tela.getString(texto) + resto, mensagem(dialogo()));
    }

    private void abrirRecuperar() {
        InicioActivity inicio = abrir(InicioActivity.class);
        inicio.findViewById(R.id.tv_inicio_recuperar).performClick();
        tela = abrir(RecuperarActivity.class, shadowOf(inicio).getNextStartedActivity());
    }

    private void pedirCodigo(String email) {
        campo(R.id.et_recuperar).setText(email);
        clicar(R.id.bt_recuperar_enviar);
        // The wait ends when the progress bar is no longer shown, whether the request succeeded or
        // failed.
        esperar(() -> !tela.findViewById(R.id.pg_recuperar).isShown());
    }

    @Test
    public void recuperarTrocaASenhaEEntraComANova() {
        abrirRecuperar();
        pedirCodigo("demo@selrirex.app");
        campo(R.id.et_codigo).setText(linha("codigos", "cd_login", "demo@selrirex.app").get("cd_codigo"));
        clicar(R.id.bt_recuperar_codigo);
        esperar(() -> visivel(R.id.ll_recuperar_senha));
        campo(R.id.et_novasenha).setText("nova123");
        campo(R.id.et_novamentesenha).setText("nova123");
        clicar(R.id.bt_recuperar_senha);
        esperar(tela::isFinishing);
        assertEquals("nova123", linha("usuarios", "us_codigo", "1").get("us_senha"));

        logar("demo@selrirex.app", "nova123");
        // USUARIO becomes "1", which shows the login with the new password succeeded.
        assertEquals("1", prefs().getString("USUARIO", ""));
    }

    @Test
    public void recuperarRecusaEntradasInvalidas() {
        abrirRecuperar();
        // A blank email gives the info_preencher alert.
        clicar(R.id.bt_recuperar_enviar);
        alerta(R.string.info_preencher, "");
        pedirCodigo("ninguem@selrirex.app");
        alerta(R.string.no_exite_conta, ": \"ninguem@selrirex.app\"");
        // An unknown account keeps the email step visible.
        assertTrue(visivel(R.id.ll_recuperar_email));

        pedirCodigo("demo@selrirex.app");
        campo(R.id.et_codigo).setText("1234567");
        clicar(R.id.bt_recuperar_codigo);
        esperar(() -> !tela.findViewById(R.id.pg_recuperar).isShown());
        // A code the server didn't issue is cleared, its field gets the input_erro background and
        // the code step stays visible.
        assertEquals("", campo(R.id.et_codigo).getText().toString());
        assertEquals(R.drawable.input_erro, shadowOf(campo(R.id.et_codigo).getBackground()).getCreatedFromResId());
        assertTrue(visivel(R.id.ll_recuperar_codigo));

        campo(R.id.et_codigo).setText(linha("codigos", "cd_login", "demo@selrirex.app").get("cd_codigo"));
        clicar(R.id.bt_recuperar_codigo);
        esperar(() -> visivel(R.id.ll_recuperar_senha));
        campo(R.id.et_novasenha).setText("nova123");
        campo(R.id.et_novamentesenha).setText("nova124");
        clicar(R.id.bt_recuperar_senha);
        alerta(R.string.info_senha, "");
        // Mismatched passwords give the info_senha alert, clear only the repeat field and leave
        // the stored password at 123456.
        assertEquals("", campo(R.id.et_novamentesenha).getText().toString());
        assertTrue(visivel(R.id.ll_recuperar_senha));
        assertEquals("123456", linha("usuarios", "us_codigo", "1").get("us_senha"));
    }

    @Test
    public void recuperarConfereNoServidorOCodigoDoUltimoEmail() {
        abrirRecuperar();
        RecuperarActivity primeira = tela;
        pedirCodigo("demo@selrirex.app");
        abrirRecuperar();
        pedirCodigo("demo@selrirex.app");
        // Two screens each request a code, and the first screen then submits the code stored last.
        // The success shows the server checks the latest code, not a value the first screen kept.
        tela = primeira;
        campo(R.id.et_codigo).setText(linha("codigos", "cd_login", "demo@selrirex.app").get("cd_codigo"));
        clicar(R.id.bt_recuperar_codigo);
        esperar(() -> visivel(R.id.ll_recuperar_senha));
        campo(R.id.et_novasenha).setText("nova123");
        campo(R.id.et_novamentesenha).setText("nova123");
        clicar(R.id.bt_recuperar_senha);
        esperar(tela::isFinishing);
        assertEquals("nova123", linha("usuarios", "us_codigo", "1").get("us_senha"));
    }

    @Test
    public void recuperarSemRespostaDoServidorAvisaELiberaATela() {
        abrirRecuperar();
        pedirCodigo("demo@selrirex.app");
        campo(R.id.et_codigo).setText(linha("codigos", "cd_login", "demo@selrirex.app").get("cd_codigo"));
        clicar(R.id.bt_recuperar_codigo);
        esperar(() -> visivel(R.id.ll_recuperar_senha));
        // The server is stopped after the code step, so the password request fails. The fields are
        // enabled again, a no_connection alert appears and the screen stays open.
        servidor.parar();
        campo(R.id.et_novasenha).setText("nova123");
        campo(R.id.et_novamentesenha).setText("nova123");
        clicar(R.id.bt_recuperar_senha);
        esperar(() -> campo(R.id.et_novasenha).isEnabled());
        alerta(R.string.no_connection, "");
        assertFalse(tela.isFinishing());

        abrirRecuperar();
        // A fresh screen's code request also fails with no_connection and leaves the email field
        // editable.
        pedirCodigo("demo@selrirex.app");
        alerta(R.string.no_connection, "");
        assertTrue(campo(R.id.et_recuperar).isEnabled());
    }
}
