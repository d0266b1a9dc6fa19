/*
 * Robolectric tests for profile editing, reached from the home menu. One test saves name, phone,
 * birth date, a new password and a photo picked through the image editor. The others check refusal
 * of a wrong current password, mismatched new passwords and incomplete dates. Results are read
 * from the fake server's usuarios row and the shared preferences, and by logging in again. campo
 * reads from the tela field, so abrirPerfil must run before any other helper.
 */
package app.selrirex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PerfilActivityTest extends TesteBase {

    private PerfilActivity tela;

    private EditText campo(int id) {
        return tela.findViewById(id);
    }

    private void abrirPerfil() {
        logarDemo();
        MainActivity main = abrir(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_perfil);
        tela = abrir(PerfilActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /**
     * The current password is checked when focus leaves pf_antiga. The helper therefore types it,
     * focuses that field, then moves focus to pf_senha.
     */
    private void sairDaSenhaAtual(String senha) {
        campo(R.id.pf_antiga).setText(senha);
        campo(R.id.pf_antiga).requestFocus();
        campo(R.id.pf_senha).requestFocus();
    }

    @Test
    public void perfilSalvaDadosSenhaEFoto() throws Exception {
        abrirPerfil();
        assertEquals("Maria", campo(R.id.pf_nome).getText().toString());
        assertEquals("14/05/1990", campo(R.id.pf_nascimento).getText().toString());
        campo(R.id.pf_nome).setText("Mariana");
        campo(R.id.pf_sobrenome).setText("Souza");
        // The phone 21911112222 is expected back as +5521911112222, with +55 put in front.
        campo(R.id.pf_telefone).setText("21911112222");
        // The birth date is typed as eight digits, ddMMyyyy, so 20061985 is stored as 1985-06-20.
        campo(R.id.pf_nascimento).setText("20061985");
        sairDaSenhaAtual("123456");
        campo(R.id.pf_senha).setText("nova123");
        campo(R.id.pf_novamente).setText("nova123");

        tela.findViewById(R.id.pf_foto).performClick();
        ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
        // The photo button opens the image editor for a result with request code 8.
        assertEquals(8, pedido.requestCode);
        EditarImagem editar = abrir(EditarImagem.class, pedido.intent);
        ShadowActivity.IntentForResult galeria = shadowOf(editar).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.intent.getAction());
        // Builds a 40×30 PNG and registers it at a content URI, so the editor can read it as the
        // image picked from the gallery.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(editar.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Delivering the gallery result makes the editor set RESULT_OK. Its result intent is then
        // handed to the profile as the answer to request 8.
        shadowOf(editar).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(Activity.RESULT_OK, shadowOf(editar).getResultCode());
        shadowOf(tela).receiveResult(pedido.intent, Activity.RESULT_OK, shadowOf(editar).getResultIntent());

        tela.findViewById(R.id.salvar_alteracoes).performClick();
        // Waits for both the finish and the new password to appear in the server row before the
        // row is read.
        esperar(() -> tela.isFinishing() && linha("usuarios", "us_codigo", "1").get("us_senha").equals("nova123"));
        Map<String, String> u = linha("usuarios", "us_codigo", "1");
        assertEquals("Mariana Souza", u.get("us_nome"));
        assertEquals("+5521911112222", u.get("us_phone"));
        assertEquals("1985-06-20", u.get("us_nascimento"));
        assertEquals(u.get("us_imagem"), prefs().getString("IMAGEM", ""));
        // us_imagem gets a new name, not the seed usuario_1.png. That name matches the IMAGEM
        // preference, and the server returns a non-empty file for it under admin/imagens/.
        assertNotEquals("usuario_1.png", u.get("us_imagem"));
        try (InputStream foto = new URL(servidor.url() + "admin/imagens/" + u.get("us_imagem")).openStream()) {
            assertTrue(foto.readAllBytes().length > 0);
        }
        assertTrue(shadowOf(tela).getResultIntent().getBooleanExtra("ATUALIZAR_PERFIL", false));

        // Clearing the preferences and logging in with the new password shows the saved name comes
        // back from the server.
        prefs().edit().clear().commit();
        logar("demo@selrirex.app", "nova123");
        assertEquals("Mariana Souza", prefs().getString("NOME", ""));
    }

    @Test
    public void perfilRecusaSenhaAtualErradaSenhasDiferentesEDataIncompleta() {
        abrirPerfil();
        sairDaSenhaAtual("999999");
        // A wrong current password empties the field, shows the no_senha2 dialog and reveals the
        // password error label.
        esperar(() -> campo(R.id.pf_antiga).getText().toString().isEmpty());
        assertEquals(tela.getString(R.string.no_senha2), mensagem(dialogo()));
        assertTrue(tela.findViewById(R.id.tv_pf_erro_senha).isShown());
        campo(R.id.pf_senha).setText("nova123");
        campo(R.id.pf_novamente).setText("nova124");
        tela.findViewById(R.id.salvar_alteracoes).performClick();
        assertTrue(tela.findViewById(R.id.tv_pf_erro_senha_novamente).isShown());
        campo(R.id.pf_novamente).setText("nova123");
        // 1405 has only day and month, so it is refused with a toast and the input_erro
        // background, and the screen stays open.
        campo(R.id.pf_nascimento).setText("1405");
        tela.findViewById(R.id.salvar_alteracoes).performClick();
        assertEquals("Data Inválida", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.input_erro, shadowOf(campo(R.id.pf_nascimento).getBackground()).getCreatedFromResId());
        assertFalse(tela.isFinishing());
        campo(R.id.pf_nascimento).setText("14051990");
        tela.findViewById(R.id.salvar_alteracoes).performClick();
        esperar(tela::isFinishing);
        // The save finishes, but the password stays 123456 because the current password was
        // refused earlier.
        assertEquals("123456", linha("usuarios", "us_codigo", "1").get("us_senha"));
    }

    @Test
    public void perfilRecusaAnoIncompletoETrocaDeSenhaSemASenhaAtualCerta() {
        abrirPerfil();
        // A two-digit year, as in 140519, is refused just like a missing one.
        campo(R.id.pf_nascimento).setText("140519");
        tela.findViewById(R.id.salvar_alteracoes).performClick();
        assertEquals("Data Inválida", ShadowToast.getTextOfLatestToast());
        campo(R.id.pf_nascimento).setText("14051990");
        campo(R.id.pf_senha).setText("nova123");
        campo(R.id.pf_novamente).setText("nova123");
        // pf_antiga is set without a focus change, so the on-leave check doesn't run. The save
        // then answers with a no_connection dialog, keeps the screen open and leaves the password
        // unchanged.
        campo(R.id.pf_antiga).setText("999999");
        tela.findViewById(R.id.salvar_alteracoes).performClick();
        esperar(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(tela.getString(R.string.no_connection), mensagem(dialogo()));
        assertFalse(tela.isFinishing());
        assertEquals("123456", linha("usuarios", "us_codigo", "1").get("us_senha"));
    }
}
