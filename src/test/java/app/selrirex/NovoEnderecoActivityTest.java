/*
 * Robolectric tests for the new-address form. The first test covers the geolocated flow from the
 * address list through saving and back to the home screen. The second checks that empty fields are
 * rejected, and the third that a save is refused when the states list can't load or mobile network
 * info is missing. Location comes from a faked last-known GPS fix, and reverse geocoding comes
 * from a Geocoder shadow that returns a static list set before the activity opens. Results are
 * read from the fake server's rows, the shared preferences and the next started activity, and the
 * refusal tests expect the enderecos table to still hold 4 rows.
 */
package app.selrirex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NovoEnderecoActivityTest extends TesteBase {

    private static String texto(NovoEnderecoActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void digitar(NovoEnderecoActivity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    // the activity builds its own Geocoder, and ShadowGeocoder's results are per instance
    @Implements(Geocoder.class)
    public static class GeocoderComResultado {
        /**
         * The field is static because shadows are per Geocoder instance and the activity builds
         * its own Geocoder. It is set before the activity starts and is never reset here.
         */
        static List<Address> resultado;

        /**
         * Returns the preset list whatever latitude, longitude or maximum is passed.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return resultado;
        }
    }

    @Test
    @Config(shadows = GeocoderComResultado.class)
    public void novoEnderecoGeolocalizadoViraOAtualNaHome() {
        logarDemo();
        // Starts queued during login are dropped, so the next started activity read below is the
        // one this test triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Granted so that the activity is allowed to read the last known location set below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location local = new Location(LocationManager.GPS_PROVIDER);
        local.setLatitude(-22.9);
        local.setLongitude(-43.1);
        local.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, local);
        Address geo = new Address(new Locale("pt", "BR"));
        geo.setThoroughfare("Rua da Conceição");
        geo.setSubThoroughfare("188");
        geo.setSubLocality("Centro");
        geo.setPostalCode("24020085");
        geo.setAdminArea("Rio de Janeiro");
        geo.setSubAdminArea("RJ");
        geo.setLocality("Niterói");
        // With this shadow active, any coordinates resolve to this single address.
        GeocoderComResultado.resultado = Collections.singletonList(geo);

        EnderecosActivity enderecos = abrir(EnderecosActivity.class);
        enderecos.findViewById(R.id.bt_novo_endereco).performClick();
        Intent intent = shadowOf(enderecos).getNextStartedActivity();
        // The address list passes the fix's latitude on to the form, which shows the location was
        // read before the form opened.
        assertEquals(-22.9, intent.getDoubleExtra("latitude", 0), 1e-9);
        NovoEnderecoActivity novo = abrir(NovoEnderecoActivity.class, intent);
        Spinner estado = novo.findViewById(R.id.et_estado), cidade = novo.findViewById(R.id.et_cidade);
        // The wait ends only when the city spinner has an adapter and has selected the geocoded
        // locality, so the form has already applied the address before the field checks below.
        esperar(() -> cidade.getAdapter() != null && "Niterói".equals(cidade.getSelectedItem()));
        // The counts of 4 states and 6 cities are the sizes of the lists the fake server serves.
        assertEquals(4, estado.getAdapter().getCount());
        assertEquals("Rio de Janeiro", estado.getSelectedItem());
        assertEquals(6, cidade.getAdapter().getCount());
        assertEquals("Rua da Conceição", texto(novo, R.id.et_rua));
        assertEquals("188", texto(novo, R.id.et_numero));
        assertEquals("Centro", texto(novo, R.id.et_bairro));
        // The geocoder's postal code 24020085 is shown masked as 24020-085: five digits, a hyphen,
        // then the last three.
        assertEquals("24020-085", texto(novo, R.id.et_cep));

        digitar(novo, R.id.et_complemento, "Loja 2");
        digitar(novo, R.id.et_referencia, "Perto da praça");
        novo.findViewById(R.id.bt_confirmar_endereco).performClick();
        esperar(novo::isFinishing);
        // The saved row is found by street. en_estado takes the admin area ("Rio de Janeiro"),
        // while en_uf takes the sub-admin area ("RJ").
        Map<String, String> novoEnd = linha("enderecos", "en_rua", "Rua da Conceição");
        assertEquals("Niterói", novoEnd.get("en_cidade"));
        assertEquals("Rio de Janeiro", novoEnd.get("en_estado"));
        assertEquals("RJ", novoEnd.get("en_uf"));
        assertEquals("24020-085", novoEnd.get("en_cep"));
        assertEquals("Loja 2", novoEnd.get("en_complemento"));
        assertEquals("-22.9", novoEnd.get("en_latitude"));
        // The user row and the ENDERECO preference both point at the new address code. LOCAL holds
        // the street and number joined by a space, and the home screen shows that value as its
        // action bar subtitle.
        assertEquals(novoEnd.get("en_codigo"), linha("usuarios", "us_codigo", "1").get("us_en_codigo"));
        assertEquals(novoEnd.get("en_codigo"), prefs().getString("ENDERECO", ""));
        assertEquals("Rua da Conceição 188", prefs().getString("LOCAL", ""));
        Intent home = shadowOf(novo).getNextStartedActivity();
        MainActivity main = abrir(MainActivity.class, home);
        assertEquals("Rua da Conceição 188", main.getSupportActionBar().getSubtitle().toString());
        RecyclerView produtos = main.findViewById(R.id.recycler_produtos);
        // Ten products loading on the home screen shows it opened and listed products after the
        // new address was chosen.
        esperar(() -> produtos.getAdapter() != null && produtos.getAdapter().getItemCount() == 10);
    }

    @Test
    public void camposVaziosSaoRecusadosSemPedido() {
        logarDemo();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The intent carries coordinates, but no Geocoder shadow is configured here, and the test
        // expects the street to stay empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NovoEnderecoActivity.class)
                .putExtra("latitude", -23.5).putExtra("longitude", -46.6);
        NovoEnderecoActivity novo = abrir(NovoEnderecoActivity.class, intent);
        Spinner cidade = novo.findViewById(R.id.et_cidade);
        esperar(() -> cidade.getAdapter() != null && cidade.getAdapter().getCount() > 0);
        assertEquals("", texto(novo, R.id.et_rua));
        View confirmar = novo.findViewById(R.id.bt_confirmar_endereco);
        confirmar.performClick();
        // vermelho detects an invalid field by a red_light SRC_ATOP filter on its background, and
        // a toast asks for every field to be filled.
        assertTrue(vermelho(novo, R.id.et_rua));
        assertEquals("Preencha todos os campos", ShadowToast.getTextOfLatestToast());

        digitar(novo, R.id.et_rua, "Rua Nova");
        digitar(novo, R.id.et_numero, "10");
        digitar(novo, R.id.et_complemento, "Casa");
        digitar(novo, R.id.et_referencia, "Esquina");
        digitar(novo, R.id.et_bairro, "Centro");
        // The second click fills everything except the CEP. The street's red mark is cleared while
        // the CEP turns red, so each click re-checks every field.
        confirmar.performClick();
        assertFalse(vermelho(novo, R.id.et_rua));
        assertTrue(vermelho(novo, R.id.et_cep));
        // Idling the main looper runs any work the click posted, so an address request, if one
        // were sent, would show up in the row count and the started-activity check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, servidor.linhas("enderecos").size());
        assertNull(shadowOf(novo).getNextStartedActivity());
        assertFalse(novo.isFinishing());
    }

    private static boolean vermelho(NovoEnderecoActivity a, int id) {
        int cor = a.getResources().getColor(R.color.red_light, null);
        // PorterDuffColorFilter equality compares both color and mode, so a background with no
        // filter or another filter gives false.
        return new PorterDuffColorFilter(cor, PorterDuff.Mode.SRC_ATOP).equals(a.findViewById(id).getBackground().getColorFilter());
    }

    /**
     * Fills every text field plus an eight-digit CEP, so only the states list or the network can
     * decide the outcome.
     */
    private static void preencher(NovoEnderecoActivity a) {
        for (int id : new int[]{R.id.et_rua, R.id.et_numero, R.id.et_complemento, R.id.et_referencia, R.id.et_bairro}) digitar(a, id, "A");
        digitar(a, R.id.et_cep, "01001000");
    }

    @Test
    public void confirmarSemEstadosOuSemRedeMovelNaoFecha() {
        logarDemo();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NovoEnderecoActivity.class);
        // Points requests at an address where the states list can't load. The form then reports
        // unfilled fields even though every text field is filled.
        System.setProperty("servidor", "http://127.0.0.1:1/");
        NovoEnderecoActivity semEstados = abrir(NovoEnderecoActivity.class, intent);
        preencher(semEstados);
        semEstados.findViewById(R.id.bt_confirmar_endereco).performClick();
        assertEquals("Preencha todos os campos", ShadowToast.getTextOfLatestToast());
        assertFalse(semEstados.isFinishing());

        // a Wi-Fi-only tablet away from its Wi-Fi: no mobile network info at all
        System.setProperty("servidor", servidor.url());
        rede(false);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With the network off and no mobile network info, the form shows the no_connection text
        // prefixed with "Falha: " and posts no address.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        NovoEnderecoActivity novo = abrir(NovoEnderecoActivity.class, intent);
        Spinner cidade = novo.findViewById(R.id.et_cidade);
        esperar(() -> cidade.getAdapter() != null && cidade.getAdapter().getCount() > 0);
        preencher(novo);
        novo.findViewById(R.id.bt_confirmar_endereco).performClick();
        assertEquals("Falha: " + novo.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(4, servidor.linhas("enderecos").size());
    }
}
