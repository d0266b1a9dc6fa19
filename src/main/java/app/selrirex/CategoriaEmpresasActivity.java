/*
 * Shows a one-column list of the stores in the category passed in the intent. The stores are
 * fetched from the web service in pages, and scrolling to the bottom asks for the next page.
 * onCreate builds the views and starts the first request only when TestConection reports a
 * connection. listar_empresas posts the user's saved position, the category code and offset, then
 * appends each reply to list. loadMore moves offset forward as the user scrolls, swipe-to-refresh
 * sets it back to 0, and onDestroy cancels any request still queued.
 */
package app.selrirex;

import app.selrirex.Codes.Servidor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.selrirex.Adapters.EmpresasListAdapter;
import app.selrirex.Codes.TestConection;
import app.selrirex.Dados.DadosEmpresas;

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
 * Nearby stores of one store category (extras "ct_codigo", "ct_nome"), paged.
 */
public class CategoriaEmpresasActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    /**
     * Stays null until the first reply that leaves list non-empty. The response handler uses null
     * to choose between creating a new adapter and notifying the existing one, so a refresh sets
     * it back to null.
     */
    private EmpresasListAdapter empresasListAdapter;
    /**
     * Holds every store loaded so far, across all pages. Replies are appended to it, and only a
     * refresh clears it. This same list object is handed to the adapter.
     */
    private List<DadosEmpresas> list = new ArrayList<>();
    private ProgressBar progressBar;
    private RequestQueue queue;
    /**
     * Supplies the "LATITUDE" and "LONGITUDE" values, sent as text, or "" when a key is missing.
     */
    private SharedPreferences dadosusuario;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Number of stores already loaded, sent as "offset"; 0 asks for the first page.
     */
    private int offset = 0;
    /**
     * Set when the user starts a drag and cleared when a page is requested, so one drag at the
     * bottom asks for at most one page.
     */
    private boolean loadMore;
    private String ct_codigo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categoria_empresas);
        dadosusuario = getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE);
        queue = Volley.newRequestQueue(CategoriaEmpresasActivity.this);

        // After the next line this is never null: a missing extra becomes "", and "" is posted as
        // the category code.
        ct_codigo = getIntent().getStringExtra("ct_codigo");
        if (ct_codigo == null) ct_codigo = "";
        String ct_nome = getIntent().getStringExtra("ct_nome");

        recyclerView = findViewById(R.id.rv_cat_empresas);
        progressBar = findViewById(R.id.progress_cat_empresas);

        gridLayoutManager = new GridLayoutManager(CategoriaEmpresasActivity.this, 1, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);

        swipeRefreshLayout = findViewById(R.id.swipe_cat_empresas);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing list and nulling the adapter makes the next reply build a fresh adapter
                // from the first page. loadMore then installs a new scroll listener.
                offset = 0;
                list.clear();
                gridLayoutManager.removeAllViews();
                empresasListAdapter = null;
                recyclerView.removeAllViews();
                listar_empresas();
                loadMore();
            }
        });

        // Without a connection no request is made; only the connection notice is shown.
        if (new TestConection(CategoriaEmpresasActivity.this).isConected()) {
            listar_empresas();
            loadMore();
        } else {
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.info_connection).setVisibility(View.VISIBLE);
        }

        final Toolbar toolbar = findViewById(R.id.toolbar_cat_empresas);
        setSupportActionBar(toolbar);
        // o título da activity é reaplicado na toolbar em onPostCreate
        if (ct_nome != null) setTitle(ct_nome);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by the tag set in listar_empresas stops its listeners from running against a
        // destroyed activity.
        queue.cancelAll("tb_empresas");
    }

    public void listar_empresas() {
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();
        params.put("crud_empresas", "LST_EMPRESAS");
        params.put("us_latitude", dadosusuario.getString("LATITUDE", ""));
        params.put("us_longitude", dadosusuario.getString("LONGITUDE", ""));
        params.put("ct_codigo", ct_codigo);
        // Sent as text, for example "20" once 20 stores are shown.
        params.put("offset", offset + "");
        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                Servidor.url() + "webservice/v1/crud-empresas.php",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply without "tb_empresas", or an object missing one of the keys
                            // read below, throws JSONException. Parsing stops there, and the
                            // objects already added stay in list.
                            JSONArray array = response.getJSONArray("tb_empresas");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                DadosEmpresas dadosEmpresas = new DadosEmpresas();
                                dadosEmpresas.setCodigo(object.getString("em_codigo"));
                                dadosEmpresas.setNome(object.getString("em_nome"));
                                dadosEmpresas.setCidade(object.getString("em_cidade"));
                                dadosEmpresas.setImagem(object.getString("em_imagem"));
                                // online is true only for the exact text "1"; "0", "true" or any
                                // other value gives false.
                                dadosEmpresas.setOnline(object.getString("em_online").equals("1"));
                                list.add(dadosEmpresas);
                            }
                            // This checks the whole list, not just this page, so an empty later
                            // page keeps the earlier stores on screen.
                            if (!list.isEmpty()) {
                                findViewById(R.id.info_cat_empresas).setVisibility(View.GONE);
                                if (empresasListAdapter == null) {
                                    empresasListAdapter = new EmpresasListAdapter(CategoriaEmpresasActivity.this, list);
                                    recyclerView.setAdapter(empresasListAdapter);
                                } else
                                    empresasListAdapter.notifyDataSetChanged();
                            } else
                                findViewById(R.id.info_cat_empresas).setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Both loading indicators are cleared whether or not parsing succeeded.
                        swipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The progress bar stays visible until the dialog is closed with OK or
                        // cancelled.
                        swipeRefreshLayout.setRefreshing(false);
                        AlertDialog alertDialog = new AlertDialog.Builder(CategoriaEmpresasActivity.this).create();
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
        jsonObjectRequest.setTag("tb_empresas");
        queue.add(jsonObjectRequest);
    }

    private void loadMore() {
        // Removing the old listeners first stops a refresh from adding a second listener that
        // would request each page twice.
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
                // Only downward scrolls count. canScrollVertically(1) returning false means the
                // end of the list has been reached.
                if (dy > 0) {
                    if (!recyclerView.canScrollVertically(1) && loadMore) {
                        loadMore = false;
                        // The layout manager's item count equals the number of stores shown. With
                        // 10 shown, offset becomes 10 and the server is asked for the stores after
                        // them.
                        offset = gridLayoutManager.getItemCount();
                        listar_empresas();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the toolbar closes the activity. true is returned for every item, so none falls
        // through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Public with a single View parameter, the form a layout onClick attribute calls. recreate
     * runs onCreate again, which checks the connection again.
     */
    public void atualizar(View view) {
        recreate();
    }
}
