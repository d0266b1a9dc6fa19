package app.selrirex;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CadastroActivityTest extends TesteBase {

    private CadastroActivity tela;

    private void digitar(int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
    }

    private void clicar(int id) {
        tela.findViewById(id).performClick();
    }

    private boolean visivel(int id) {
        return tela.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean erro(int id) {
        return shadowOf(tela.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.input_erro;
    }

    private void alerta(int texto, String resto) {
        assertEquals(tela.getString(texto) + resto, mensagem(dialogo()));
    }

    private void abrirCadastro() {
        InicioActivity inicio = abrir(InicioActivity.class);
        inicio.findViewById(R.id.tv_inicio_cadastrar).performClick();
        tela = abrir(CadastroActivity.class, shadowOf(inicio).getNextStartedActivity());
    }

    private void abrirAteOsDados(String email, String senha2) {
        abrirCadastro();
        digitar(R.id.et_cadastro_email, email);
        clicar(R.id.bt_cadastro_enviar);
        esperar(() -> visivel(R.id.ll_cadastrar_codigo));
        digitar(R.id.et_cadastro_codigo, linha("codigos", "cd_login", email).get("cd_codigo"));
        clicar(R.id.bt_cadastro_codigo);
        esperar(() -> visivel(R.id.ll_cadastrar_senha));
        digitar(R.id.et_cadastro_senha, "segredo");
        digitar(R.id.et_cadastro_novamentesenha, senha2);
        clicar(R.id.bt_cadastro_senha);
    }

    @Test
    public void cadastroCriaAContaQueEntraPeloInicio() {
        abrirAteOsDados("novo@selrirex.app", "segredo");
        digitar(R.id.et_cadastro_nome, "Pedro");
        digitar(R.id.et_cadastro_sobrenome, "Alves");
        ((Spinner) tela.findViewById(R.id.sp_cadastro_genero)).setSelection(0);
        digitar(R.id.et_cadastro_telefone, "11912345678");
        digitar(R.id.et_cadastro_nascimento, "02031995");
        clicar(R.id.bt_salvar_cadastro);
        esperar(tela::isFinishing);
        Map<String, String> u = linha("usuarios", "us_login", "novo@selrirex.app");
        assertEquals("Pedro Alves", u.get("us_nome"));
        assertEquals("m", u.get("us_genero"));
        assertEquals("+5511912345678", u.get("us_phone"));
        assertEquals("1995-03-02", u.get("us_nascimento"));

        logar("novo@selrirex.app", "segredo");
        assertEquals(u.get("us_codigo"), prefs().getString("USUARIO", ""));
        assertEquals("Pedro Alves", prefs().getString("NOME", ""));
    }

    @Test
    public void cadastroRecusaEntradasInvalidas() {
        abrirCadastro();
        clicar(R.id.bt_cadastro_enviar);
        alerta(R.string.info_preencher, "");
        assertTrue(erro(R.id.et_cadastro_email));
        digitar(R.id.et_cadastro_email, "ana@selrirex.app");
        clicar(R.id.bt_cadastro_enviar);
        esperar(() -> !tela.findViewById(R.id.pg_cadastro).isShown());
        alerta(R.string.ja_exite_conta, ": \"ana@selrirex.app\"");
        assertTrue(visivel(R.id.ll_cadastrar_email));

        digitar(R.id.et_cadastro_email, "novo@selrirex.app");
        clicar(R.id.bt_cadastro_enviar);
        esperar(() -> visivel(R.id.ll_cadastrar_codigo));
        digitar(R.id.et_cadastro_codigo, "1234567");
        clicar(R.id.bt_cadastro_codigo);
        esperar(() -> !tela.findViewById(R.id.pg_cadastro).isShown());
        alerta(R.string.no_codigo, "");
        assertTrue(erro(R.id.et_cadastro_codigo));
        assertTrue(visivel(R.id.ll_cadastrar_codigo));
    }

    @Test
    public void cadastroRecusaSenhasDiferentesEDadosInvalidos() {
        abrirAteOsDados("novo@selrirex.app", "segredx");
        alerta(R.string.info_senha, "");
        assertEquals("", ((EditText) tela.findViewById(R.id.et_cadastro_novamentesenha)).getText().toString());
        assertTrue(visivel(R.id.ll_cadastrar_senha));
        digitar(R.id.et_cadastro_novamentesenha, "segredo");
        clicar(R.id.bt_cadastro_senha);

        clicar(R.id.bt_salvar_cadastro);
        alerta(R.string.info_preencher, "");
        assertTrue(erro(R.id.et_cadastro_nome));
        digitar(R.id.et_cadastro_nome, "Pedro");
        digitar(R.id.et_cadastro_sobrenome, "Alves");
        digitar(R.id.et_cadastro_telefone, "11912345678");
        digitar(R.id.et_cadastro_nascimento, "0101" + (Calendar.getInstance().get(Calendar.YEAR) - 10));
        clicar(R.id.bt_salvar_cadastro);
        assertEquals("Apenas maiores de 17 anos", ShadowToast.getTextOfLatestToast());
        digitar(R.id.et_cadastro_nascimento, "32011990");
        clicar(R.id.bt_salvar_cadastro);
        assertEquals("Data Inválida", ShadowToast.getTextOfLatestToast());
        assertTrue(erro(R.id.et_cadastro_nascimento));
        rede(false);
        digitar(R.id.et_cadastro_nascimento, "02031995");
        clicar(R.id.bt_salvar_cadastro);
        alerta(R.string.no_connection, "");
        assertTrue(visivel(R.id.info_connection));
        assertEquals(3, servidor.linhas("usuarios").size());
    }

    @Test
    public void cadastroConfereNoServidorOCodigoDoUltimoEmail() {
        abrirCadastro();
        CadastroActivity primeira = tela;
        digitar(R.id.et_cadastro_email, "novo@selrirex.app");
        clicar(R.id.bt_cadastro_enviar);
        esperar(() -> visivel(R.id.ll_cadastrar_codigo));
        abrirCadastro();
        digitar(R.id.et_cadastro_email, "novo@selrirex.app");
        clicar(R.id.bt_cadastro_enviar);
        esperar(() -> visivel(R.id.ll_cadastrar_codigo));
        tela = primeira;
        digitar(R.id.et_cadastro_codigo, linha("codigos", "cd_login", "novo@selrirex.app").get("cd_codigo"));
        clicar(R.id.bt_cadastro_codigo);
        esperar(() -> visivel(R.id.ll_cadastrar_senha));
    }

    @Test
    public void cadastroRecusaAnoIncompletoEAvisaQuandoOServidorRecusa() {
        abrirAteOsDados("novo@selrirex.app", "segredo");
        digitar(R.id.et_cadastro_nome, "Pedro");
        digitar(R.id.et_cadastro_sobrenome, "Alves");
        digitar(R.id.et_cadastro_telefone, "11912345678");
        digitar(R.id.et_cadastro_nascimento, "020319");
        clicar(R.id.bt_salvar_cadastro);
        assertEquals("Data Inválida", ShadowToast.getTextOfLatestToast());
        digitar(R.id.et_cadastro_nascimento, "31021995");
        clicar(R.id.bt_salvar_cadastro);
        esperar(() -> !tela.findViewById(R.id.pg_cadastro).isShown());
        alerta(R.string.prob_dados, "");
        assertTrue(visivel(R.id.ll_cadastrar_dados));
        assertFalse(tela.isFinishing());
        assertEquals(3, servidor.linhas("usuarios").size());
    }
}
