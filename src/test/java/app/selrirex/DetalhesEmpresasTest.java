/*
 * Tests the store detail screen: header data, opening hours, product groups in tabs, following and
 * unfollowing, search within the store, and the route action with and without a login. empresa
 * starts DetalhesEmpresas for a store code and waits until name, tabs and hours have loaded. The
 * texto overloads read text from a view or from the activity's decor view. nomes waits for a list
 * to reach a count and reads its product names, and segue checks the server's favoritas table.
 */
package app.selrirex;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetalhesEmpresasTest extends TesteBase {

    private static DetalhesEmpresas empresa(String codigo) {
        DetalhesEmpresas de = abrir(DetalhesEmpresas.class, new Intent(RuntimeEnvironment.getApplication(),
                DetalhesEmpresas.class).putExtra("em_codigo", codigo));
        // Waits for all three parts so that no later read sees a screen still filling in.
        esperar(() -> texto(de, R.id.dtl_em_nome).length() > 0 && ((TabLayout) de.findViewById(R.id.tab_empresa)).getTabCount() > 0
                && de.findViewById(R.id.dtl_em_horario).getVisibility() == View.VISIBLE);
        return de;
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String texto(DetalhesEmpresas de, int id) {
        return texto(de.getWindow().getDecorView(), id);
    }

    /** Product names shown by a list, after waiting for the given count. */
    private static List<String> nomes(RecyclerView rv, int quantos) {
        // Waits for the exact count, so the loop below reads exactly the rows present.
        esperar(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == quantos);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        List<String> nomes = new ArrayList<>();
        for (int i = 0; i < quantos; i++) {
            nomes.add(texto(rv.findViewHolderForAdapterPosition(i).itemView, R.id.tv_nome_produtos_list));
        }
        return nomes;
    }

    private boolean segue(String em) {
        // Following holds only if a row links store em with user code "1".
        return servidor.linhas("favoritas").stream().anyMatch(f -> em.equals(f.get("fa_em_codigo")) && "1".equals(f.get("fa_us_codigo")));
    }

    @Test
    public void cabecalhoHorarioGruposSeguirEPesquisar() {
        logarDemo();
        DetalhesEmpresas de = empresa("4");
        assertEquals("Barbearia Vila Madalena", texto(de, R.id.dtl_em_nome));
        assertEquals("São Paulo", texto(de, R.id.dtl_em_cidade));
        assertEquals("1", texto(de, R.id.dtl_qnt_favoritos));
        // The rating is shown with a comma as the decimal separator.
        assertEquals("4,5", texto(de, R.id.dtl_qnt_nota));

        de.findViewById(R.id.dtl_em_horario).performClick();
        // The hours dialog lists one day per line, starting with Sunday; only the start of the
        // text is compared.
        assertTrue(mensagem(dialogo()).startsWith("Dom: Fechado\nSeg: Fechado\nTer: 10:00-20:00"));
        tocar(dialogo(), DialogInterface.BUTTON_NEGATIVE);

        TabLayout tabs = de.findViewById(R.id.tab_empresa);
        esperar(() -> tabs.getTabCount() == 3);
        assertEquals("Todos", tabs.getTabAt(0).getText().toString());
        assertEquals("Cabelo", tabs.getTabAt(1).getText().toString());
        assertEquals("Barba", tabs.getTabAt(2).getText().toString());
        tabs.getTabAt(1).select();
        ViewPager vp = de.findViewById(R.id.vp_tab_empresa);
        // Reads the view of page 1, the group selected above.
        View cabelo = ((FragmentPagerAdapter) vp.getAdapter()).getItem(1).getView();
        assertEquals(List.of("Corte masculino", "Corte + barba"), nomes(cabelo.findViewById(R.id.rv_grupos), 2));

        de.findViewById(R.id.dtl_us_favorito).performClick();
        // The count and label change right after the click, before the server write; esperar then
        // waits for the favoritas row.
        assertEquals("2", texto(de, R.id.dtl_qnt_favoritos));
        assertEquals("Deixar de seguir", texto(de, R.id.dtl_us_favorito));
        esperar(() -> segue("4"));
        de.findViewById(R.id.dtl_us_favorito).performClick();
        // Unfollowing asks for confirmation, while following did not.
        assertEquals("Deseja deixar de seguir \"Barbearia Vila Madalena\" ?", mensagem(dialogo()));
        tocar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", texto(de, R.id.dtl_qnt_favoritos));
        assertEquals("Seguir", texto(de, R.id.dtl_us_favorito));
        esperar(() -> !segue("4"));

        Toolbar toolbar = de.findViewById(R.id.toolbar_empresa);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("BARBA", true);
        // A search hides the group tabs and shows its results in rv_pesquisa_grupo. The query
        // "BARBA" matches names written in lower case, so matching ignores case.
        assertEquals(View.GONE, tabs.getVisibility());
        assertEquals(List.of("Barba completa", "Corte + barba"), nomes(de.findViewById(R.id.rv_pesquisa_grupo), 2));
    }

    @Test
    public void rotaSoComLoginEAvisoDeLojaInativa() throws Exception {
        // Registers a Maps activity with an http VIEW filter so that the route Intent resolves in
        // the shadow package manager.
        ComponentName mapas = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(mapas);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme("http");
        pm.addIntentFilterForActivity(mapas, filtro);

        // The user is not logged in yet; store 5 shows the unavailable banner.
        DetalhesEmpresas visitante = empresa("5");
        assertEquals(View.VISIBLE, visitante.findViewById(R.id.tv_empresa_indisponivel).getVisibility());
        visitante.findViewById(R.id.dtl_em_endereco).performClick();
        tocar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        // Without a login, confirming the route starts nothing, and following shows the login
        // message.
        assertNull(shadowOf(visitante).getNextStartedActivity());
        visitante.findViewById(R.id.dtl_us_favorito).performClick();
        assertEquals(visitante.getString(R.string.no_logar), mensagem(dialogo()));

        logarDemo();
        DetalhesEmpresas de = empresa("1");
        assertEquals(View.GONE, de.findViewById(R.id.tv_empresa_indisponivel).getVisibility());
        de.findViewById(R.id.dtl_em_endereco).performClick();
        tocar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        // Once logged in, the route Intent targets the Maps package, with start and destination
        // coordinates in its URL.
        Intent rota = shadowOf(de).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rota.getAction());
        assertEquals("com.google.android.apps.maps", rota.getPackage());
        assertEquals("http://maps.google.com/maps?saddr=-23.5614,-46.6558&daddr=-23.5618,-46.647", rota.getDataString());
    }
}
