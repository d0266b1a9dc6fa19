/*
 * Shows a one-column list of the products in the category passed in the intent. The products are
 * fetched from the web service in pages, and scrolling to the bottom asks for the next page.
 * onCreate starts the first request only when TestConection reports a connection. listar_produtos
 * posts an empty search, the user's saved position, the category code and offset, then appends
 * each reply to list. loadMore advances offset as the user scrolls, a swipe refresh starts over
 * from 0, and onDestroy cancels queued requests.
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

import app.selrirex.Adapters.ProdutosListAdapter;
import app.selrirex.Codes.TestConection;
import app.selrirex.Dados.DadosProdutos;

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
 * Nearby products of one product category (extras "ct_codigo", "ct_nome"), paged.
 */
public class CategoriaProdutosActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    /**
     * null until the first reply that leaves list non-empty. The response handler creates the
     * adapter when this is null and otherwise calls notifyDataSetChanged, which is why a refresh
     * nulls it.
     */
    private ProdutosListAdapter produtosListAdapter;
    /**
     * Accumulates the products of every page loaded; only a refresh clears it. The adapter is
     * built on this same list object.
     */
    private List<DadosProdutos> list = new ArrayList<>();
    private ProgressBar progressBar;
    private RequestQueue queue;
    /**
     * Source of "LATITUDE" and "LONGITUDE", sent as stored, or "" when absent.
     */
    private SharedPreferences dadosusuario;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Count of products already loaded, sent as "offset"; 0 requests the first page.
     */
    private int offset = 0;
    /**
     * Set when a drag begins and cleared when a page request goes out, so one drag at the end
     * triggers at most one request.
     */
    private boolean loadMore;
    private String ct_codigo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categoria_produtos);
        dadosusuario = getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE);
        queue = Volley.newRequestQueue(CategoriaProdutosActivity.this);

        // A missing extra becomes "" on the next line, so ct_codigo is never null when it is
        // posted.
        ct_codigo = getIntent().getStringExtra("ct_codigo");
        if (ct_codigo == null) ct_codigo = "";
        String ct_nome = getIntent().getStringExtra("ct_nome");

        recyclerView = findViewById(R.id.rv_cat_produtos);
        progressBar = findViewById(R.id.progress_cat_produtos);

        gridLayoutManager = new GridLayoutManager(CategoriaProdutosActivity.this, 1, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);

        swipeRefreshLayout = findViewById(R.id.swipe_cat_produtos);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting offset, list and the adapter makes the next reply rebuild the list
                // from the first page. loadMore replaces the scroll listener.
                offset = 0;
                list.clear();
                gridLayoutManager.removeAllViews();
                produtosListAdapter = null;
                recyclerView.removeAllViews();
                listar_produtos();
                loadMore();
            }
        });

        // With no connection nothing is requested and only the connection notice appears.
        if (new TestConection(CategoriaProdutosActivity.this).isConected()) {
            listar_produtos();
            loadMore();
        } else {
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.info_connection).setVisibility(View.VISIBLE);
        }

        final Toolbar toolbar = findViewById(R.id.toolbar_cat_produtos);
        setSupportActionBar(toolbar);
        // o título da activity é reaplicado na toolbar em onPostCreate
        if (ct_nome != null) setTitle(ct_nome);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the tag set in listar_produtos, so no listener runs after the activity is
        // destroyed.
        queue.cancelAll("tb_produtos");
    }

    public void listar_produtos() {
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();
        params.put("crud_produtos", "LST_PRODUTOS");
        // The search text is always empty here; the category code alone narrows the list.
        params.put("pesquisa", "");
        params.put("us_latitude", dadosusuario.getString("LATITUDE", ""));
        params.put("us_longitude", dadosusuario.getString("LONGITUDE", ""));
        params.put("ct_codigo", ct_codigo);
        // Sent as text, for example "30" when 30 products are on screen.
        params.put("offset", offset + "");
        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                Servidor.url() + "webservice/v1/crud-produtos.php",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing "tb_produtos" array or a missing required key throws
                            // JSONException. Parsing stops at that object, and earlier products
                            // remain in list.
                            JSONArray array = response.getJSONArray("tb_produtos");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                DadosProdutos dadosProdutos = new DadosProdutos();
                                dadosProdutos.setCodigo(object.getString("pr_codigo"));
                                dadosProdutos.setImagem(object.getString("pr_imagem"));
                                dadosProdutos.setNome(object.getString("pr_nome"));
                                // pr_detalhes may be absent; it then becomes "".
                                dadosProdutos.setDetalhes(object.optString("pr_detalhes", ""));
                                // The price arrives as text and is parsed to double, for example
                                // "12.50" gives 12.5.
                                dadosProdutos.setPreco(Double.parseDouble(object.getString("pr_preco")));
                                list.add(dadosProdutos);
                            }
                            // This checks the whole list, so an empty later page leaves earlier
                            // products visible and the empty notice hidden.
                            if (!list.isEmpty()) {
                                findViewById(R.id.info_cat_produtos).setVisibility(View.GONE);
                                if (produtosListAdapter == null) {
                                    produtosListAdapter = new ProdutosListAdapter(CategoriaProdutosActivity.this, list);
                                    recyclerView.setAdapter(produtosListAdapter);
                                } else
                                    produtosListAdapter.notifyDataSetChanged();
                            } else
                                findViewById(R.id.info_cat_produtos).setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Both indicators are reset whether or not parsing succeeded.
                        swipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only the refresh spinner stops here; the progress bar waits until the
                        // dialog is closed with OK or cancelled.
                        swipeRefreshLayout.setRefreshing(false);
                        AlertDialog alertDialog = new AlertDialog.Builder(CategoriaProdutosActivity.this).create();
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
        jsonObjectRequest.setTag("tb_produtos");
        queue.add(jsonObjectRequest);
    }

    private void loadMore() {
        // Old listeners are removed so that repeated refreshes do not leave several listeners,
        // each requesting the next page.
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
                // Only downward scrolls are considered, and canScrollVertically(1) returning false
                // means no more content below.
                if (dy > 0) {
                    if (!recyclerView.canScrollVertically(1) && loadMore) {
                        loadMore = false;
                        // getItemCount is the number of products shown. With 10 shown, the next
                        // request uses offset 10 and asks for the products after them.
                        offset = gridLayoutManager.getItemCount();
                        listar_produtos();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the activity; every item reports as handled by returning true.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Has the single-View signature that a layout onClick attribute needs. recreate reruns
     * onCreate, including the connection check.
     */
    public void atualizar(View view) {
        recreate();
    }
}
