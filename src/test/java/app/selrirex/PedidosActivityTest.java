/*
 * Robolectric tests for the orders screen: tabs, search, removing a cart order through the row's
 * popup menu, rebinding a row that has no notice count, and a tab switch made while the first
 * tab's page is still undelivered. Each new list installs a new RecyclerView adapter, so pedidos
 * waits for an adapter different from the one seen before. Rows are read as name:status after
 * forcing a layout. Confirming a removal recreates the activity, so that test keeps the
 * ActivityController to reach the new instance.
 */
package app.selrirex;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PedidosActivityTest extends TesteBase {

    @Test
    public void abasPesquisaERemocaoDoCarrinho() {
        logarDemo();
        MainActivity main = abrir(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_pedidos);
        // The screen is built through a controller so that tela.get() returns the recreated
        // activity after the removal.
        ActivityController<PedidosActivity> tela = Robolectric.buildActivity(PedidosActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        PedidosActivity velha = tela.get();
        // Cart orders have an empty status, so they read as "name:".
        assertEquals(asList("Padaria Bela Vista:", "Empório Moema:", "Mercado Pinheiros:Solicitado",
                "Barbearia Vila Madalena:Preparando", "Mercado Pinheiros:Enviado"), pedidos(velha, null));

        linha(velha, 0).findViewById(R.id.iv_pdd_menu).performClick();
        // menu returns the popup titles and taps "Remover", which opens the confirmation dialog
        // checked next.
        assertEquals(asList("Ver", "Remover"), menu("Remover"));
        assertEquals("Deseja remover o pedido \"Padaria Bela Vista\" ?", mensagem(dialogo()));
        tocar(dialogo(), BUTTON_POSITIVE);
        esperar(() -> tela.get() != velha);
        PedidosActivity a = tela.get();
        assertEquals(4, pedidos(a, null).size());
        // After confirming, the server no longer holds the order with pd_codigo "1", and the
        // recreated list holds 4 orders.
        assertTrue(servidor.linhas("pedidos").stream().noneMatch(p -> p.get("pd_codigo").equals("1")));

        // The current adapter is kept so pedidos waits for the tab's new adapter instead of
        // reading the old rows.
        RecyclerView.Adapter<?> atual = ((RecyclerView) a.findViewById(R.id.rv_pedidos)).getAdapter();
        ((TabLayout) a.findViewById(R.id.tabs_pedidos)).getTabAt(1).select();
        assertEquals(asList("Mercado Pinheiros:Finalizado", "Padaria Bela Vista:Finalizado", "Empório Moema:Cancelado"),
                pedidos(a, atual));

        atual = ((RecyclerView) a.findViewById(R.id.rv_pedidos)).getAdapter();
        Toolbar toolbar = a.findViewById(R.id.toolbar_pedidos);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("emporio", true);
        // The lowercase, unaccented query matches the capitalized, accented name. The results
        // include the cart entry as well as the cancelled one from the selected tab.
        assertEquals(asList("Empório Moema:", "Empório Moema:Cancelado"), pedidos(a, atual));
    }

    /** "name:status" of each order row, once an adapter other than the previous one is set. */
    private static List<String> pedidos(PedidosActivity a, RecyclerView.Adapter<?> antes) {
        RecyclerView rv = a.findViewById(R.id.rv_pedidos);
        // A null antes accepts any non-null adapter.
        esperar(() -> rv.getAdapter() != null && rv.getAdapter() != antes);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // linha re-measures and lays out the list on every call, then reads the holder at that
            // position.
            View v = linha(a, i);
            l.add(((TextView) v.findViewById(R.id.tv_pdd_nome)).getText() + ":" + ((TextView) v.findViewById(R.id.tv_pdd_status)).getText());
        }
        return l;
    }

    private static View linha(PedidosActivity a, int i) {
        RecyclerView rv = a.findViewById(R.id.rv_pedidos);
        // The 5000-pixel height gives every order row a view holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 5000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Titles of the popup menu shown last (androidx PopupMenu); taps the one named. */
    private static List<String> menu(String escolha) {
        // Idling the main looper runs the posted popup display, so the latest popup window exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView lista = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) titulos.add(((MenuItem) lista.getAdapter().getItem(i)).getTitle().toString());
        // The tap is made by position in the popup's list, through the ListView's item click.
        lista.performItemClick(null, titulos.indexOf(escolha), 0);
        return titulos;
    }

    @Test
    public void linhaRecicladaSemAvisoEscondeOContador() {
        logarDemo();
        PedidosActivity a = abrir(PedidosActivity.class);
        RecyclerView rv = a.findViewById(R.id.rv_pedidos);
        assertEquals(5, pedidos(a, null).size());
        // Row 3 shows a visible count. Binding position 0, which has no notice, into that same
        // holder must set the count to GONE.
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(3);
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.tv_pdd_count).getVisibility());
        ((RecyclerView.Adapter) rv.getAdapter()).onBindViewHolder(h, 0);
        assertEquals(View.GONE, h.itemView.findViewById(R.id.tv_pdd_count).getVisibility());
    }

    @Test
    public void trocaDeAbaDescartaAPaginaPendente() throws InterruptedException {
        logarDemo();
        ActivityController<PedidosActivity> tela = Robolectric.buildActivity(PedidosActivity.class).create();
        // the first tab's page is answered and waits on the main thread to be delivered
        long limite = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < limite) Thread.sleep(10);
        ((TabLayout) tela.get().findViewById(R.id.tabs_pedidos)).getTabAt(1).select();
        // The second tab is selected before the lifecycle continues and the queued page runs.
        // Getting the finished and cancelled list shows that the first tab's late page was
        // dropped.
        tela.start().postCreate(null).resume().visible();
        assertEquals(asList("Mercado Pinheiros:Finalizado", "Padaria Bela Vista:Finalizado", "Empório Moema:Cancelado"),
                pedidos(tela.get(), null));
    }
}
