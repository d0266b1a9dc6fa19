/*
 * Checks the distance and fee stored on an order after its delivery address is picked. escolher
 * drives DetalhesPedidos through that pick, and the test compares pd_distancia with a haversine
 * distance computed here and pd_frete with the expected fee.
 */
package app.selrirex;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.assertEquals;

public class EntregaAdapterTest extends TesteBase {

    @Test
    public void distanciaEsfericaETaxaAteTresKm() {
        logarDemo();
        // Order 1 takes row 2 of the address dialog and order 2 takes row 0.
        escolher("1", 2);
        escolher("2", 0);
        Map<String, String> perto = linha("pedidos", "pd_codigo", "1"), longe = linha("pedidos", "pd_codigo", "2");
        assertEquals("Rua Vergueiro", perto.get("pd_rua"));
        double km = Double.parseDouble(perto.get("pd_distancia"));
        assertEquals(km(-23.5618, -46.647, -23.5707, -46.6398), km, 0.001);
        // For the nearer order the fee is 3 per km of the stored distance; the farther order
        // stores a fixed "9.0".
        assertEquals(3 * km, Double.parseDouble(perto.get("pd_frete")), 1e-9);
        assertEquals("Avenida Paulista", longe.get("pd_rua"));
        assertEquals(km(-23.6005, -46.665, -23.5614, -46.6558), Double.parseDouble(longe.get("pd_distancia")), 0.001);
        assertEquals("9.0", longe.get("pd_frete"));
    }

    /** On the order's screen, picks an address row of dialog_enderecos and waits for the screen to reload. */
    private static void escolher(String pedido, int linha) {
        ActivityController<DetalhesPedidos> tela = Robolectric.buildActivity(DetalhesPedidos.class,
                new Intent(RuntimeEnvironment.getApplication(), DetalhesPedidos.class).putExtra("pd_codigo", pedido)).setup();
        DetalhesPedidos d = tela.get();
        View endereco = d.findViewById(R.id.ll_endereco_pedido);
        // A click before a listener is attached would do nothing, so the test waits for one.
        esperar(endereco::hasOnClickListeners);
        endereco.performClick();
        RecyclerView rv = dialogo().findViewById(R.id.rv_entrega);
        esperar(() -> rv.getAdapter() != null);
        // Lays the dialog list out at 1000 by 2000 so the chosen position has a holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(linha).itemView.performClick();
        // The pick ends with the controller holding a new activity instance, which marks the
        // reload.
        esperar(() -> tela.get() != d);
    }

    /** Great-circle distance in km (haversine, mean Earth radius). */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 6371.0 * 2 * Math.asin(Math.sqrt(a));
    }
}
