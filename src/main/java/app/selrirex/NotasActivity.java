/*
 * Shows a paged list of ratings (notas) for the em_codigo passed in the intent, fetched from the
 * server's crud-pedidos endpoint. receptor must run before listar_notas, since each request
 * carries em_codigo. Each response appends parsed DadosPedidos to the shared list, and the adapter
 * is created on the first non-empty page. The scroll listener installed by loadMore asks for the
 * next page, with offset set to the current item count. Swipe-to-refresh resets offset, list and
 * adapter and starts again from the first page.
 */
package app.selrirex;

import app.selrirex.Codes.Servidor;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.selrirex.Adapters.NotasAdapter;
import app.selrirex.Codes.Tempo;
import app.selrirex.Codes.TestConection;
import app.selrirex.Dados.DadosPedidos;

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
import org.json.JSONObject;

public class NotasActivity extends AppCompatActivity {

    /**=============================IMPORTAR OBJETOS===============================**/
    private RecyclerView recyclerView;
    /**
     * Shared by the scroll listener, which reads its item count to compute the next offset, and by
     * refresh, which clears its views.
     */
    private GridLayoutManager gridLayoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;

    /**================================= OBJETOS ==================================**/
    private RequestQueue queue;
    /**
     * Null until the first non-empty page arrives, and set back to null by refresh so the next
     * response attaches a new one.
     */
    private NotasAdapter notasAdapter;
    /**
     * Accumulates every page received since the last refresh; the adapter is built on this same
     * list object.
     */
    private List<DadosPedidos> list = new ArrayList<>();

    /**=============================== VARIÁVEIS ==================================**/
    private int offset = 0;
    /**
     * Set when the user starts dragging and cleared when a page is requested, so that reaching the
     * bottom triggers one request per drag instead of one per scroll event.
     */
    private boolean loadMore;

    /**
     * Stays null if the intent has no em_codigo extra; it is sent as is in every page request.
     */
    private String em_codigo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notas);

        queue = Volley.newRequestQueue(this);
        progressBar = findViewById(R.id.progress_notas);
        recyclerView = findViewById(R.id.rv_notas);
        gridLayoutManager = new GridLayoutManager(this,1,GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);

        swipeRefreshLayout = findViewById(R.id.swipe_notas);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts paging from zero and empties the list before the new request,
                // after cancelling a page request still pending and telling the attached adapter.
                // Dropping the adapter makes the next response create and attach a fresh one.
                queue.cancelAll("tb_pedidos");
                offset = 0;
                list.clear();
                if (notasAdapter != null) notasAdapter.notifyDataSetChanged();
                gridLayoutManager.removeAllViews();
                notasAdapter = null;
                recyclerView.removeAllViews();
                listar_notas();
                loadMore();
            }
        });

        receptor();

        // When offline, no request is made and the info_connection view is shown instead;
        // atualizar recreates the activity, which runs this check and the first load again.
        if (new TestConection(this).isConected()){
            listar_notas();
            loadMore();
        }else{
            progressBar.setVisibility(View.GONE);
            alert(getResources().getString(R.string.no_connection));
            findViewById(R.id.info_connection).setVisibility(View.VISIBLE);
        }

        // TOOLBAR
        Toolbar toolbar = findViewById(R.id.toolbar_notas);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.notas);
        if (getSupportActionBar() !=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (queue != null)
        {
            // Drops queued and in-flight page requests so their callbacks do not touch views after
            // the screen is destroyed. The tag must match the one set in listar_notas.
            queue.cancelAll("tb_pedidos");
        }
    }

    // RECEPTOR
    private void receptor(){
        if (getIntent().hasExtra("em_codigo")) {
            em_codigo = getIntent().getStringExtra("em_codigo");
        }
    }

    /*=========================== RECEBENDO AVALICOES =========================*/
    public void listar_notas(){

        // Shown on every page request. It is hidden again once the response is read, or when the
        // error dialog is confirmed or cancelled.
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();
        params.put("crud_pedidos", "LST_NOTAS");
        params.put("em_codigo", em_codigo);
        // Sent as a decimal string, for example "0" for the first page or "10" once ten items are
        // loaded.
        params.put("offset", "" + offset);
        JSONObject parameters = new JSONObject(params);
        JsonObjectRequest dataRequest = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-pedidos.php", parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // If this key is missing or any field fails to parse, the exception is
                            // printed, the progress bar and refresh indicator are stopped and the
                            // user is told that the load failed.
                            JSONArray jsonArray = response.getJSONArray("tb_pedidos");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject notas = jsonArray.getJSONObject(i);

                                DadosPedidos dadosPedidos = new DadosPedidos();
                                dadosPedidos.setCodigo(notas.getString("pd_codigo"));
                                dadosPedidos.setComentario(notas.getString("pd_comentario"));
                                // Tempo reformats the raw pd_datetime value.
                                dadosPedidos.setDatetime(new Tempo().formatar_tempo(notas.getString("pd_datetime")));
                                dadosPedidos.setNota(notas.getString("pd_nota"));
                                dadosPedidos.setNomeUsuario(notas.getString("us_nome"));
                                list.add(dadosPedidos);
                            }

                            // The list holds all pages so far, so an empty later page leaves
                            // earlier items and the hidden info view unchanged; info_notas appears
                            // only when nothing has been loaded at all.
                            if (!list.isEmpty()) {
                                findViewById(R.id.info_notas).setVisibility(View.GONE);
                                // Later pages only append to the list the adapter was built with
                                // and notify it, keeping the scroll position.
                                if (notasAdapter == null) {
                                    notasAdapter = new NotasAdapter(NotasActivity.this, list);
                                    recyclerView.setAdapter(notasAdapter);
                                }else {
                                    notasAdapter.notifyDataSetChanged();
                                }
                            }else{
                                findViewById(R.id.info_notas).setVisibility(View.VISIBLE);
                            }

                            swipeRefreshLayout.setRefreshing(false);
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            swipeRefreshLayout.setRefreshing(false);
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(NotasActivity.this, "Ocorreu uma Falha, tente novamente", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only the refresh spinner stops here; the progress bar stays visible
                        // until the dialog is dismissed.
                        swipeRefreshLayout.setRefreshing(false);
                        AlertDialog alertDialog = new AlertDialog.Builder(NotasActivity.this).create();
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
        // This tag is what refresh and onDestroy use to cancel pending page requests.
        dataRequest.setTag("tb_pedidos");
        queue.add(dataRequest);
    }
    private void loadMore(){
        // Clearing first keeps a single listener even though refresh calls loadMore again each
        // time.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    loadMore = true;
                }
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // dy > 0 means the list moved down, and canScrollVertically(1) false means the
                // last row is reached. For example, with 10 items loaded, offset becomes 10 and
                // the next request asks the server for rows after the first ten.
                if (dy > 0 && !recyclerView.canScrollVertically(1) && loadMore) {
                    loadMore = false;
                    offset = gridLayoutManager.getItemCount();
                    listar_notas();
                }
            }
        });
    }

    // VOLTAR
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        // Returns true for every item, so all menu selections are consumed here, not only the up
        // button.
        return true;
    }
    // ATUALIZAR
    public void atualizar(View view){
        // Rebuilds the activity, so fields and list start empty and onCreate repeats the
        // connection check and first load.
        recreate();
    }

    // ALERT
    public void alert(String mensagem){
        AlertDialog alertDialog = new AlertDialog.Builder(NotasActivity.this).create();
        alertDialog.setMessage(mensagem);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Also hides the progress bar, which matters when this dialog follows a
                        // failed check in onCreate.
                        progressBar.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }
}
