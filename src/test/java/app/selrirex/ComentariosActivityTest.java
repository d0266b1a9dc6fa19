/*
 * Exercises a product's comments screen against the test server: listing, posting, removing one's
 * own comment, and reloading after paging. abrirComentarios starts the screen for a product code
 * and waits for an expected row count. celula lays out the list and returns a row, comentar types
 * and sends, and noServidor checks the server's comentarios table. abrirComentarios sets activity
 * and rv, which the other helpers read, so it must run first.
 */
package app.selrirex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ComentariosActivityTest extends TesteBase {

    private ComentariosActivity activity;
    private RecyclerView rv;

    private void abrirComentarios(String pr, int quantos) {
        activity = abrir(ComentariosActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ComentariosActivity.class).putExtra("pr_codigo", pr));
        rv = activity.findViewById(R.id.rv_comentarios);
        // Waiting for the exact count, not just the adapter, makes later reads see the whole first
        // load.
        esperar(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == quantos);
    }

    private View celula(int i) {
        // Re-measures on every call so rows added since the last layout get holders. At 480 by 600
        // only part of a long list is laid out, which the paging test relies on.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 600);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private void comentar(String texto) {
        ((EditText) activity.findViewById(R.id.et_comentario)).setText(texto);
        activity.findViewById(R.id.bt_enviar_comentario).performClick();
    }

    private boolean noServidor(String texto) {
        // A comment counts as stored only when both its text and user code "1" match.
        return servidor.linhas("comentarios").stream().anyMatch(c -> texto.equals(c.get("cm_comentario")) && "1".equals(c.get("cm_us_codigo")));
    }

    /** Picks an item of the popup menu shown last (an AppCompat PopupMenu, a list in its own window). */
    private static void escolher(int id) {
        // The popup lives in a window of its own, so the list is searched in the last view that
        // Robolectric's window manager holds rather than in the activity.
        List<View> janelas = ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(android.view.WindowManager.class))).getViews();
        ListView lista = procurarLista(janelas.get(janelas.size() - 1));
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Items are matched by menu id, not by title.
            if (((MenuItem) lista.getAdapter().getItem(i)).getItemId() == id) lista.performItemClick(null, i, i);
        }
    }

    private static ListView procurarLista(View v) {
        // Depth-first search: returns the first ListView found, or null if the tree has none.
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = procurarLista(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    @Test
    public void listarComentarERemoverOProprio() {
        logarDemo();
        abrirComentarios("3", 3);
        assertTrue(textos(celula(0)).contains("Ainda não, mas estamos testando a receita!"));
        // Row 0's menu button starts hidden; after posting, the user's own comment takes row 0,
        // and its menu is opened below.
        assertEquals(View.GONE, celula(0).findViewById(R.id.menu_comentario).getVisibility());

        comentar("Tem de limão?");
        // The new comment appears at row 0, raising the count from 3 to 4.
        esperar(() -> rv.getAdapter().getItemCount() == 4);
        assertTrue(textos(celula(0)).containsAll(List.of("Maria Silva", "Tem de limão?")));
        assertTrue(noServidor("Tem de limão?"));

        celula(0).findViewById(R.id.menu_comentario).performClick();
        escolher(R.id.menu_remover_comentario);
        // Removal goes through a confirmation dialog whose positive button confirms it.
        tocar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        esperar(() -> !noServidor("Tem de limão?"));
        assertEquals(3, rv.getAdapter().getItemCount());
        assertFalse(textos(celula(0)).contains("Tem de limão?"));
    }

    @Test
    public void comentarDepoisDeDuasPaginasRecarregaDoInicio() {
        logarDemo();
        abrirComentarios("1", 10);
        celula(0);
        long t = SystemClock.uptimeMillis();
        // A drag from near the bottom (y 590 of 600) to far above the top scrolls to the end of
        // the list so the next page loads. ACTION_UP a second later ends the gesture.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 590, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, -4000, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, -4000, 0));
        // The first page held 10 rows and the next adds 4, giving 14.
        esperar(() -> rv.getAdapter().getItemCount() == 14);

        comentar("Chegou quentinho hoje.");
        // Posting after paging reloads from the start, so the count falls back to 10, with the new
        // comment above the previous first one.
        esperar(() -> rv.getAdapter().getItemCount() == 10);
        // Scrolling back to position 0 brings the top rows into the laid-out area before celula
        // reads them.
        rv.scrollToPosition(0);
        assertTrue(textos(celula(0)).contains("Chegou quentinho hoje."));
        assertTrue(textos(celula(1)).contains("Recomendo demais."));
    }
}
