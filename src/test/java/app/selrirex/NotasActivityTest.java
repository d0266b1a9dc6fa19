/*
 * Robolectric tests for the ratings list. One test reaches it from the business detail screen and
 * checks each row's author, quoted text and number of filled stars. The other test rebinds an
 * already bound row to another position and checks that only the new position's stars stay filled.
 * The RecyclerView creates no rows until it has been measured and laid out by hand, so both tests
 * do that once the adapter reports three items.
 */
package app.selrirex;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotasActivityTest extends TesteBase {

    /**
     * Counts how many of the five star ImageViews show the filled drawable, by comparing the
     * resource id that the shadow recorded for each drawable. A row with three filled and two
     * other stars returns 3.
     */
    private static int estrelas(View linha) {
        int n = 0;
        for (int id : new int[]{R.id.iv_star1, R.id.iv_star2, R.id.iv_star3, R.id.iv_star4, R.id.iv_star5}) {
            if (shadowOf(((ImageView) linha.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.ic_star_black_24dp) n++;
        }
        return n;
    }

    @Test
    public void notasDaLojaComAutorEEstrelas() {
        DetalhesEmpresas de = abrir(DetalhesEmpresas.class, new Intent(RuntimeEnvironment.getApplication(),
                DetalhesEmpresas.class).putExtra("em_codigo", "1"));
        // The test clicks only once a listener is attached, because a click on a view without a
        // listener starts no activity and the next started intent would be null.
        esperar(() -> de.findViewById(R.id.dtl_us_notas).hasOnClickListeners());
        de.findViewById(R.id.dtl_us_notas).performClick();
        NotasActivity notas = abrir(NotasActivity.class, shadowOf(de).getNextStartedActivity());
        RecyclerView rv = notas.findViewById(R.id.rv_notas);
        esperar(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);
        // Without an explicit size the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null. The 2000-pixel height leaves room
        // for all three rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        String[][] esperado = {{"Maria Silva", "\"Pães sempre fresquinhos, entrega rápida!\""},
                {"João Santos", "\"Bom atendimento, mas o pão chegou morno.\""}, {"Ana Costa", "\"Demorou um pouco.\""}};
        for (int i = 0; i < 3; i++) {
            View linha = rv.findViewHolderForAdapterPosition(i).itemView;
            assertTrue(textos(linha).containsAll(List.of(esperado[i])));
            // Ratings are expected to drop by one per row: position 0 shows 5 stars, position 1
            // shows 4 and position 2 shows 3.
            assertEquals(5 - i, estrelas(linha));
        }
    }

    @Test
    public void linhaRecicladaMostraSoAsEstrelasDaNova() {
        NotasActivity notas = abrir(NotasActivity.class, new Intent(RuntimeEnvironment.getApplication(), NotasActivity.class)
                .putExtra("em_codigo", "1"));
        RecyclerView rv = notas.findViewById(R.id.rv_notas);
        esperar(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(0);
        ((RecyclerView.Adapter) rv.getAdapter()).onBindViewHolder(h, 2);
        assertEquals(3, estrelas(h.itemView));
    }
}
