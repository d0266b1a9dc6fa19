/*
 * Robolectric tests for the address list, reached through the home menu after logarDemo.
 * abrirEnderecos waits for three rows and lays the list out so each position has a view holder,
 * and linha reads those holders by position. The tests cover picking an address (server row,
 * preferences, restarting the home) and removing one. They also check that rebinding a recycled
 * holder resets its trash icon, alpha and click.
 */
package app.selrirex;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EnderecosActivityTest extends TesteBase {

    private EnderecosActivity abrirEnderecos() {
        // Clears queued launches so the intent read from main afterwards is the one started by the
        // menu click, not an earlier one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MainActivity main = abrir(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_enderecos);
        EnderecosActivity enderecos = abrir(EnderecosActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView rv = enderecos.findViewById(R.id.rv_enderecos);
        esperar(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);
        // 3000 pixels of height fit all three rows, so findViewHolderForAdapterPosition returns a
        // holder for positions 0, 1 and 2 instead of null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 3000);
        return enderecos;
    }

    private static View linha(EnderecosActivity a, int i) {
        return ((RecyclerView) a.findViewById(R.id.rv_enderecos)).findViewHolderForAdapterPosition(i).itemView;
    }

    @Test
    public void selecionarTornaOEnderecoAtualEAtualizaAHome() {
        logarDemo();
        EnderecosActivity enderecos = abrirEnderecos();
        assertEquals("Avenida Paulista, 1578", textos(linha(enderecos, 0)).get(0));
        assertEquals("Rua Augusta, 2690", textos(linha(enderecos, 1)).get(0));
        assertEquals("Rua Vergueiro, 1000", textos(linha(enderecos, 2)).get(0));

        // Picking row 1 must set the user's us_en_codigo to "2" and store ENDERECO and LOCAL.
        // LOCAL drops the comma shown in the row, and the relaunched home shows it as its toolbar
        // subtitle.
        linha(enderecos, 1).findViewById(R.id.ll_item_endereco).performClick();
        esperar(() -> linha("usuarios", "us_codigo", "1").get("us_en_codigo").equals("2"));
        assertEquals("2", prefs().getString("ENDERECO", ""));
        assertEquals("Rua Augusta 2690", prefs().getString("LOCAL", ""));
        assertTrue(enderecos.isFinishing());
        Intent home = shadowOf(enderecos).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(home.getBooleanExtra("ATUALIZAR_ENDERECO", false));
        MainActivity main = abrir(MainActivity.class, home);
        assertEquals("Rua Augusta 2690", main.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void removerApagaOEnderecoNoServidor() {
        logarDemo();
        EnderecosActivity enderecos = abrirEnderecos();
        // Row 0 is the current address and has no remove icon. Removing row 2 and confirming must
        // leave three server rows without en_codigo 3, and the screen must return
        // RESULT_FIRST_USER with atualizou set.
        assertEquals(View.GONE, linha(enderecos, 0).findViewById(R.id.iv_endereco_remover).getVisibility());
        linha(enderecos, 2).findViewById(R.id.iv_endereco_remover).performClick();
        tocar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        esperar(() -> servidor.linhas("enderecos").stream().noneMatch(e -> e.get("en_codigo").equals("3")));
        assertEquals(3, servidor.linhas("enderecos").size());
        assertTrue(enderecos.isFinishing());
        assertEquals(EnderecosActivity.RESULT_FIRST_USER, shadowOf(enderecos).getResultCode());
        assertTrue(shadowOf(enderecos).getResultIntent().getBooleanExtra("atualizou", false));
    }

    @Test
    public void linhaRecicladaTrocaLixeiraTransparenciaEToque() {
        logarDemo();
        EnderecosActivity enderecos = abrirEnderecos();
        RecyclerView rv = enderecos.findViewById(R.id.rv_enderecos);
        // The raw Adapter cast is needed because getAdapter's wildcard type will not accept the
        // holder. Binding position 0 into row 2's holder must hide the trash icon and restore full
        // alpha. The click must then do nothing, so ENDERECO stays "1".
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(2);
        ((RecyclerView.Adapter) rv.getAdapter()).onBindViewHolder(h, 0);
        assertEquals(View.GONE, h.itemView.findViewById(R.id.iv_endereco_remover).getVisibility());
        assertEquals(1f, h.itemView.findViewById(R.id.iv_itens_imagem).getAlpha(), 0.001);
        h.itemView.findViewById(R.id.ll_item_endereco).performClick();
        assertFalse(enderecos.isFinishing());
        assertEquals("1", prefs().getString("ENDERECO", ""));

        // The reverse rebind, row 0's holder with position 1, must show the trash icon again.
        h = rv.findViewHolderForAdapterPosition(0);
        ((RecyclerView.Adapter) rv.getAdapter()).onBindViewHolder(h, 1);
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.iv_endereco_remover).getVisibility());
    }
}
