/*
 * Tests the home's ProdutosFragment: first load and paging, the offline notice with its retry, the
 * address prompt for users without one or visitors, and pull-to-refresh with the server stopped.
 * produtos finds the fragment's view, or returns null when none is attached. nomes lays a list out
 * tall enough to bind every row before reading one text view from each. Tests that recreate the
 * activity fetch the fragment again through produtos once c.get() has changed.
 */
package app.selrirex;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends TesteBase {

    private static View produtos(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ProdutosFragment) return f.getView();
        return null;
    }

    private static List<String> nomes(View tela, int lista, int texto) {
        RecyclerView rv = tela.findViewById(lista);
        // The 10000 pixel height gives every position a bound holder. A shorter layout would leave
        // later rows without one, and the lookup would return null.
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(10000, EXACTLY));
        rv.layout(0, 0, 1080, 10000);
        List<String> nomes = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            nomes.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(texto)).getText().toString());
        return nomes;
    }

    @Test
    public void homeMostraCategoriasEProdutosMaisPertoEPaginaAoRolar() {
        logarDemo();
        MainActivity main = abrir(MainActivity.class);
        assertEquals("Avenida Paulista 1578", ((Toolbar) main.findViewById(R.id.toolbar_main)).getSubtitle().toString());
        View home = produtos(main);
        RecyclerView rv = home.findViewById(R.id.recycler_produtos);
        ViewFlipper promocoes = home.findViewById(R.id.vf_promocoes);
        // The home counts as ready when both lists have adapters and the flipper holds one child
        // per promocoes row.
        esperar(() -> rv.getAdapter() != null && ((RecyclerView) home.findViewById(R.id.rv_categoria_produtos)).getAdapter() != null
                && promocoes.getChildCount() == servidor.linhas("promocoes").size());
        assertTrue(promocoes.isAutoStart());
        assertEquals(Arrays.asList("Padaria e Doces", "Mercearia e Bebidas", "Moda", "Serviços"),
                nomes(home, R.id.rv_categoria_produtos, R.id.tv_nome_categoria));
        List<String> nomes = nomes(home, R.id.recycler_produtos, R.id.tv_produtos_grid);
        assertEquals(10, nomes.size());
        assertEquals(Arrays.asList("Pão francês", "Pão de queijo (6 un.)"), nomes.subList(0, 2));
        View raiz = home.getRootView();
        // The root is laid out at the display size so the NestedScrollView has a real viewport.
        // Scrolling far past the end then loads the next page, and the list grows from 10 to 20
        // items.
        DisplayMetrics m = raiz.getResources().getDisplayMetrics();
        raiz.measure(makeMeasureSpec(m.widthPixels, EXACTLY), makeMeasureSpec(m.heightPixels, EXACTLY));
        raiz.layout(0, 0, m.widthPixels, m.heightPixels);
        ((NestedScrollView) home.findViewById(R.id.nested_produtos)).scrollTo(0, 100000);
        esperar(() -> rv.getAdapter().getItemCount() == 20);
        assertEquals(Arrays.asList("Pão integral", "Cappuccino", "Banana prata"),
                nomes(home, R.id.recycler_produtos, R.id.tv_produtos_grid).subList(10, 13));
    }

    @Test
    public void semRedeMostraAvisoETentarDeNovoRecriaAHome() {
        logarDemo();
        // The network is off before setup, so the first load shows the info_connection block and
        // the no_connection dialog.
        rede(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ViewGroup aviso = produtos(c.get()).findViewById(R.id.info_connection);
        assertEquals(View.VISIBLE, aviso.getVisibility());
        assertEquals(c.get().getString(R.string.no_connection), mensagem(dialogo()));
        rede(true);
        MainActivity antiga = c.get();
        // Child 1 of the notice is the retry control. With the network back on, it must recreate
        // the activity (c.get() changes), and the new home loads products with the notice hidden.
        aviso.getChildAt(1).performClick();
        esperar(() -> c.get() != antiga && ((RecyclerView) produtos(c.get()).findViewById(R.id.recycler_produtos)).getAdapter() != null);
        assertEquals(View.GONE, produtos(c.get()).findViewById(R.id.info_connection).getVisibility());
    }

    @Test
    public void semEnderecoOuVisitanteAHomePedeEndereco() {
        // This login has no address: the home shows info_endereco, hides the progress bar and
        // never sets a product adapter.
        logar("ana@selrirex.app", "123456");
        View home = produtos(abrir(MainActivity.class));
        assertEquals(View.VISIBLE, home.findViewById(R.id.info_endereco).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.progress_produtos).getVisibility());
        assertNull(((RecyclerView) home.findViewById(R.id.recycler_produtos)).getAdapter());

        // commit clears the preferences synchronously, so the launcher reopens with no session and
        // the user enters as a visitor.
        prefs().edit().clear().commit();
        InicioActivity inicio = abrir(InicioActivity.class);
        inicio.findViewById(R.id.tv_inicio_visitante).performClick();
        MainActivity main = abrir(MainActivity.class, shadowOf(inicio).getNextStartedActivity());
        Toolbar toolbar = main.findViewById(R.id.toolbar_main);
        // A visitor sees no subtitle, sees Entrar but not Curtidas, and gets the same address
        // prompt; Entrar opens InicioActivity.
        assertNull(toolbar.getSubtitle());
        assertTrue(toolbar.getMenu().findItem(R.id.menu_entrar).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.menu_curtidas).isVisible());
        assertEquals(View.VISIBLE, produtos(main).findViewById(R.id.info_endereco).getVisibility());
        shadowOf(main).clickMenuItem(R.id.menu_entrar);
        Intent entrar = shadowOf(main).getNextStartedActivity();
        assertEquals(InicioActivity.class.getName(), entrar.getComponent().getClassName());
    }

    @Test
    public void puxarSemServidorParaOGiroEAvisa() {
        logarDemo();
        MainActivity main = abrir(MainActivity.class);
        View home = produtos(main);
        esperar(() -> ((RecyclerView) home.findViewById(R.id.recycler_produtos)).getAdapter() != null);
        // The server stops only after the first load, so the refresh is the request that fails.
        servidor.parar();
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_produtos);
        // setRefreshing(true) does not call the listener, and SwipeRefreshLayout has no getter for
        // it, so mListener is read by reflection and invoked directly. The spinner must then stop
        // and the no_connection dialog appear.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        esperar(() -> !swipe.isRefreshing());
        assertEquals(main.getString(R.string.no_connection), mensagem(dialogo()));
    }
}
