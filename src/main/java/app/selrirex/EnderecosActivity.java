/*
 * Lists the user's saved addresses page by page from the web service, and lets the user start a
 * new address from the device's last known position. listar_enderecos posts the user code and
 * offset and appends the parsed addresses to one shared list. The scroll listener installed by
 * loadMore asks for the next page when a drag reaches the bottom. novoEndereco asks for location
 * permission if needed, and abrirNovoEndereco then opens the form, with coordinates only when a
 * position was found.
 */
package app.selrirex;

import app.selrirex.Codes.Servidor;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.selrirex.Adapters.EnderecosAdapter;
import app.selrirex.Codes.TestConection;
import app.selrirex.Dados.DadosEnderecos;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's addresses (LST_ENDERECOS, current one first). Selecting and removing are done by
 * EnderecosAdapter, which needs this activity as its context. The button opens
 * NovoEnderecoActivity with the device's last known position, when there is one.
 */
public class EnderecosActivity extends AppCompatActivity {

    /**
     * Matched in onRequestPermissionsResult, so only this permission request opens the form.
     */
    private static final int REQ_LOCALIZACAO = 10;

    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private EnderecosAdapter enderecosAdapter;
    /**
     * Shared with EnderecosAdapter once that exists: pages are appended here and the adapter is
     * notified, so the list must not be swapped for another.
     */
    private List<DadosEnderecos> list = new ArrayList<>();
    private ProgressBar progressBar;
    private RequestQueue queue;
    private SharedPreferences dadosusuario;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int offset = 0;
    /**
     * Set when the user starts a drag and cleared when a page is requested, so one drag triggers
     * at most one page request.
     */
    private boolean loadMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enderecos);
        dadosusuario = getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE);
        queue = Volley.newRequestQueue(EnderecosActivity.this);

        recyclerView = findViewById(R.id.rv_enderecos);
        progressBar = findViewById(R.id.progress_enderecos);

        // One column, so the grid lays out like a vertical list.
        gridLayoutManager = new GridLayoutManager(EnderecosActivity.this, 1, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);

        swipeRefreshLayout = findViewById(R.id.swipe_enderecos);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the list and drops the adapter so the offset-0 response builds a new
                // adapter. loadMore runs again and removes the old scroll listeners first.
                offset = 0;
                list.clear();
                gridLayoutManager.removeAllViews();
                enderecosAdapter = null;
                recyclerView.removeAllViews();
                // The listener for the next page is installed right after the first request is
                // sent.
                listar_enderecos();
                loadMore();
            }
        });

        // Without a connection nothing is requested and info_connection is shown; atualizar
        // recreates the activity to try again.
        if (new TestConection(EnderecosActivity.this).isConected()) {
            listar_enderecos();
            loadMore();
        } else {
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.info_connection).setVisibility(View.VISIBLE);
        }

        Button bt_novo_endereco = findViewById(R.id.bt_novo_endereco);
        bt_novo_endereco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                novoEndereco();
            }
        });

        final Toolbar toolbar = findViewById(R.id.toolbar_enderecos);
        setSupportActionBar(toolbar);
        // The up arrow only shows when the toolbar became the action bar; onOptionsItemSelected
        // finishes the activity on it.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending list requests, so their callbacks aren't delivered to a destroyed
        // activity.
        queue.cancelAll("tb_enderecos");
    }

    /**
     * Each call requests one page at the current offset and appends it to list. The offset is only
     * changed by the refresh and scroll handlers.
     */
    public void listar_enderecos() {
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();
        params.put("crud_enderecos", "LST_ENDERECOS");
        // An empty code is sent as is when no USUARIO was saved.
        params.put("us_codigo", dadosusuario.getString("USUARIO", ""));
        params.put("offset", offset + "");
        JSONObject jsonObject = new JSONObject(params);
        // The response handler reads each field with getString, so any missing key throws and ends
        // the parse.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                Servidor.url() + "webservice/v1/crud-enderecos.php",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("tb_enderecos");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject data = jsonArray.getJSONObject(i);

                                DadosEnderecos dados = new DadosEnderecos();
                                dados.setCodigo(data.getString("en_codigo"));
                                dados.setUs_codigo(data.getString("en_us_codigo"));
                                dados.setCep(data.getString("en_cep"));
                                dados.setPais(data.getString("en_pais"));
                                dados.setEstado(data.getString("en_estado"));
                                dados.setUf(data.getString("en_uf"));
                                dados.setCidade(data.getString("en_cidade"));
                                dados.setBairro(data.getString("en_bairro"));
                                dados.setRua(data.getString("en_rua"));
                                dados.setNumero(data.getString("en_numero"));
                                dados.setComplemento(data.getString("en_complemento"));
                                dados.setReferencia(data.getString("en_referencia"));
                                dados.setLongitude(data.getString("en_longitude"));
                                dados.setLatitude(data.getString("en_latitude"));
                                dados.setDatetime(data.getString("en_datetime"));

                                list.add(dados);
                            }
                            // Tests the accumulated list, so an empty later page leaves the shown
                            // addresses in place; only an empty first load shows info_enderecos.
                            if (!list.isEmpty()) {
                                findViewById(R.id.info_enderecos).setVisibility(View.GONE);
                                if (enderecosAdapter == null) {
                                    enderecosAdapter = new EnderecosAdapter(EnderecosActivity.this, list);
                                    recyclerView.setAdapter(enderecosAdapter);
                                } else
                                    enderecosAdapter.notifyDataSetChanged();
                            } else
                                findViewById(R.id.info_enderecos).setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached after success or a parse failure, so the refresh spinner stops
                        // in both cases.
                        swipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The progress bar is hidden only when the alert is closed.
                        swipeRefreshLayout.setRefreshing(false);
                        AlertDialog alertDialog = new AlertDialog.Builder(EnderecosActivity.this).create();
                        alertDialog.setTitle(getResources().getString(R.string.falha_na_conection));
                        alertDialog.setMessage(getResources().getString(R.string.no_connection));
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        progressBar.setVisibility(View.GONE);
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        alertDialog.show();
                    }
                });
        jsonObjectRequest.setTag("tb_enderecos");
        queue.add(jsonObjectRequest);
    }

    private void loadMore() {
        // Removes earlier listeners, so refreshing doesn't stack several that would each request
        // the next page.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    loadMore = true;
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls count; canScrollVertically(1) returning false means the
                // list is at its end.
                if (dy > 0) {
                    if (!recyclerView.canScrollVertically(1) && loadMore) {
                        loadMore = false;
                        // The next page starts after every loaded address: with 10 shown, offset
                        // becomes 10.
                        offset = gridLayoutManager.getItemCount();
                        listar_enderecos();
                    }
                }
            }
        });
    }

    // Novo endereço: pede a permissão de localização antes de ler a última posição conhecida
    private void novoEndereco() {
        // With either location permission granted the form opens at once. Otherwise the system
        // prompt comes first, and its answer also opens the form.
        if (temPermissao()) {
            abrirNovoEndereco();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQ_LOCALIZACAO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the form whatever the user answered; ultimaLocalizacao checks the permission again
        // and returns null if it was refused.
        if (requestCode == REQ_LOCALIZACAO) {
            // sem permissão o formulário abre sem a posição
            abrirNovoEndereco();
        }
    }

    private boolean temPermissao() {
        // Coarse alone is enough, so a coarse-only grant still lets the last position be read.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void abrirNovoEndereco() {
        Intent intent = new Intent(EnderecosActivity.this, NovoEnderecoActivity.class);
        Location location = ultimaLocalizacao();
        if (location != null) {
            // Sent as doubles and only when a position exists, so the form must handle both extras
            // being absent.
            intent.putExtra("latitude", location.getLatitude());
            intent.putExtra("longitude", location.getLongitude());
        }
        startActivity(intent);
    }

    // a posição mais recente entre os provedores, ou null
    private Location ultimaLocalizacao() {
        // Checked again because this also runs after a refused permission request.
        if (!temPermissao()) return null;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return null;
        Location melhor = null;
        // Asks every provider, enabled or not, and keeps the fix with the latest time; a GPS fix
        // older than a network fix loses to it.
        for (String provider : locationManager.getAllProviders()) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (melhor == null || location.getTime() > melhor.getTime())) {
                    melhor = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return melhor;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu item reaches the superclass handler.
        return true;
    }

    public void atualizar(View view) {
        // recreate builds a new instance, so onCreate checks the connection again and loads from
        // offset 0.
        recreate();
    }
}
