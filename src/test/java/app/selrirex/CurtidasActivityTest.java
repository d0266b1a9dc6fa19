/*
 * Checks the liked-products screen. It opens from MainActivity's menu, lists the demo user's liked
 * products, filters them with the toolbar search, and warns of a lost connection when a
 * pull-to-refresh fails. nomes lays the list out and reads each row's product name.
 */
package app.selrirex;

import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CurtidasActivityTest extends TesteBase {

    private static List<String> nomes(RecyclerView rv) {
        // A tall exact size gives every row a holder; otherwise findViewHolderForAdapterPosition
        // would return null for unlaid rows.
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(10000, EXACTLY));
        rv.layout(0, 0, 1080, 10000);
        List<String> nomes = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            nomes.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_nome_produtos_list)).getText().toString());
        return nomes;
    }

    @Test
    public void curtidasListaOsProdutosCurtidosEPesquisa() {
        logarDemo();
        MainActivity main = abrir(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_curtidas);
        // Starts the screen with the Intent that MainActivity fired for the menu item.
        CurtidasActivity curtidas = abrir(CurtidasActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView rv = curtidas.findViewById(R.id.rv_curtidas);
        esperar(() -> rv.getAdapter() != null);
        assertEquals(Arrays.asList("Camiseta básica", "Vinho tinto Malbec", "Banana prata", "Bolo de pote", "Pão francês"), nomes(rv));
        Toolbar toolbar = curtidas.findViewById(R.id.toolbar_curtidas);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("pão", true);
        // Submitting "pão" leaves only "Pão francês", so the filter ignores case.
        esperar(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Pão francês"), nomes(rv));
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("xyzzy", true);
        // A query with no matches shows this empty-state text instead of rows.
        TextView vazio = curtidas.findViewById(R.id.info_produtos2);
        esperar(() -> vazio.getVisibility() == View.VISIBLE);
        assertEquals("Nenhum produto encontrado", vazio.getText().toString());
    }

    @Test
    public void puxarSemServidorParaOGiroEAvisa() {
        logarDemo();
        CurtidasActivity curtidas = abrir(CurtidasActivity.class);
        esperar(() -> ((RecyclerView) curtidas.findViewById(R.id.rv_curtidas)).getAdapter() != null);
        // The server is stopped only after the first load, so only the refresh fails.
        servidor.parar();
        SwipeRefreshLayout swipe = curtidas.findViewById(R.id.swipe_curtidas);
        // SwipeRefreshLayout has a setter but no getter for its listener. The private mListener
        // field is therefore read by reflection and called as a swipe would call it, with the
        // spinner set on first as during a real swipe.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // The spinner must be cleared even when the request fails, before the dialog is read.
        esperar(() -> !swipe.isRefreshing());
        assertEquals(curtidas.getString(R.string.no_connection), mensagem(dialogo()));
    }
}
