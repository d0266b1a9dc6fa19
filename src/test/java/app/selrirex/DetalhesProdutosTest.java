/*
 * Robolectric tests for the product detail screen, opened with a pr_codigo extra and checked
 * against both its views and the test server's tables. The two ways to open it differ in lifecycle
 * control: produto returns an activity whose loads have finished, while tela returns a controller
 * so a test can run setup, pause or restart itself. Likes are read back from the curtidas table.
 * Cart additions are followed through the options dialog into the order screens.
 */
package app.selrirex;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetalhesProdutosTest extends TesteBase {

    /**
     * Waits for a non-empty product name and for the comments spinner to be gone, so assertions
     * see the loaded screen and not the empty layout.
     */
    private static DetalhesProdutos produto(String codigo) {
        DetalhesProdutos dp = abrir(DetalhesProdutos.class, new Intent(RuntimeEnvironment.getApplication(),
                DetalhesProdutos.class).putExtra("pr_codigo", codigo));
        esperar(() -> ((TextView) dp.findViewById(R.id.tv_nome)).length() > 0
                && dp.findViewById(R.id.progress_dp_comentarios).getVisibility() == View.GONE);
        return dp;
    }

    /**
     * True when curtidas has a row for this product with user "1", the id that logarDemo leaves in
     * the USUARIO preference.
     */
    private boolean curtido(String pr) {
        return servidor.linhas("curtidas").stream().anyMatch(c -> pr.equals(c.get("cu_pr_codigo")) && "1".equals(c.get("cu_us_codigo")));
    }

    /**
     * Returns the resource the like button's drawable was created from, so the red and grey icons
     * can be compared as ids.
     */
    private static int icone(DetalhesProdutos dp) {
        return shadowOf(((ImageView) dp.findViewById(R.id.btn_curtir)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Lays the list out at 1000 by 8000 so every position gets a bound holder. It then returns the
     * first row whose texts include all the given strings, and fails the test if none does.
     */
    private static View celula(RecyclerView rv, String... contem) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 8000);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = rv.findViewHolderForAdapterPosition(i).itemView;
            if (textos(v).containsAll(List.of(contem))) return v;
        }
        throw new AssertionError("sem linha " + List.of(contem));
    }

    @Test
    public void curtirEAdicionarAoCarrinhoComOpcao() {
        logarDemo();
        DetalhesProdutos dp = produto("3");
        // Product 3 starts liked (red icon). The first click removes the like; the second, on a
        // reopened screen that now shows grey, adds it back.
        assertEquals(R.drawable.ic_curtir_red_48dp, icone(dp));
        dp.findViewById(R.id.btn_curtir).performClick();
        esperar(() -> !curtido("3"));
        dp = produto("3");
        assertEquals(R.drawable.ic_curtir_grey_24dp, icone(dp));
        dp.findViewById(R.id.btn_curtir).performClick();
        esperar(() -> curtido("3"));

        dp.findViewById(R.id.bt_add_carrinho).performClick();
        // With option index 2, two plus clicks and one minus leave quantity 2, and the total of
        // 27.0 is 13.5 per unit.
        AlertDialog opcoes = dialogo();
        ((Spinner) opcoes.findViewById(R.id.spinner_opcoes)).setSelection(2);
        opcoes.findViewById(R.id.iv_opcoes_mais).performClick();
        opcoes.findViewById(R.id.iv_opcoes_mais).performClick();
        opcoes.findViewById(R.id.iv_opcoes_menos).performClick();
        assertEquals("2", ((EditText) opcoes.findViewById(R.id.ed_opcoes_quantidade)).getText().toString());
        assertEquals(NumberFormat.getCurrencyInstance().format(27.0), ((TextView) opcoes.findViewById(R.id.tv_opcoes_total)).getText().toString());
        tocar(opcoes, DialogInterface.BUTTON_POSITIVE);
        // The positive button replaces the options dialog with a second one, so the test waits for
        // the change before confirming. Confirming the second dialog starts the orders screen read
        // below.
        esperar(() -> dialogo() != opcoes);
        tocar(dialogo(), DialogInterface.BUTTON_POSITIVE);

        PedidosActivity pedidos = abrir(PedidosActivity.class, shadowOf(dp).getNextStartedActivity());
        RecyclerView rv = pedidos.findViewById(R.id.rv_pedidos);
        esperar(() -> rv.getAdapter() != null);
        celula(rv, "Padaria Bela Vista").findViewById(R.id.cv_pdd_pedidos).performClick();
        Intent pedido = shadowOf(pedidos).getNextStartedActivity();
        DetalhesPedidos detalhes = abrir(DetalhesPedidos.class, pedido);
        RecyclerView itens = detalhes.findViewById(R.id.rv_itens_pedidos);
        // Waits for four item rows, then requires one row with the product, the chosen option and
        // quantity 2.
        esperar(() -> itens.getAdapter() != null && itens.getAdapter().getItemCount() == 4);
        celula(itens, "Bolo de pote", "Maracujá", "2");
    }

    @Test
    public void indisponivelOuLojaInativaNaoAdiciona() {
        logarDemo();
        for (String pr : new String[]{"7", "5"}) {
            DetalhesProdutos dp = produto(pr);
            assertEquals(View.VISIBLE, dp.findViewById(R.id.tv_indisponivel).getVisibility());
            assertEquals(View.GONE, dp.findViewById(R.id.bt_add_carrinho).getVisibility());
        }
        // Product 28 still shows its button, but the click only toasts empresa_indisponivel.
        // Orders with pd_status "0" must still number two afterwards.
        DetalhesProdutos dp = produto("28");
        dp.findViewById(R.id.bt_add_carrinho).performClick();
        assertEquals(dp.getString(R.string.empresa_indisponivel), ShadowToast.getTextOfLatestToast());
        assertEquals(2, servidor.linhas("pedidos").stream().filter(p -> "0".equals(p.get("pd_status"))).count());
    }

    @Test
    public void visitantePrecisaEntrar() {
        // Without a login, both actions ask the visitor to log in. The negative button only
        // dismisses; the positive one finishes the screen and starts InicioActivity, and no like
        // is stored.
        DetalhesProdutos dp = produto("4");
        dp.findViewById(R.id.btn_curtir).performClick();
        assertEquals(dp.getString(R.string.no_logar), mensagem(dialogo()));
        tocar(dialogo(), DialogInterface.BUTTON_NEGATIVE);
        dp.findViewById(R.id.bt_add_carrinho).performClick();
        assertEquals(dp.getString(R.string.no_logar), mensagem(dialogo()));
        tocar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(dp.isFinishing());
        assertEquals(InicioActivity.class.getName(), shadowOf(dp).getNextStartedActivity().getComponent().getClassName());
        assertFalse(curtido("4"));
    }

    @Test
    public void quantidadeLimitadaAoEstoque() {
        logarDemo();
        DetalhesProdutos dp = produto("24");
        dp.findViewById(R.id.bt_add_carrinho).performClick();
        AlertDialog opcoes = dialogo();
        EditText quantidade = opcoes.findViewById(R.id.ed_opcoes_quantidade);
        // Seven plus clicks stop at 6 for product 24. A typed 50 is only set back to 6, with the
        // limit toast, after the field loses focus, which is why requestFocus is followed by
        // clearFocus.
        for (int i = 0; i < 7; i++) opcoes.findViewById(R.id.iv_opcoes_mais).performClick();
        assertEquals("6", quantidade.getText().toString());
        quantidade.setText("50");
        quantidade.requestFocus();
        quantidade.clearFocus();
        assertEquals("6", quantidade.getText().toString());
        assertEquals("Este é o limite maximo", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the controller without running any lifecycle step, so the caller chooses setup or an
     * explicit create, start and resume.
     */
    private static ActivityController<DetalhesProdutos> tela(String codigo) {
        return Robolectric.buildActivity(DetalhesProdutos.class, new Intent(RuntimeEnvironment.getApplication(),
                DetalhesProdutos.class).putExtra("pr_codigo", codigo));
    }

    @Test
    public void quantidadeDigitadaVaiAoCarrinhoEContinuarSoFechaATela() {
        logarDemo();
        // The field gets focus before the typing and never loses it, yet the typed 3 must still
        // reach the last itens row together with product 24.
        ActivityController<DetalhesProdutos> c = tela("24").setup();
        DetalhesProdutos dp = c.get();
        esperar(() -> dp.findViewById(R.id.bt_add_carrinho).getVisibility() == View.VISIBLE);
        dp.findViewById(R.id.bt_add_carrinho).performClick();
        AlertDialog opcoes = dialogo();
        EditText quantidade = opcoes.findViewById(R.id.ed_opcoes_quantidade);
        quantidade.requestFocus();
        quantidade.setText("3");
        tocar(opcoes, DialogInterface.BUTTON_POSITIVE);
        esperar(() -> dialogo() != opcoes);
        Map<String, String> item = servidor.linhas("itens").get(servidor.linhas("itens").size() - 1);
        assertEquals(List.of("24", "3"), List.of(item.get("it_pr_codigo"), item.get("it_quantidade")));
        // The negative button of the follow-up dialog only finishes the screen. assertSame shows
        // that the controller still holds the same activity and that it was not recreated.
        tocar(dialogo(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dp.isFinishing());
        assertSame(dp, c.get());
    }

    @Test
    public void voltarAoAppDuranteACargaMostraOProduto() {
        // Pauses and stops right after resume, while the product may still be loading, then
        // restarts; the name must still appear.
        ActivityController<DetalhesProdutos> c = tela("4").create().start().resume();
        c.pause().stop();
        c.restart().resume();
        esperar(() -> ((TextView) c.get().findViewById(R.id.tv_nome)).length() > 0);
    }
}
