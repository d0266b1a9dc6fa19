/*
 * Drives the home and stores screens through their category lists and checks what the opened
 * category screens list and which store a row opens. Each test logs in with logarDemo and opens
 * MainActivity. It then finds a fragment's root view with fragmento, waits for and lays out a
 * RecyclerView with lista, and reads row texts with nomes. tocar taps a row and returns the
 * started Intent, which abrir uses to start the next screen. nomes and tocar need rows that lista
 * has already laid out, so lista must run first on each list.
 */
package app.selrirex;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CategoriasTest extends TesteBase {

    /** Waits for the list's rows and lays them all out. */
    private static RecyclerView lista(View tela, int id) {
        // esperar holds until an adapter is attached; measuring before that would lay out no rows.
        RecyclerView rv = tela.findViewById(id);
        esperar(() -> rv.getAdapter() != null);
        // An exact 1080 by 10000 size is tall enough for every row in these tests to be laid out.
        // RecyclerView only creates holders for rows it has laid out, and
        // findViewHolderForAdapterPosition returns null for the others.
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(10000, EXACTLY));
        rv.layout(0, 0, 1080, 10000);
        return rv;
    }

    private static List<String> nomes(RecyclerView rv, int texto) {
        List<String> nomes = new ArrayList<>();
        // Walks every position from 0 to getItemCount() minus 1, so a row outside the laid-out
        // area would give a null holder and fail here.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            nomes.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(texto)).getText().toString());
        return nomes;
    }

    /** Taps row i of the list and returns the intent the tap started. */
    private static Intent tocar(RecyclerView rv, int i, int cartao) {
        rv.findViewHolderForAdapterPosition(i).itemView.findViewById(cartao).performClick();
        // The click starts an activity from the application context; the shadow records it, and
        // this returns it, or null if the tap started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static View fragmento(MainActivity main, Class<?> classe) {
        // Returns the root view of the first attached fragment that is an instance of the class,
        // or null when none matches.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (classe.isInstance(f)) return f.getView();
        return null;
    }

    @Test
    public void categoriaDaHomeListaSeusProdutos() {
        logarDemo();
        View home = fragmento(abrir(MainActivity.class), ProdutosFragment.class);
        RecyclerView categorias = lista(home, R.id.rv_categoria_produtos);
        // The screen is started with the very Intent the app's click handler produced, so its
        // extras are the app's own.
        CategoriaProdutosActivity cat = abrir(CategoriaProdutosActivity.class, tocar(categorias, 1, R.id.cv_categoria));
        // The list itself is passed as the root: View.findViewById returns the view when its own
        // id matches.
        RecyclerView rv = lista(cat.findViewById(R.id.rv_cat_produtos), R.id.rv_cat_produtos);
        assertEquals("Mercearia e Bebidas", ((Toolbar) cat.findViewById(R.id.toolbar_cat_produtos)).getTitle().toString());
        List<String> nomes = nomes(rv, R.id.tv_nome_produtos_list);
        // Ten products are expected in the category; only the first four are compared, in order.
        assertEquals(10, nomes.size());
        assertEquals(Arrays.asList("Café coado 300 ml", "Suco de laranja 500 ml", "Cappuccino", "Banana prata"), nomes.subList(0, 4));
    }

    @Test
    public void abaLojasECategoriaDeLojasAbremALoja() {
        logarDemo();
        MainActivity main = abrir(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tabs_main)).getTabAt(1).select();
        // Selecting tab 1 above brings up the stores fragment that fragmento looks up here.
        View lojas = fragmento(main, EmpresasFragment.class);
        RecyclerView categorias = lista(lojas, R.id.rv_categoria_empresas);
        assertEquals(Arrays.asList("Padaria Bela Vista", "Mercado Pinheiros", "Barbearia Vila Madalena", "Empório Moema", "Moda Santana"),
                nomes(lista(lojas, R.id.recycler_empresas), R.id.tv_empresas_grid));
        assertEquals(Arrays.asList("Padarias", "Mercados", "Moda", "Beleza e Serviços"), nomes(categorias, R.id.tv_nome_categoria));
        // Row 1 is the second category; the toolbar title check below confirms which one opened.
        CategoriaEmpresasActivity cat = abrir(CategoriaEmpresasActivity.class, tocar(categorias, 1, R.id.cv_categoria));
        RecyclerView rv = lista(cat.findViewById(R.id.rv_cat_empresas), R.id.rv_cat_empresas);
        assertEquals("Mercados", ((Toolbar) cat.findViewById(R.id.toolbar_cat_empresas)).getTitle().toString());
        assertEquals(Arrays.asList("Mercado Pinheiros", "Empório Moema"), nomes(rv, R.id.tv_empresa_list));
        // Tapping the second store of that category must open DetalhesEmpresas with em_codigo
        // passed as the String "3".
        Intent loja = tocar(rv, 1, R.id.cv_empresa_list);
        assertEquals(DetalhesEmpresas.class.getName(), loja.getComponent().getClassName());
        assertEquals("3", loja.getStringExtra("em_codigo"));
    }

    @Test
    public void lojaRecicladaOfflineEscondeOnline() {
        logarDemo();
        MainActivity main = abrir(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tabs_main)).getTabAt(1).select();
        View lojas = fragmento(main, EmpresasFragment.class);
        RecyclerView grade = lista(lojas, R.id.recycler_empresas);
        RecyclerView.ViewHolder h = grade.findViewHolderForAdapterPosition(0);
        // Rebinding row 0's holder with the data of position 3 must hide the status row that the
        // first bind showed, so a recycled view keeps nothing from its previous store. The raw
        // Adapter cast lets onBindViewHolder take the generic holder.
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.ll_empresas_status).getVisibility());
        ((RecyclerView.Adapter) grade.getAdapter()).onBindViewHolder(h, 3);
        assertEquals(View.GONE, h.itemView.findViewById(R.id.ll_empresas_status).getVisibility());

        CategoriaEmpresasActivity cat = abrir(CategoriaEmpresasActivity.class, tocar(lista(lojas, R.id.rv_categoria_empresas), 1, R.id.cv_categoria));
        RecyclerView rv = lista(cat.findViewById(R.id.rv_cat_empresas), R.id.rv_cat_empresas);
        h = rv.findViewHolderForAdapterPosition(0);
        // The same recycling check on the category screen's list, rebinding row 0 with position 1.
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.ll_empresas_status_list).getVisibility());
        ((RecyclerView.Adapter) rv.getAdapter()).onBindViewHolder(h, 1);
        assertEquals(View.GONE, h.itemView.findViewById(R.id.ll_empresas_status_list).getVisibility());
    }
}
